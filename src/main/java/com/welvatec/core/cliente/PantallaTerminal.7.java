/*
 * Draws the panels of a server-driven terminal screen from the JSON object held in `vista`. The
 * panels are: own market contracts, titles, the weekly event calendar, the player profile and
 * duels. Each panel method takes a region (cx, y, cw, h), reads its keys from `vista`, lays out
 * cards, text and buttons, and registers actions that call `va` with a colon-separated command
 * string such as "precio:<cid>:<value>". Hover results are written to `tooltipItem` or
 * `tooltipTexto`. Scrollable panels shift rows by `scroll` and recompute `maxScroll` from the
 * content they just drew.
 */
package com.welvatec.core.cliente;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class PantallaTerminal extends Screen {
    /**
     * Every panel reads keys with get(...).getAs..., so a missing key makes Gson's get return null
     * and the call throws; the JSON must carry every key the active panel uses.
     */
    private JsonObject vista;
    /**
     * Pixel offset subtracted from each row's y; the cast to int drops any fractional part.
     */
    private double scroll;
    /**
     * Recomputed at the end of each scrollable panel as content height minus visible height, never
     * below zero.
     */
    private int maxScroll;
    private ItemStack tooltipItem = ItemStack.EMPTY;
    private String tooltipTexto;

    /**
     * Lists the player's supplier contracts as 44 px cards inside a clipped, scrollable area. Each
     * card has price -/+ buttons, a restock button and a cancel button. Every action sends the
     * absolute target value or the contract id through `va`.
     */
    private void vMercadoMios(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        JsonArray mis = vista.getAsJsonArray("mis");
        double com = vista.get("comision").getAsDouble();
        // `comision` is the fraction withheld, so the player keeps 1 - com; for example, 0.15
        // rounds to "85%".
        t(g, "Cobras el " + Math.round((1 - com) * 100) + "% de cada venta · máximo "
                        + vista.get("maxContratos").getAsInt() + " contratos · stock hasta "
                        + vista.get("maxStock").getAsInt(),
                cx + 10, y, 0xFF7F9A87);
        // Cards are 44 px tall and rows step by 48 (fh + 4); the list starts 14 px below the
        // summary line.
        int top = y + 14, fh = 44;
        // An empty list returns before the scissor and before `maxScroll` is set, so the value
        // from the last panel drawn remains.
        if (mis.isEmpty()) {
            parrafo(g, "No tienes contratos. En COMPRAR elige un producto y entrega la prueba para ser su proveedor.",
                    cx + 10, top + 4, cw - 20, 0xFF7F9A87);
            return;
        }
        // Clips card drawing to the list band, so cards scrolled above `top` or below y + h are
        // cut off.
        g.enableScissor(cx, top, cx + cw, y + h);
        int k = 0;
        for (JsonElement me : mis) {
            JsonObject c = me.getAsJsonObject();
            // Row y for card k: with k = 2 and scroll 10, ry = top + 96 - 10.
            int ry = top + k * (fh + 4) - (int) scroll;
            tarjeta(g, cx + 10, ry, cw - 20, fh, false, false);
            ItemStack st = iconoV(c);
            g.renderItem(st, cx + 16, ry + 6);
            // Hover is tested without the band check, so an icon scrolled outside the clip can
            // still set the tooltip.
            if (dentro(mx, my, cx + 16, ry + 6, cx + 32, ry + 22)) tooltipItem = st;
            // Text width runs from the icon column (cx + 38) to 6 px before the price box at cx +
            // cw - 206; with cw = 400 that gives 150.
            int tw = (cx + cw - 20 - 186 - 6) - (cx + 38);
            t(g, cortar(c.get("nombre").getAsString(), tw), cx + 38, ry + 5, 0xFFD6E8DA);
            // `prueba` is optional and defaults to 0; the suffix shows only when it is positive.
            int prueba = c.has("prueba") ? c.get("prueba").getAsInt() : 0;
            t(g, cortar("STOCK " + c.get("stock").getAsInt() + (prueba > 0 ? " · " + prueba + " prueba" : ""), tw),
                    cx + 38, ry + 16, 0xFFFFC267);
            t(g, cortar("VENDIDAS " + c.get("vendidas").getAsInt() + " · " + plata(c.get("ganado").getAsLong()), tw),
                    cx + 38, ry + 27, 0xFF7F9A87);
            // Caja de precio con sus topes.
            long cid = c.get("cid").getAsLong();
            long precio = c.get("precio").getAsLong(), min = c.get("min").getAsLong(), max = c.get("max").getAsLong();
            // The step is a tenth of the current price, at least 1: 250 gives 25, while 5 gives 0
            // and is raised to 1. The lambdas capture `precio` at draw time, so a click sends
            // precio ± paso as an absolute price.
            long paso = Math.max(1L, precio / 10L);
            int bx = cx + cw - 20 - 186;
            t(g, "PRECIO", bx, ry + 5, 0xFF7F9A87);
            // The minus button is enabled only while the price is above `min`; plus works the same
            // way against `max` below.
            botonBanco(g, mx, my, bx, ry + 16, 18, "-", precio > min, 0xFFD6E8DA,
                    () -> va("precio:" + cid + ":" + (precio - paso)));
            String pt = plata(precio);
            // Centres the price in the 44 px gap between the two 18 px buttons: x = bx + 22 + (44
            // - textWidth) / 2.
            t(g, pt, bx + 22 + (44 - ancho(pt)) / 2, ry + 21, 0xFF5CFF8A);
            botonBanco(g, mx, my, bx + 70, ry + 16, 18, "+", precio < max, 0xFFD6E8DA,
                    () -> va("precio:" + cid + ":" + (precio + paso)));
            t(g, plata(min) + "-" + plata(max), bx, ry + 36, 0xFF4A6653);
            // Surtir + cancelar.
            int tg = c.get("tengo").getAsInt();
            // Restocking is offered only when the player holds at least one unit (`tengo` > 0);
            // the count is shown on the button.
            botonBanco(g, mx, my, bx + 96, ry + 6, 84, "SURTIR (" + tg + ")", tg > 0, 0xFF5CFF8A,
                    () -> va("surtir:" + cid));
            botonBanco(g, mx, my, bx + 96, ry + 24, 84, "CANCELAR", true, 0xFFFF7A6B,
                    () -> va("cancelar:" + cid));
            k++;
        }
        g.disableScissor();
        // Content height is k × 48. For example, 5 contracts with h = 200 give 240 - 186 = 54 px
        // of scroll.
        maxScroll = Math.max(0, k * (fh + 4) - (y + h - top));
        flechas(g, mx, my, cx + cw - 14, top, y + h - 4);
    }

    /**
     * Shows every title in a three-column scrollable grid. Owned titles can be used, priced ones
     * can be bought, and the rest are shown as locked. The header counts owned titles and offers
     * removal of the active one.
     */
    private void vTitulos(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        String act = vista.get("activo").getAsString();
        JsonArray l = vista.getAsJsonArray("lista");
        // Column width leaves 44 px for margins, gaps and the scroll arrows; cw = 400 gives 118
        // per column.
        int colw = (cw - 44) / 3, k = 0;
        int tienes = 0;
        // Owned titles are counted in a first pass so the header can show the total before the
        // grid is drawn.
        for (JsonElement e : l) if (e.getAsJsonObject().get("tiene").getAsBoolean()) tienes++;
        t(g, cortar("TIENES " + tienes + " DE " + l.size() + " · se ven en el chat y en el tab", cw - 130),
                cx + 10, y, 0xFF7F9A87);
        // Enabled only when `activo` holds a non-empty id, meaning a title is in use.
        botonBanco(g, mx, my, cx + cw - 110, y - 3, 100, "QUITAR TÍTULO", !act.isEmpty(), 0xFFFF7A6B, () -> va("quitar"));
        int top = y + 16;
        g.enableScissor(cx, top, cx + cw, y + h);
        for (JsonElement e : l) {
            JsonObject o = e.getAsJsonObject();
            boolean tiene = o.get("tiene").getAsBoolean();
            boolean es = o.get("id").getAsString().equals(act);
            // Cell k sits in column k % 3 and row k / 3, with rows 22 px apart; k = 4 lands in
            // column 1, row 1.
            int px = cx + 10 + (k % 3) * (colw + 5), py = top + (k / 3) * 22 - (int) scroll;
            // Only owned or buyable cells react to hover, and only while the cursor is inside the
            // visible band, because cells outside the clip still have coordinates.
            boolean hover = (tiene || o.has("precio")) && dentro(mx, my, px, py, px + colw, py + 19) && my >= top && my < y + h;
            // Background priority is active, then hovered, then owned, then locked.
            g.fill(px, py, px + colw, py + 19, es ? 0xFF16291D : hover ? 0xFF121F16 : tiene ? 0xFF0F1A13 : 0xFF0B110D);
            marco(g, px, py, px + colw, py + 19, es ? 0xFF5CFF8A : hover ? 0xFF2F8A4C : 0xFF2E5A3C);
            // Texto REAL con sus colores §. Los bloqueados se muestran en gris.
            String tx = o.get("texto").getAsString();
            // For locked titles, the regex "§." removes each section sign with its following code
            // character, and a single §8 prefix is added so the whole text renders grey.
            Component cpo = tiene ? leg(tx) : leg("§8" + tx.replaceAll("§.", ""));
            // The tag is worked out here only to reserve its width; it follows the same precedence
            // as the drawing below.
            String marca = es ? "[USANDO]" : (!tiene && o.has("precio")) ? plata(o.get("precio").getAsLong()) : (!tiene ? "[JUGANDO]" : "");
            // Space left for the title text: 12 px of padding, plus the tag width and a 4 px gap
            // when a tag is shown.
            int dispT = colw - 12 - (marca.isEmpty() ? 0 : ancho(marca) + 4);
            FormattedText ft = cpo;
            // An overlong title is cut to the available width minus the width of "..", and then
            // ".." is appended.
            if (font.width(cpo) > dispT) ft = FormattedText.composite(font.substrByWidth(cpo, Math.max(0, dispT - font.width("..")))
                    , FormattedText.of(".."));
            g.drawString(font, Language.getInstance().getVisualOrder(ft), px + 6, py + 6, 0xFFFFFFFF, false);
            if (es) t(g, "[USANDO]", px + colw - 6 - ancho("[USANDO]"), py + 6, 0xFF5CFF8A);
            else if (!tiene && o.has("precio")) {
                String pr = plata(o.get("precio").getAsLong());
                t(g, pr, px + colw - 6 - ancho(pr), py + 6, 0xFFFFC267);
            } else if (!tiene) t(g, "[JUGANDO]", px + colw - 6 - ancho("[JUGANDO]"), py + 6, 0xFF4A6653);
            String id = o.get("id").getAsString();
            boolean compra = !tiene && o.has("precio");
            if (compra && dentro(mx, my, px, py, px + colw, py + 19) && my >= top && my < y + h)
                tooltipTexto = "Clic para comprarlo por " + plata(o.get("precio").getAsLong());
            // The click zone is clamped to [top, y + h), so a partly scrolled cell only accepts
            // clicks in its visible part. Owned cells send "usar:", buyable ones "comprar:".
            if ((tiene || compra) && my >= top && my < y + h)
                zona(px, Math.max(py, top), px + colw, Math.min(py + 19, y + h),
                        () -> { clic(); va((tiene ? "usar:" : "comprar:") + id); });
            k++;
        }
        g.disableScissor();
        // The row count is ceil(k / 3) via (k + 2) / 3; with 7 titles that is 3 rows, or 66 px of
        // content.
        maxScroll = Math.max(0, ((k + 2) / 3) * 22 - (y + h - top));
        flechas(g, mx, my, cx + cw - 16, top, y + h - 4);
    }

    /**
     * Draws one box per day of the week, highlighting index `hoy`, with up to three wrapped lines
     * of the event name. Below the boxes it shows either the live event, with an optional enter
     * button, or today's description. It ends with a button to the token shop.
     */
    private void vEventos(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        JsonArray sem = vista.getAsJsonArray("semana");
        JsonArray tipos = vista.getAsJsonArray("tipos");
        Map<String, JsonObject> tp = new HashMap<>();
        // Maps type id to its object so each day can look up its name and description.
        for (JsonElement e : tipos) tp.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        int hoy = vista.get("hoy").getAsInt();
        // Splits the width into n equal columns with 4 px gaps; n = 7 and cw = 400 give (380 - 24)
        // / 7 = 50. `semana` must be non-empty because n is a divisor.
        int n = sem.size(), gap = 4, cwid = (cw - 20 - gap * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            JsonObject d = sem.get(i).getAsJsonObject();
            // A JSON null `tipo`, or an id not found in `tipos`, leaves ti null, and the day falls
            // back to the raid labels.
            JsonObject ti = d.get("tipo").isJsonNull() ? null : tp.get(d.get("tipo").getAsString());
            int x = cx + 10 + i * (cwid + gap);
            boolean es = i == hoy;
            g.fill(x, y, x + cwid, y + 46, es ? 0xFF16291D : 0xFF0F1A13);
            marco(g, x, y, x + cwid, y + 46, es ? 0xFF5CFF8A : 0xFF2E5A3C);
            String dn = d.get("dia").getAsString().toUpperCase();
            t(g, cortar(dn, cwid - 4), x + (cwid - Math.min(cwid - 4, ancho(dn))) / 2, y + 4,
                    es ? 0xFF5CFF8A : 0xFFFFC267);
            int ty = y + 16;
            // Wrapped lines are drawn 9 px apart from y + 16; lines at 16, 25 and 34 fit, and the
            // fourth at 43 passes y + 38 and stops.
            for (FormattedCharSequence l : font.split(c(ti == null ? "Raid + concurso" : ti.get("nombre").getAsString()), cwid - 6)) {
                if (ty > y + 38) break;
                g.drawString(font, l, x + (cwid - font.width(l)) / 2, ty, 0xFFD6E8DA, false);
                ty += 9;
            }
            // Only typed days have a tooltip.
            if (ti != null && dentro(mx, my, x, y, x + cwid, y + 46)) tooltipTexto = ti.get("desc").getAsString();
        }
        int dy = y + 54;
        t(g, vista.get("hora").getAsString(), cx + 10, dy, 0xFFFFC267);
        dy += 14;
        String act = vista.get("actual").getAsString();
        // A non-empty `actual` means an event is live and replaces the today summary.
        if (!act.isEmpty()) {
            g.fill(cx + 10, dy, cx + cw - 10, dy + 40, 0xFF16291D);
            marco(g, cx + 10, dy, cx + cw - 10, dy + 40, 0xFF5CFF8A);
            t(g, "AHORA EN VIVO: " + act.toUpperCase(), cx + 16, dy + 5, 0xFF5CFF8A);
            parrafo(g, vista.get("actualDesc").getAsString(), cx + 16, dy + 16, cw - 150, 0xFFD6E8DA);
            if (vista.get("actualArena").getAsBoolean())
                botonBanco(g, mx, my, cx + cw - 118, dy + 11, 100, "ENTRAR", true, 0xFF5CFF8A,
                        () -> { va("entrar"); onClose(); });
            dy += 48;
        } else {
            // `hoy` is clamped to [0, n - 1] so an out-of-range index still selects a day.
            JsonObject d = sem.get(Math.max(0, Math.min(n - 1, hoy))).getAsJsonObject();
            JsonObject ti = d.get("tipo").isJsonNull() ? null : tp.get(d.get("tipo").getAsString());
            t(g, "HOY: " + (ti == null ? "DÍA DE RAID" : ti.get("nombre").getAsString().toUpperCase()),
                    cx + 10, dy, 0xFF5CFF8A);
            // The y returned by parrafo, plus 6, becomes the next position.
            dy = parrafo(g, ti == null ? "Día de raid y concurso de Create." : ti.get("desc").getAsString(),
                    cx + 10, dy + 12, cw - 20, 0xFFD6E8DA) + 6;
        }
        // The button y is capped at y + h - 20 so a long description cannot push it below the
        // panel.
        botonBanco(g, mx, my, cx + 10, Math.min(dy, y + h - 20), 160, "TIENDA DE FICHAS", true, 0xFFFFC267,
                () -> va("fichas"));
    }

    /**
     * Pairs each body-part key from the JSON with its label; the order must match the `cajas` rows
     * in vPerfil.
     */
    private static final String[][] PARTES = {
        {"HEAD", "Cabeza"}, {"BODY", "Torso"}, {"LEFT_ARM", "Brazo izq."}, {"RIGHT_ARM", "Brazo der."},
        {"LEFT_LEG", "Pierna izq."}, {"RIGHT_LEG", "Pierna der."}, {"LEFT_FOOT", "Pie izq."},
        {"RIGHT_FOOT", "Pie der."}};

    /**
     * Colour for a health fraction: above 0.66 green, above 0.33 amber, otherwise red; 0.5 is
     * amber.
     */
    private int colorVida(double f) {
        return f > 0.66 ? 0xFF5CFF8A : f > 0.33 ? 0xFFFFC267 : 0xFFFF7A6B;
    }

    /**
     * The left column shows stat rows, a body silhouette coloured by each part's health and a
     * matching legend. The right column lists base engines, house teleport buttons and command
     * buttons. Clicking a house sends "casa:<name>" and closes the screen.
     */
    private void vPerfil(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        int x = cx + 10;
        int colA = 132; // columna angosta: números + silueta
        t(g, vista.get("nick").getAsString().toUpperCase() + " · " + vista.get("rango").getAsString(),
                x, y, 0xFF5CFF8A);
        // Minutes are split into hours and remainder; 135 shows "2 h 15 min".
        int m = vista.get("minutos").getAsInt();
        String[][] filas = {
            {"JUGADO", (m / 60) + " h " + (m % 60) + " min"},
            {"BAJAS", vista.get("bajas").getAsInt() + " mobs · " + vista.get("pvp").getAsInt() + " PvP"},
            {"MUERTES", String.valueOf(vista.get("muertes").getAsInt())},
            {"ELO", String.valueOf(vista.get("elo").getAsInt())},
            {"DINERO", plata(vista.get("saldo").getAsLong()) + " · " + vista.get("fichas").getAsInt() + " fichas"},
        };
        int dy = y + 13;
        for (String[] f : filas) {
            t(g, f[0], x, dy, 0xFF7F9A87);
            // Values start at x + 50 and are cut to colA - 52 = 80 px.
            t(g, cortar(f[1], colA - 52), x + 50, dy, 0xFFD6E8DA);
            dy += 10;
        }
        // ── SILUETA con los recuadros ──
        JsonArray cu = vista.getAsJsonArray("cuerpo");
        dy += 6;
        t(g, "TU CUERPO", x, dy, 0xFFFFC267);
        dy += 11;
        if (cu.isEmpty()) t(g, "(sin datos)", x, dy, 0xFF7F9A87); else {
            Map<String, double[]> vidas = new HashMap<>();
            for (JsonElement e : cu) {
                JsonObject o = e.getAsJsonObject();
                // Part name maps to {current, maximum}; a repeated part keeps the last entry.
                vidas.put(o.get("parte").getAsString(), new double[]{o.get("vida").getAsDouble(), o.get("max").getAsDouble()});
            }
            int bx = x + 6, by = dy;
            // Each entry is {x, y, width, height} for the matching PARTES index: head, torso,
            // arms, legs, then feet.
            int[][] cajas = {{bx + 8, by, 12, 12}, {bx + 6, by + 13, 16, 20},
                {bx, by + 13, 5, 20}, {bx + 23, by + 13, 5, 20},
                {bx + 6, by + 34, 7, 16}, {bx + 15, by + 34, 7, 16},
                {bx + 6, by + 51, 7, 5}, {bx + 15, by + 51, 7, 5}};
            for (int i = 0; i < PARTES.length; i++) {
                // A part absent from the JSON defaults to 0 of 1, which is fraction 0 and draws
                // red.
                double[] vm = vidas.getOrDefault(PARTES[i][0], new double[]{0, 1});
                int[] c = cajas[i];
                // The divisor is at least 1, so a maximum of 0 cannot divide by zero.
                double f = vm[0] / Math.max(1.0, vm[1]);
                // Keeps the RGB of the health colour and sets alpha to 0xCC.
                g.fill(c[0], c[1], c[0] + c[2], c[1] + c[3], (0xCC000000 | (colorVida(f) & 0xFFFFFF)));
                if (dentro(mx, my, c[0], c[1], c[0] + c[2], c[1] + c[3]))
                    tooltipTexto = PARTES[i][1] + ": " + vm[0] + " / " + (int) vm[1];
            }
            // Leyenda a la derecha de la silueta.
            int ly = by;
            for (int i = 0; i < PARTES.length; i++) {
                double[] vm = vidas.getOrDefault(PARTES[i][0], new double[]{0, 1});
                t(g, cortar(PARTES[i][1], 52), bx + 36, ly, 0xFF7F9A87);
                // Whole numbers are printed without decimals: 7.0 shows "7", 7.5 shows "7.5".
                String vv = (vm[0] == Math.floor(vm[0]) ? String.valueOf((int) vm[0]) : String.valueOf(vm[0]))
                        + "/" + (int) vm[1];
                t(g, vv, bx + 36 + 56, ly, colorVida(vm[0] / Math.max(1.0, vm[1])));
                ly += 8;
            }
        }
        // ── MOTORES Y CASAS (columna derecha) ──
        int rx = cx + colA + 20, rw = (cx + cw) - rx - 8, ry = y;
        g.fill(rx - 6, y - 4, rx - 5, y + h, 0xFF2E5A3C);
        t(g, "MIS MOTORES DE BASE", rx, ry, 0xFFFFC267);
        ry += 11;
        JsonArray mo = vista.getAsJsonArray("motores");
        if (mo.isEmpty()) ry = parrafo(g, "No tienes ningún Motor. Sin Motor tu base no está protegida.", rx, ry, rw, 0xFF7F9A87) + 1;
        for (JsonElement e : mo) {
            JsonObject o = e.getAsJsonObject();
            double hs = o.get("horas").getAsDouble();
            // Zero or negative hours means the engine is off; under 6 hours is drawn amber,
            // otherwise green.
            String est = hs <= 0 ? "APAGADO" : hs + " h";
            t(g, cortar("Motor en " + o.get("pos").getAsString(), rw - ancho(est) - 6), rx, ry, 0xFFD6E8DA);
            t(g, est, rx + rw - ancho(est), ry, hs <= 0 ? 0xFFFF7A6B : hs < 6 ? 0xFFFFC267 : 0xFF5CFF8A);
            ry += 10;
        }
        ry += 4;
        t(g, "MIS CASAS", rx, ry, 0xFFFFC267);
        ry += 11;
        JsonArray ca = vista.getAsJsonArray("casas");
        if (ca.isEmpty()) ry = parrafo(g, "Aún no tienes casas: usa /sethome <nombre>.", rx, ry, rw, 0xFF7F9A87) + 1;
        // Houses form rows of three 20 px buttons; afterwards ry advances by ceil(k / 3) rows.
        int cbw = (rw - 8) / 3, k = 0;
        for (JsonElement e : ca) {
            String n = e.getAsJsonObject().get("nombre").getAsString();
            botonBanco(g, mx, my, rx + (k % 3) * (cbw + 4), ry + (k / 3) * 20, cbw, cortar(n.toUpperCase(), cbw - 8), true,
                    0xFF5CFF8A, () -> { va("casa:" + n); onClose(); });
            k++;
        }
        ry += ((k + 2) / 3) * 20 + 4;
        // Botones de comandos, en dos columnas.
        t(g, cortar("COMANDOS (también por chat)", rw), rx, ry, 0xFFFFC267);
        ry += 11;
        JsonArray cm = vista.getAsJsonArray("comandos");
        int bw = (rw - 4) / 2;
        for (int i = 0; i < cm.size(); i++) {
            JsonObject c = cm.get(i).getAsJsonObject();
            int bx = rx + (i % 2) * (bw + 4), by = ry + (i / 2) * 19;
            // Stops at the first button that would pass the bottom, so later commands get no
            // button.
            if (by + 17 > y + h) break;
            int ii = i;
            botonBanco(g, mx, my, bx, by, bw, cortar(c.get("texto").getAsString().toUpperCase(), bw - 8), true,
                    0xFFD6E8DA, () -> va("cmd:" + ii));
            if (dentro(mx, my, bx, by, bx + bw, by + 18)) tooltipTexto = c.get("desc").getAsString();
        }
    }

    /**
     * Selected duel mode id, kept across frames. If no entry in `modos` has this id, the panel
     * stops after the mode cards.
     */
    private String modoDuelo = "revolver";

    /**
     * Mode cards choose `modoDuelo`. The left half then offers ranked queueing and friendly
     * challenges against connected players, and the right half lists the top ranking of the chosen
     * mode.
     */
    private void vDuelos(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        int x = cx + 10;
        JsonArray modos = vista.getAsJsonArray("modos");
        JsonObject sel = null;
        // Selector de modo: tarjetas que enseñan tu ELO de cada uno.
        for (int i = 0; i < modos.size(); i++) {
            JsonObject m = modos.get(i).getAsJsonObject();
            String id = m.get("id").getAsString();
            if (id.equals(modoDuelo)) sel = m;
            // Cards are 120 px wide and placed every 124 px.
            int bx = x + i * 124;
            boolean es = id.equals(modoDuelo);
            boolean hv = dentro(mx, my, bx, y, bx + 120, y + 30);
            tarjeta(g, bx, y, 120, 30, es, hv);
            tc(g, m.get("nombre").getAsString().toUpperCase(), bx + 6, y + 4, 110, es ? 0xFF5CFF8A : 0xFFD6E8DA);
            // The JSON colour is RGB; OR-ing in 0xFF000000 makes it opaque.
            tc(g, m.get("rango").getAsString() + " · " + m.get("elo").getAsInt(), bx + 6, y + 16, 110,
                    0xFF000000 | m.get("color").getAsInt());
            // A click only changes the field; the new mode is picked up on the next draw.
            zona(bx, y, bx + 120, y + 30, () -> { modoDuelo = id; clic(); });
        }
        if (sel == null) return;
        int dy = y + 36, bw = cw / 2 - 20;
        // A non-empty `enCola` means the player is already queued, so the button offers leaving
        // the queue instead.
        String cola = vista.get("enCola").getAsString();
        dy = parrafo(g, "Primero a " + sel.get("gana").getAsInt() + " rondas · mismo kit · tu récord "
                + sel.get("vd").getAsString(), x, dy, bw, 0xFF7F9A87) + 4;
        if (cola.isEmpty())
            botonBanco(g, mx, my, x, dy, bw, "BUSCAR RIVAL RANKED", true, 0xFF5CFF8A, () -> va("cola:" + modoDuelo));
        else
            botonBanco(g, mx, my, x, dy, bw, "BUSCANDO... (SALIR DE LA COLA)", true, 0xFFFFC267, () -> va("salir"));
        dy += 22;
        dy = parrafo(g, "Ranked: ganas ELO y 2 fichas (máx. 5 victorias pagadas por día). Contra el mismo rival solo cuentan 3 al día.",
                x, dy, bw, 0xFF4A6653) + 6;
        t(g, "AMISTOSO (sin ELO) CONTRA", x, dy, 0xFFFFC267);
        dy += 11;
        JsonArray js = vista.getAsJsonArray("jugadores");
        if (js.isEmpty()) t(g, "No hay nadie más conectado.", x, dy, 0xFF7F9A87);
        int k = 0;
        for (JsonElement e : js) {
            String nick = e.getAsJsonObject().get("nick").getAsString();
            int py = dy + k * 19;
            if (py + 17 > y + h) break;
            // Captures the mode selected at draw time so the challenge uses it.
            String modo = modoDuelo;
            botonBanco(g, mx, my, x, py, bw, cortar(nick, bw - 8), true, 0xFFFF7A6B,
                    () -> va("retar:" + nick + ":" + modo));
            k++;
        }
        // Columna derecha: el TOP del modo elegido.
        int rx = cx + cw / 2 + 4, ry = y + 36;
        g.fill(rx - 6, y + 34, rx - 5, y + h, 0xFF2E5A3C);
        tc(g, "TOP " + sel.get("nombre").getAsString().toUpperCase(), rx, ry, cx + cw - rx - 8, 0xFFFFC267);
        ry += 12;
        JsonArray top = sel.getAsJsonArray("top");
        if (top.isEmpty()) t(g, "Nadie ha jugado ranked todavía.", rx, ry, 0xFF7F9A87);
        int n = 1;
        for (JsonElement e : top) {
            JsonObject j2 = e.getAsJsonObject();
            // Ranks are numbered from 1, and the first place is drawn in gold.
            t(g, n + ". " + cortar(j2.get("nick").getAsString(), 80), rx, ry, n == 1 ? 0xFFFFC267 : 0xFFD6E8DA);
            String s2 = j2.get("rango").getAsString() + " " + j2.get("elo").getAsInt();
            // Right-aligned so the text ends at cx + cw - 12.
            t(g, s2, (cx + cw - 12) - ancho(s2), ry, 0xFF7F9A87);
            ry += 11;
            n++;
        }
        if (!vista.get("arena").getAsBoolean())
            t(g, cortar("Sin arena: se pelea donde están.", (cx + cw - 12) - rx), rx, y + h - 10, 0xFF4A6653);
    }

    private String catAsistente = "color";

}
