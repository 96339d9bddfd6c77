/*
 * Shows a notice in the middle of the player's screen. If the client negotiated the mod's
 * `Red.Titulo` channel, the fields go as a compact JSON payload for the mod HUD. Otherwise three
 * vanilla packets set the title timing, the title and the subtitle. Null `arriba` and `abajo`
 * values are turned into empty strings on both paths.
 */
package com.welvatec.core.util;

import com.welvatec.core.red.Red;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Envía avisos a la PANTALLA (centro). Si el cliente tiene el canal del mod usa el HUD
 *  propio; si no (vanilla) cae al título de Minecraft. */
public final class Titulos {
    private Titulos() {}

    /**
     * Enviar un aviso al centro de la pantalla.
     * @param estilo  estilo del HUD del mod.
     * @param arriba  texto de arriba del HUD :: en vanilla es el subtítulo si no hay "abajo".
     * @param grande  texto grande del centro.
     * @param abajo   línea contextual de abajo del HUD / subtítulo en vanilla.
     * @param color   color del texto grande (hex RGB).
     * @param ms      tiempo total que queda en pantalla.
     */
    public static void enviar(ServerPlayer p, String estilo, String arriba, String grande, String abajo, int color, int ms) {
        // `hasChannel` is true only if the client registered this payload type during connection,
        // so vanilla clients never receive the custom packet.
        if (p.connection.hasChannel(Red.Titulo.TYPE)) {
            // The single-letter keys are the payload's field names, so the client reader must use
            // the same keys.
            JsonObject o = new JsonObject();
            o.addProperty("e", estilo);
            o.addProperty("a", arriba == null ? "" : arriba);
            o.addProperty("t", grande);
            o.addProperty("b", abajo == null ? "" : abajo);
            o.addProperty("c", color);
            o.addProperty("d", ms);
            PacketDistributor.sendToPlayer(p, new Red.Titulo(o.toString()));
        } else {
            // Vanilla: título + subtítulo.
            // El subtítulo lleva el contexto; si no hay "abajo", caemos al "arriba" para no perderlo.
            // fadeIn 6 · stay (ms/50 − 16) ticks ≈ ms en pantalla · fadeOut 10.
            p.connection.send(new ClientboundSetTitlesAnimationPacket(6, Math.max(10, ms / 50 - 16), 10));
            // The timing packet goes first so this title uses it. With `ms` 3000 the stay is 60 −
            // 16 = 44 ticks, 60 ticks in all; with `ms` 500 the floor of 10 gives 26 ticks, about
            // 1.3 s, longer than requested.
            p.connection.send(new ClientboundSetTitleTextPacket(
                    Component.literal(grande).withStyle(s -> s.withColor(color).withBold(true))));
            // The subtitle prefers a non-empty `abajo`, then `arriba`, then an empty string; the
            // big text's color and bold go only on the title.
            p.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.literal((abajo != null && !abajo.isEmpty()) ? abajo : (arriba == null ? "" : arriba))
                            .withStyle(s -> s.withColor(0xD6E8DA))));
        }
    }
}
