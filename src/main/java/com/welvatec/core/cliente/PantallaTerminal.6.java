/*
 * Draws three views of a terminal screen (stock exchange, auctions and a market with categories)
 * from the JSON snapshot held in vista. Each view reads its keys from that snapshot, lays out
 * cards, and registers click zones through zona. The zones' lambdas either change the local
 * selection state (vSel, vCat, vMias, vCant, vPrecio, scroll) or pass a colon-separated action
 * string to va. Selection persists across frames: whenever vSel is null, a view adopts its first
 * visible entry while drawing. The grid views recompute maxScroll on every frame for flechas and
 * may set tooltipItem while they draw.
 */
package com.welvatec.core.cliente;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

public class PantallaTerminal extends Screen {

    /**
     * Snapshot that every view reads. The keys used below are read with get(...).getAs..., so a
     * missing key fails while drawing instead of being skipped.
     */
    private JsonObject vista;
    /**
     * Id of the selected company, offer or product, and id of the selected market category. Null
     * means the next draw picks the first entry it meets.
     */
    private String vSel, vCat;
    /**
     * Tab flag shared by the auction and market views. Tab clicks set it and also clear vSel and
     * scroll, so a selection from one tab never carries into the other.
     */
    private boolean vMias;
    /**
     * Quantity put into the buy and sell action strings. Clicking a market product resets it to 1.
     */
    private int vCant = 1;
    /**
     * Asking price for a new auction listing. The step buttons keep it within 10 to 10,000,000.
     */
    private long vPrecio = 1000;
    /**
     * Vertical pixel offset subtracted from each grid row's y. Switching tab or category resets it
     * to 0.
     */
    private double scroll;
    /**
     * Recomputed by whichever grid view is drawn, so it always matches the grid on screen.
     */
    private int maxScroll;
    // Ítem bajo el cursor de la vista, para dibujar su tooltip.
    private net.minecraft.world.item.ItemStack tooltipItem = net.minecraft.world.item.ItemStack.EMPTY;

