/*
 * Keeps up to three recent chat phrases per player and draws them as fading text bubbles above
 * that player's model. agregar wraps and trims the text and appends it to a queue keyed by the
 * lowercased nick, dropping the oldest past three. The listener that registrar installs runs after
 * each player render, expires old bubbles and stacks the rest upward from the head. Both sides
 * lowercase the name with Locale.ROOT, so the lookup ignores case.
 */
package com.welvatec.core.cliente.chat;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * Burbuja de mensaje sobre la cabeza del jugador que habló. Se alimenta desde
 * {@link ChatZ}. Las tres últimas frases, con fundido.
 */
public final class Burbujas {
    private Burbujas() {}

    /**
     * Lifetime in ms. Bubbles are expired only when their player is drawn, so the queue of a
     * player who is not rendered keeps stale entries until the player is drawn again.
     */
    static final long DURA = 7000;
    /**
     * Last part of the lifetime, in which alpha falls linearly. At age 6700 ms alpha is
     * (7000-6700)/600 = 0.5.
     */
    static final long FUNDIDO = 600;
    /**
     * Wrap width in font units, passed to Font.split.
     */
    static final int ANCHO = 140;

    /**
     * Lines are already wrapped when the bubble is stored, and creado is in epoch ms; clan selects
     * the alternate background and text colors.
     */
    record Globo(List<FormattedCharSequence> lineas, long creado, boolean clan) {}

    /**
     * Each deque holds at most three bubbles, oldest first.
     */
    private static final Map<String, Deque<Globo>> POR_JUGADOR = new HashMap<>();

    /** Registra el dibujo de los globos. */
    public static void registrar() {
        NeoForge.EVENT_BUS.addListener((RenderPlayerEvent.Post e) -> {
            // Any failure while drawing is swallowed so it does not propagate out of the player
            // render event.
            try { dibujar(e); } catch (Throwable ignore) {}
        });
    }

    static void agregar(String nick, String texto, boolean clan) {
        // A null or empty nick and blank text are ignored, so callers may pass an empty name when
        // none was found.
        if (nick == null || nick.isEmpty() || texto == null || texto.isBlank()) return;
        var fuente = Minecraft.getInstance().font;
        // Longer texts become 117 characters plus "...", 120 in total.
        String t = texto.length() > 120 ? texto.substring(0, 117) + "..." : texto;
        // hasta tres líneas: el globo crece hacia arriba
        var lineas = fuente.split(Emojis.aplicar(Component.literal(t)), ANCHO);
        // Only the first three wrapped lines are kept, so a long phrase loses its tail.
        if (lineas.size() > 3) lineas = lineas.subList(0, 3);
        var cola = POR_JUGADOR.computeIfAbsent(nick.toLowerCase(Locale.ROOT), k -> new ArrayDeque<>());
        // After appending, the loop below evicts from the front so only the three newest remain.
        cola.addLast(new Globo(lineas, System.currentTimeMillis(), clan));
        while (cola.size() > 3) cola.removeFirst();
    }

    private static void dibujar(RenderPlayerEvent.Post e) {
        var p = e.getEntity();
        // Lowercased the same way as in agregar so the keys match.
        var cola = POR_JUGADOR.get(p.getGameProfile().getName().toLowerCase(Locale.ROOT));
        if (cola == null || cola.isEmpty() || p.isInvisible()) return;
        Minecraft mc = Minecraft.getInstance();
        // Only players within 32 blocks of the local player get bubbles; the distance is compared
        // squared (1024).
        if (mc.player == null || p.distanceToSqr(mc.player) > 32 * 32) return;
        long ahora = System.currentTimeMillis();
        // Expiry happens here, at draw time.
        cola.removeIf(g -> ahora - g.creado() > DURA);
        if (cola.isEmpty()) return;

        var fuente = mc.font;
        PoseStack ps = e.getPoseStack();
        ps.pushPose();
        // altura sobre la cabeza: más arriba si se ve el nombre de encima
        boolean conNombre = p != mc.player || mc.options.getCameraType() != CameraType.FIRST_PERSON;
        ps.translate(0, p.getBbHeight() + (conNombre ? 0.75 : 0.5), 0);
        ps.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // The negative Y scale flips the text upright, because font y grows downward; 0.022 turns
        // font pixels into world units.
        ps.scale(0.022f, -0.022f, 0.022f);
        Matrix4f m = ps.last().pose();

        float y = 0;
        // Copied to a list so the bubbles can be walked by index from newest to oldest.
        var lista = new ArrayList<>(cola);
        for (int i = lista.size() - 1; i >= 0; i--) {      // la más nueva abajo, junto a la cabeza
            Globo g = lista.get(i);
            long edad = ahora - g.creado();
            // Fade-in lasts 150 ms, so at age 75 ms alpha is 0.5. The floor of 0.05 keeps a bubble
            // faintly visible until it expires.
            float alfa = edad > DURA - FUNDIDO ? (DURA - edad) / (float) FUNDIDO
                    : Math.min(1f, edad / 150f);   // aparece con un fundido rápido
            alfa = Math.max(0.05f, alfa);
            // Background alpha peaks at 0xB0 for clan bubbles and 0x90 for others, scaled by the
            // same fade.
            int fondo = ((int) (alfa * (g.clan() ? 0xB0 : 0x90)) << 24) | (g.clan() ? 0x0A2533 : 0x050B07);
            int texto = ((int) (alfa * 255) << 24) | (g.clan() ? 0x9FE3FF : 0xFFFFFF);
            // las páginas de la frase, abajo-arriba
            for (int k = g.lineas().size() - 1; k >= 0; k--) {
                var linea = g.lineas().get(k);
                float x = -fuente.width(linea) / 2f;
                // Each line moves 10 units up before it is drawn, and each finished bubble adds a
                // 3-unit gap.
                y -= 10;
                fuente.drawInBatch(linea, x, y, texto, false, m, e.getMultiBufferSource(),
                        net.minecraft.client.gui.Font.DisplayMode.NORMAL, fondo, e.getPackedLight());
            }
            y -= 3;
        }
        ps.popPose();
    }
}
