// Stand-in for the game's AbstractClientPlayer: a player as the client sees it; its game mode
// comes from the client's player list.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    private GameType modo() {
        ClientPacketListener c = Minecraft.getInstance().getConnection();
        PlayerInfo info = c == null ? null : c.getPlayerInfo(getUUID());
        return info == null ? GameType.SURVIVAL : info.getGameMode();
    }

    @Override
    public boolean isCreative() {
        return modo() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return modo() == GameType.SPECTATOR;
    }

    /**
     * Always the default skin here, whereas the game's player takes its skin from its player-list
     * entry.
     */
    public PlayerSkin getSkin() {
        return PlayerSkin.DEFAULT;
    }
}
