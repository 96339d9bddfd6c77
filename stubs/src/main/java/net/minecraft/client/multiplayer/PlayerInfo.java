// Stand-in for the game's PlayerInfo: one entry of the client's online player list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;

public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;
    private PlayerTeam team;
    private Component tabListDisplayName;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    /**
     * Every entry gets the default skin here, whereas the game's entry takes the skin from the
     * profile's textures.
     */
    public PlayerSkin getSkin() {
        return PlayerSkin.DEFAULT;
    }

    public GameType getGameMode() {
        return gameMode;
    }

    public int getLatency() {
        return latency;
    }

    public PlayerTeam getTeam() {
        return team;
    }

    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    /** Host side: what the server's player list says about this player. */
    public void update(GameType gameMode, int latency, PlayerTeam team, Component tabListDisplayName) {
        this.gameMode = gameMode;
        this.tabListDisplayName = tabListDisplayName;
        this.latency = latency;
        this.team = team;
    }
}
