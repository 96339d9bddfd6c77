// Stand-in for the game's ServerPlayerGameMode: which game mode (survival, creative, ...) a player is in.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType modo = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return modo;
    }

    /** False when the player already is in that mode. */
    public boolean changeGameModeForPlayer(GameType nuevo) {
        if (nuevo == modo) return false;
        modo = nuevo;
        return true;
    }
}
