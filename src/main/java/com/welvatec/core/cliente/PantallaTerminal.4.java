/*
 * Draws a client screen from server JSON with three parts: a casino with an animated roulette
 * wheel and a three-reel slot machine, a staff monitor of connected players with moderation
 * buttons, and item views that arrive through mostrarVista. Each frame builds the buttons from the
 * current state and hands zona a rectangle and a callback. Those callbacks send Red.Accion strings
 * made of a prefix, ids and amounts. The fields jugada, inicioAnim and the giro angles hold the
 * last casino play, and resultado only prints for the game that play belongs to. The scroll field
 * is shared by the staff list and the views, and mostrarVista resets it only when the view id
 * changes.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.red.Red;
import com.google.gson.JsonObject;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public class PantallaTerminal extends Screen {

    /**
     * The staff monitor reads its "staff" object from this state.
     */
    private JsonObject estado;
    /**
     * Vertical pixel offset subtracted from list row positions; it is reset to 0 when a different
     * view arrives.
     */
    private double scroll;
    /**
     * Set by mostrarVista: the message text, whether it is a success (no leading '!'), and the
     * time in milliseconds until which it is valid, 4000 ms after arrival.
     */
    private String aviso; private boolean avisoOk; private long avisoHasta;

    // ──── juegos de casino ────
    private static final int[] RUEDA = {0,32,15,19,4,21,2,25,17,34,6,27,13,36,11,30,8,23,10,5,24,16,33,1,20,14,31,9,22,18,29,7,28,12,35,3,26};
    /**
     * Order matters: index i here matches SIMB_ITEM[i] and the payout label pag[i] in
     * tragamonedas, and index 5 is drawn as a red "7".
     */
    private static final String[] SIMB = {"zombi","bio","arma","diamante","trebol","siete"};
    // ítems del juego para dibujar cada símbolo ("siete" se dibuja como texto)
    private static final String[] SIMB_ITEM = {"minecraft:zombie_head","minecraft:fermented_spider_eye","minecraft:crossbow","minecraft:diamond","minecraft:emerald",""};
    /**
     * The last play result and its start time, plus the wheel start and end angles that ruleta
     * interpolates between.
     */
    private JsonObject jugada; private long inicioAnim; private float giroInicial, giroFinal;

    // staff
    private String staffSel; private JsonObject vista;
    private String vSel;
    private int maxScroll;

    /**
     * Draws the wheel, its animation and the bet panel beside it; while anim is true the buttons
     * are drawn but get no hover and no click zone.
     */
    private void ruleta(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h, int apuesta, boolean anim) {
        // animación 5s: la bola gira y la rueda frena
        int r = Math.min(62, (h - 8) / 2);
        // Wheel centre: one radius in from the left edge plus a 14 px inset, so the wheel sits
        // left of the bet panel.
        int ox = cx + 14 + r, oy = y + 4 + r;
        // Progress runs from 0 to 1 over 5000 ms, but only when the current play is roulette;
        // otherwise it is 1 and the wheel stays still. For example, 2500 ms elapsed gives t = 0.5.
        float t = (jugada != null && "ruleta".equals(jugada.get("juego").getAsString()))
                ? Math.min(1f, (Util.getMillis() - inicioAnim) / 5000f) : 1f;
        // Cubic ease-out: t = 0.5 gives e = 1 - 0.125 = 0.875, so most of the turn happens early
        // and the wheel slows toward the end.
        float e = 1f - (float) Math.pow(1 - t, 3); // ease-out
        // With no play the wheel rests at giroFinal.
        float giro = jugada == null ? giroFinal : giroInicial + (giroFinal - giroInicial) * e;
        // rueda numerada (números rotan detrás del marcador)
        float paso = 360f / RUEDA.length;
        // pista (aros decorativos)
        for (int i = 0; i < 72; i++) {
            g.pose().pushPose();
            g.pose().rotateAround(Axis.ZP.rotationDegrees(i * 5f), ox, oy, 0);
            g.fill(ox - 5, oy - r - 5, ox + 5, oy - r + 1, 0xFF5A3A1E);
            g.pose().popPose();
        }
        // Pocket width is the circumference split across the 37 pockets. For r = 62: 2π·62/37 ≈
        // 10.53, ceil gives 11, and +1 makes 12; the minimum of 4 keeps small wheels readable.
        int ancho = Math.max(4, (int)Math.ceil(2 * Math.PI * r / RUEDA.length)) + 1;
        for (int i = 0; i < RUEDA.length; i++) {
            int n = RUEDA[i];
            g.pose().pushPose();
            g.pose().rotateAround(Axis.ZP.rotationDegrees(giro + i * paso), ox, oy, 0);
            // A pocket strip from the rim inward to 62% of the radius, followed by a one-pixel
            // divider on its left edge.
            g.fill(ox - ancho / 2, oy - r, ox + ancho / 2 + 1, oy - (int)(r * 0.62f), colorNum(n));
            g.fill(ox - ancho / 2, oy - r, ox - ancho / 2 + 1, oy - (int)(r * 0.62f), 0xFFC9A54A);
            String s = String.valueOf(n);
            // The translate and scale apply after rotateAround inside the same push, so each label
            // is centred (-width/2) and tilted with its pocket near the rim.
            g.pose().translate(ox, oy - r + 3, 0);
            g.pose().scale(0.55f, 0.55f, 1);
            g.drawString(this.font, s, -font.width(s) / 2, 0, 0xFFFFFFFF, false);
            g.pose().popPose();
        }
        // radios del disco (decorativos)
        for (int i = 0; i < 36; i++) {
            g.pose().pushPose();
            g.pose().rotateAround(Axis.ZP.rotationDegrees(i * 10f + giro), ox, oy, 0);
            g.fill(ox - 4, oy - (int)(r * 0.62f), ox + 4, oy, i % 2 == 0 ? 0xFF3A2614 : 0xFF4A3119);
            g.pose().popPose();
        }
        g.fill(ox - 6, oy - 6, ox + 6, oy + 6, 0xFFC9A54A);
        g.fill(ox - 3, oy - 3, ox + 3, oy + 3, 0xFF8A6A2A);
        // marcador de resultado (arriba, fijo)
        for (int k = 0; k < 6; k++) g.fill(ox - 6 + k, oy - r - 12 + k, ox + 7 - k, oy - r - 11 + k, 0xFFFFC267);
        // bola: gira (más rápido) y cae hacia el borde al final
        if (jugada != null && "ruleta".equals(jugada.get("juego").getAsString())) {
            // The ball starts 900° (two and a half turns) behind and reaches 0 when e = 1. At t =
            // 0.5 it still lags by 0.125·900 = 112.5°. The negative angle makes it run opposite to
            // the wheel.
            float bola = (1f - e) * 900f; // grados que gira mientras frena
            g.pose().pushPose();
            g.pose().rotateAround(Axis.ZP.rotationDegrees(-bola), ox, oy, 0);
            // While spinning, the ball sits up to 4 px further out, closing in as e grows. Once t
            // reaches 1 it settles at r - 4.
            int br = t < 1f ? (r - 2 + (int)((1f - e) * 4)) : (r - 4);
            g.fill(ox - 2, oy - br, ox + 3, oy - br + 5, 0xFFF5F5F5);
            g.pose().popPose();
        }
        // The bet panel starts 16 px right of the wheel edge and ends 10 px before the content's
        // right edge.
        int px = ox + r + 16; int pw = cx + cw - 10 - px; int py = y + 2;
        String[][] op = {{"rojo","ROJO x2"},{"negro","NEGRO x2"},{"verde","VERDE (0) x36"},{"par","PAR x2"},{"impar","IMPAR x2"}};
        int[] col = {0xFFB3262B, 0xFF2A2B30, 0xFF1F8A3A, 0xFF0F1A13, 0xFF0F1A13};
        for (int i = 0; i < op.length; i++) {
            // Rows are 18 px tall on a 21 px pitch.
            int by = py + i * 21; boolean hv = !anim && dentro(mx, my, px, by, px + pw, by + 18);
            g.fill(px, by, px + pw, by + 18, hv ? 0xFF1E3A27 : col[i]);
            marco(g, px, by, px + pw, by + 18, hv ? 0xFF5CFF8A : 0xFF2E5A3C);
            t(g, op[i][1], px + 8, by + 5, 0xFFFFFFFF);
            // apu is a per-iteration local so each lambda captures its own option. The action
            // reads "casino:ruleta:<option>:<stake>", for example "casino:ruleta:rojo:100".
            String apu = op[i][0]; if (!anim) zona(px, by, px + pw, by + 18, () -> { clic(); enviar(new Red.Accion("casino:ruleta:" + apu + ":" + apuesta)); });
        }
        // The result text goes 6 px below the last bet row.
        resultado(g, px, py + op.length * 21 + 6, pw, anim, "ruleta");
    }

    /**
     * Draws three reels, the spin button, an optional free-spin button and the paytable; c
     * supplies "gratis" and "montoGratis".
     */
    private void tragamonedas(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h, int apuesta, boolean anim, JsonObject c) {
        // Cells are 40 px, so the frame is 3·40 + 16 = 136 px wide: three reels with 4 px gaps and
        // margins.
        int cel = 40, mw = cel * 3 + 16; int mx0 = cx + 14; int my0 = y + 4;
        g.fill(mx0 - 4, my0 - 4, mx0 + mw + 4, my0 + cel + 24, 0xFF3A2614);
        marco(g, mx0 - 4, my0 - 4, mx0 + mw + 4, my0 + cel + 24, 0xFFC9A54A);
        // giro: cada rodillo frena con delay
        long dt = jugada != null ? Util.getMillis() - inicioAnim : 99999;
        boolean esTraga = jugada != null && "tragamonedas".equals(jugada.get("juego").getAsString());
        for (int i = 0; i < 3; i++) {
            int rx = mx0 + 4 + i * (cel + 4);
            g.fill(rx, my0, rx + cel, my0 + cel, 0xFFEDE6D3);
            marco(g, rx, my0, rx + cel, my0 + cel, 0xFF7A6A40);
            // Reels stop one after another, at 1200, 1800 and 2400 ms.
            boolean girando = esTraga && dt < 1200 + i * 600;
            String sim;
            // A spinning reel changes symbol every 70 ms, shifted by 2 per reel so neighbours
            // differ, cycling through the six symbols.
            if (girando) sim = SIMB[(int)((Util.getMillis() / 70 + i * 2) % SIMB.length)];
            else if (esTraga) sim = jugada.getAsJsonArray("rodillos").get(i).getAsString();
            else sim = SIMB[i];
            // Spinning reels also jitter vertically between -4 and +3 px, changing every 20 ms.
            dibujarSimbolo(g, sim, rx, my0 + (girando ? (int)(Util.getMillis() / 20 % 8) - 4 : 0), cel);
        }
        g.enableScissor(mx0, my0, mx0 + mw, my0 + cel);
        g.disableScissor();
        int by = my0 + cel + 6;
        boolean hv = !anim && dentro(mx, my, mx0, by, mx0 + mw, by + 14);
        g.fill(mx0, by, mx0 + mw, by + 14, hv ? 0xFF6A2020 : 0xFF4A1818);
        String b = anim ? "GIRANDO..." : "GIRAR  $" + apuesta;
        t(g, b, mx0 + (mw - ancho(b)) / 2, by + 3, anim ? 0xFF7F9A87 : 0xFFFFC267);
        // Sends "casino:tragamonedas:<stake>"; the outcome comes back as a play carrying
        // "rodillos".
        if (!anim) zona(mx0, by, mx0 + mw, by + 14, () -> { clic(); enviar(new Red.Accion("casino:tragamonedas:" + apuesta)); });
        // panel derecho: tirada gratis + pagos
        int px = mx0 + mw + 16; int pw = cx + cw - 10 - px; int py = y + 2;
        // The free-spin button appears only when c reports "gratis" as true, and it pushes the
        // paytable down 24 px.
        if (c.get("gratis").getAsBoolean()) {
            boolean hg = !anim && dentro(mx, my, px, py, px + pw, py + 18);
            g.fill(px, py, px + pw, py + 18, hg ? 0xFF1E3A27 : 0xFF16291D);
            marco(g, px, py, px + pw, py + 18, 0xFF5CFF8A);
            t(g, "TIRADA GRATIS DE HOY ($" + c.get("montoGratis").getAsInt() + ")", px + 6, py + 5, 0xFF5CFF8A);
            if (!anim) zona(px, py, px + pw, py + 18, () -> { clic(); enviar(new Red.Accion("casino:gratis")); });
            py += 24;
        }
        t(g, "PAGOS (3 IGUALES)", px, py, 0xFF7F9A87); py += 11;
        String[] pag = {"x3","x5","x8","x15","x25","BOTE"};
        for (int i = 0; i < SIMB.length; i++) {
            // Two-column paytable: symbol i goes to column i%2 and row i/2, so six symbols fill
            // three 18 px rows. That is why py advances 56 px afterwards.
            int fx = px + (i % 2) * (pw / 2), fy = py + (i / 2) * 18;
            // Scaling the 40 px cell by 0.4 draws each symbol at 16 px.
            g.pose().pushPose(); g.pose().translate(fx, fy, 0); g.pose().scale(0.4f, 0.4f, 1);
            dibujarSimbolo(g, SIMB[i], 0, 0, 40); g.pose().popPose();
            t(g, pag[i], fx + 20, fy + 4, i == 5 ? 0xFFFFC267 : 0xFFD6E8DA);
        }
        py += 56; t(g, "2 IGUALES: x1.2", px, py, 0xFF7F9A87);
        resultado(g, px, py + 14, pw, anim, "tragamonedas");
    }

    /**
     * Looks up the symbol's index. "siete" and any unknown name draw a triple-size red "7"; the
     * others render their item at double size, centred with a 16 px offset.
     */
    private void dibujarSimbolo(GuiGraphics g, String sim, int x, int y, int cel) {
        int i = java.util.Arrays.asList(SIMB).indexOf(sim);
        if (i == 5 || i < 0) {
            // "7" rojo dibujado
            g.pose().pushPose();
            g.pose().translate(x + cel / 2f - 9, y + cel / 2f - 13, 0);
            g.pose().scale(3f, 3f, 1);
            g.drawString(this.font, "7", 0, 0, 0xFFD0202A, false);
            g.pose().popPose();
            return;
        }
        g.pose().pushPose();
        g.pose().translate(x + cel / 2f - 16, y + cel / 2f - 16, 0);
        g.pose().scale(2f, 2f, 1);
        g.renderItem(icono(SIMB_ITEM[i]), 0, 0);
        g.pose().popPose();
    }

    /**
     * Prints only when the last play belongs to juegoRes. While animating it shows "..."; after
     * that a "bote" key takes priority, then gano > 0 counts as a win, and otherwise the lost
     * stake is shown.
     */
    private void resultado(GuiGraphics g, int x, int y, int w, boolean anim, String juegoRes) {
        if (jugada == null || !juegoRes.equals(jugada.get("juego").getAsString())) return;
        if (anim) { t(g, "...", x, y, 0xFF7F9A87); return; }
        long gano = jugada.get("gano").getAsLong(), ap = jugada.get("apuesta").getAsLong();
        String linea = ("ruleta".equals(juegoRes))
                ? "SALIO EL " + jugada.get("n").getAsInt() + " " + jugada.get("color").getAsString().toUpperCase() : "";
        // The roulette line takes the colour of the drawn number. One specific colorNum value
        // switches to a light text colour; any other is brightened by OR-ing 0x40 into each
        // channel.
        if (!linea.isEmpty()) { t(g, linea, x, y, colorNum(jugada.get("n").getAsInt()) == 0xFF15161A ? 0xFFD6E8DA : 0xFF000000 | colorNum(jugada.get("n").getAsInt()) | 0x404040); y += 12; }
        if (jugada.has("bote")) t(g, "!!! BOTE: +" + plata(gano) + " !!!", x, y, 0xFFFFC267);
        else if (gano > 0) t(g, "GANASTE +" + plata(gano), x, y, 0xFF5CFF8A);
        else t(g, "PERDISTE " + plata(ap), x, y, 0xFFFF7A6B);
    }

    // ──── STAFF monitor ────
    private void staff(GuiGraphics g, int mx, int my, int cx, int cy, int cw, int ch) {
        // mod and op come from the server and decide which buttons are active and whether the rank
        // grid appears.
        JsonObject st = estado.getAsJsonObject("staff");
        var js = st.getAsJsonArray("jugadores");
        boolean mod = st.get("mod").getAsBoolean(), op = st.get("op").getAsBoolean();
        int lw = 130, lx = cx + 6, yy = cy + 8;
        t(g, "CONECTADOS: " + js.size(), lx, yy, 0xFFFFC267); yy += 14;
        JsonObject sel = null;
        g.enableScissor(cx, cy + 20, cx + lw + 8, cy + ch);
        // Rows start at yy shifted up by scroll, and the scissor clips them to the list area below
        // the header.
        int y0 = yy - (int) scroll;
        for (var e : js) {
            JsonObject j = e.getAsJsonObject();
            String uuid = j.get("uuid").getAsString();
            // If nothing is selected yet, the first listed player becomes the selection.
            if (staffSel == null) staffSel = uuid;
            // Hover and clicks only count below cy + 20, so rows scrolled under the header do not
            // react.
            boolean es = uuid.equals(staffSel), hover = dentro(mx, my, lx - 2, y0 - 2, lx + lw, y0 + 20) && my > cy + 20;
            if (es) sel = j;
            if (es || hover) g.fill(lx - 2, y0 - 2, lx + lw, y0 + 20, es ? 0x332E5A3C : 0x142E5A3C);
            int vida = j.get("vida").getAsInt(), max = Math.max(1, j.get("vidaMax").getAsInt());
            t(g, cortar(j.get("nick").getAsString() + (j.get("afk").getAsBoolean() ? " [AFK]" : ""), lw - 6), lx, y0, es ? 0xFF5CFF8A : 0xFFD6E8DA);
            String sub = (j.get("clan").getAsString().isEmpty() ? "" : "[" + j.get("clan").getAsString() + "] ") + j.get("rango").getAsString();
            t(g, cortar(sub, lw - 40), lx, y0 + 10, 0xFF7F9A87);
            // barrita de vida
            g.fill(lx + lw - 34, y0 + 12, lx + lw - 4, y0 + 15, 0xFF1C2E22);
            // The bar width is 30·vida/max, and max is at least 1 to avoid dividing by zero. For
            // example, 10 of 20 gives 15 px. It turns red below a third (vida·3 < max).
            g.fill(lx + lw - 34, y0 + 12, lx + lw - 34 + 30 * vida / max, y0 + 15, vida * 3 < max ? 0xFFFF7A6B : 0xFF2F8A4C);
            // The click zone's top is clamped to the list top, so the hidden part of a scrolled
            // row cannot be clicked.
            if (my > cy + 20) zona(lx - 2, Math.max(y0 - 2, cy + 20), lx + lw, y0 + 20, () -> { staffSel = uuid; clic(); });
            y0 += 24;
        }
        g.disableScissor();
        // Content height (24 px per row) minus the visible height. For example, 10 players and ch
        // = 200 give 240 - 170 = 70.
        maxScroll = Math.max(0, js.size() * 24 - (ch - 30));
        flechas(g, mx, my, cx + lw - 6, cy + 20, cy + ch - 4);
        // detalle del seleccionado
        int dx = cx + lw + 16, dw = cx + cw - dx - 8, dy = cy + 8;
        g.fill(dx - 6, cy, dx - 5, cy + ch, 0xFF2E5A3C);
        // An empty list leaves sel null, so only the message is drawn and no action buttons
        // appear.
        if (sel == null) { t(g, "No hay nadie conectado.", dx, dy, 0xFF7F9A87); return; }
        // Every button callback below captures this uuid.
        String uuid = sel.get("uuid").getAsString();
        tc(g, sel.get("nick").getAsString().toUpperCase(), dx, dy, dw, 0xFF5CFF8A); dy += 13;
        String[][] filas = {
                {"VIDA", sel.get("vida").getAsInt() + "/" + sel.get("vidaMax").getAsInt() + "  HAMBRE " + sel.get("comida").getAsInt() + "/20"},
                {"ARMADURA", sel.get("armadura").getAsInt() + "  PING " + sel.get("ping").getAsInt() + " ms"},
                {"POSICION", sel.get("pos").getAsString() + " " + sel.get("dim").getAsString()},
                {"RANGO", sel.get("rango").getAsString() + (sel.get("clan").getAsString().isEmpty() ? "" : "  [" + sel.get("clan").getAsString() + "]")},
                {"DINERO", plata(sel.get("banco").getAsLong()) + " banco · " + plata(sel.get("efectivo").getAsLong()) + " mano"},
                {"FILTRO", (sel.has("avisos") ? sel.get("avisos").getAsInt() : 0) + " avisos (24h)"
                        + (sel.has("silencio") && sel.get("silencio").getAsLong() > 0 ? " · MUTE " + sel.get("silencio").getAsLong() + " min" : "")
                        + " · " + sel.get("modo").getAsString()},
        };
        for (String[] f : filas) { t(g, f[0], dx, dy, 0xFF7F9A87); t(g, cortar(f[1], dw - 62), dx + 58, dy, 0xFFD6E8DA); dy += 10; }
        dy += 4;
        // Three buttons per row with two 4 px gaps. Buttons given mod instead of true depend on
        // the server's mod flag.
        int bw = (dw - 8) / 3;
        botonBanco(g, mx, my, dx, dy, bw, "IR", true, 0xFF5CFF8A, () -> enviar(new Red.Accion("staff:ir:" + uuid)));
        // VIGILAR also closes the screen right after sending.
        botonBanco(g, mx, my, dx + bw + 4, dy, bw, "VIGILAR", true, 0xFF5CFF8A, () -> { enviar(new Red.Accion("staff:vigilar:" + uuid)); onClose(); });
        botonBanco(g, mx, my, dx + 2 * (bw + 4), dy, bw, "TRAER", mod, 0xFF5CFF8A, () -> enviar(new Red.Accion("staff:traer:" + uuid)));
        dy += 21;
        botonBanco(g, mx, my, dx, dy, bw, "INVENTARIO", mod, 0xFFFFC267, () -> enviar(new Red.Accion("staff:inventario:" + uuid)));
        botonBanco(g, mx, my, dx + bw + 4, dy, bw, "ENDER", mod, 0xFFFFC267, () -> enviar(new Red.Accion("staff:ender:" + uuid)));
        botonBanco(g, mx, my, dx + 2 * (bw + 4), dy, bw, "CURAR", mod, 0xFFFFC267, () -> enviar(new Red.Accion("staff:curar:" + uuid)));
        dy += 21;
        // moderación rápida
        int bq = (dw - 12) / 4;
        botonBanco(g, mx, my, dx, dy, bq, "PERDONAR", true, 0xFF5CFF8A, () -> enviar(new Red.Accion("staff:perdonar:" + uuid)));
        botonBanco(g, mx, my, dx + bq + 4, dy, bq, "MUTE 5", true, 0xFFFF7A6B, () -> enviar(new Red.Accion("staff:silenciar:" + uuid + ":5")));
        botonBanco(g, mx, my, dx + 2 * (bq + 4), dy, bq, "MUTE 15", true, 0xFFFF7A6B, () -> enviar(new Red.Accion("staff:silenciar:" + uuid + ":15")));
        botonBanco(g, mx, my, dx + 3 * (bq + 4), dy, bq, "MUTE 60", mod, 0xFFFF7A6B, () -> enviar(new Red.Accion("staff:silenciar:" + uuid + ":60")));
        dy += 21;
        botonBanco(g, mx, my, dx, dy, dw, "EXPULSAR", mod, 0xFFFF7A6B, () -> enviar(new Red.Accion("staff:expulsar:" + uuid)));
        dy += 23;
        // dar rango (solo op): grilla de rangos
        if (op && st.has("rangos")) {
            t(g, "DAR RANGO", dx, dy, 0xFF7F9A87); dy += 11;
            // Four columns with 3 px gaps between them.
            var rs = st.getAsJsonArray("rangos"); int col = 4, rw = (dw - (col - 1) * 3) / col;
            int k = 0;
            for (var re : rs) {
                JsonObject r = re.getAsJsonObject(); String id = r.get("id").getAsString();
                // Rank k goes to column k%col and row k/col, with rows 15 px apart.
                int rx = dx + (k % col) * (rw + 3), ry = dy + (k / col) * 15;
                boolean tiene = id.equals(sel.get("rangoId").getAsString()), hover = dentro(mx, my, rx, ry, rx + rw, ry + 14);
                g.fill(rx, ry, rx + rw, ry + 14, tiene ? 0xFF1E3A27 : hover ? 0xFF16291D : 0xFF0F1A13);
                marco(g, rx, ry, rx + rw, ry + 14, tiene ? 0xFF5CFF8A : 0xFF2E5A3C);
                String nom = cortar(r.get("nombre").getAsString(), rw - 4);
                t(g, nom, rx + (rw - ancho(nom)) / 2, ry + 3, tiene ? 0xFF5CFF8A : 0xFFD6E8DA);
                zona(rx, ry, rx + rw, ry + 14, () -> { clic(); enviar(new Red.Accion("staff:rango:" + uuid + ":" + id)); });
                k++;
            }
            // The row count rounds up: 5 ranks give (5+3)/4 = 2 rows, so the button lands 30 px
            // below dy. With no ranks it sits at dy.
            int ry = dy + ((k + col - 1) / col) * 15;
            // Sends "ninguno" as the rank id.
            botonBanco(g, mx, my, dx, ry, dw, "QUITAR RANGOS", true, 0xFFFF7A6B, () -> enviar(new Red.Accion("staff:rango:" + uuid + ":ninguno")));
        }
    }

    // ──── VISTAS de items ────
    private String vCat; private int vCant = 1; private long vPrecio = 1000; private boolean vMias;
    /**
     * State resets only when the view id changes. Updates to the same view keep the scroll,
     * category, quantity and "mias" flag.
     */
    public void mostrarVista(JsonObject v) {
        boolean nueva = vista == null || !vista.get("id").getAsString().equals(v.get("id").getAsString());
        vista = v;
        if (nueva) { scroll = 0; vSel = null; vCat = null; vCant = 1; vMias = false; }
        // A leading '!' marks a failure notice: it is stripped and avisoOk is false.
        if (v.has("aviso")) { String a = v.get("aviso").getAsString(); avisoOk = !a.startsWith("!"); aviso = avisoOk ? a : a.substring(1); avisoHasta = Util.getMillis() + 4000; }
        // una caja nueva arranca su animación, salvo al abrir la vista
        if (v.has("ultima")) {
            long id = v.getAsJsonObject("ultima").get("id").getAsLong();
            // cajaVista starts at -1, so the first "ultima" seen always counts as a new box;
            // repeats of the same id leave cajaInicio unchanged.
            if (id != cajaVista) { cajaInicio = nueva ? 0 : Util.getMillis(); cajaVista = id; }
        }
    }
    /**
     * Prefixes the action with "v:<view id>:"; a view must already be set.
     */
    private void va(String accion) { enviar(new Red.Accion("v:" + vista.get("id").getAsString() + ":" + accion)); }

    // ──── caja: última vista y comienzo de su animación ────
    private long cajaVista = -1, cajaInicio;
    // stacks parseados desde NBT (cache por contenido)
    private final java.util.Map<String, net.minecraft.world.item.ItemStack> stacksNbt = new java.util.HashMap<>();

    /**
     * Caches by the raw NBT text, so each string is parsed once. A parse failure, or a null level
     * caught as an exception, is cached as EMPTY and not retried.
     */
    private net.minecraft.world.item.ItemStack stackNbt(String nbt) {
        return stacksNbt.computeIfAbsent(nbt, k -> {
            try {
                var reg = minecraft.level.registryAccess();
                return net.minecraft.world.item.ItemStack.parse(reg,
                        net.minecraft.nbt.TagParser.parseTag(k)).orElse(net.minecraft.world.item.ItemStack.EMPTY);
            } catch (Exception e) { return net.minecraft.world.item.ItemStack.EMPTY; }
        });
    }

    /** Icono: el stack del NBT si existe; si no, el del id sin lo que va desde '['. */
    private net.minecraft.world.item.ItemStack iconoV(JsonObject o) {
        // Prefers the stack parsed from a non-empty "nbt"; an EMPTY parse falls back to the icon
        // id.
        if (o.has("nbt") && !o.get("nbt").getAsString().isEmpty()) {
            var st = stackNbt(o.get("nbt").getAsString());
            if (!st.isEmpty()) return st;
        }
        String id = o.get("icono").getAsString();
        // Drops everything from '[' onward, for example "minecraft:diamond_sword[x]" becomes
        // "minecraft:diamond_sword". k > 0 means a '[' at position 0 keeps the whole id.
        int k = id.indexOf('[');
        return icono(k > 0 ? id.substring(0, k) : id);
    }

    private static net.minecraft.network.chat.Component leg(String s) {
        return net.minecraft.network.chat.Component.literal(s);
    }
}
