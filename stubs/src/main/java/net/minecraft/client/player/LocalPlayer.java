// Stand-in for the game's LocalPlayer: the player on this client, with its connection to the
// server; messages shown to it are printed through the host.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    /** Chat lines go to the client's chat; both kinds are printed by the host. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (!actionBar) Minecraft.getInstance().gui.getChat().addMessage(message);
        standin.Salida.jugador(getGameProfile().getName(), actionBar ? "barra" : "", message.getString());
    }
}
