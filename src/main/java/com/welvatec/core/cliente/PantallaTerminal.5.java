/*
 * Draws a server-driven terminal screen in which the JSON object `vista` decides what appears and
 * this class only paints it. `vistaNativa` draws the shared header with `cabecera`, then sends the
 * remaining area to one view method chosen by the `tipo` field, with `vPagina` as the fallback.
 * The views keep screen state between frames in fields: `scroll` and `maxScroll` for lists that
 * scroll inside a box, `vSel` and `vCat` for the current selection, `vCant` for the quantity
 * spinner, and the tooltip fields, which are cleared at the start of every frame. Actions are
 * lambdas that pass strings such as `reclamar`, `comprar:<id>:<n>` or `abrir:<id>` to `va`.
 * `vista` must be non-null whenever `vistaNativa` runs, and the back button's lambda is what sets
 * it to null.
 */
package com.welvatec.core.cliente;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

public class PantallaTerminal extends Screen {
    /**
     * Server payload for the current view; every view reads its keys directly, so a missing key
     * fails while drawing.
     */
    private JsonObject vista;
    /**
     * Pixel offset of the scrolled list, kept as a double but truncated to int when rows are
     * placed; both views reset it on every selection change.
     */
    private double scroll;
    /**
     * Recomputed every frame from the real number of rows by `vTienda` and `vCajas`, so it always
     * matches the list just drawn.
     */
    private int maxScroll;
    /**
     * Cleared in `vistaNativa` and set only while the mouse is over a visible item, so a tooltip
     * never outlives the hover.
     */
    private ItemStack tooltipItem = ItemStack.EMPTY;
    private String tooltipTexto;
    /**
     * Id of the selected product or box; null means the first matching entry is picked on the next
     * frame.
     */
    private String vSel;
    private String vCat;
    /**
     * Kept at 1 or above; it is reset to 1 only when a product is clicked, and `cantidad` clamps
     * it to the current maximum.
     */
    private int vCant = 1;
    /**
     * Start time of the box-opening reel, compared with `Util.getMillis()`; the reel is drawn only
     * when this value is positive.
     */
    private long cajaInicio;

    /** Cabecera de la vista: botón VOLVER, título y saldo. Devuelve la y donde empieza el contenido. */
    private int cabecera(GuiGraphics g, int mx, int my, int cx, int cy, int cw) {
        // The back button is a fixed 58×16 box, and hovering it changes its fill, frame and text
        // colour together.
        int bx = cx + 8, by = cy + 6;
        boolean hv = dentro(mx, my, bx, by, bx + 58, by + 16);
        g.fill(bx, by, bx + 58, by + 16, hv ? 0xFF16291D : 0xFF0F1A13);
        marco(g, bx, by, bx + 58, by + 16,
                hv ? 0xFF5CFF8A : 0xFF2E5A3C);
        t(g, "< VOLVER", bx + 8, by + 4, hv ? 0xFF5CFF8A : 0xFFD6E8DA);
        // Clears `vista` and `scroll`, so this screen must not call `vistaNativa` again until a
        // new `vista` is assigned.
        zona(bx, by, bx + 58, by + 16, () -> { clic(); vista = null; scroll = 0; });
        String plata = "FICHAS " + vista.get("fichas").getAsInt() + "  ·  BANCO "
                + plata(vista.get("saldo").getAsLong());
        // The title gets the space between the button's right edge plus 10 px (`bx + 68`) and the
        // balance text minus 10 px; for example, with cx=0, cw=400 and a balance 120 px wide, the
        // balance starts at 270 and the title may use 270−10−76 = 184 px.
        t(g, cortar(vista.get("titulo").getAsString().toUpperCase(),
                        (cx + cw - 10 - ancho(plata)) - 10 - (bx + 68)),
                bx + 68, by + 4, 0xFFFFC267);
        t(g, plata, cx + cw - 10 - ancho(plata), by + 4, 0xFF7F9A87);
        g.fill(cx + 8, by + 21, cx + cw - 8, by + 22, 0xFF2E5A3C);
        // Content starts 5 px below the separator drawn at `by + 21`, which is cy+33 overall.
        return by + 27;
    }

