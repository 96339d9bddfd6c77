// Stand-in for the game's MultiPlayerGameMode: the local player's game mode as the client knows it.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType mode = GameType.SURVIVAL;

    public boolean canHurtPlayer() {
        return mode == GameType.SURVIVAL || mode == GameType.ADVENTURE;
    }

    /** Host side: follows the server player's game mode. */
    public void setLocalMode(GameType mode) {
        this.mode = mode;
    }
}
