/*
 * Holds the last health packet from the server as a parsed JSON object and draws it each frame,
 * from a layer above the crosshair, as a centred panel below the screen centre. The callback
 * installed on Red replaces or clears the packet and stamps its arrival time. Drawing reads those
 * shared fields, animates the bar toward the current fraction, and clears the packet on timeout or
 * on any paint error.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.red.Red;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Pinta bajo la mirilla el panel de vida que manda el servidor: título,
 * vida actual y máxima, filo coloreado por nivel y barra de vida animada,
 * con hasta dos líneas de texto debajo.
 *
 * Si pasan más de 30 s sin paquetes y no hay línea "a", el panel se borra
 * en vez de quedarse con el último dato.
 */
public final class VidaHud {

    /** Color de filo por nivel. */
    private static final int[] COLOR_NIVEL = {
            0xFFC9A55C, 0xFFA0703C, 0xFFA8A8A4, 0xFF8FA4B4, 0xFF7E8C5E
    };

    /** Último paquete recibido. */
    private static JsonObject actual;
    /** Barra mostrada (animación). */
    private static float mostrado = -1f;
    /**
     * Arrival time in milliseconds of the last accepted packet, checked against the 30 s timeout.
     */
    private static long visto;

    private VidaHud() {}

    public static void registrar(IEventBus modBus) {
        Red.alRecibirVida = json -> {
            try {
                // An empty string is the explicit clear signal, and malformed JSON also clears.
                if (json.isEmpty()) { actual = null; return; }
                JsonObject o = JsonParser.parseString(json).getAsJsonObject();
                // -1 makes pintar snap the bar to the new value instead of sliding from a stale
                // one.
                if (actual == null) mostrado = -1f; // la barra arranca sin salto
                actual = o;
                visto = System.currentTimeMillis();
            } catch (Exception ignored) {
                actual = null;
            }
        };
        modBus.addListener((RegisterGuiLayersEvent e) ->
                e.registerAbove(VanillaGuiLayers.CROSSHAIR,
                        ResourceLocation.fromNamespaceAndPath("clubzcore", "vida_muro"),
                        VidaHud::dibujar));
    }

    private static void dibujar(GuiGraphics g, DeltaTracker dt) {
        JsonObject o = actual;
        if (o == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Skips drawing while a screen is open or there is no player, without clearing the packet.
        if (mc.options.hideGui || mc.player == null || mc.screen != null) return;
        // Sin paquetes hace más de 30 s y sin línea "a": el panel se borra.
        if (System.currentTimeMillis() - visto > 30_000 && !o.has("a")) {
            actual = null; return;
        }
        try {
            pintar(g, mc.font, o);
        } catch (Throwable ignored) {
            actual = null;
        }
    }

    private static void pintar(GuiGraphics g, Font f, JsonObject o) {
        // hp, max and nv are required. A missing one throws, and dibujar then drops the packet.
        int hp = o.get("hp").getAsInt();
        // max is at least 1, so a zero or negative max cannot cause a division by zero.
        int max = Math.max(1, o.get("max").getAsInt());
        int nv = o.get("nv").getAsInt();
        float fr = Mth.clamp((float) hp / max, 0f, 1f);
        // Each frame closes a quarter of the remaining gap: from 1.0 toward 0.4 it shows 0.85,
        // then 0.7375, and so on. The bar's speed therefore depends on frame rate.
        mostrado = mostrado < 0f ? fr : Mth.lerp(0.25f, mostrado, fr);

        // Con "t": "t · n"; sin él, el nombre traducido de "tk" con " · Base".
        String titulo = o.has("t") ? o.get("t").getAsString() + " \u00b7 " + o.get("n").getAsString()
                : Component.translatable(o.get("tk").getAsString()).getString() + " \u00b7 Base";
        String vida = hp + " / " + max;
        int sw = g.guiWidth();
        int sh = g.guiHeight();
        // The panel is at least 140 wide, otherwise title width plus value width plus a 14-unit
        // gap.
        int w = Math.max(140, f.width(titulo) + f.width(vida) + 14);
        int x = sw / 2 - w / 2;
        int y = sh / 2 + 18;

        // Filo por nivel; fuera de rango, gris.
        int colorNivel = (nv >= 0 && nv < COLOR_NIVEL.length) ? COLOR_NIVEL[nv] : 0xFFB0B0B0;
        g.fill(x - 4, y - 3, x + w + 4, y + 22, 0x90000000);
        g.fill(x - 4, y - 3, x - 2, y + 22, colorNivel);
        // Cabeza de panel: título a la izquierda, vida a la derecha.
        g.drawString(f, titulo, x, y, 0xFFFFFFFF, true);
        g.drawString(f, vida, x + w - f.width(vida), y, 0xFFDDDDDD, true);

        // Barra con color según la salud.
        int by = y + 12;
        int bw = w;
        g.fill(x, by, x + bw, by + 6, 0xFF2A2A2A);
        // Colour follows the real fraction, not the animated one: 0.61 is green, 0.45 amber, and
        // exactly 0.3 is already red.
        int col = fr > 0.6f ? 0xFF6FCF4F : fr > 0.3f ? 0xFFE0B23A : 0xFFD94A3A;
        g.fill(x, by, x + Math.round(bw * mostrado), by + 6, col);
        g.fill(x, by, x + Math.round(bw * mostrado), by + 1, 0x40FFFFFF);

        // Text lines start 26 below the panel top, under the bar, which ends at y+18.
        int ly = y + 26;
        if (o.has("a")) {
            // Verde si "ok" falta o es cierto; si no, rojo.
            String a = o.get("a").getAsString();
            boolean ok = !o.has("ok") || o.get("ok").getAsBoolean();
            g.drawCenteredString(f, a, sw / 2, ly, ok ? 0xFF8FE07A : 0xFFFF7A6A);
            ly += 11;
        }
        if (o.has("b")) {
            g.drawCenteredString(f, o.get("b").getAsString(), sw / 2, ly, 0xFF9A9A9A);
        }
    }
}