    // ------------------------------------------------------------------
    // Vista dirigida por datos (vistaNativa): el servidor manda el
    // contenido y el cliente lo PINTA según su tipo.
    // ------------------------------------------------------------------
    private void vistaNativa(GuiGraphics g, int mx, int my, int cx, int cy, int cw, int ch) {
        // Resetting both tooltip fields here means only hovers detected during this frame can show
        // a tooltip.
        tooltipItem = ItemStack.EMPTY;
        tooltipTexto = null;
        int y = cabecera(g, mx, my, cx, cy, cw);
        // Height left for the view once the header has used its share of the panel.
        int h2 = cy + ch - y;
        // Any `tipo` not listed falls to `vPagina`, so unknown view types still render something.
        switch (vista.get("tipo").getAsString()) {
            case "diarias" -> vDiarias(g, mx, my, cx, y, cw, h2);
            case "tienda" -> vTienda(g, mx, my, cx, y, cw, h2);
            case "cajas" -> vCajas(g, mx, my, cx, y, cw, h2);
            case "bolsa" -> vBolsa(g, mx, my, cx, y, cw, h2);
            case "subastas" -> vSubastas(g, mx, my, cx, y, cw, h2);
            case "mercado" -> vMercado(g, mx, my, cx, y, cw, h2);
            case "titulos" -> vTitulos(g, mx, my, cx, y, cw, h2);
            case "eventos" -> vEventos(g, mx, my, cx, y, cw, h2);
            case "jugadores" -> vJugadores(g, mx, my, cx, y, cw, h2);
            case "asistente" -> vAsistente(g, mx, my, cx, y, cw, h2);
            case "cosmeticos" -> vCosmeticos(g, mx, my, cx, y, cw, h2);
            case "perfil" -> vPerfil(g, mx, my, cx, y, cw, h2);
            case "duelos" -> vDuelos(g, mx, my, cx, y, cw, h2);
            default -> vPagina(g, mx, my, cx, y, cw, h2);
        }
    }

    /** Fondo y marco de una tarjeta seleccionable. */
    private void tarjeta(GuiGraphics g, int x, int y, int w, int h, boolean sel, boolean hover) {
        // Selected takes priority over hover, and hover takes priority over the normal colours.
        g.fill(x, y, x + w, y + h, sel ? 0xFF16291D : hover ? 0xFF121F16 : 0xFF0F1A13);
        marco(g, x, y, x + w, y + h, sel ? 0xFF5CFF8A : hover ? 0xFF2F8A4C : 0xFF2E5A3C);
    }

    /** Item a 32x32 (escala 2×). */
    private void itemGrande(GuiGraphics g, ItemStack s, int x, int y) {
        // The push/pop pair keeps the 2× scale from leaking into later drawing; translating before
        // scaling keeps x,y in screen pixels.
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(2f, 2f, 1f);
        g.renderItem(s, 0, 0);
        g.pose().popPose();
    }

    /** spinner de cantidad [- n +] con atajos x5/x16/x64. Mantiene el valor
     * en vCant. Devuelve la y siguiente. */
    private int cantidad(GuiGraphics g, int mx, int my, int x, int y, int w, int max) {
        // With a maximum of 1 or less, the spinner is hidden, the quantity is forced to 1 and no
        // vertical space is used.
        if (max <= 1) { vCant = 1; return y; }
        // Clamps a value left over from another product; for example, vCant=64 with max=10 becomes
        // 10.
        vCant = Math.max(1, Math.min(max, vCant));
        t(g, "CANTIDAD", x, y + 4, 0xFF7F9A87);
        int bx = x + 54;
        botonBanco(g, mx, my, bx, y, 16, "-", vCant > 1, 0xFFD6E8DA,
                () -> vCant = Math.max(1, vCant - 1));
        String n = String.valueOf(vCant);
        // Centres the number in the 20 px gap between the minus button (ending at bx+16) and the
        // plus button (at bx+46).
        t(g, n, bx + 24 + (20 - ancho(n)) / 2, y + 5, 0xFF5CFF8A);
        botonBanco(g, mx, my, bx + 46, y, 16, "+", vCant < max, 0xFFD6E8DA,
                () -> vCant = Math.min(max, vCant + 1));
        int ax = bx + 68;
        // A shortcut appears only if it does not exceed `max` and still fits in width `w`; for
        // example, max=16 shows x5 and x16 but not x64.
        for (int k : new int[]{5, 16, 64}) {
            if (k <= max && ax + 22 <= x + w) {
                int kk = k;
                botonBanco(g, mx, my, ax, y, 22, "x" + k, true, 0xFFFFC267,
                        () -> vCant = kk);
                ax += 25;
            }
        }
        // The spinner row always takes 22 px.
        return y + 22;
    }

