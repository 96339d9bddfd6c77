/*
 * Receives a server title as a JSON string through the callback it installs on Red, keeps it as
 * one immutable record in a static field, and paints it every frame from a GUI layer registered
 * above the vanilla title layer. The record's start time drives all animation: each frame, the
 * elapsed milliseconds choose fade alpha, letter spacing and scale. Once they exceed the record's
 * duration the field is cleared. registrar must be called before the mod bus fires
 * RegisterGuiLayersEvent, or the layer is never added.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.red.Red;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * El título grande de WelvaTec que manda el servidor, pintado en una capa propia
 * encima de la capa de títulos vanilla.
 *
 * Estilos:
 *  - zona: categoría arriba, nombre gigante letra a letra con el espaciado
 *    cerrándose durante el primer segundo, texto explicativo abajo.
 *  - racha: golpe de escala al aparecer y una línea debajo.
 *
 * Cada pintado va blindado en Throwable: si algo falla se borra el título.
 */
public final class TituloWelvaTec {

    /**
     * The big name uses this style, and ancho and centrado measure and draw with the same style,
     * so the computed width matches what is painted.
     */
    private static final Style F_TITULO =
            Style.EMPTY.withFont(ResourceLocation.fromNamespaceAndPath("clubzcore", "titulo"));
    private static final Style F_MAQUINA =
            Style.EMPTY.withFont(ResourceLocation.fromNamespaceAndPath("clubzcore", "maquina"));

    /** Título activo o null. */
    private static T actual;

    /**
     * JSON keys map to the fields as e→estilo, a→arriba, t→grande, b→abajo, c→color, d→ms. inicio
     * is the wall-clock receipt time in milliseconds.
     */
    private record T(String estilo, String arriba, String grande, String abajo,
                     int color, int ms, long inicio) {}

    private TituloWelvaTec() {}

    public static void registrar(IEventBus modBus) {
        // A missing key or a non-object payload throws inside the try, and the packet is dropped,
        // leaving any current title untouched.
        Red.alRecibirTitulo = json -> {
            try {
                JsonObject o = JsonParser.parseString(json).getAsJsonObject();
                // Duration d is clamped to 800–12,000 ms, so d=500 shows for 800 ms and d=60000
                // for 12 s. A new title replaces the current one and restarts its clock.
                actual = new T(o.get("e").getAsString(), o.get("a").getAsString(),
                        o.get("t").getAsString(), o.get("b").getAsString(),
                        o.get("c").getAsInt(),
                        Mth.clamp(o.get("d").getAsInt(), 800, 12_000),
                        System.currentTimeMillis());
                // Quita el título vanilla que esté en pantalla.
                Minecraft.getInstance().gui.clear();
            } catch (Exception ignored) {}
        };
        modBus.addListener((RegisterGuiLayersEvent e) ->
                e.registerAbove(VanillaGuiLayers.TITLE,
                        ResourceLocation.fromNamespaceAndPath("clubzcore", "titulo"),
                        TituloWelvaTec::dibujar));
    }

    private static void dibujar(GuiGraphics g, DeltaTracker dt) {
        // Reads the field once, so the whole frame works on one record even if a new title arrives
        // meanwhile.
        T t = actual;
        if (t == null) return;
        Minecraft mc = Minecraft.getInstance();
        // While the GUI is hidden the title's clock keeps running, so it can expire without being
        // seen.
        if (mc.options.hideGui) return;
        long ms = System.currentTimeMillis() - t.inicio;
        if (ms > t.ms) { actual = null; return; }
        try {
            // Any estilo other than "racha" falls through to the zona layout.
            if (t.estilo.equals("racha")) racha(g, mc.font, t, ms);
            else zona(g, mc.font, t, ms);
        } catch (Throwable ignored) {
            // A failing paint drops the title, so the same error is not hit again on every frame.
            actual = null;
        }
    }

