/*
 * Draws two panels of an in-game terminal screen from the JSON object in estado: a scrollable
 * mission list with a detail pane, and a bank panel. Mission drawing and input are done in the
 * same pass. Each frame rebuilds the rows, and zona receives each clickable rectangle with a
 * callback that edits the screen's own state (selection, open chapters, shown claimed missions,
 * scroll) or sends a Red.Accion string. misiones recomputes maxScroll after laying out the rows,
 * and flechas then reads it. The scroll offset, the selection and the chapter sets therefore carry
 * over between frames.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.red.Red;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public class PantallaTerminal extends Screen {

    /**
     * Read by both panels: misiones needs a "misiones" array of chapters, each with nombre, hechas
     * and its own "misiones" array. banco needs an optional "banco" object.
     */
    private JsonObject estado;
    /**
     * Id of the mission shown in the detail pane. While it is null, the mission pass selects the
     * first LISTA or ACTIVA mission it draws.
     */
    private String misionSel;
    /**
     * Pixel offset of the mission list. It is kept within 0..maxScroll by the arrow clicks and by
     * the clamp at the end of misiones.
     */
    private double scroll;

    /**
     * Keyed by chapter name; a chapter is expanded only while its name is here.
     */
    private final Set<String> capAbiertos = new HashSet<>();
    /**
     * Chapters whose RECLAMADA missions are listed one by one instead of being folded into a
     * count.
     */
    private final Set<String> capVerHechas = new HashSet<>();
    /**
     * One-shot request: when the selected row is next drawn, scroll is moved so that row sits 30
     * px below the list top, and the flag is cleared.
     */
    private boolean irAFoco;
    /**
     * Taken from the previous layout pass, so it trails a change in content by one frame.
     */
    private int maxScroll;

    // ---------- MISIONES ----------------------------------------------------

    private void misiones(GuiGraphics g, int mx, int my, int cx, int cy, int cw, int ch) {
        prepararMisiones();
        java.util.List<JsonObject> caps = new java.util.ArrayList<>();
        for (var ce : estado.getAsJsonArray("misiones")) caps.add(ce.getAsJsonObject());
        // Chapters are drawn in ascending prioridad order; the same value also picks the header
        // color below.
        caps.sort(java.util.Comparator.comparingInt(PantallaTerminal::prioridad));

        // Counts over every chapter, collapsed ones included; states other than LISTA and ACTIVA
        // add to neither count.
        int porCobrar = 0, enCurso = 0;
        for (JsonObject c : caps) for (var me : c.getAsJsonArray("misiones")) {
            String e = me.getAsJsonObject().get("estado").getAsString();
            if (e.equals("LISTA")) porCobrar++;
            else if (e.equals("ACTIVA")) enCurso++;
        }

        int lw = 150, lx = cx + 6;
        // For example, 2 LISTA and 3 ACTIVA missions give "2 por cobrar · 3 en curso"; with none
        // LISTA only "3 en curso" is shown.
        String res = porCobrar > 0 ? porCobrar + " por cobrar · " + enCurso + " en curso"
                : enCurso + " en curso";
        t(g, res, lx, cy + 5, porCobrar > 0 ? -10682486 : -8414585);
        g.fill(lx - 2, cy + 16, lx + lw, cy + 17, -13739460);

        int top = cy + 19;
        // Clips the list to its column below the summary line, so rows scrolled past either edge
        // are not drawn over the header or the pane.
        g.enableScissor(cx, top, cx + lw + 8, cy + ch);
        // Rows are laid out in screen coordinates, shifted up by the current scroll.
        int yy = top + 2 - (int) scroll;
        JsonObject seleccionada = null;
        // Hover and click areas are only made when the pointer is inside the visible list, so
        // clipped rows cannot react to it.
        boolean dentroLista = my >= top && my < cy + ch;

        for (JsonObject c : caps) {
            JsonArray ms = c.getAsJsonArray("misiones");
            String nom = c.get("nombre").getAsString();
            boolean abierto = capAbiertos.contains(nom);
            int pr = prioridad(c);
            boolean hoverCap = dentroLista && dentro(mx, my, lx - 2, yy - 2, lx + lw, yy + 11);
            if (hoverCap) g.fill(lx - 2, yy - 2, lx + lw, yy + 11, 338582076);
            // Priorities other than 0, 1 and 3 fall through to the last color.
            int colCap = pr == 0 ? -10682486 : pr == 1 ? -15769 : pr == 3 ? -13661620 : -8414585;
            // "CAPÍTULO 1 · LLEGADA" -> "1 · LLEGADA"
            String cuenta = c.get("hechas").getAsInt() + "/" + ms.size();
            // The match ignores case and accepts i or í; names that don't match stay as they are.
            String corto = nom.replaceFirst("(?i)^cap[ií]tulo\\s*(\\d+)\\s*·\\s*", "$1 · ");
            // The title is cut so it leaves room for the count plus 24 px at the right.
            t(g, cortar((abierto ? "- " : "+ ") + corto.toUpperCase(),
                    lw - ancho(cuenta) - 24), lx, yy, colCap);
            t(g, cuenta, lx + lw - ancho(cuenta) - 16, yy,
                    pr == 3 ? -13661620 : -8414585);
            // The click rectangle is clamped to the list bounds. The toggle works because remove
            // returns false when the name is absent, and then it is added.
            if (dentroLista)
                zona(lx - 2, Math.max(yy - 2, top), lx + lw, Math.min(yy + 11, cy + ch),
                        () -> { if (!capAbiertos.remove(nom)) capAbiertos.add(nom); clic(); });
            yy += 13;
            // A collapsed chapter takes 16 px in total, an open one 13 px before its rows.
            if (!abierto) { yy += 3; continue; }

            int hechas = 0;
            int bloqueadasOcultas = 0;
            boolean mostroBloqueada = false;
            for (var me : ms) {
                JsonObject m = me.getAsJsonObject();
                String id = m.get("id").getAsString();
                String est = m.get("estado").getAsString();
                // las hechas se cuentan y se compactan; solo se despliegan si se pide
                if (est.equals("RECLAMADA") && !capVerHechas.contains(nom)) {
                    hechas++;
                    if (id.equals(misionSel)) seleccionada = m;
                    continue;
                }
                // del bloque de bloqueadas, solo la siguiente se muestra completa;
                // el resto se cuenta
                if (est.equals("BLOQUEADA")) {
                    // Only the first BLOQUEADA mission of each chapter gets a full row;
                    // mostroBloqueada is reset for every chapter.
                    if (mostroBloqueada) {
                        bloqueadasOcultas++;
                        if (id.equals(misionSel)) seleccionada = m;
                        continue;
                    }
                    mostroBloqueada = true;
                }
                // The automatic pick only reaches rows actually drawn, so missions in collapsed
                // chapters or folded away are never auto-selected.
                if (misionSel == null && (est.equals("LISTA") || est.equals("ACTIVA")))
                    misionSel = id;
                boolean sel = id.equals(misionSel);
                boolean hover = dentroLista && dentro(mx, my, lx - 2, yy - 2, lx + lw, yy + 18);
                if (sel) {
                    seleccionada = m;
                    // yy + scroll is the unscrolled row position. For example, with 250 and top
                    // 40, scroll becomes 180 and the row lands at 70 = top + 30. The change shows
                    // from the next frame on.
                    if (irAFoco) { scroll = Math.max(0, (yy + scroll) - top - 30); irAFoco = false; }
                }
                // Each row is 20 px tall (yy-2 to yy+18), with a 2 px gap, since rows advance by
                // 22.
                if (sel || hover) g.fill(lx - 2, yy - 2, lx + lw, yy + 18, sel ? 858675772 : 338582076);
                g.renderItem(icono(m.get("icono").getAsString()), lx, yy);
                if (est.equals("BLOQUEADA")) g.fill(lx, yy, lx + 16, yy + 16, -1442180595);
                // Nombre + cola explícita: el estado nunca se adivina por el color.
                int col = switch (est) { case "LISTA" -> -10682486; case "RECLAMADA" -> -13661620;
                        case "BLOQUEADA" -> -11901357; default -> -2692902; };
                t(g, cortar(m.get("titulo").getAsString(), lw - 38), lx + 20, yy + 1, col);
                String marca = switch (est) { case "LISTA" -> "¡COBRAR!"; case "RECLAMADA" -> "HECHA";
                        // Any state besides the three named ones, ACTIVA included, shows
                        // progreso/cantidad.
                        case "BLOQUEADA" -> "SIGUIENTE"; default -> m.get("progreso").getAsInt() + "/" + m.get("cantidad").getAsInt(); };
                t(g, marca, lx + 20, yy + 10, est.equals("LISTA") ? -10682486 : -8414585);
                // The bar is only drawn for counts above 1. Its fill is bw·progreso/cantidad; with
                // bw 60 and 3/4 it fills 45 px.
                if (est.equals("ACTIVA") && m.get("cantidad").getAsInt() > 1) {
                    int bx = lx + 20 + ancho(marca) + 4, bw = lw - (bx - lx) - 18;
                    g.fill(bx, yy + 12, bx + bw, yy + 15, -14930398);
                    g.fill(bx, yy + 12, bx + (int) (bw * m.get("progreso").getAsDouble() / m.get("cantidad").getAsDouble()), yy + 15, -13661620);
                }
                // The id is captured per row; the click changes the selection, which the detail
                // pane reads on the next frame.
                if (dentroLista) zona(lx - 2, Math.max(yy - 2, top), lx + lw, Math.min(yy + 18, cy + ch), () -> { misionSel = id; clic(); });
                yy += 22;
            }
            if (bloqueadasOcultas > 0) {
                t(g, "+" + bloqueadasOcultas + " más después", lx + 20, yy, -11901357);
                yy += 12;
            }
            // The link also stays while viewing with zero claimed missions, so the view can still
            // be closed. One gives "1 hecha (ver)", three give "3 hechas (ver)".
            if (hechas > 0 || capVerHechas.contains(nom)) {
                boolean viendo = capVerHechas.contains(nom);
                String txt = viendo ? "ocultar hechas"
                        : hechas + " hecha" + (hechas == 1 ? "" : "s") + " (ver)";
                boolean hv = dentroLista && dentro(mx, my, lx + 18, yy - 2, lx + lw, yy + 10);
                t(g, txt, lx + 20, yy, hv ? -2692902 : -13661620);
                if (dentroLista) zona(lx + 18, Math.max(yy - 2, top), lx + lw, Math.min(yy + 10, cy + ch),
                        () -> { if (!capVerHechas.remove(nom)) capVerHechas.add(nom); clic(); });
                yy += 12;
            }
            yy += 5;
        }
        g.disableScissor();
        // Adding scroll back gives the unscrolled content height. With 300 px of content and 200
        // px of visible list, maxScroll is 300 - 200 + 6 = 106.
        int total = yy + (int) scroll - top;
        maxScroll = Math.max(0, total - (cy + ch - top) + 6);
        // Needed when the content shrinks, for example when a chapter is collapsed, so the list
        // does not stay scrolled past its end.
        if (scroll > maxScroll) scroll = maxScroll;
        flechas(g, mx, my, lx + lw - 12, top + 2, cy + ch - 4);

        // ---- detalle
        int dx = cx + lw + 14, dw = (cx + cw) - dx - 8, dy = cy + 8;
        g.fill(dx - 6, cy, dx - 5, cy + ch, -13739460);
        // Returning here is fine because the scissor was already disabled above.
        if (seleccionada == null) { t(g, "Elige una misión de la lista.", dx, dy, -8414585); return; }

        JsonObject m = seleccionada;
        String est = m.get("estado").getAsString();
        g.pose().pushPose();
        // The icon is drawn at double scale, 32×32, which is why the title starts 38 px to the
        // right.
        g.pose().translate(dx, dy, 0); g.pose().scale(2, 2, 1);
        g.renderItem(icono(m.get("icono").getAsString()), 0, 0);
        g.pose().popPose();
        int tx = dx + 38;
        for (var l : font.split(c(m.get("titulo").getAsString()), dw - 38)) { g.drawString(font, l, tx, dy + 4, -10682486, false); dy += 10; }
        tc(g, m.get("diaria").getAsBoolean() ? "DIARIA · se renueva a medianoche" : "MISIÓN", tx, dy + 4, dw - 38, -8414585);
        // Keeps the description below the scaled icon even when the title is a single line.
        dy = Math.max(dy + 20, cy + 46);

        dy = parrafo(g, m.get("descripcion").getAsString(), dx, dy, dw, -2692902);
        if (!m.get("lore").getAsString().isEmpty())
            dy = parrafo(g, "\"" + m.get("lore").getAsString() + "\"", dx, dy + 4, dw, -8414585);
        dy += 8;

        int prog = m.get("progreso").getAsInt(), cant = m.get("cantidad").getAsInt();
        t(g, "PROGRESO", dx, dy, -8414585);
        String pt = est.equals("RECLAMADA") ? "COMPLETADA" : prog + " / " + cant;
        t(g, pt, dx + dw - ancho(pt), dy, est.equals("ACTIVA") ? -2692902 : -10682486);
        dy += 11;
        g.fill(dx, dy, dx + dw, dy + 6, -14930398);
        // A claimed mission always shows a full bar; otherwise the progress ratio is capped at 1.
        double f = est.equals("RECLAMADA") ? 1 : Math.min(1, (double) prog / cant);
        g.fill(dx, dy, dx + (int) (dw * f), dy + 6, est.equals("ACTIVA") ? -13661620 : -10682486);
        dy += 14;

        if (!m.get("premio").getAsString().isEmpty()) {
            t(g, "PREMIO", dx, dy, -8414585);
            dy = parrafo(g, m.get("premio").getAsString(), dx + 48, dy, dw - 48, -15769);
        }

        // The button sits 26 px above the bottom of the pane, right-aligned and 120 px wide.
        int by = cy + ch - 26, bw = 120, bx = dx + dw - bw;
        String txt; int bc;
        switch (est) {
            case "LISTA" -> { txt = "COBRAR PREMIO"; bc = -10682486; }
            case "RECLAMADA" -> { txt = "YA COBRADA"; bc = -13661620; }
            case "BLOQUEADA" -> { txt = "BLOQUEADA"; bc = -11901357; }
            default -> { txt = "EN CURSO"; bc = -8414585; }
        }
        // Only a LISTA mission gets a live button; the other states draw it disabled with no click
        // area.
        boolean activo = est.equals("LISTA");
        boolean hover = activo && dentro(mx, my, bx, by, bx + bw, by + 18);
        g.fill(bx, by, bx + bw, by + 18, activo ? (hover ? -8585310 : -10682486) : -15325925);
        marco(g, bx, by, bx + bw, by + 18, bc);
        t(g, txt, bx + (bw - ancho(txt)) / 2, by + 5, activo ? -16379638 : bc);
        if (activo) { String id = m.get("id").getAsString(); zona(bx, by, bx + bw, by + 18,
                () -> { enviar(new Red.Accion("reclamar:" + id)); clic(); }); }
        if (est.equals("BLOQUEADA"))
            tc(g, "Completa las misiones anteriores.", dx, by - 12, dw, -11901357);
    }

    private void flechas(GuiGraphics g, int mx, int my, int x, int y1, int y2) {
        // When everything fits, neither the arrows nor the thumb are drawn and no click areas are
        // made.
        if (maxScroll <= 0) return;
        for (int k = 0; k < 2; k++) {
            int y = k == 0 ? y1 : y2 - 12;
            boolean hover = dentro(mx, my, x, y, x + 12, y + 12);
            g.fill(x, y, x + 12, y + 12, hover ? -14796249 : -301000173);
            marco(g, x, y, x + 12, y + 12, hover ? -10682486 : -13739460);
            t(g, k == 0 ? "^" : "v", x + 3, y + 2, -10682486);
            int dir = k == 0 ? -1 : 1;
            // Each click moves the list 40 px, clamped to 0..maxScroll; dir is captured per arrow.
            zona(x, y, x + 12, y + 12, () -> { scroll = Math.max(0, Math.min(maxScroll, scroll + dir * 40)); clic(); });
        }
        // The track lies between the arrows. If y2-y1 is 148, barra is 120 and the thumb is 40
        // tall; at half of maxScroll it sits 40 px down.
        int barra = (y2 - y1) - 28;
        if (barra > 10) {
            int alto = Math.max(8, barra / 3);
            int pos = (int) ((barra - alto) * (scroll / Math.max(1.0, maxScroll)));
            g.fill(x + 5, y1 + 14 + pos, x + 7, y1 + 14 + pos + alto, -13661620);
        }
    }

    /**
     * Texto que siempre cabe en su caja. Si mide menos queda centrado; si es más
     * ancho, se baja de tamaño hasta encajar (tope 70%) y recién ahí se acorta.
     */
    private void textoEnCaja(GuiGraphics g, String txt, int x, int y, int w, int col) {
        final float minEscala = 0.70f;
        // 3 px of margin on each side.
        int disp = w - 6;
        int tw = ancho(txt);
        if (tw <= disp) { t(g, txt, x + (w - tw) / 2, y, col); return; }
        // With disp 94: at width 120 the scale is 0.78 and the text fits. At width 200 the scale
        // stops at 0.70, 140 px is still too wide, so the text is cut to 134 unscaled px.
        float esc = Math.max(minEscala, disp / (float) tw);
        if (tw * esc > disp) { txt = cortar(txt, (int) (disp / esc)); tw = ancho(txt); }
        g.pose().pushPose();
        // Centres the scaled width and moves it down half of what an 8 px line loses in height.
        g.pose().translate(x + (w - tw * esc) / 2f, y + (1 - esc) * 4f, 0);
        g.pose().scale(esc, esc, 1);
        t(g, txt, 0, 0, col);
        g.pose().popPose();
    }

    /**
     * Como {@link #parrafo} pero centrado y achicando la escala (tope 60%) si una
     * palabra no entraría; corta las líneas que pasarían de {@code yMax}.
     */
    private int parrafoCentrado(GuiGraphics g, String s, int x, int y, int w, int yMax, int col) {
        final float minEscala = 0.60f;
        float esc = 1f;
        // The scale comes from the widest word wider than w: a word of 80 in w 60 gives 0.75,
        // never below 0.60.
        for (String pal : s.split(" ")) if (ancho(pal) > w)
            esc = Math.min(esc, Math.max(minEscala, w / (float) ancho(pal)));
        int alto = Math.round(9 * esc);
        // Wrapping at w/esc unscaled pixels makes the scaled lines fit w; each line advances 9·esc
        // rounded.
        for (var l : font.split(c(s), (int) (w / esc))) {
            // Lines that would cross yMax are dropped; the returned y is just below the last line
            // drawn.
            if (y + alto > yMax) break;
            g.pose().pushPose();
            g.pose().translate(x + (w - font.width(l) * esc) / 2f, y, 0);
            g.pose().scale(esc, esc, 1);
            g.drawString(font, l, 0, 0, col, false);
            g.pose().popPose();
            y += alto;
        }
        return y;
    }

    /** Texto pegado al borde de abajo; no se dibuja si no cabe sobre {@code yMin}. */
    private void ayudaAbajo(GuiGraphics g, String s, int x, int yMin, int yMax, int ancho) {
        java.util.List<net.minecraft.util.FormattedCharSequence> l = font.split(c(s), ancho);
        // All or nothing: the block ends 4 px above yMax, and if it cannot start at or below yMin
        // nothing is drawn.
        int y = yMax - 4 - l.size() * 10;
        if (y < yMin) return;
        for (var f : l) { g.drawString(font, f, x, y, -11901357, false); y += 10; }
    }

    /**
     * Each wrapped line takes 10 px; the returned y lets callers stack the next block directly
     * below.
     */
    private int parrafo(GuiGraphics g, String s, int x, int y, int ancho, int col) {
        for (var l : font.split(c(s), ancho)) { g.drawString(font, l, x, y, col, false); y += 10; }
        return y;
    }

    // ---------- BANCO ------------------------------------------------------

    // Monto con signo de pesos y separador de miles.
    private static String plata(long n) {
        // Grouping follows the default locale; in English 1234567 gives "$1,234,567".
        return "$" + String.format("%,d", n);
    }

    /**
     * Botón del banco: activo se resalta, inactivo queda apagado. El texto se
     * achica si no entra.
     */
    private void botonBanco(GuiGraphics g, int mx, int my, int x, int y, int w, String txt, boolean activo, int color, Runnable r) {
        // An inactive button neither highlights nor gets a click area.
        boolean hover = activo && dentro(mx, my, x, y, x+w, y+18);
        g.fill(x, y, x+w, y+18, activo ? (hover ? -15324899 : -15787501) : -15919857);
        marco(g, x, y, x+w, y+18, activo ? (hover?color:-13739460) : -14930398);
        textoEnCaja(g, txt, x, y+5, w, activo ? color : -11901357);
        if (activo) zona(x, y, x+w, y+18, () -> { clic(); r.run(); });
    }

    private void banco(GuiGraphics g, int mx, int my, int cx, int cy, int cw, int ch) {
        JsonObject b = estado.getAsJsonObject("banco");
        // Without a "banco" object the panel stays empty.
        if (b == null) return;
        long saldo = b.get("saldo").getAsLong();
        long efectivo = b.get("efectivo").getAsLong();
        boolean cajero = b.get("cajero").getAsBoolean();
        boolean diaria = b.get("diaria").getAsBoolean();
        int x = cx + 12, y = cy + 10, w = cw - 24;
        t(g, "BANCO DE CLUB Z", x, y, -15769);
        y += 16;

        // tarjeta del saldo
        g.fill(x, y, x + w, y + 46, -15787501);
        marco(g, x, y, x + w, y + 46, -13739460);
        t(g, "SALDO EN EL BANCO", x + 10, y + 7, -8414585);
        g.pose().pushPose();
        g.pose().translate(x + 10, y + 19, 0); g.pose().scale(2, 2, 1);
        t(g, plata(saldo), 0, 0, -10682486);
        g.pose().popPose();
        String ef = "Efectivo encima: " + plata(efectivo);
        t(g, ef, x + w - 10 - ancho(ef), y + 7, efectivo > 0 ? -15769 : -8414585);
        t(g, "seguro aunque mueras", x + w - 10 - ancho("seguro aunque mueras"), y + 30, -11901357);
        y += 56;

        String est = cajero ? "> CAJERO CONECTADO"
                : "> SIN CAJERO CERCA: busca uno en la ciudad para depositar o retirar";
        t(g, cortar(est, w), x, y, cajero ? -10682486 : -8414585);
        y += 16;
        // Depositing needs a nearby cashier and cash above zero; the label shows the amount that
        // will be moved.
        botonBanco(g, mx, my, x, y, w, "DEPOSITAR TODO EL EFECTIVO (" + plata(efectivo) + ")", cajero && efectivo > 0,
                -10682486, () -> enviar(new Red.Accion("depositar")));
        y += 24;

        t(g, "RETIRAR EN BILLETES", x, y, -8414585);
        y += 12;
        long[] montos = {50, 100, 500, 1000};
        // Four buttons share the width minus three 6 px gaps; at w 300 each is 70 px.
        int bw = (w - 18) / 4;
        for (int i = 0; i < montos.length; i++) {
            long m = montos[i];
            // Each amount is enabled only while saldo covers it; m is captured per button.
            botonBanco(g, mx, my, x + i * (bw + 6), y, bw, plata(m), cajero && saldo >= m, -15769,
                    () -> enviar(new Red.Accion("retirar:" + m)));
        }
        y += 28;

        // diaria true means the daily payment can still be collected; only then is montoDiaria
        // read and shown.
        botonBanco(g, mx, my, x, y, w,
                diaria ? "COBRAR DIARIA (" + plata(b.get("montoDiaria").getAsLong()) + ")"
                        : "DIARIA COBRADA · VUELVE MAÑANA", diaria, -10682486, () -> enviar(new Red.Accion("diaria")));
        y += 28;
        y = parrafo(g, "El efectivo se pierde si mueres. El banco no. Transfiere con /pay <jugador> <monto>.", x, y, w,
                -11901357);
    }

    private String nombreItem(String id) {
        // Returns the display name of the stack that icono gives for the id.
        return icono(id).getHoverName().getString();
    }

}