    /** Recompensas diarias: una casilla por día (las manda el servidor) y el
     * botón de reclamar. El cliente solo PINTA la "vista". */
    private void vDiarias(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        JsonArray dias = vista.getAsJsonArray("dias");
        int dia = vista.get("dia").getAsInt();
        int racha = vista.get("racha").getAsInt();
        int falta = vista.get("falta").getAsInt();
        boolean hecho = vista.get("hecho").getAsBoolean();
        int n = dias.size(), gap = 5;
        // Splits the width evenly across the days; for example, cw=400 with 7 days and gap 5 gives
        // (400−20−30)/7 = 50 px per box.
        int cwid = (cw - 20 - gap * (n - 1)) / n;
        int chh = 92;
        for (int i = 0; i < n; i++) {
            JsonObject d = dias.get(i).getAsJsonObject();
            int num = d.get("dia").getAsInt();
            int x = cx + 10 + i * (cwid + gap);
            // estado de la casilla: pasada / hoy-espera / hoy-lista / futura
            String est = hecho ? (num <= racha ? "hecho" : "bloq")
                    : (num < dia ? "hecho" : (num == dia ? (falta > 0 ? "espera" : "hoy") : "bloq"));
            boolean hoy = est.equals("hoy");
            int col = switch (est) { case "hecho" -> 0xFF2F8A4C; case "hoy" -> 0xFF5CFF8A;
                    case "espera" -> 0xFFFFC267; default -> 0xFF4A6653; };
            g.fill(x, y, x + cwid, y + chh, hoy ? 0xFF16291D : 0xFF0F1A13);
            marco(g, x, y, x + cwid, y + chh,
                    hoy ? 0xFF5CFF8A : (num == 7 ? 0xFF7A4AA0 : 0xFF2E5A3C));
            String tt = "DIA " + num;
            t(g, tt, x + (cwid - ancho(tt)) / 2, y + 5, num == 7 ? 0xFFD9B3FF : col);
            // ícono del premio (primer item del dia)
            String ic = d.getAsJsonArray("items").isEmpty()
                    ? (d.get("fichas").getAsInt() > 0 ? "minecraft:gold_nugget" : "minecraft:gold_ingot")
                    : d.getAsJsonArray("items").get(0).getAsJsonObject().get("item").getAsString();
            g.renderItem(icono(ic), x + (cwid - 16) / 2, y + 18);
            // descripción centrada del día (el server dice el CONTENIDO,
            // el cliente lo REPARTE en varias líneas y lo centra: encaja)
            parrafoCentrado(g, d.get("texto").getAsString(),
                    x + 3, y + 38, cwid - 6, y + chh - 14, 0xFFD6E8DA);
            String m = switch (est) { case "hecho" -> "[HECHO]"; case "hoy" -> "HOY";
                    case "espera" -> "HOY"; default -> "--"; };
            t(g, m, x + (cwid - ancho(m)) / 2, y + chh - 12, col);
        }
        // estado + acción
        int by = y + chh + 12, bw = 220;
        // The 220 px action button is centred under the row of days.
        int bx = cx + (cw - bw) / 2;
        String txt = hecho ? "YA RECLAMASTE HOY · VUELVE MAÑANA"
                : (falta > 0 ? "JUEGA " + falta + " MIN MÁS PARA RECLAMAR"
                : "RECLAMAR DIA " + dia);
        // The button is enabled only when today is unclaimed and `falta` has reached 0.
        botonBanco(g, mx, my, bx, by, bw, txt, !hecho && falta == 0, 0xFF5CFF8A,
                () -> va("reclamar"));
        // The help text starts 26 px below the button and is limited to the bottom of the view
        // area (`y + h`).
        ayudaAbajo(g, ("Racha actual: " + racha + (racha == 1 ? " día" : " días")
                        + ". Se reinicia a las 00:00 (Perú). Si faltas un día, vuelves al día 1."
                        + " El día 7 es la caja grande."),
                cx + 14, by + 26, y + h, cw - 28);
    }