    // === VISTA BOLSA ===
    // Lista de empresas a la izquierda con su cambio %; detalle a la derecha
    // con gráfica del historial y compra/venta de acciones.
    private void vBolsa(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        JsonArray emp = vista.getAsJsonArray("empresas");
        // With no selection, the first company is chosen so the detail panel always has something
        // to show.
        if (vSel == null && !emp.isEmpty()) vSel = emp.get(0).getAsJsonObject().get("id").getAsString();

        int lw = 128, lx = cx + 8, yy = y;
        JsonObject sel = null;
        for (JsonElement ee : emp) {
            JsonObject e = ee.getAsJsonObject();
            String id = e.get("id").getAsString();
            // The hit box is 24 px tall while rows advance by 27, which leaves a 3 px gap that
            // belongs to no card.
            boolean es = id.equals(vSel), hover = dentro(mx, my, lx, yy, lx + lw, yy + 24);
            if (es) sel = e;
            JsonArray hi = e.getAsJsonArray("hist");
            // The change is measured against the first history point: hist[0]=100 and precio=110
            // give +10.0%. A non-positive start gives 0 so the division is never by zero.
            double ini = hi.get(0).getAsDouble(), p = e.get("precio").getAsDouble();
            double pct = ini > 0 ? (p - ini) / ini * 100 : 0;
            tarjeta(g, lx, yy, lw, 24, es, hover);
            t(g, id, lx + 5, yy + 3, es ? 0xFF5CFF8A : 0xFFD6E8DA);
            String ps = plata((long) p);
            t(g, ps, lx + lw - 5 - ancho(ps), yy + 3, 0xFFFFC267);
            // The "+" is added by hand only for non-negative values, because String.format already
            // writes the "-" for losses.
            String pcs = (pct >= 0 ? "+" : "") + String.format("%.1f", pct) + "%";
            // Nombre largo recortado; el cambio va en la línea de abajo.
            t(g, cortar(e.get("nombre").getAsString(), lw - 50), lx + 5, yy + 13, 0xFF7F9A87);
            t(g, pcs, lx + lw - 5 - ancho(pcs), yy + 13, pct >= 0 ? 0xFF5CFF8A : 0xFFFF7A6B);
            // Acciones en cartera
            if (e.get("tengo").getAsInt() > 0) g.fill(lx + 1, yy + 1, lx + 3, yy + 23, 0xFFFFC267);
            final String fid = id;
            // The lambda runs after this frame, so it captures the final copy fid rather than
            // relying on the loop variable.
            zona(lx, yy, lx + lw, yy + 24, () -> { vSel = fid; clic(); });
            yy += 27;
        }
        // If vSel matches no company in the current list, only the list is drawn.
        if (sel == null) return;

        // === Detalle ===
        int rx = lx + lw + 12, rw = cx + cw - rx - 8;
        g.fill(rx - 6, y - 4, rx - 5, y + h, 0xFF2E5A3C);
        tc(g, sel.get("nombre").getAsString().toUpperCase() + " · " + sel.get("rubro").getAsString(), rx, y, rw, 0xFF5CFF8A);

        // Gráfica del historial con los valores máximo y mínimo.
        int gy = y + 12, gh = 70;
        g.fill(rx, gy, rx + rw, gy + gh, 0xFF0A0F0C);
        marco(g, rx, gy, rx + rw, gy + gh, 0xFF2E5A3C);
        JsonArray hi = sel.getAsJsonArray("hist");
        double mn = Double.MAX_VALUE, mxv = -Double.MAX_VALUE;
        // A single pass finds the chart's vertical range.
        for (JsonElement ee : hi) { double x = ee.getAsDouble(); mn = Math.min(mn, x); mxv = Math.max(mxv, x); }
        // A flat history would make mxv - mn zero in the scaling below. Widening it by 1 on each
        // side avoids that: all points at 500 become a range of 499 to 501, which centers the
        // line.
        if (mxv - mn < 1) { mxv += 1; mn -= 1; }
        int n = hi.size();
        // Green needs at least two points with the last at or above the first. A single point is
        // always drawn red.
        boolean sube = n > 1 && hi.get(n - 1).getAsDouble() >= hi.get(0).getAsDouble();
        int col = sube ? 0xFF5CFF8A : 0xFFFF7A6B;
        // Rejilla
        for (int k = 1; k < 4; k++) g.fill(rx + 1, gy + k * gh / 4, rx + rw - 1, gy + k * gh / 4 + 1, 0xFF14201A);
        int px0 = -1, py0 = -1;
        for (int i = 0; i < n; i++) {
            // Points are spread evenly across the inner width: with n=5 and rw=106, i=2 lands at
            // rx+3+50. A single point sits at the right edge.
            int px = rx + 3 + (int) ((rw - 6) * (n == 1 ? 1.0 : (double) i / (n - 1)));
            // Values are mapped into a band with a 4 px margin: mn lands at gy+gh-4 and mxv at
            // gy+4.
            int py = gy + gh - 4 - (int) ((gh - 8) * (hi.get(i).getAsDouble() - mn) / (mxv - mn));
            if (px0 >= 0) linea(g, px0, py0, px, py, col);
            // The mask keeps the line's RGB and replaces its alpha with 0x22, giving a faint
            // column down to the chart floor.
            g.fill(px, py, px + 1, gy + gh - 1, col & 0x00FFFFFF | 0x22000000); // relleno tenue bajo la línea
            px0 = px; py0 = py;
        }
        t(g, plata((long) mxv), rx + 3, gy + 2, 0xFF4A6653);
        t(g, plata((long) mn), rx + 3, gy + gh - 10, 0xFF4A6653);

        // === Cartera + comprar/vender ===
        int dy = gy + gh + 6;
        int tengo = sel.get("tengo").getAsInt();
        long precio = sel.get("precio").getAsLong(), costo = sel.get("costo").getAsLong();
        // valor is the current value of the held shares. The gain below compares it with costo as
        // sent in the snapshot.
        long valor = precio * tengo;
        t(g, "TIENES " + tengo + " · VALEN " + plata(valor), rx, dy, 0xFFD6E8DA);
        if (tengo > 0) {
            long gan = valor - costo;
            // The sign is chosen first and the magnitude comes from Math.abs, so plata always
            // receives a non-negative amount.
            String gs = (gan >= 0 ? "+" : "-") + plata(Math.abs(gan));
            t(g, gs, rx + rw - ancho(gs), dy, gan >= 0 ? 0xFF5CFF8A : 0xFFFF7A6B);
        }
        dy += 13;
        // Draws the quantity control capped at 100 and returns the y for the next row.
        dy = cantidad(g, mx, my, rx, dy, rw, 100);
        int bw = (rw - 6) / 2;
        // Copied into locals so the lambdas send the quantity and id shown this frame.
        int cant = vCant;
        String id = sel.get("id").getAsString();
        double fee = vista.get("comision").getAsDouble();
        // The label includes the commission: precio 200, cant 3 and fee 0.05 give 630. The enable
        // test compares saldo with precio * cant.
        botonBanco(g, mx, my, rx, dy, bw, "COMPRAR " + plata(Math.round(precio * cant * (1 + fee))),
            vista.get("saldo").getAsLong() >= precio * cant, 0xFF5CFF8A, () -> va("comprar:" + id + ":" + cant));
        // The label shows the quantity capped at the shares held, and the button is enabled only
        // when some are held.
        botonBanco(g, mx, my, rx + bw + 6, dy, bw, "VENDER " + Math.min(cant, tengo),
            tengo > 0, 0xFFFFC267, () -> va("vender:" + id + ":" + cant));

        // Noticias abajo
        dy += 24;
        JsonArray ns = vista.getAsJsonArray("noticias");
        // The fee is shown as a rounded percentage: 0.05 becomes 5%.
        t(g, cortar("NOTICIAS · cambia cada " + vista.get("minutos").getAsInt() + " min · comisión " + Math.round(fee * 100) + "%", rw), rx, dy, 0xFF7F9A87);
        dy += 11;
        for (JsonElement ne : ns) {
            // Stops before a line would cross the panel's bottom edge, so extra news is simply not
            // drawn.
            if (dy > y + h - 10) break;
            String nt = ne.getAsString();
            // Headlines that start with "+" are tinted green and all others red.
            t(g, cortar(nt, rw), rx, dy, nt.startsWith("+") ? 0xFF2F8A4C : 0xFFB0574D);
            dy += 10;
        }
    }