    // =================================================================
    // ZONA — línea de categoría arriba, el nombre gigante debajo, texto
    // al fondo. Entrada con ease-out cúbico, mantiene y se desvanece.
    // =================================================================
    private static void zona(GuiGraphics g, Font f, T t, long ms) {
        final int sw = g.guiWidth();
        final int sh = g.guiHeight();
        // Alpha ramps in over 450 ms and out over the last 800 ms of the duration.
        float a = alfa(ms, t.ms, 450, 800);
        final float cx = sw / 2f;

        // Ease-out cúbico: el espaciado de letras se cierra durante el primer segundo.
        float tt = Math.min(1f, ms / 1000f);
        // At ms=500, tt=0.5 gives ease=0.875 and esp=7+0.875·(1.5−7)≈2.19. From 1000 ms on, esp
        // stays at 1.5.
        float ease = 1f - (float) Math.pow(1f - tt, 3);
        float esp = Mth.lerp(ease, 7f, 1.5f); // espaciado entre letras
        String grande = t.grande.toUpperCase();
        // Escala medida con el mismo ancho con que se dibuja: ocupa como mucho
        // el 80% de la pantalla y nunca pasa de 2.7.
        float anchoBase = ancho(f, grande, F_TITULO, esp);
        // Example: sw=400 and a measured width of 200 give 320/200=1.6. Because anchoBase uses the
        // current spacing, the scale grows slightly as the letters close up. Math.max(1f, …) keeps
        // an empty name from dividing by zero.
        float esc = Math.min(2.7f, (sw * 0.80f) / Math.max(1f, anchoBase));
        // 9 is the unscaled line height used throughout for vertical centring.
        final float altoGrande = 9f * esc;
        // Centrado al 27% de la altura de la pantalla.
        float cy = sh * 0.27f;
        float yArriba = cy - altoGrande / 2f - 14f;

        // Categoría arriba, con sombra y rayas a los lados que se abren
        // desde el centro durante la entrada.
        if (!t.arriba.isEmpty()) {
            String arriba = t.arriba.toUpperCase();
            float escA = Math.min(1.15f,
                    (sw * 0.80f) / Math.max(1f, ancho(f, arriba, F_MAQUINA, 1.2f)));
            float wA = ancho(f, arriba, F_MAQUINA, 1.2f) * escA;
            centrado(g, f, arriba, F_MAQUINA, 1.2f, cx + 1, yArriba + 1, escA,
                    conAlfa(0x000000, a * 0.7f), false);
            centrado(g, f, arriba, F_MAQUINA, 1.2f, cx, yArriba, escA,
                    conAlfa(0xF2FFF4, a), false);
            // Rule length is capped at 18% of the screen width or 70 units, and it grows with the
            // same ease as the spacing. Both rules therefore extend outward from the text as the
            // entry plays.
            float raya = Math.min(sw * 0.18f, 70f) * ease;
            int col = conAlfa(t.color, a * 0.8f);
            int ry = Math.round(yArriba + 4f * escA);
            int izq = Math.round(cx - wA / 2f - 6);
            int der = Math.round(cx + wA / 2f + 6);
            g.fill(Math.round(izq - raya), ry, izq, ry + 1, col);
            g.fill(der, ry, Math.round(der + raya), ry + 1, col);
        }

        // El nombre grande: sombra desplazada y encima su color.
        float yG = cy - altoGrande / 2f;
        // The shadow offset is 0.6 units per unit of scale, so it stays proportional to the glyph
        // size.
        centrado(g, f, grande, F_TITULO, esp, cx + esc * 0.6f, yG + esc * 0.6f, esc,
                conAlfa(0x000000, a * 0.55f), false);
        centrado(g, f, grande, F_TITULO, esp, cx, yG, esc, conAlfa(t.color, a), false);

        // Texto explicativo al fondo, en varias líneas; entra 350 ms más tarde.
        if (!t.abajo.isEmpty()) {
            // Shifting both elapsed time and total by 350 ms delays the fade-in while the fade-out
            // still ends at the same moment. alfa returns 0 for the first 350 ms.
            float aB = alfa(ms - 350, t.ms - 350, 500, 800);
            float y = yG + altoGrande + 7f;
            // Wraps to the smaller of 70% of the screen width or 360 units. Each wrapped line then
            // advances 11 units down.
            List<FormattedCharSequence> lineas = f.split(Component.literal(t.abajo).withStyle(F_MAQUINA),
                    (int) Math.min(sw * 0.7f, 360));
            for (FormattedCharSequence l : lineas) {
                int w = f.width(l);
                g.drawString(f, l, Math.round(cx - w / 2f) + 1, Math.round(y) + 1,
                        conAlfa(0x000000, aB * 0.6f), false);
                g.drawString(f, l, Math.round(cx - w / 2f), Math.round(y),
                        conAlfa(0xC9D8CC, aB), false);
                y += 11f;
            }
        }
    }