    /** Tienda: categorías a la izquierda, productos en rejilla y detalle del
     * producto seleccionado a la derecha. */
    private void vTienda(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        JsonArray cats = vista.getAsJsonArray("categorias"), prods = vista.getAsJsonArray("productos");
        // With no category chosen yet, the first category the server sends is selected.
        if (vCat == null && !cats.isEmpty()) vCat = cats.get(0).getAsJsonObject().get("id").getAsString();
        // columna de categorías
        int lw = 86, lx = cx + 8, yy = y;
        for (JsonElement ce : cats) {
            JsonObject c = ce.getAsJsonObject();
            String id = c.get("id").getAsString();
            boolean sel = id.equals(vCat), hover = dentro(mx, my, lx - 2, yy - 2, lx + lw, yy + 16);
            if (sel || hover) g.fill(lx - 2, yy - 2, lx + lw, yy + 16, sel ? 0x332E5A3C : 0x142E5A3C);
            // ícono compacto de la categoría (0.75)
            g.pose().pushPose(); g.pose().translate(lx, yy, 0); g.pose().scale(0.75f, 0.75f, 1f);
            g.renderItem(icono(c.get("icono").getAsString()), 0, 0); g.pose().popPose();
            t(g, cortar(c.get("nombre").getAsString(), lw - 18), lx + 15, yy + 3, sel ? 0xFF5CFF8A : 0xFFD6E8DA);
            // Changing category clears `vSel` and `scroll`, so the first product of the new
            // category becomes selected and the grid starts at the top.
            zona(lx - 2, yy - 2, lx + lw, yy + 16, () -> { vCat = id; vSel = null; scroll = 0; clic(); });
            yy += 18;
        }
        if (vista.has("ayuda")) // el server dice la regla de ESTA tienda: lo clavamos abajo
            ayudaAbajo(g, vista.get("ayuda").getAsString(), lx, yy + 6, y + h, lw);
        // rejilla de productos (columnas seg\u00fan el ancho) + detalle a la derecha
        int detW = Math.max(120, Math.min(150, cw / 3));
        int gx = cx + lw + 16, gw = cw - lw - 16 - detW - 10;
        g.fill(gx - 6, y - 4, gx - 5, y + h, 0xFF2E5A3C);
        // At least 2 columns of about 48 px each; for example, gw=160 gives 3 columns of 53 px.
        int por = Math.max(2, gw / 48), colw = gw / por;
        JsonObject sel = null;
        // la rejilla tiene su scroll DENTRO del recuadro:
        // todo (fichas + flechas + scissor) en coordenadas de PANTALLA, SIN escala.
        g.enableScissor(gx - 4, y - 2, gx + gw, y + h);
        int i = 0;
        for (JsonElement pe : prods) {
            JsonObject pr = pe.getAsJsonObject();
            // Only products in `vCat` are placed, so `i` counts matching products and sets the
            // grid position.
            if (!pr.get("cat").getAsString().equals(vCat)) continue;
            String id = pr.get("id").getAsString();
            // The first matching product becomes the selection when none is set.
            if (vSel == null) vSel = id; // selecciona la primera por defecto
            // Rows are 40 px apart and shifted up by the scroll offset; the scissor set just above
            // hides anything outside the box.
            int px = gx + (i % por) * colw, py = y + (i / por) * 40 - (int) scroll;
            boolean es = id.equals(vSel);
            // Hover also requires the mouse to be inside the visible box, so a card that is
            // clipped away does not react.
            boolean hover = dentro(mx, my, px, py, px + colw - 4, py + 36)
                    && my >= y && my < y + h;
            if (es) sel = pr;
            tarjeta(g, px, py, colw - 4, 36, es, hover);
            ItemStack ic = iconoV(pr);
            g.renderItem(ic, px + (colw - 20) / 2, py + 3);
            boolean din = "dinero".equals(pr.get("moneda").getAsString());
            // cortar el precio al ancho de la ficha
            String precio = cortar(din ? plata(pr.get("precio").getAsLong())
                    : (pr.get("precio").getAsInt() + " F"), colw - 8);
            t(g, precio, px + (colw - 4 - ancho(precio)) / 2, py + 24,
                    din ? 0xFFFFC267 : 0xFF5CFF8A);
            if (hover) tooltipItem = ic;
            if (my >= y && my < y + h) // zona recortada al recuadro visible
                zona(px, Math.max(py, y), px + colw - 4, Math.min(py + 36, y + h), () -> {
                    vSel = id; vCant = 1; clic();
                });
            i++;
        }
        g.disableScissor();
        // tope del scroll con las filas REALES
        maxScroll = Math.max(0, (i + por - 1) / por * 40 - h + 8);
        // flechas de p\u00e1gina a la derecha del recuadro
        flechas(g, mx, my, gx + gw - 12, y, y + h - 4);
        // panel de detalle del producto seleccionado
        int dx = gx + gw + 10, dw = cx + cw - dx - 8, dy = y;
        g.fill(dx - 6, y - 4, dx - 5, y + h, 0xFF2E5A3C);
        // `sel` stays null when `vSel` matches no product in this category, so the panel shows a
        // prompt and no buy controls.
        if (sel == null) { t(g, "Elige un producto.", dx, dy, 0xFF7F9A87); return; }
        JsonObject s = sel;
        itemGrande(g, iconoV(s), dx, dy);          // item grande (32x32) al lado del título
        dy = parrafo(g, s.get("nombre").getAsString(), dx + 38, dy + 2, dw - 38, 0xFFD6E8DA);
        // Keeps the description below the 32 px item picture even when the name takes a single
        // line.
        dy = Math.max(dy + 4, y + 38);             // descripci\u00f3n nunca por debajo del arte
        if (!s.get("desc").getAsString().isEmpty())
            dy = parrafo(g, s.get("desc").getAsString(), dx, dy, dw, 0xFF7F9A87) + 4;
        boolean din = "dinero".equals(s.get("moneda").getAsString());
        long unidad = s.get("precio").getAsLong();
        // cantidad máxima: la que diga el producto, o 64
        int max = s.has("max") ? s.get("max").getAsInt() : 64;
        dy = cantidad(g, mx, my, dx, dy, dw, max);
        // `total` scales with the spinner and is compared with `saldo` for money prices or with
        // `fichas` otherwise.
        long total = unidad * vCant;
        long tengo = din ? vista.get("saldo").getAsLong() : vista.get("fichas").getAsLong();
        String tt = "TOTAL " + (din ? plata(total) : (total + " FICHAS"));
        t(g, tt, dx, dy + 2, tengo >= total ? 0xFFFFC267 : 0xFFFF7A6B);
        dy += 14;
        String id = s.get("id").getAsString();
        // The quantity is captured now, so the action sends the amount shown on this frame.
        int cant = vCant;
        botonBanco(g, mx, my, dx, dy, dw,
                tengo >= total ? "COMPRAR" : "NO TE ALCANZA",
                tengo >= total, 0xFF5CFF8A, () -> va("comprar:" + id + ":" + cant));
    }

