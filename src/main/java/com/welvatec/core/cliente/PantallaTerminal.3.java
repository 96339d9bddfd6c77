/*
 * Draws a terminal screen from a JSON state object in three views: a casino with roulette and slot
 * machine tabs, an item shop, and a panel of item tiles sent by the server. Each draw method lays
 * out widgets from the current JSON, passes rectangles and actions to zona for clicks, and sends
 * actions as Red.Accion strings such as "comprar:<item>:<n>" or "panel:<slot>". revisarCasino
 * detects a new play by its id and records the animation start and target angle that casino() and
 * the game views then read. The shop grid and the panel grid share scroll and maxScroll.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.red.Red;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class PantallaTerminal extends Screen {
    // Roulette wheel order of numbers
    private static final int RUEDA[] = { 0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11, 30, 8, 23, 10, 5, 24, 16, 33, 1, 20, 14, 31, 9, 22, 18, 29, 7, 28, 12, 35, 3, 26 };
    /**
     * Numbers that rojo() matches. Zero and every number not listed here take the other two
     * branches of colorNum.
     */
    private static final int ROJOS_R[] = { 1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36 };

    /**
     * Linear scan of the 18 entries, so any value outside them, including 0 or a negative, returns
     * false.
     */
    private static boolean rojo(int n) {
        for (int r : ROJOS_R)
            if (r == n)
                return true;
        return false;
    }

    /**
     * Picks one of three fixed ARGB values: one for 0, one for numbers in ROJOS_R, one for the
     * rest. For example, 19 takes the second and 20 the third.
     */
    private static int colorNum(int n) {
        return n == 0 ? -14710214 : (rojo(n) ? -5036501 : -15395302);
    }

    private static final String[] SIMB = { "zombi", "bio", "arma", "diamante", "trebol", "siete" };
    /**
     * Item ids matched by position to SIMB.
     */
    private static final String[] SIMB_ITEM = {
            "minecraft:zombie_head", "minecraft:fermented_spider_eye", "minecraft:crossbow",
            "minecraft:diamond", "minecraft:emerald", "" };
    /**
     * Selectable bet sizes. apuestaIdx indexes this array, so its default of 2 selects 25.
     */
    private static final int APUESTAS[] = { 5, 10, 25, 50, 100, 250 };

    /**
     * Selects the tab: 0 draws ruleta, any other value draws tragamonedas.
     */
    private int juego = 0;
    private int apuestaIdx = 2;

    /**
     * -1 means no play has been seen yet. inicioAnim is a Util.getMillis timestamp.
     */
    private long jugadaVista = -1, inicioAnim;
    private JsonObject jugada;
    /**
     * giroFinal carries over between plays, so the next spin starts from the angle where the last
     * one stopped.
     */
    private float giroInicial, giroFinal;
    /**
     * -1 until revisarCasino first reads a balance.
     */
    private long saldoMostrado = -1;
    /**
     * Used only for the random offset of the roulette landing angle.
     */
    private final java.util.Random azarVista = new java.util.Random();
    private JsonObject vista;
    private String tooltipTexto;
    private String vSel;
    private String vCat;

    /**
     * Roulette plays animate for 5200 ms. Every other game animates for 2600 ms.
     */
    private long duracionAnim() {
        return jugada != null && "ruleta".equals(jugada.get("juego").getAsString()) ? 5200 : 2600;
    }

    /**
     * False once the duration has passed since inicioAnim, or if no play was ever received.
     */
    private boolean animando() {
        return jugada != null && Util.getMillis() - inicioAnim < duracionAnim();
    }

    /**
     * Runs only when estado has a casino object. A play id equal to jugadaVista is ignored, so the
     * same result arriving again does not restart the animation.
     */
    private void revisarCasino() {
        if (!estado.has("casino"))
            return;
        JsonObject c = estado.getAsJsonObject("casino");
        if (saldoMostrado < 0)
            saldoMostrado = c.get("saldo").getAsLong();
        // With no last play, the shown balance follows the real one, but not while an animation is
        // running.
        if (!c.has("ultimo")) {
            if (!animando())
                saldoMostrado = c.get("saldo").getAsLong();
            return;
        }
        JsonObject u = c.getAsJsonObject("ultimo");
        long id = u.get("id").getAsLong();
        if (id == jugadaVista)
            return;
        jugadaVista = id;
        jugada = u;
        inicioAnim = Util.getMillis();
        if ("ruleta".equals(u.get("juego").getAsString())) {
            int n = u.get("n").getAsInt();
            int idx = 0;
            // If n is not in RUEDA, idx stays 0 and the wheel lands on the first slot.
            for (int i = 0; i < RUEDA.length; i++)
                if (RUEDA[i] == n)
                    idx = i;
            // With 37 slots, paso is about 9.73 degrees.
            float paso = 360f / RUEDA.length;
            giroInicial = giroFinal % 360f;
            // The target angle is negative so the slot idx lands under a fixed marker. It shifts
            // by up to ±30% of a slot, so the landing is never exactly centred.
            float destino = -idx * paso + (azarVista.nextFloat() - .5f) * paso * .6f;
            float base = giroInicial - (giroInicial % 360f);
            // Adds five full turns and the target normalized into [0, 360). For n = 32 (idx 1),
            // destino is about -9.73, which normalizes to about 350.27, so giroFinal is about base
            // + 2150.27.
            giroFinal = base + 5 * 360f + (((destino % 360f) + 360f) % 360f);
        }
        // Show the balance from before the play until the animation finishes
        saldoMostrado = c.get("saldo").getAsLong() - u.get("gano").getAsLong() + 0;
        // Clamped at 0 in case the win exceeds the current balance.
        if (saldoMostrado < 0)
            saldoMostrado = 0;
    }

    private void casino(GuiGraphics g, int mx, int my, int cx, int cy, int cw, int ch) {
        JsonObject c = estado.getAsJsonObject("casino");
        if (c == null)
            return;
        boolean anim = animando();
        // Once the animation ends, the real balance replaces the pre-play one.
        if (!anim && jugada != null)
            saldoMostrado = c.get("saldo").getAsLong();
        int x = cx + 10, y = cy + 8;
        String[] js = { "RULETA", "TRAGAMONEDAS" };
        for (int i = 0; i < 2; i++) {
            int bw = 92, bx = x + i * (bw + 4);
            // Hover highlighting is off while animating.
            boolean sel = juego == i, hv = !anim && dentro(mx, my, bx, y, bx + bw, y + 16);
            g.fill(bx, y, bx + bw, y + 16, sel ? 858675772 : hv ? -15324899 : -15787501);
            marco(g, bx, y, bx + bw, y + 16, sel ? -10682486 : -13739460);
            t(g, js[i], bx + (bw - ancho(js[i])) / 2, y + 4, sel ? -10682486 : -2692902);
            int k = i;
            // No click area is registered during an animation, so neither the game nor the bet can
            // change mid-spin.
            if (!anim)
                zona(bx, y, bx + bw, y + 16, () -> {
                    juego = k;
                    clic();
                });
        }
        String sal = "BANCO " + plata(saldoMostrado);
        t(g, sal, cx + cw - 10 - ancho(sal), y + 1, -10682486);
        String bote = "BOTE " + plata(c.get("bote").getAsLong());
        t(g, bote, cx + cw - 10 - ancho(bote), y + 11, -15769);
        y += 24;
        t(g, "APUESTA", x, y + 4, -8414585);
        int ax = x + 48;
        for (int i = 0; i < APUESTAS.length; i++) {
            int bw = 30, bx = ax + i * (bw + 3);
            boolean sel = apuestaIdx == i, hv = !anim && dentro(mx, my, bx, y, bx + bw, y + 15);
            g.fill(bx, y, bx + bw, y + 15, sel ? -14015472 : hv ? -15324899 : -15787501);
            marco(g, bx, y, bx + bw, y + 15, sel ? -15769 : -13739460);
            String s = "$" + APUESTAS[i];
            t(g, s, bx + (bw - ancho(s)) / 2, y + 4, sel ? -15769 : -2692902);
            int k = i;
            if (!anim)
                zona(bx, y, bx + bw, y + 15, () -> {
                    apuestaIdx = k;
                    clic();
                });
        }
        y += 22;
        // The game view gets the height left below the bet row, cy + ch - y.
        int apuesta = APUESTAS[apuestaIdx];
        if (juego == 0)
            ruleta(g, mx, my, cx, y, cw, cy + ch - y, apuesta, anim);
        else
            tragamonedas(g, mx, my, cx, y, cw, cy + ch - y, apuesta, anim, c);
    }

    /**
     * Server state read by the views: the casino, tienda and banco objects.
     */
    private JsonObject estado;
    private String catSel, prodSel;
    private String staffSel;
    /**
     * Shared by the shop grid and the panel grid. Both views reset it when their content changes.
     */
    private double scroll;
    private JsonObject panel;
    /**
     * Recomputed by whichever grid was drawn last.
     */
    private int maxScroll;

    private void tienda(GuiGraphics g, int mx, int my, int cx, int cy, int cw, int ch) {
        JsonObject ti = estado.getAsJsonObject("tienda");
        if (ti == null)
            return;
        JsonArray cats = ti.getAsJsonArray("categorias");
        JsonArray prods = ti.getAsJsonArray("productos");
        long saldo = estado.getAsJsonObject("banco").get("saldo").getAsLong();

        // Selects the first category by default. With no categories, catSel stays null and no
        // product matches.
        if (catSel == null && !cats.isEmpty())
            catSel = cats.get(0).getAsJsonObject().get("id").getAsString();

        int lx = cx + 6, lw = 82, yy = cy + 8;
        t(g, "BANCO " + plata(saldo), lx, yy, -10682486);
        yy += 14;
        for (var ce : cats) {
            JsonObject c = ce.getAsJsonObject();
            String id = c.get("id").getAsString();
            boolean sel = id.equals(catSel), hv = dentro(mx, my, lx - 2, yy - 2, lx + lw, yy + 16);
            if (sel || hv)
                g.fill(lx - 2, yy - 2, lx + lw, yy + 16, sel ? 858675772 : 338582076);
            var stackCat = icono(c.get("icono").getAsString());
            // Category icons are drawn at 75% size. The push and pop keep the scale from affecting
            // later drawing.
            g.pose().pushPose();
            g.pose().translate(lx, yy, 0);
            g.pose().scale(.75f, .75f, 1f);
            g.renderItem(stackCat, 0, 0);
            g.pose().popPose();
            t(g, cortar(c.get("nombre").getAsString(), lw - 18), lx + 15, yy + 3, sel ? -10682486 : -2692902);
            // Changing category clears the product selection and scroll, so the first product of
            // the new category gets selected.
            zona(lx - 2, yy - 2, lx + lw, yy + 16, () -> {
                catSel = id;
                prodSel = null;
                scroll = 0;
                clic();
            });
            yy += 18;
        }
        long vendido = ti.get("vendidoHoy").getAsLong(), limite = ti.get("limiteVenta").getAsLong();
        t(g, "VENTAS HOY", lx, cy + ch - 26, -8414585);
        // The total switches colour once the day's sales reach the limit.
        t(g, plata(vendido) + "/" + plata(limite), lx, cy + ch - 15, vendido >= limite ? -34197 : -2692902);

        // The detail column is a third of the width, clamped to 118..150 px. The grid takes what
        // remains after the 82 px category list and the margins.
        int detW = Math.max(118, Math.min(150, cw / 3)), gx = cx + lw + 14, gw = cw - lw - 14 - detW - 10;
        int gy = cy + 8;
        g.fill(gx - 6, cy, gx - 5, cy + ch, -13739460);
        // At least two columns, roughly one per 50 px. For gw = 260, that gives 5 columns of 52
        // px.
        int por = Math.max(2, gw / 50), colw = gw / por;
        JsonObject sel = null;
        // The scissor clips scrolled tiles to the grid area, so they cannot draw over the header
        // or footer.
        g.enableScissor(gx - 4, cy, gx + gw, cy + ch);
        int i = 0;
        for (var pe : prods) {
            JsonObject pr = pe.getAsJsonObject();
            if (!pr.get("cat").getAsString().equals(catSel))
                continue;
            String id = pr.get("item").getAsString();
            // The first product drawn in the category becomes the selection when none is set.
            if (prodSel == null)
                prodSel = id;
            // Tiles sit on a 40 px row pitch with 36 px tiles, offset upward by scroll.
            int px = gx + (i % por) * colw, py = gy + (i / por) * 40 - (int) scroll;
            boolean esSel = id.equals(prodSel), hover = dentro(mx, my, px, py, px + colw - 4, py + 36)
                    && my >= cy && my < cy + ch;
            if (esSel)
                sel = pr;
            g.fill(px, py, px + colw - 4, py + 36, esSel ? -15324899 : hover ? -15589610 : -15787501);
            marco(g, px, py, px + colw - 4, py + 36, esSel ? -10682486 : -13739460);
            g.renderItem(icono(id), px + (colw - 4 - 16) / 2, py + 3);
            long c = pr.get("c").getAsLong(), v = pr.get("v").getAsLong();
            // Shows the buy price when the item can be bought. Otherwise it shows the sell price
            // prefixed with "V".
            String precio = cortar(c > 0 ? plata(c) : "V " + plata(v), colw - 8);
            t(g, precio, px + (colw - 4 - ancho(precio)) / 2, py + 24, c > 0 ? -15769 : -10682486);
            // Click areas are registered only while the pointer is inside the grid's vertical
            // bounds. They are trimmed to the visible part, so clipped tiles cannot be clicked
            // outside the scissor.
            if (my >= cy && my < cy + ch)
                zona(px, Math.max(py, cy), px + colw - 4, Math.min(py + 36, cy + ch), () -> {
                    prodSel = id;
                    clic();
                });
            i++;
        }
        g.disableScissor();
        // Rows times 40, minus the visible height, plus 12 of padding. For 7 products in 3 columns
        // (3 rows) with ch = 100, this gives 32.
        maxScroll = Math.max(0, ((i + por - 1) / por) * 40 - ch + 12);
        flechas(g, mx, my, gx + gw - 12, cy + 4, cy + ch - 4);

        int dx = gx + gw + 10, dw = cx + cw - dx - 8, dy = cy + 8;
        g.fill(dx - 6, cy, dx - 5, cy + ch, -13739460);
        // Null when the selected product is not in the current category.
        if (sel == null) {
            t(g, "Elige un producto.", dx, dy, -8414585);
            return;
        }
        String id = sel.get("item").getAsString();
        long c = sel.get("c").getAsLong(), v = sel.get("v").getAsLong();
        int paq = sel.get("p").getAsInt(), tengo = sel.get("tengo").getAsInt();
        var st = icono(id);
        g.pose().pushPose();
        g.pose().translate(dx, dy, 0f);
        g.pose().scale(2f, 2f, 1f);
        g.renderItem(st, 0, 0);
        g.pose().popPose();
        dy = parrafo(g, nombreItem(id), dx + 38, dy + 2, dw - 38, -2692902);
        // The detail text starts at least at cy + 44, below the 32 px icon drawn at 2x scale.
        dy = Math.max(dy + 4, cy + 44);
        String tc = c > 0 ? plata(c) + " c/u" : "no se vende", tv = v > 0 ? plata(v) + " c/u" : "no se compra";
        t(g, "COMPRA", dx, dy, -8414585);
        t(g, tc, dx + dw - ancho(tc), dy, c > 0 ? -15769 : -11901357);
        dy += 11;
        t(g, "VENTA", dx, dy, -8414585);
        t(g, tv, dx + dw - ancho(tv), dy, v > 0 ? -10682486 : -11901357);
        dy += 11;
        t(g, "TIENES", dx, dy, -8414585);
        t(g, String.valueOf(tengo), dx + dw - ancho(String.valueOf(tengo)), dy, -2692902);
        dy += 16;
        // Buying one is enabled only when the item has a buy price and the bank balance covers it.
        botonBanco(g, mx, my, dx, dy, dw, "COMPRAR 1 · " + plata(c), c > 0 && saldo >= c, -15769,
                () -> enviar(new Red.Accion("comprar:" + id + ":1")));
        dy += 22;
        // The pack button appears only for pack sizes above one and checks the balance against c *
        // paq.
        if (paq > 1) {
            botonBanco(g, mx, my, dx, dy, dw, "COMPRAR " + paq + " · " + plata(c * paq),
                    c > 0 && saldo >= c * paq, -15769, () -> enviar(new Red.Accion("comprar:" + id + ":" + paq)));
            dy += 22;
        }
        botonBanco(g, mx, my, dx, dy, dw, "VENDER 1 · " + plata(v), v > 0 && tengo > 0, -10682486,
                () -> enviar(new Red.Accion("vender:" + id + ":1")));
        dy += 22;
        // The sell-all button sends a quantity of 0 in its action string.
        botonBanco(g, mx, my, dx, dy, dw, "VENDER TODO (" + tengo + ")", v > 0 && tengo > 0, -10682486,
                () -> enviar(new Red.Accion("vender:" + id + ":0")));
    }

    private void vistaPanel(GuiGraphics g, int mx, int my, int cx, int cy, int cw, int ch) {
        // Reset every frame, so the tooltip item is only the tile hovered in this frame.
        tooltipItem = ItemStack.EMPTY;
        int bx = cx + 8, by = cy + 6;
        boolean hv = dentro(mx, my, bx, by, bx + 58, by + 16);
        g.fill(bx, by, bx + 58, by + 16, hv ? -15324899 : -15787501);
        marco(g, bx, by, bx + 58, by + 16, hv ? -10682486 : -13739460);
        t(g, "< VOLVER", bx + 8, by + 4, hv ? -10682486 : -2692902);
        zona(bx, by, bx + 58, by + 16, () -> {
            clic();
            // If the panel had a back item, its slot is clicked on the server. Otherwise the panel
            // is closed locally.
            if (panelAtras >= 0)
                enviar(new Red.Accion("panel:" + panelAtras));
            else
                salirDelPanel();
        });

        String titulo = limpio(panel.get("titulo").getAsString()).toUpperCase();
        t(g, cortar(titulo, cw - 90), bx + 68, by + 4, -15769);

        int y = by + 22;
        StringBuilder info = new StringBuilder();
        for (var e : panel.getAsJsonArray("lineas")) {
            String tx = limpio(e.getAsJsonObject().get("t").getAsString());
            // Skips fragments shorter than two characters and any line that repeats the title.
            if (tx.length() < 2 || tx.equalsIgnoreCase(titulo))
                continue;
            if (info.length() > 0)
                info.append("  ·  ");
            info.append(tx);
        }
        if (info.length() > 0) {
            // At most two lines of info text
            int yy = y;
            for (var l : font.split(c(info.toString()), cw - 20)) {
                // Lines are drawn at y and y + 10. The third would start at y + 20 and stops the
                // loop.
                if (yy > y + 10)
                    break;
                g.drawString(font, l, cx + 10, yy, -8414585, false);
                yy += 10;
            }
            y = yy + 4;
        }
        g.fill(cx + 8, y, cx + cw - 8, y + 1, -13739460);
        y += 6;

        // panelEsperando tells a pending click apart from a panel that really has no items.
        if (panelItems.isEmpty()) {
            t(g, panelEsperando ? "Cargando..." : "No hay nada aquí todavía.", cx + 10, y + 4, -8414585);
            return;
        }

        int top = y, fin = cy + ch - 4, alto = fin - top;
        // Two columns of 30 px tiles with a 5 px row gap.
        int colw = (cw - 34) / 2, th = 30;
        int abajo = cy + ch - 2;
        g.enableScissor(cx, top, cx + cw, abajo);
        int k = 0;
        for (var en : panelItems.entrySet()) {
            int slot = en.getKey();
            ItemStack s = en.getValue();
            int tx = cx + 10 + (k % 2) * (colw + 6);
            int ty = top + (k / 2) * (th + 5) - (int) scroll;
            // k counts every tile before the visibility check, so skipped tiles keep their grid
            // positions.
            k++;
            if (ty + th < top || ty > abajo)
                continue;
            // An empty panelClic makes every tile clickable. Otherwise only the listed slots are
            // active, and the rest are drawn dimmed.
            boolean activo = panelClic.isEmpty() || panelClic.contains(slot);
            boolean hover = dentro(mx, my, tx, ty, tx + colw, ty + th) && my >= top && my < abajo;
            g.fill(tx, ty, tx + colw, ty + th, hover && activo ? -15324899 : activo ? -15787501 : -15919857);
            marco(g, tx, ty, tx + colw, ty + th, hover && activo ? -10682486 : -13739460);
            g.renderItem(s, tx + 7, ty + 7);
            if (s.getCount() > 1)
                g.renderItemDecorations(font, s, tx + 7, ty + 7);

            String nombre = limpio(s.getHoverName().getString());
            String desc = "";
            var lore = s.get(net.minecraft.core.component.DataComponents.LORE);
            if (lore != null)
                for (var l : lore.lines()) {
                    String x = limpio(l.getString());
                    if (!x.isBlank()) {
                        desc = x;
                        break;
                    }
                }
            t(g, cortar(nombre, colw - 34), tx + 29, ty + 6, activo ? (hover ? -10682486 : -2692902) : -8414585);
            t(g, cortar(desc, colw - 34), tx + 29, ty + 17, -8414585);
            if (hover)
                tooltipItem = s;
            if (activo && my >= top && my < abajo)
                zona(tx, Math.max(ty, top), tx + colw, Math.min(ty + th, abajo), () -> {
                    clic();
                    panelEsperando = true;
                    enviar(new Red.Accion("panel:" + slot));
                });
        }
        g.disableScissor();
        // Rows round up: 5 items make 3 rows of 35 px.
        int filas = (panelItems.size() + 1) / 2;
        maxScroll = Math.max(0, filas * (th + 5) - alto);
        flechas(g, mx, my, cx + cw - 16, top, fin);
    }

    /**
     * Sorted by slot, so tiles appear in slot order.
     */
    private final java.util.TreeMap<Integer, ItemStack> panelItems = new java.util.TreeMap<>();
    /**
     * Slots the server marked as clickable.
     */
    private final java.util.Set<Integer> panelClic = new java.util.HashSet<>();
    private ItemStack tooltipItem = ItemStack.EMPTY;
    private boolean panelEsperando;
    /**
     * Slot of the panel's back item, or -1 when it has none.
     */
    private int panelAtras = -1;

    /**
     * Replaces the current panel. Scroll is kept when the title is unchanged, so a refresh of the
     * same panel does not jump back to the top.
     */
    public void mostrarPanel(JsonObject p) {
        boolean nuevo = panel == null || !p.get("titulo").getAsString().equals(panel.get("titulo").getAsString());
        panel = p;
        panelEsperando = false;
        if (nuevo)
            scroll = 0;
        panelItems.clear();
        panelClic.clear();
        panelAtras = -1;
        // panelClic is filled before the items are parsed, because relleno checks it.
        if (p.has("clic"))
            for (var e : p.getAsJsonArray("clic"))
                panelClic.add(e.getAsInt());
        // Parsing ItemStacks needs the level's registries. Without a level, the panel is kept but
        // shows no items.
        var reg = minecraft != null && minecraft.level != null ? minecraft.level.registryAccess() : null;
        if (reg == null)
            return;
        for (var e : p.getAsJsonArray("items")) {
            JsonObject j = e.getAsJsonObject();
            try {
                // Each item arrives as an SNBT string. An item whose parse or fields fail is
                // skipped by the catch, and the rest still load.
                var tag = net.minecraft.nbt.TagParser.parseTag(j.get("nbt").getAsString());
                ItemStack s = ItemStack.parse(reg, tag).orElse(ItemStack.EMPTY);
                int slot = j.get("s").getAsInt();
                if (s.isEmpty() || relleno(s, slot))
                    continue;
                // Names are lowercased and stripped of everything but Spanish letters and spaces
                // before matching. For example, "§a« Atrás" becomes "atrás".
                String n = normal(limpio(s.getHoverName().getString())).toLowerCase()
                    .replaceAll("[^a-zñáéíóú ]", "").trim();
                // "Back" items become the back button instead of a tile
                if (n.startsWith("atras") || n.startsWith("atrás") || n.equals("volver")
                        || (n.startsWith("volver a ") && !n.contains("principal"))) {
                    panelAtras = slot;
                    continue;
                }
                // Close and main-menu items are dropped. The screen offers its own way out.
                if (n.equals("cerrar") || n.contains("menu principal") || n.contains("menú principal"))
                    continue;
                panelItems.put(slot, s);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A slot marked clickable is never treated as filler. Otherwise, glass panes and items with
     * blank names are skipped.
     */
    private boolean relleno(ItemStack s, int slot) {
        if (panelClic.contains(slot))
            return false;
        String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
        return id.contains("glass_pane") || limpio(s.getHoverName().getString()).isBlank();
    }

    /**
     * Removes Minecraft § formatting codes, each the section sign plus one character, before
     * normal and trim.
     */
    private static String limpio(String s) {
        return normal(s.replaceAll("§.", "")).trim();
    }

    /**
     * Leaves scroll and panelAtras as they are. salirDelPanel resets scroll.
     */
    public void cerrarPanel() {
        panel = null;
        panelItems.clear();
        panelClic.clear();
    }

    /**
     * Does nothing when no panel is open. Otherwise, it tells the server to close only if a
     * connection exists.
     */
    private void salirDelPanel() {
        if (panel != null) {
            cerrarPanel();
            scroll = 0;
            if (minecraft != null && minecraft.getConnection() != null)
                PacketDistributor.sendToServer(new Red.Accion("panel:cerrar"));
        }
    }
}
