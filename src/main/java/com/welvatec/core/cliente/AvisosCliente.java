/*
 * Turns notice messages from the server into one animated card at a time, drawn above the whole
 * HUD. The handler set on Red.alRecibirAviso parses each JSON into an A and queues it in COLA. The
 * GUI layer dibujar takes the next notice when none is shown and owns actual, inicio and cierre.
 * The tick listener reads the key and, if the shown notice has an action, runs it and stamps
 * cierre so later frames play the exit animation. Nothing arrives or draws until registrar has
 * installed all three pieces.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.red.Red;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/**
 * Receptor cliente de avisos: el servidor manda un JSON y aparece una tarjeta con icono,
 * título, descripción y un botón de acción (abrir una URL o lanzar un comando).
 */
public final class AvisosCliente {

    /**
     * Defaults to Y. A press only acts while a notice with an action is on screen, no screen is
     * open and the card is not already closing.
     */
    public static final KeyMapping TECLA = new KeyMapping("key.clubzcore.aviso",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y, "key.categories.clubzcore");

    private static final Style F_TITULO = Style.EMPTY
            .withFont(ResourceLocation.fromNamespaceAndPath("clubzcore", "titulo"));
    private static final int ENTRA = 380, SALE = 320;          // ms anim entrada / salida

    /**
     * One notice. color is already masked to 24-bit RGB, accion is null when the card has no
     * button, and ms is the total on-screen time in milliseconds.
     */
    private record A(ItemStack icono, String titulo, String texto, int color,
                     String accion, String boton, int ms) {}

    /**
     * Pending notices in arrival order. The receiver keeps at most four by dropping the oldest.
     */
    private static final ArrayDeque<A> COLA = new ArrayDeque<>();
    private static A actual;          // aviso en pantalla
    private static long inicio;       // cuándo entró
    /**
     * -1 means still open. Any value >= 0 makes dibujar cut the card's life down to the exit
     * animation.
     */
    private static long cierre = -1;  // cuándo se cerró con la tecla (animación de salida)

    private AvisosCliente() {}

    public static void registrar(IEventBus modBus) {
        // Malformed JSON, a bad resource id or a missing icono, titulo, texto or color throws. The
        // catch below then drops the notice silently.
        Red.alRecibirAviso = json -> {
            try {
                JsonObject o = JsonParser.parseString(json).getAsJsonObject();
                ItemStack ic = new ItemStack(BuiltInRegistries.ITEM.get(
                        ResourceLocation.parse(o.get("icono").getAsString())));
                // An id that yields an empty stack falls back to paper, so the icon slot is never
                // blank.
                if (ic.isEmpty()) ic = new ItemStack(Items.PAPER);
                // seg defaults to 9 and is clamped to 3..30 before conversion. For example, seg 60
                // gives 30000 ms and seg 1 gives 3000 ms. boton defaults to Abrir.
                A a = new A(ic,
                        o.get("titulo").getAsString(),
                        o.get("texto").getAsString(),
                        o.get("color").getAsInt() & 0xFFFFFF,
                        o.has("accion") ? o.get("accion").getAsString() : null,
                        o.has("boton") ? o.get("boton").getAsString() : "Abrir",
                        Mth.clamp(o.has("seg") ? o.get("seg").getAsInt() : 9, 3, 30) * 1000);
                // Duplicates are matched on title alone, so a notice with the same title but new
                // text is discarded.
                if (actual != null && actual.titulo.equals(a.titulo)) return;           // ya se está mostrando
                for (A q : COLA) if (q.titulo.equals(a.titulo)) return;                  // ya en cola
                while (COLA.size() >= 4) COLA.pollFirst();                               // máx 4 pendientes
                COLA.addLast(a);
            } catch (Exception ignored) {}
        };

        // Registered above every other layer so the card covers the vanilla HUD. dibujar is called
        // every frame.
        modBus.addListener((RegisterGuiLayersEvent e) -> e.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath("clubzcore", "aviso"),
                AvisosCliente::dibujar));