    // =================================================================
    // RACHA — el grande aparece con un golpe de escala (de 1.7 a 1 en los
    // primeros 160 ms) y una línea debajo.
    // =================================================================
    private static void racha(GuiGraphics g, Font f, T t, long ms) {
        final int sw = g.guiWidth();
        final int sh = g.guiHeight();
        // Faster ramps than zona: 80 ms in and 450 ms out.
        float a = alfa(ms, t.ms, 80, 450);
        // At ms=80 the multiplier is lerp(0.5, 1.7, 1.0)=1.35. From 160 ms on it stays at 1.
        float pow = ms < 160 ? Mth.lerp(ms / 160f, 1.7f, 1.0f) : 1.0f; // golpe
        String grande = t.grande.toUpperCase();
        float base = Math.min(2.6f, (sw * 0.80f) / Math.max(1f, ancho(f, grande, F_TITULO, 1.5f)));
        float esc = base * pow;
        float cy = sh * 0.33f;
        // The top edge uses the punched scale, so the name grows and shrinks around cy.
        float y = cy - 9f * esc / 2f;
        centrado(g, f, grande, F_TITULO, 1.5f, sw / 2f + esc * 0.6f, y + esc * 0.6f, esc,
                conAlfa(0x000000, a * 0.6f), false);
        centrado(g, f, grande, F_TITULO, 1.5f, sw / 2f, y, esc, conAlfa(t.color, a), false);
        if (!t.abajo.isEmpty()) {
            // The subtitle position uses base rather than esc, so it stays still during the punch.
            // It draws with the vanilla shadow at a scale of at most 1.1.
            centrado(g, f, t.abajo, F_MAQUINA, 1f, sw / 2f,
                    cy + 9f * base / 2f + 4f,
                    Math.min(1.1f, (sw * 0.85f) / Math.max(1f, ancho(f, t.abajo, F_MAQUINA, 1f))),
                    conAlfa(0xFFC267, a), true);
        }
    }

    // =================================================================

    /** Opaco sostenido, con rampas de entrada y de salida. */
    private static float alfa(long ms, int total, int entra, int sale) {
        // Negative elapsed time, as produced by the delayed subtitle, means not yet visible.
        if (ms < 0) return 0.0f;
        float a = Math.min(1.0f, ms / (float) entra);
        long resta = total - ms;
        // Example with total=3000, entra=450, sale=800: ms=225 gives 0.5 on the way in, and
        // ms=2600 leaves resta=400, giving 0.5 on the way out. On short titles the lower of the
        // two ramps wins.
        if (resta < sale) a = Math.min(a, Math.max(0f, resta / (float) sale));
        return a;
    }

    // === helpers de pintura ===

    /** Pone el alfa en el byte alto y deja el rgb tal cual; el alfa nunca baja de 6. */
    private static int conAlfa(int rgb, float a) {
        // Example: a=0.5 rounds to 128, so black becomes 0x80000000.
        int al = Mth.clamp(Math.round(a * 255f), 6, 255);
        return (al << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Walks code points, so a surrogate pair counts as one glyph, and adds esp between neighbours.
     * Three glyphs of width 5 with esp 1.5 give 15+2×1.5=18.
     */
    private static float ancho(Font f, String s, Style st, float esp) {
        float w = 0;
        int n = 0;
        for (int i = 0; i < s.length();) {
            int cp = s.codePointAt(i);
            w += f.width(Component.literal(new String(Character.toChars(cp))).withStyle(st));
            i += Character.charCount(cp);
            n++;
        }
        return w + Math.max(0, n - 1) * esp;
    }

    private static void centrado(GuiGraphics g, Font f, String s, Style st, float esp,
                                 float cx, float y, float esc, int color, boolean sombra) {
        // Width is measured with the same spacing used below, so the left edge at cx−w·esc/2
        // centres the scaled text on cx.
        float w = ancho(f, s, st, esp);
        g.pose().pushPose();
        g.pose().translate(cx - w * esc / 2f, y, 0);
        // After scaling, each translate below is in unscaled font units, so every glyph drawn at
        // 0,0 advances by its own width plus esp.
        g.pose().scale(esc, esc, 1f);
        float x = 0;
        for (int i = 0; i < s.length();) {
            int cp = s.codePointAt(i);
            Component c = Component.literal(new String(Character.toChars(cp))).withStyle(st);
            g.drawString(f, c, 0, 0, color, sombra);
            float cw = f.width(c) + esp;
            g.pose().translate(cw, 0, 0);
            x += cw;
            i += Character.charCount(cp);
        }
        g.pose().popPose();
    }
}
