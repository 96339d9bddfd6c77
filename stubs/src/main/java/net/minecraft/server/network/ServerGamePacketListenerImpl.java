// Stand-in for the game's ServerGamePacketListenerImpl: a player's connection; titles and action-bar packets are printed as the player's lines.
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** What a kick does; the host may replace it (to post the logout event); by default the player leaves the list. */
    public static Consumer<ServerPlayer> alDesconectar = p -> p.server.getPlayerList().remove(p);

    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Title, subtitle and action bar reach the player as lines; other packets (sounds, timings) are dropped. */
    public void send(Packet<?> packet) {
        String nombre = player.getGameProfile().getName();
        if (packet instanceof ClientboundSetTitleTextPacket t) standin.Salida.jugador(nombre, "titulo", t.text().getString());
        else if (packet instanceof ClientboundSetSubtitleTextPacket t) standin.Salida.jugador(nombre, "subtitulo", t.text().getString());
        else if (packet instanceof ClientboundSetActionBarTextPacket t) standin.Salida.jugador(nombre, "barra", t.text().getString());
    }

    /** The stand-in client has every channel the mod registers. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return true;
    }

    public int latency() {
        return 0;
    }

    /** Kicks the player with the reason shown to them. */
    public void disconnect(Component reason) {
        standin.Salida.jugador(player.getGameProfile().getName(), "", "Desconectado: " + reason.getString());
        alDesconectar.accept(player);
    }
}