    /** Cajas: lista de cajas, carrete de apertura animado, botones de
     * comprar/abrir y posibles premios. */
    private void vCajas(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        JsonArray cajas = vista.getAsJsonArray("cajas");
        // Defaults to the first box only when `vSel` is null; if `vSel` names no box, `sel` stays
        // null and the method returns before drawing the panel.
        if (vSel == null && !cajas.isEmpty()) vSel = cajas.get(0).getAsJsonObject().get("id").getAsString();
        int lw = 120, lx = cx + 8, yy = y; // columna de cajas
        JsonObject sel = null;
        for (JsonElement ce : cajas) {
            JsonObject c = ce.getAsJsonObject();
            String id = c.get("id").getAsString();
            boolean es = id.equals(vSel), hover = dentro(mx, my, lx, yy, lx + lw, yy + 30);
            if (es) sel = c;
            tarjeta(g, lx, yy, lw, 30, es, hover);
            t(g, cortar(c.get("nombre").getAsString(), lw - 8), lx + 5, yy + 4, es ? 0xFF5CFF8A : 0xFFD6E8DA);
            int tg = c.get("tengo").getAsInt();
            tc(g, (c.get("precio").getAsLong() > 0 ? plata(c.get("precio").getAsLong()) : "Misiones")
                    + " · tienes " + tg, lx + 5, yy + 16, lw - 8, tg > 0 ? 0xFFFFC267 : 0xFF7F9A87);
            zona(lx, yy, lx + lw, yy + 30, () -> { vSel = id; scroll = 0; clic(); });
            yy += 34;
        }
        if (sel == null) return;
        // panel: el CARRETE de la caja + botones + premios
        int rx = lx + lw + 12, rw = cx + cw - rx - 8, ry = y, rh = 40;
        g.fill(rx - 6, y - 4, rx - 5, y + h, 0xFF2E5A3C);
        JsonObject u = vista.has("ultima") ? vista.getAsJsonObject("ultima") : null;
        // Time elapsed since the opening started; it drives both the reel position and the button
        // lock.
        long dt = Util.getMillis() - cajaInicio;
        // `anim` stays true for 5200 ms, about 200 ms past the end of the easing, and only when
        // the last result belongs to the selected box; it disables both buttons.
        boolean anim = u != null && cajaInicio > 0 && dt < 5200
                && u.get("caja").getAsString().equals(sel.get("id").getAsString());
        // el carrete: cinta que desfila con easing y luego frena bajo la línea
        g.fill(rx, ry, rx + rw, ry + rh, 0xFF0A0F0C);
        marco(g, rx, ry, rx + rw, ry + rh, 0xFF2E5A3C);
        // The reel is drawn whenever the last result belongs to this box, even after the animation
        // ends, so it rests on the prize.
        if (u != null && cajaInicio > 0 && u.get("caja").getAsString().equals(sel.get("id").getAsString())) {
            JsonArray tira = u.getAsJsonArray("tira");
            int celda = 34;
            float t = Math.min(1f, dt / 5000f);
            // Quartic ease-out: t=0.5 gives e = 1 − 0.5⁴ = 0.9375, so most of the travel happens
            // early.
            float e = 1f - (float) Math.pow(1f - t, 4); // easing: frena al final
            // This is the offset that centres cell 30 under the middle line; for example, rw=200
            // gives 30×34 − (100−17) = 937.
            float fin = (30 * celda) - (rw / 2f - celda / 2f); // el 30 cae bajo la línea
            float off = e * fin;
            g.enableScissor(rx + 1, ry + 1, rx + rw - 1, ry + rh - 1);
            for (int i = 0; i < tira.size(); i++) {
                int px = rx + (int) (i * celda - off);
                // Skips cells that are entirely outside the reel, so only visible cells are drawn.
                if (px + celda < rx || px > rx + rw) continue;
                JsonObject it = tira.get(i).getAsJsonObject();
                boolean raro = it.get("raro").getAsBoolean();
                g.fill(px + 2, ry + 4, px + celda - 2, ry + rh - 4, raro ? 0xFF3A2A10 : 0xFF14201A);
                g.renderItem(iconoV(it), px + (celda - 16) / 2, ry + 12);
            }
            g.disableScissor();
            int mid = rx + rw / 2; // la línea del centro
            g.fill(mid - 1, ry - 3, mid + 1, ry + rh + 3, 0xFFFFC267);
            // ¿el carrete ya frenó? → anuncia el premio debajo
            if (!anim) {
                String r = "GANASTE: " + u.get("n").getAsInt() + "x " + u.get("nombre").getAsString();
                t(g, cortar(r, rw), rx + (rw - Math.min(rw, ancho(r))) / 2, ry + rh + 4, 0xFF5CFF8A);
            }
        } else {
            parrafo(g, "Compra una llave y ábrela aquí mismo.", rx + 8, ry + 12, rw - 16, 0xFF7F9A87);
        }
        int by = ry + rh + 16;
        // The two buttons share the panel width with a 6 px gap between them.
        int bw = (rw - 6) / 2;
        String id = sel.get("id").getAsString();
        long precio = sel.get("precio").getAsLong();
        // botones: comprar (si hay precio) + abrir (con animación)
        botonBanco(g, mx, my, rx, by, bw,
                precio > 0 ? "COMPRAR LLAVE " + plata(precio) : "LLAVE: MISIONES",
                precio > 0 && vista.get("saldo").getAsLong() >= precio && !anim, 0xFFFFC267,
                () -> va("comprar:" + id + ":1"));
        botonBanco(g, mx, my, rx + bw + 6, by, bw, anim ? "ABRIENDO..." : "ABRIR (" + sel.get("tengo").getAsInt() + ")",
                sel.get("tengo").getAsInt() > 0 && !anim, 0xFF5CFF8A,
                () -> va("abrir:" + id));
        // lista de premios con probabilidades; los items llevan tooltip
        int py = by + 26;
        t(g, "POSIBLES PREMIOS", rx, py, 0xFF7F9A87);
        py += 11;
        JsonArray prem = sel.getAsJsonArray("premios");
        // Columns of about 92 px, with at least one column.
        int por = Math.max(1, rw / 92), colw = rw / por;
        int k = 0;
        g.enableScissor(rx, py, rx + rw, y + h); // el scroll se QUEDA en el recuadro
        for (JsonElement pe : prem) {
            JsonObject p = pe.getAsJsonObject();
            int px = rx + (k % por) * colw, pyy = py + (k / por) * 20 - (int) scroll;
            g.pose().pushPose(); g.pose().translate(px, pyy, 0); g.pose().scale(0.75f, 0.75f, 1f);
            ItemStack pi = iconoV(p);
            g.renderItem(pi, 0, 0);
            g.pose().popPose();
            // The tooltip needs the mouse inside both the cell and the visible list area.
            if (dentro(mx, my, px, pyy, px + colw, pyy + 16) && my >= py && my < y + h)
                tooltipItem = pi;
            String nom = p.get("nombre").getAsString();
            // si el nombre trae un id de item crudo, lo cambia por el nombre del item
            if (nom.matches("(?s).*\\d+x [a-z0-9_.-]+:[a-z0-9_/.-]+.*"))
                nom = nom.replaceAll("[a-z0-9_.-]+:[a-z0-9_/.-]+", pi.getHoverName().getString());
            String pc = p.get("pct").getAsDouble() + "%";
            // The last column gets 18 px of right margin instead of 6 px, which leaves room for
            // the arrows drawn at `rx + rw - 12`.
            int der = (k % por == por - 1) ? 18 : 6; // margen extra en la última columna (flechas)
            t(g, cortar(nom, colw - 22 - der - ancho(pc)), px + 15, pyy + 3, 0xFFD6E8DA);
            t(g, pc, px + colw - der - ancho(pc), pyy + 3,
                    p.get("pct").getAsDouble() < 5 ? 0xFFFFC267 : 0xFF7F9A87);
            k++;
        }
        g.disableScissor();
        // Uses rows × 20 minus the height between the top of the list and the bottom of the view
        // area; the list scrolls only inside that space.
        maxScroll = Math.max(0, (((k + por - 1) / por) * 20) - ((y + h) - py));
        flechas(g, mx, my, rx + rw - 12, py, y + h - 4);
    }

}