        // consumeClick is drained in a loop so presses piled up since the last tick are all
        // consumed. Only the first can act, because cierre is set right after it.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            while (TECLA.consumeClick()) {
                A a = actual;
                if (a != null && a.accion != null && mc.player != null && mc.screen == null && cierre < 0) {
                    abrir(mc, a.accion);
                    cierre = System.currentTimeMillis();
                }
            }
            // With no player (outside a world), the shown and pending notices are thrown away.
            if (mc.player == null) { actual = null; COLA.clear(); }
        });
    }

    /**
     * Actions are prefixed strings. url: goes through a confirmation screen before the OS opens
     * the link. cmd: sends the rest as a command with any leading slash removed. Any other prefix
     * does nothing.
     */
    private static void abrir(Minecraft mc, String accion) {
        if (accion.startsWith("url:")) {
            String url = accion.substring(4);
            // The callback closes the screen whether the player accepted or not.
            mc.setScreen(new ConfirmLinkScreen(
                    ok -> { if (ok) Util.getPlatform().openUri(url); mc.setScreen(null); }, url, true));
        } else if (accion.startsWith("cmd:")) {
            String c = accion.substring(4);
            if (c.startsWith("/")) c = c.substring(1);
            mc.player.connection.sendCommand(c);
        }
    }

    // ============================================================== DIBUJO

    private static void dibujar(GuiGraphics g, DeltaTracker dt) {
        // Advances the queue as well as drawing. A new notice is taken only when none is shown,
        // the HUD is visible and a player exists; its clock then restarts and cierre is reset.
        Minecraft mc = Minecraft.getInstance();
        long ahora = System.currentTimeMillis();

        if (actual == null) {
            if (COLA.isEmpty() || mc.options.hideGui || mc.player == null) return;
            actual = COLA.pollFirst();
            inicio = ahora;
            cierre = -1;
            try {
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.UI_TOAST_IN, 1.15F, 0.55F));
            } catch (Throwable ignored) {}
        }

        A a = actual;
        long ms = ahora - inicio;
        // A closed card ends SALE ms after the key press, but never later than its normal life.
        // Example: a.ms 9000 and a press 2000 ms after entry give fin = min(9000, 2000 + 320) =
        // 2320.
        long fin = cierre >= 0 ? Math.min(a.ms, cierre - inicio + SALE) : a.ms;
        // Clearing actual lets the next frame pull the next queued notice.
        if (ms >= fin) { actual = null; return; }
        // While the HUD is hidden the clock keeps running, so a notice can expire unseen.
        if (mc.options.hideGui) return;

        try {
            tarjeta(g, mc.font, a, ms, fin);
        } catch (Throwable t) {
            actual = null;       // un aviso roto no debe tirar el HUD entero
        }
    }

    /**
     * Lays out and paints one card, with fin as the moment it vanishes. Height follows the text:
     * 22 for the header, 10 per wrapped line (up to five), 15 for the button row and 6 padding.
     * For example, three lines plus a button give 22 + 30 + 15 + 6 = 73.
     */
    private static void tarjeta(GuiGraphics g, Font f, A a, long ms, long fin) {
        int sw = g.guiWidth(), sh = g.guiHeight();
        // Width is 42% of the GUI width, bounded to 150..206. A 427-wide GUI gives 179; a 640-wide
        // one gives 206.
        int w = Math.min(206, Math.max(150, (int) (sw * 0.42F)));
        int texX = 30;                                                   // x relativo del texto (tras el icono)
        int anchoTexto = w - texX - 8;
        List<FormattedCharSequence> lineas = f.split(Component.literal(a.texto), anchoTexto);
        if (lineas.size() > 5) lineas = lineas.subList(0, 5);
        String pie = null;
        if (a.accion != null) {
            if (Movil.ES) {                                              // sin tecla: el botón muestra el destino
                // Only URLs lose their http(s):// scheme. Commands are shown as sent, minus the
                // four-character prefix.
                pie = a.accion.startsWith("url:") ? a.accion.substring(4).replaceFirst("^https?://", "")
                        : a.accion.substring(4);
            } else {
                // Otherwise the label reads like "[Y]  Abrir", with the bound key in upper case.
                pie = "[" + TECLA.getTranslatedKeyMessage().getString().toUpperCase()
                        + "]  " + a.boton;
            }
        }
        int h = 22 + lineas.size() * 10 + (pie != null ? 15 : 0) + 6;

        // animación: entrada con ease-out cúbico / salida con smoothstep.
        // Todo va por alfa + desplazamiento.
        float e = Math.min(1f, ms / (float) ENTRA);
        // vis is the smaller of the entry and exit curves. With fin 9000: at ms 190, e = 0.5 and
        // entra = 0.875; at ms 8840, s = 0.5 and sale = 0.5; in between both are 1.
        float entra = 1f - (float) Math.pow(1f - e, 3);                 // ease-out cúbico
        float s = Mth.clamp((fin - ms) / (float) SALE, 0f, 1f);
        float sale = s * s * (3f - 2f * s);                              // smoothstep
        float vis = Math.min(entra, sale);
        // Alpha is full once vis passes about 0.71, so the card is already opaque while still
        // sliding in.
        float alfa = Math.min(1f, vis * 1.4f);

        // At vis 0 the card sits w + 12 pixels left of x = 6, fully off-screen; at vis 1 it rests
        // at x = 6.
        int x = Math.round(6 - (1f - vis) * (w + 12));                   // desliza desde la izquierda
        // Starts below HudClan.fondo. The next check lifts it to keep 60 pixels clear at the
        // bottom, never above y = 4.
        int y = Math.max(4, HudClan.fondo + 6);
        if (y + h > sh - 60) y = Math.max(4, sh - 60 - h);               // nunca choca con la hotbar

        // tarjeta
        int fondo = conAlfa(0x0C0E10, 0.90f * alfa);
        int borde = conAlfa(a.color, 0.55f * alfa);
        int col = conAlfa(a.color, alfa);
        // The background is three rectangles and the border is four lines plus four inner corner
        // pixels. The outermost corners stay empty, which rounds the card.
        g.fill(x + 2, y, x + w - 2, y + h, fondo);
        g.fill(x, y + 2, x + 2, y + h - 2, fondo);
        g.fill(x + w - 2, y + 2, x + w, y + h - 2, fondo);
        g.fill(x + 2, y, x + w - 2, y + 1, borde);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, borde);
        g.fill(x, y + 2, x + 1, y + h - 2, borde);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, borde);
        g.fill(x + 1, y + 1, x + 2, y + 2, borde);
        g.fill(x + w - 2, y + 1, x + w - 1, y + 2, borde);
        g.fill(x + 1, y + h - 2, x + 2, y + h - 1, borde);
        g.fill(x + w - 2, y + h - 2, x + w - 1, y + h - 1, borde);

        // marca vertical con el color del aviso + brillo al entrar
        g.fill(x + 3, y + 5, x + 5, y + h - 5, col);
        // During the first 900 ms a 14-pixel white band sweeps left to right, fading as it goes.
        // It is clipped to the inside of the border.
        if (ms < 900) {
            float p = ms / 900f;                                         // barrido de brillo
            int bx = x + Math.round(-30 + p * (w + 60));
            int brillo = conAlfa(0xFFFFFF, 0.07f * (1f - p) * alfa);
            for (int i = 0; i < 14; i++) {
                int cx = bx + i - 7;
                if (cx > x + 2 && cx < x + w - 2) g.fill(cx, y + 1, cx + 1, y + h - 1, brillo);
            }
        }

        // icono con rebote al entrar
        int ix = x + 9, iy = y + 8;
        g.fill(ix - 2, iy - 2, ix + 18, iy + 18, conAlfa(a.color, 0.14f * alfa));
        g.fill(ix - 2, iy - 2, ix + 18, iy - 1, conAlfa(a.color, 0.35f * alfa));
        // The icon is skipped while the card is nearly transparent.
        if (alfa > 0.15f) {
            // Scale peaks at 1.25 at 260 ms and settles back to 1 at 520 ms. The surrounding
            // translates scale the 16-pixel item about its center.
            float rebote = ms < 520 ? 1f + 0.25f * (float) Math.sin(Math.min(1f, ms / 520f) * Math.PI) : 1f;
            g.pose().pushPose();
            g.pose().translate(ix + 8, iy + 8, 0);
            g.pose().scale(rebote, rebote, 1f);
            g.pose().translate(-8f, -8f, 0);
            g.renderItem(a.icono, 0, 0);
            g.pose().popPose();
        }

        // textos
        int tx = x + texX, ty = y + 8;
        Component titulo = Component
                .literal(a.titulo.toUpperCase()).withStyle(F_TITULO);     // fuente del título
        // A title wider than the text column is shrunk. For example, a 250 px title in a 144 px
        // column draws at 0.576. Math.max avoids division by zero.
        float esc = Math.min(1f, anchoTexto / (float) Math.max(1, f.width(titulo)));   // encoge si no cabe
        g.pose().pushPose();
        g.pose().translate(tx, ty, 300);                                  // por encima del icono
        g.pose().scale(esc, esc, 1f);
        // The shadow is drawn first, one pixel down and right, so the colored title lands on top.
        g.drawString(f, titulo, 1, 1, conAlfa(0x000000, 0.6f * alfa), false);
        g.drawString(f, titulo, 0, 0, col, false);
        g.pose().popPose();
        int ly = ty + 14;
        for (FormattedCharSequence l : lineas) {
            g.drawString(f, l, tx, ly, conAlfa(0xD3E2D6, alfa), false);
            ly += 10;
        }
        if (pie != null) {
            // The button fits its text plus 10, capped at the column width. plainSubstrByWidth
            // clips the label to bw - 8.
            int bw = Math.min(anchoTexto, f.width(pie) + 10);
            int by = ly + 2;
            boolean pulsado = cierre >= 0;                               // flash al pulsar
            g.fill(tx, by, tx + bw, by + 12, conAlfa(a.color, (pulsado ? 0.45f : 0.18f) * alfa));
            g.fill(tx, by + 11, tx + bw, by + 12, conAlfa(a.color, 0.7f * alfa));
            g.drawString(f, f.plainSubstrByWidth(pie, bw - 8), tx + 5, by + 2, col, false);
        }

        // barra de vida (cuenta atrás hasta esconderse)
        float resta = 1f - Mth.clamp(ms / (float) a.ms, 0f, 1f);
        int bw = Math.round((w - 8) * resta);
        g.fill(x + 4, y + h - 3, x + 4 + bw, y + h - 2, conAlfa(a.color, 0.6f * alfa));
    }

    /**
     * Packs ARGB. Alpha is clamped to at least 6, so zero opacity still gives a faint color;
     * opacidad 0.5 gives 128.
     */
    private static int conAlfa(int rgb, float opacidad) {
        int al = Mth.clamp(Math.round(opacidad * 255), 6, 255);
        return (al << 24) | (rgb & 0xFFFFFF);
    }
}