    private void linea(GuiGraphics g, int x1, int y1, int x2, int y2, int col) {
        // Steps along the longer axis so no pixel gaps appear. From (0,0) to (4,2), pasos is 4 and
        // y goes 0,0,1,1,2. The Math.max(1, ...) covers two equal endpoints, which would otherwise
        // divide by zero.
        int pasos = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= pasos; i++) {
            int x = x1 + (x2 - x1) * i / Math.max(1, pasos), y = y1 + (y2 - y1) * i / Math.max(1, pasos);
            g.fill(x, y, x + 1, y + 2, col);
        }
    }

    // === VISTA SUBASTAS === grilla, detalle + tu mano a la derecha.
    private static final long[] PASOS_PRECIO = {-1000, -100, 100, 1000, 10000};

    private void vSubastas(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        JsonArray of = vista.getAsJsonArray("ofertas");
        // Pestañas: todas / mis ofertas
        String[] pes = {"EN VENTA", "MIS VENTAS"};
        for (int i = 0; i < 2; i++) {
            int bx = cx + 10 + i * 84;
            // A tab is active when vMias equals whether it is the second tab.
            boolean es = vMias == (i == 1), hv = dentro(mx, my, bx, y, bx + 80, y + 15);
            g.fill(bx, y, bx + 80, y + 15, es ? 0x332E5A3C : hv ? 0xFF16291D : 0xFF0F1A13);
            marco(g, bx, y, bx + 80, y + 15, es ? 0xFF5CFF8A : 0xFF2E5A3C);
            t(g, pes[i], bx + (80 - ancho(pes[i])) / 2, y + 4, es ? 0xFF5CFF8A : 0xFFD6E8DA);
            final boolean m = i == 1;
            zona(bx, y, bx + 80, y + 15, () -> { vMias = m; vSel = null; scroll = 0; clic(); });
        }
        // Recoger lo que está listo
        int rec = vista.get("porRecoger").getAsInt();
        botonBanco(g, mx, my, cx + cw - 118, y - 1, 108, "RECOGER (" + rec + ")", rec > 0, 0xFFFFC267, () -> va("recoger"));

        int top = y + 20, detW = 150, gx = cx + 10, gw = cw - detW - 26;
        // The column count is the grid width divided by 50, with at least 2: a gw of 300 gives 6
        // columns of 50 px.
        int por = Math.max(2, gw / 50), colw = gw / por;
        JsonObject sel = null;
        // The scissor clips cards that are scrolled above or below the grid area. It must be
        // closed before the detail panel is drawn.
        g.enableScissor(gx, top, gx + gw, y + h);
        int k = 0;
        for (JsonElement oe : of) {
            JsonObject o = oe.getAsJsonObject();
            // In MIS VENTAS only offers flagged mio are laid out. k counts visible cards only, so
            // the grid has no holes.
            if (vMias && !o.get("mio").getAsBoolean()) continue;
            String id = o.get("id").getAsString();
            if (vSel == null) vSel = id;
            ItemStack st = stackNbt(o.get("nbt").getAsString());
            // Visible card k goes to column k % por and row k / por, with rows 40 px apart shifted
            // up by scroll.
            int px = gx + (k % por) * colw, py = top + (k / por) * 40 - (int) scroll;
            // Hover also needs the cursor inside the visible band, so clipped cards do not react
            // to a cursor outside the viewport.
            boolean es = id.equals(vSel), hover = dentro(mx, my, px, py, px + colw - 4, py + 36) && my >= top && my < y + h;
            if (es) sel = o;
            tarjeta(g, px, py, colw - 4, 36, es, hover);
            g.renderItem(st, px + (colw - 20) / 2, py + 3);
            g.renderItemDecorations(font, st, px + (colw - 20) / 2, py + 3);
            String pr = cortar(plata(o.get("precio").getAsLong()), colw - 8);
            t(g, pr, px + (colw - 4 - ancho(pr)) / 2, py + 24, 0xFFFFC267);
            if (hover) tooltipItem = st; // tooltip del ítem
            // The click zone is cut to the viewport, so a half-hidden card is clickable only on
            // its visible part.
            if (my >= top && my < y + h) zona(px, Math.max(py, top), px + colw - 4, Math.min(py + 36, y + h), () -> { vSel = id; clic(); });
            k++;
        }
        g.disableScissor();
        if (k == 0) t(g, vMias ? "No tienes nada a la venta." : "No hay nada a la venta todavía.", gx + 4, top + 6, 0xFF7F9A87);
        // Content height is rows times 40 minus the visible height: 13 cards in 6 columns make 3
        // rows, or 120 px.
        maxScroll = Math.max(0, ((k + por - 1) / por) * 40 - (y + h - top));
        flechas(g, mx, my, gx + gw - 12, top, y + h - 4);

        // === Detalle ===
        int dx = gx + gw + 10, dw = cx + cw - dx - 8, dy = top;
        g.fill(dx - 6, top - 2, dx - 5, y + h, 0xFF2E5A3C);
        if (sel != null) {
            ItemStack st = stackNbt(sel.get("nbt").getAsString());
            itemGrande(g, st, dx, dy);
            // parrafo returns the y below the wrapped name, and the next line keeps the text clear
            // of the large item icon.
            dy = parrafo(g, st.getHoverName().getString(), dx + 38, dy + 2, dw - 38, 0xFFD6E8DA);
            dy = Math.max(dy, top + 34);
            t(g, "VENDE " + sel.get("nick").getAsString(), dx, dy, 0xFF7F9A87);
            t(g, "QUEDAN " + sel.get("horas").getAsInt() + " H", dx, dy + 10, 0xFF7F9A87);
            dy += 24;
            String id = sel.get("id").getAsString();
            if (sel.get("mio").getAsBoolean()) {
                botonBanco(g, mx, my, dx, dy, dw, "CANCELAR VENTA", true, 0xFFFF7A6B, () -> va("cancelar:" + id));
            } else {
                botonBanco(g, mx, my, dx, dy, dw, "COMPRAR " + plata(sel.get("precio").getAsLong()),
                    vista.get("saldo").getAsLong() >= sel.get("precio").getAsLong(), 0xFF5CFF8A, () -> va("comprar:" + id));
            }
            dy += 26;
        }
        // Poner a la venta lo que tengo en la mano, abajo del panel.
        int vy = Math.max(dy, y + h - 64);
        g.fill(dx - 2, vy - 4, dx + dw, vy - 3, 0xFF2E5A3C);
        t(g, "VENDER LO DE TU MANO", dx, vy, 0xFFFFC267);
        vy += 11;
        // Without a held item there is nothing to list, so the view ends after a hint.
        if (!vista.has("mano")) {
            parrafo(g, "Ten en la mano lo que quieres vender y vuelve a abrir.", dx, vy, dw, 0xFF7F9A87);
            return;
        }
        ItemStack mano = stackNbt(vista.get("mano").getAsString());
        g.renderItem(mano, dx, vy);
        g.renderItemDecorations(font, mano, dx, vy);
        t(g, plata(vPrecio), dx + 20, vy + 4, 0xFF5CFF8A);
        vy += 18;
        int bw = (dw - 8) / 5;
        for (int i = 0; i < PASOS_PRECIO.length; i++) {
            long d = PASOS_PRECIO[i];
            // Labels come from the step value: -1000 becomes "-1K", 100 becomes "+100" and 10000
            // becomes "+10K".
            String s = (d > 0 ? "+" : "") + (Math.abs(d) >= 1000 ? (d / 1000) + "K" : String.valueOf(d));
            // Each press adds its step and clamps the result between 10 and 10,000,000.
            botonBanco(g, mx, my, dx + i * (bw + 2), vy, bw, s, true, 0xFFD6E8DA,
                () -> vPrecio = Math.max(10, Math.min(10_000_000, vPrecio + d)));
        }
        vy += 20;
        // The price is captured so the action sends the amount shown when the button was drawn.
        long pr = vPrecio;
        botonBanco(g, mx, my, dx, vy, dw, "PUBLICAR (48 H)", true, 0xFF5CFF8A, () -> va("vender:" + pr));
    }

    // === MERCADO === dos pestañas: catálogo / mis contratos.
    private void vMercado(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        String[] pes = {"COMPRAR", "MIS CONTRATOS"};
        for (int i = 0; i < 2; i++) {
            int bx = cx + 10 + i * 94;
            boolean es = vMias == (i == 1), hv = dentro(mx, my, bx, y, bx + 90, y + 15);
            g.fill(bx, y, bx + 90, y + 15, es ? 0x332E5A3C : hv ? 0xFF16291D : 0xFF0F1A13);
            marco(g, bx, y, bx + 90, y + 15, es ? 0xFF5CFF8A : 0xFF2E5A3C);
            t(g, pes[i], bx + (90 - ancho(pes[i])) / 2, y + 4, es ? 0xFF5CFF8A : 0xFFD6E8DA);
            final boolean m = i == 1;
            zona(bx, y, bx + 90, y + 15, () -> { vMias = m; vSel = null; scroll = 0; clic(); });
        }
        String rep = "Reposición: " + vista.get("reposicion").getAsString();
        // The restock text is drawn only if it still starts right of the tabs, which end at
        // cx+194, leaving a margin.
        if (cx + cw - 10 - ancho(rep) > cx + 204) {
            t(g, rep, cx + cw - 10 - ancho(rep), y + 4, 0xFF7F9A87);
        }
        int top = y + 22, hh = h - 22;
        // The tab flag decides which sub-view fills the space below the tabs.
        if (vMias) { vMercadoMios(g, mx, my, cx, top, cw, hh); return; }
        vMercadoComprar(g, mx, my, cx, top, cw, hh);
    }

    /** Pestaña COMPRAR: categorías / grilla / detalle + vendedores + prueba. */
    private void vMercadoComprar(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        JsonArray cats = vista.getAsJsonArray("categorias");
        JsonArray prods = vista.getAsJsonArray("productos");
        // With no category chosen, the first one is used so the grid is never empty by default.
        if (vCat == null && !cats.isEmpty()) vCat = cats.get(0).getAsJsonObject().get("id").getAsString();

        // === Categorías ===
        int lw = 86, lx = cx + 8, yy = y;
        for (JsonElement ce : cats) {
            JsonObject c = ce.getAsJsonObject();
            String id = c.get("id").getAsString();
            boolean sel = id.equals(vCat), hover = dentro(mx, my, lx - 2, yy - 2, lx + lw, yy + 16);
            if (sel || hover) g.fill(lx - 2, yy - 2, lx + lw, yy + 16, sel ? 0x332E5A3C : 0x142E5A3C);
            // Icono a escala 0.75 para que entre.
            g.pose().pushPose();
            g.pose().translate(lx, yy, 0);
            g.pose().scale(0.75f, 0.75f, 1f);
            g.renderItem(icono(c.get("icono").getAsString()), 0, 0);
            g.pose().popPose();
            t(g, cortar(c.get("nombre").getAsString(), lw - 18), lx + 15, yy + 3, sel ? 0xFF5CFF8A : 0xFFD6E8DA);
            final String fid = id;
            // Changing category clears the product selection and scroll, because both belong to
            // the previous list.
            zona(lx - 2, yy - 2, lx + lw, yy + 16, () -> { vCat = fid; vSel = null; scroll = 0; clic(); });
            yy += 18;
        }
        // Ayuda pegada abajo, bajo las categorías.
        if (vista.has("ayuda")) {
            ayudaAbajo(g, vista.get("ayuda").getAsString(), lx, yy + 6, y + h, lw);
        }

        // === Grilla ===
        int detW = Math.max(140, Math.min(170, cw / 3));
        int gx = cx + lw + 16, gw = cw - lw - 16 - detW - 10;
        g.fill(gx - 6, y - 4, gx - 5, y + h, 0xFF2E5A3C);
        int por = Math.max(2, gw / 48), colw = gw / por;
        JsonObject sel = null;
        g.enableScissor(gx - 4, y - 2, gx + gw, y + h);
        int i = 0;
        for (JsonElement pe : prods) {
            JsonObject pr = pe.getAsJsonObject();
            // Only products of the current category are placed, and i counts just those.
            if (!pr.get("cat").getAsString().equals(vCat)) continue;
            String id = pr.get("id").getAsString();
            if (vSel == null) vSel = id;
            int px = gx + (i % por) * colw, py = y + (i / por) * 40 - (int) scroll;
            boolean es = id.equals(vSel), hover = dentro(mx, my, px, py, px + colw - 4, py + 36) && my >= y && my < y + h;
            if (es) sel = pr;
            tarjeta(g, px, py, colw - 4, 36, es, hover);
            ItemStack ic = iconoV(pr);
            g.renderItem(ic, px + (colw - 20) / 2, py + 3);
            JsonArray vend = pr.getAsJsonArray("vendedores");
            // The card shows the first seller's price, or AGOTADO in red when nobody sells.
            String precio = vend.isEmpty() ? "AGOTADO"
                : plata(vend.get(0).getAsJsonObject().get("precio").getAsLong());
            precio = cortar(precio, colw - 8);
            t(g, precio, px + (colw - 4 - ancho(precio)) / 2, py + 24,
                vend.isEmpty() ? 0xFFFF7A6B : 0xFFFFC267);
            if (hover) tooltipItem = ic;
            // Choosing another product resets the quantity to 1.
            if (my >= y && my < y + h) zona(px, Math.max(py, y), px + colw - 4, Math.min(py + 36, y + h), () -> { vSel = id; vCant = 1; clic(); });
            i++;
        }
        g.disableScissor();
        // The extra 8 px lets the last row scroll fully into view.
        maxScroll = Math.max(0, ((i + por - 1) / por) * 40 - h + 8);
        flechas(g, mx, my, gx + gw - 12, y, y + h - 4);

        // === Detalle === del producto elegido
        int dx = gx + gw + 10, dw = cx + cw - dx - 8, dy = y;
        g.fill(dx - 6, y - 4, dx - 5, y + h, 0xFF2E5A3C);
        // Without a selected product there is nothing for the detail, purchase or proof sections
        // to read.
        if (sel == null) { t(g, "Elige un producto.", dx, dy, 0xFF7F9A87); return; }
        JsonObject s = sel;
        itemGrande(g, iconoV(s), dx, dy);
        dy = parrafo(g, s.get("nombre").getAsString(), dx + 38, dy + 2, dw - 38, 0xFFD6E8DA);
        dy = Math.max(dy + 2, y + 36);

        // Vendedores (solo informativo).
        JsonArray vend = s.getAsJsonArray("vendedores");
        t(g, "VENDEDORES (" + s.get("total").getAsInt() + " en stock)", dx, dy, 0xFF7F9A87);
        dy += 11;
        int filas = 0;
        for (JsonElement ve : vend) {
            // At most 4 sellers are listed, and the loop stops early to keep 125 px free for the
            // purchase and proof blocks.
            if (filas >= 4 || dy > y + h - 125) break; // dejar sitio a carrito + prueba
            JsonObject v = ve.getAsJsonObject();
            boolean serv = v.has("servidor");
            boolean mio = v.has("mio") && v.get("mio").getAsBoolean();
            // The player's own offer is labelled "Tú" instead of showing their nick.
            String nick = cortar(mio ? "Tú" : v.get("nick").getAsString(), dw - 70);
            t(g, nick, dx, dy, serv ? 0xFF7F9A87 : mio ? 0xFF5CFF8A : 0xFFD6E8DA);
            String der = plata(v.get("precio").getAsLong()) + " ·" + v.get("stock").getAsInt();
            t(g, der, dx + dw - ancho(der), dy, 0xFFFFC267);
            dy += 10;
            filas++;
        }
        if (vend.isEmpty()) { t(g, "Nadie vende ahora.", dx, dy, 0xFFFF7A6B); dy += 10; }

        // === Compra (abajo): cantidad + total + comprar ===
        dy += 4;
        // Stock available to buy excludes the player's own offers.
        int disp = 0;
        for (JsonElement ve : vend) {
            JsonObject v = ve.getAsJsonObject();
            if (v.has("mio") && v.get("mio").getAsBoolean()) continue;
            disp += v.get("stock").getAsInt();
        }
        if (disp > 0) {
            // The quantity control is capped at the available stock, and never above 576.
            dy = cantidad(g, mx, my, dx, dy, dw, Math.min(disp, 576));
            // Total llenando los vendedores en el orden de la lista
            long total = 0; int falta = vCant;
            for (JsonElement ve : vend) {
                JsonObject v = ve.getAsJsonObject();
                if (v.has("mio") && v.get("mio").getAsBoolean()) continue;
                int k = Math.min(falta, v.get("stock").getAsInt());
                total += k * v.get("precio").getAsLong();
                falta -= k;
                if (falta <= 0) break;
            }
            // Affordability is checked against the computed total, and the button is disabled when
            // it falls short.
            boolean alcanza = vista.get("saldo").getAsLong() >= total;
            t(g, "TOTAL " + plata(total), dx, dy + 2, alcanza ? 0xFFFFC267 : 0xFFFF7A6B);
            dy += 13;
            String id = s.get("id").getAsString();
            int cant = vCant;
            botonBanco(g, mx, my, dx, dy, dw, alcanza ? "COMPRAR" : "NO TE ALCANZA", alcanza,
                0xFF5CFF8A, () -> va("comprar:" + id + ":" + cant));
            dy += 24;
        }

        // === Proveer (al final): prueba + entregar ===
        int py = Math.max(dy + 2, y + h - 58);
        g.fill(dx - 2, py - 4, dx + dw, py - 3, 0xFF2E5A3C);
        // Current suppliers get only a pointer to the other tab and no delivery button.
        if (s.get("tengoContrato").getAsBoolean()) {
            parrafo(g, "Eres proveedor de este producto: adminístralo en MIS CONTRATOS.", dx, py, dw, 0xFF5CFF8A);
            return;
        }
        t(g, "SER PROVEEDOR · prueba", dx, py, 0xFFFFC267);
        py += 11;
        boolean ok = true;
        int ix = dx;
        for (JsonElement qe : s.getAsJsonArray("prueba")) {
            JsonObject q = qe.getAsJsonObject();
            ItemStack st = iconoV(q);
            int n = q.get("n").getAsInt(), tg = q.get("tengo").getAsInt();
            // ok remains true only if every requirement is met. An empty proof list leaves it
            // true.
            ok &= tg >= n;
            g.renderItem(st, ix, py);
            if (dentro(mx, my, ix, py, ix + 16, py + 16)) tooltipItem = st;
            // The held count is capped at the required amount: holding 7 of 4 shows "4/4".
            String c = Math.min(tg, n) + "/" + n;
            t(g, c, ix + 18, py + 4, tg >= n ? 0xFF5CFF8A : 0xFFFF7A6B);
            // The next icon starts after this one's counter text, so long counts never overlap.
            ix += 22 + ancho(c);
        }
        py += 18;
        String id = s.get("id").getAsString();
        // Delivery is enabled only when every proof item is complete.
        botonBanco(g, mx, my, dx, py, dw, ok ? "ENTREGAR PRUEBA (+" + s.get("stockPrueba").getAsInt() + ")" : "TE FALTA PRUEBA",
            ok, 0xFF5CFF8A, () -> va("tomar:" + id));
    }

}
