/*
 * Client-side terminal screen that draws a state received as JSON and turns clicks into text
 * actions sent to the server through Red.Accion packets. A section shows a grid of buttons, while
 * a non-null vista replaces it with a page, a player list, or the assistant and cosmetic pickers.
 * While drawing, each view registers clickable rectangles with callbacks in zonas, and
 * mouseClicked later runs the matching callback. All views share scroll and maxScroll: each view
 * recomputes maxScroll from its own content height, mouseScrolled clamps scroll to it, and
 * changing tab or leaving a page resets scroll to 0.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.red.Red;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public class PantallaTerminal extends Screen {

    /**
     * Holds a "secciones" array; seccion picks one entry by index.
     */
    private JsonObject estado;
    /**
     * Each entry is read as {left, top, right, bottom, Runnable}, with the first four cast to int
     * in mouseClicked.
     */
    private final List<Object[]> zonas = new ArrayList<>();
    /**
     * Pixel offset of the current list or page, kept between 0 and maxScroll by mouseScrolled.
     */
    private double scroll = 0;
    /**
     * Set by whichever view drew last, so the scroll limit always matches the content on screen.
     */
    private int maxScroll = 0;
    /**
     * When non-null, Escape steps back through panels instead of falling through to the default
     * key handling.
     */
    private JsonObject panel;

    private JsonObject vista; // si no es null, una página dentro de una sección

    private void clic() {
        // The null check covers calls made before the screen has a client; forUI takes pitch then
        // volume, so this plays at pitch 1.4 and volume 0.4.
        if (minecraft != null) minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.UI_BUTTON_CLICK.value(), 1.4f, 0.4f));
    }

    //  el asistente
    private String catAsistente = "color";

    /**
     * Draws two toggle buttons, four tabs, and then a scrollable three-column grid for the chosen
     * tab, with every value read from vista.
     */
    private void vAsistente(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        int x = cx + 12, w = cw - 24;
        boolean oculto = vista.get("oculto").getAsBoolean();
        boolean habla = vista.get("habla").getAsBoolean();
        // llamar o esconder al asistente, y silenciarlo o dejarlo hablar
        int bw = (w - 6) / 2;
        // The two buttons split the width with a 6-pixel gap, so bw is (w - 6) / 2; for example, w
        // = 300 gives bw = 147.
        botonBanco(g, mx, my, x, y, bw, oculto ? "LLAMAR A MI ASISTENTE" : "ESCONDER ASISTENTE",
                true, 0xFF5CFF8A, () -> va("esconder"));
        botonBanco(g, mx, my, x + bw + 6, y, bw, habla ? "SILENCIAR SU VOZ Y CONSEJOS"
                : "QUE VUELVA A HABLAR", true, 0xFFFFC267, () -> va("habla"));
        int dy = y + 24;
        String[][] cats = {{"color", "COLOR"}, {"sombrero", "SOMBRERO"},
                {"aura", "AURA"}, {"disfraz", "DISFRAZ"}};
        // Four tabs leave three 3-pixel gaps, which is why 9 is subtracted; for example, w = 300
        // gives tw = 72.
        int tw = (w - 9) / 4;
        for (int i = 0; i < cats.length; i++) {
            String id = cats[i][0];
            int bx = x + i * (tw + 3);
            boolean es = id.equals(catAsistente),
                    hv = dentro(mx, my, bx, dy, bx + tw, dy + 15);
            g.fill(bx, dy, bx + tw, dy + 15, es ? 0x332E5A3C : hv ? 0xFF16291D : 0xFF0F1A13);
            marco(g, bx, dy, bx + tw, dy + 15, es ? 0xFF5CFF8A : 0xFF2E5A3C);
            t(g, cats[i][1], bx + (tw - ancho(cats[i][1])) / 2, dy + 4, es ? 0xFF5CFF8A : 0xFFD6E8DA);
            // Resetting scroll matters because the new list may be shorter than the current
            // offset, which would otherwise push every card out of view.
            zona(bx, dy, bx + tw, dy + 15, () -> {
                catAsistente = id;
                scroll = 0;
                clic();
            });
        }
        dy += 20;
        // colores, o los cosméticos de la categoría elegida
        JsonArray lista;
        int act;
        // The color tab reads "colores" and "actual" directly from vista, while the other tabs
        // read "lista" and "actual" from cosmeticos.<tab>.
        if (catAsistente.equals("color")) {
            lista = vista.getAsJsonArray("colores");
            act = vista.get("actual").getAsInt();
        } else {
            JsonObject gco = vista.getAsJsonObject("cosmeticos").getAsJsonObject(catAsistente);
            lista = gco.getAsJsonArray("lista");
            act = gco.get("actual").getAsInt();
        }
        int colw = (w - 10) / 3;
        // Clips drawing to the band below the tabs so scrolled cards do not spill over the tabs or
        // past y + h.
        g.enableScissor(cx, dy, cx + cw, y + h);
        for (int i = 0; i < lista.size(); i++) {
            JsonObject c = lista.get(i).getAsJsonObject();
            // Item i goes to column i % 3 and row i / 3, each row 24 pixels tall; for example, i =
            // 4 lands in column 1, row 1, at dy + 24 - scroll.
            int px = x + i % 3 * (colw + 5), py = dy + i / 3 * 24 - (int) scroll;
            boolean tiene = c.get("tiene").getAsBoolean(), es = i == act;
            // Hover also requires the pointer to be inside the visible band, so a card scrolled
            // under the tabs does not light up.
            boolean hover = dentro(mx, my, px, py, px + colw, py + 21) && my >= dy && my < y + h;
            tarjeta(g, px, py, colw, 21, es, hover);
            int tx = px + 6;
            // Entries with "rgb" get a 12-pixel swatch with forced full alpha, and their text
            // moves right to make room for it.
            if (c.has("rgb")) {
                g.fill(px + 5, py + 4, px + 17, py + 16, 0xFF000000 | c.get("rgb").getAsInt());
                marco(g, px + 5, py + 4, px + 17, py + 16, 0xFF2E5A3C);
                tx = px + 22;
            }
            t(g, cortar(c.get("nombre").getAsString(), colw - (tx - px) - 4), tx, py + 2,
                    es ? 0xFF5CFF8A : 0xFFD6E8DA);
            long pr = c.get("precio").getAsLong();
            // The subtitle is chosen in order: the item in use, then an owned item, then a
            // negative price (which marks a VIP-only item), and otherwise the formatted price.
            String sub = es ? "[USANDO]" : tiene ? "clic para usar"
                    : pr < 0 ? "exclusivo VIP" : plata(pr);
            t(g, sub, tx, py + 11, es ? 0xFF5CFF8A : tiene ? 0xFF7F9A87 : pr < 0 ? 0xFFD9B3FF : 0xFFFFC267);
            // The loop index and the current tab are copied into locals so each lambda keeps the
            // values from the moment it was drawn.
            int k = i;
            String cat = catAsistente;
            // A card gets a click zone only while the pointer is inside the band, and that zone is
            // trimmed to the band, so the hidden part of a half-visible card cannot be clicked.
            if (my >= dy && my < y + h) zona(px, Math.max(py, dy), px + colw, Math.min(py + 21, y + h), () -> {
                clic();
                va(cat.equals("color") ? "color:" + k : "cos:" + cat + ":" + k);
            });
        }
        g.disableScissor();
        // Content height is the number of rows, ceil(n / 3), times 24, minus the visible height;
        // for example, 10 items make 4 rows, or 96 pixels, and with 80 pixels visible maxScroll is
        // 16.
        maxScroll = Math.max(0, (lista.size() + 2) / 3 * 24 - (y + h - dy));
        flechas(g, mx, my, cx + cw - 16, dy, y + h - 4);
    }

    //  los cosméticos
    private String catCos = "alas";

    /**
     * Works like vAsistente with three tabs and no color swatches, and adds a voucher count that
     * changes the line at the top and the subtitles.
     */
    private void vCosmeticos(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        int x = cx + 12, w = cw - 24;
        int vales = vista.get("vales").getAsInt();
        // Picks singular or plural from the count; for example, 1 gives "1 VALE" and 2 gives "2
        // VALES".
        String info = vales > 0 ? "TIENES " + vales + (vales == 1 ? " VALE" : " VALES")
                + ": EL PRÓXIMO QUE ELIJAS ES GRATIS" : "LOS VEN TODOS · COMPRAR UN RANGO DA UN VALE GRATIS";
        tc(g, info, x, y + 2, w, vales > 0 ? 0xFFFFC267 : 0xFF7F9A87);
        int dy = y + 14;
        String[][] cats = {{"alas", "ALAS"}, {"cabeza", "CABEZA"}, {"aura", "AURA"}};
        int tw = (w - 6) / 3;
        for (int i = 0; i < cats.length; i++) {
            String id = cats[i][0];
            int bx = x + i * (tw + 3);
            boolean es = id.equals(catCos),
                    hv = dentro(mx, my, bx, dy, bx + tw, dy + 15);
            g.fill(bx, dy, bx + tw, dy + 15, es ? 0x332E5A3C : hv ? 0xFF16291D : 0xFF0F1A13);
            marco(g, bx, dy, bx + tw, dy + 15, es ? 0xFF5CFF8A : 0xFF2E5A3C);
            t(g, cats[i][1], bx + (tw - ancho(cats[i][1])) / 2, dy + 4, es ? 0xFF5CFF8A : 0xFFD6E8DA);
            zona(bx, dy, bx + tw, dy + 15, () -> {
                catCos = id;
                scroll = 0;
                clic();
            });
        }
        dy += 20;
        JsonObject gco = vista.getAsJsonObject("cosmeticos").getAsJsonObject(catCos);
        JsonArray lista = gco.getAsJsonArray("lista");
        int act = gco.get("actual").getAsInt();
        int colw = (w - 10) / 3;
        g.enableScissor(cx, dy, cx + cw, y + h);
        for (int i = 0; i < lista.size(); i++) {
            JsonObject c = lista.get(i).getAsJsonObject();
            int px = x + i % 3 * (colw + 5), py = dy + i / 3 * 24 - (int) scroll;
            boolean tiene = c.get("tiene").getAsBoolean(), es = i == act;
            boolean hover = dentro(mx, my, px, py, px + colw, py + 21) && my >= dy && my < y + h;
            tarjeta(g, px, py, colw, 21, es, hover);
            t(g, cortar(c.get("nombre").getAsString(), colw - 10), px + 6, py + 2,
                    es ? 0xFF5CFF8A : 0xFFD6E8DA);
            long pr = c.get("precio").getAsLong();
            // While vouchers remain, every unowned item with a price shows as free, but items with
            // a negative price stay exclusive.
            String sub = es ? "[PUESTO]"
                    : tiene ? "clic para ponértelo"
                    : pr < 0 ? "exclusivo Benefactor"
                    : vales > 0 ? "GRATIS con vale" : plata(pr);
            t(g, sub, px + 6, py + 11, es ? 0xFF5CFF8A : tiene ? 0xFF7F9A87 : pr < 0 ? 0xFFD9B3FF : 0xFFFFC267);
            int k = i;
            String cat = catCos;
            if (my >= dy && my < y + h) zona(px, Math.max(py, dy), px + colw, Math.min(py + 21, y + h), () -> {
                clic();
                va("cos:" + cat + ":" + k);
            });
        }
        g.disableScissor();
        maxScroll = Math.max(0, (lista.size() + 2) / 3 * 24 - (y + h - dy));
        flechas(g, mx, my, cx + cw - 16, dy, y + h - 4);
    }

    //  los jugadores conectados
    private void vJugadores(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        // The grid starts 6 pixels below the y value that parrafo returns for the help text.
        int dy = parrafo(g, vista.get("ayuda").getAsString(), cx + 12, y, cw - 24, 0xFF7F9A87);
        dy += 6;
        JsonArray js = vista.getAsJsonArray("jugadores");
        if (js.isEmpty()) {
            t(g, "No hay nadie más conectado.", cx + 12, dy, 0xFF7F9A87);
            return;
        }
        // The subtraction of 34 covers the 12-pixel left and right margins plus two 5-pixel column
        // gaps.
        int colw = (cw - 34) / 3, k = 0;
        g.enableScissor(cx, dy, cx + cw, y + h);
        for (JsonElement e : js) {
            JsonObject j = e.getAsJsonObject();
            String nick = j.get("nick").getAsString();
            int d = j.get("dist").getAsInt();
            int px = cx + 12 + k % 3 * (colw + 5), py = dy + k / 3 * 26 - (int) scroll;
            boolean hover = dentro(mx, my, px, py, px + colw, py + 22) && my >= dy && my < y + h;
            tarjeta(g, px, py, colw, 22, false, hover);
            t(g, cortar(nick, colw - 10), px + 6, py + 3, hover ? 0xFF5CFF8A : 0xFFD6E8DA);
            // A negative distance means the player is in another dimension, and players 32 blocks
            // or closer are shown in a stronger green.
            t(g, d < 0 ? "otra dimensión" : d + " bloques", px + 6, py + 12,
                    d >= 0 && d <= 32 ? 0xFF2F8A4C : 0xFF7F9A87);
            if (my >= dy && my < y + h) zona(px, Math.max(py, dy), px + colw, Math.min(py + 22, y + h), () -> {
                clic();
                va("elegir:" + nick);
            });
            k++;
        }
        g.disableScissor();
        // Same formula as the other grids, but with 26-pixel rows for player cards.
        maxScroll = Math.max(0, (k + 2) / 3 * 26  - (y + h - dy));
        flechas(g, mx, my, cx + cw - 16, dy, y + h - 4);
    }

    //  una página de texto con botones
    private int panelAtras = -1;

    /**
     * Lays the page out from y - scroll downward, with title and text blocks first and then
     * buttons in two columns, and uses the final dy to size the scroll range.
     */
    private void vPagina(GuiGraphics g, int mx, int my, int cx, int y, int cw, int h) {
        int dy = y - (int) scroll;
        int x = cx + 12, w = cw - 24;
        // The clip starts 2 pixels above y so the top line of text is not cut off.
        g.enableScissor(cx, y - 2, cx + cw, y + h);
        if (vista.has("bloques")) {
            for (JsonElement b : vista.getAsJsonArray("bloques")) {
                JsonObject o = b.getAsJsonObject();
                if (o.has("titulo")) {
                    tc(g, o.get("titulo").getAsString().toUpperCase(), x, dy, w, 0xFFFFC267);
                    dy += 12;
                }
                if (o.has("texto")) {
                    // Text is wrapped to the column width and each wrapped line advances dy by 10
                    // pixels.
                    for (FormattedCharSequence l : font.split(
                            leg(o.get("texto").getAsString()), w)) {
                        g.drawString(font, l, x, dy, 0xFFD6E8DA, false);
                        dy += 10;
                    }
                }
                dy += 6;
            }
        }
        if (vista.has("botones")) {
            JsonArray bs = vista.getAsJsonArray("botones");
            int bw = (w - 6) / 2;
            for (int i = 0; i < bs.size(); i++) {
                JsonObject b = bs.get(i).getAsJsonObject();
                int bx = x + i % 2 * (bw + 6), by = dy + i / 2 * 22;
                int bi = i;
                // Only buttons whose top falls between y - 20 and y + h are drawn and registered,
                // so off-screen buttons cannot take clicks.
                if (by > y - 20 && by < y + h) {
                    // Buttons marked with "url" are drawn in blue, and all other buttons in green.
                    botonBanco(g, mx, my, bx, by, bw, cortar(b.get("texto").getAsString().toUpperCase(),
                            bw - 10), true, b.get("url").getAsBoolean() ? 0xFF8AB4FF : 0xFF5CFF8A,
                            () -> va("boton:" + bi));
                }
            }
            // Advances dy by the number of button rows, ceil(n / 2), times 22; for example, 3
            // buttons take 44 pixels.
            dy += ((bs.size() + 1) / 2) * 22;
        }
        g.disableScissor();
        // Adding scroll back to dy gives the unscrolled content bottom; the limit is how far that
        // bottom passes y + h, plus a 6-pixel margin.
        maxScroll = Math.max(0, dy + (int) scroll - (y + h) + 6);
        flechas(g, mx, my, cx + cw - 16, y, y + h - 4);
    }

    //  una sección
    private void seccion(GuiGraphics g, int mx, int my, int si, int cx, int cy, int cw, int ch) {
        // The color is parsed as a base-16 string with alpha forced opaque, and green is used when
        // the section has no color.
        JsonObject s = estado.getAsJsonArray("secciones").get(si).getAsJsonObject();
        int col = s.has("color") ? 0xFF000000 | Integer.parseInt(s.get("color").getAsString(), 16) : 0xFF5CFF8A;
        tc(g, s.get("nombre").getAsString().toUpperCase(), cx + 10, cy + 8, cw - 20, col);
        JsonArray bs = s.getAsJsonArray("botones");
        int colw = (cw - 30) / 2, bh = 34;
        for (int i = 0; i < bs.size(); i++) {
            JsonObject b = bs.get(i).getAsJsonObject();
            // Cards sit in two columns with a 10-pixel gap and rows 40 pixels apart (34 pixels of
            // card plus 6 of gap), starting 24 pixels below the section title.
            int bx = cx + 10 + i % 2 * (colw + 10), by = cy + 24 + i / 2 * (bh + 6);
            boolean hover = dentro(mx, my, bx, by, bx + colw, by + bh);
            g.fill(bx, by, bx + colw, by + bh, hover ? 0xFF16291D : 0xFF0F1A13);
            marco(g, bx, by, bx + colw, by + bh, hover ? col : 0xFF2E5A3C);
            g.renderItem(icono(b.get("icono").getAsString()), bx + 8, by + 9);
            t(g, cortar(b.get("nombre").getAsString(), colw - 36), bx + 30, by + 7, hover ? col : 0xFFD6E8DA);
            t(g, cortar(b.has("descripcion") ? b.get("descripcion").getAsString() : "", colw - 36),
                    bx + 30, by + 19, 0xFF7F9A87);
            int bi = i;
            zona(bx, by, bx + colw, by + bh, () -> {
                clic();
                // A button with "vista" asks the server for a page and leaves the screen open,
                // while any other button sends its section and button index.
                if (b.has("vista")) { // pide la página al servidor
                    enviar(new Red.Accion("vista:" + b.get("vista").getAsString()));
                } else { // la acción; se cierra salvo que abra un panel
                    enviar(new Red.Accion("boton:" + si + ":" + bi));
                    // The screen closes after a plain action unless the button's "panel" flag is
                    // true.
                    if (!b.has("panel") || !b.get("panel").getAsBoolean()) onClose();
                }
            });
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int boton) {
        if (boton == 0) {
            // Only the left button is handled; zones are checked from the newest, so a zone added
            // later wins where rectangles overlap, and the first hit consumes the click.
            for (int i = zonas.size() - 1; i >= 0; i--) {
                Object[] z = zonas.get(i);
                if (dentro(mx, my, (int) z[0], (int) z[1], (int) z[2], (int) z[3])) {
                    ((Runnable) z[4]).run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, boton);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel step moves 16 pixels; scrolling up (positive sy) lowers the offset, which is
        // then clamped to the range 0 to maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, scroll - sy * 16));
        return true;
    }

    private void enviar(Red.Accion a) {
        // sin conexión con el servidor, se cierra sin más
        if (minecraft != null && minecraft.getConnection() != null) {
            PacketDistributor.sendToServer(a);
        } else {
            onClose();
        }
    }

    @Override
    public boolean keyPressed(int key, int sc, int mods) {
        // Key code 256 is Escape in GLFW. A page is closed first, and only that is undone, leaving
        // the screen open.
        if (key == 256 && vista != null) { // Escape: sale de la página
            vista = null;
            scroll = 0;
            return true;
        }
        if (key == 256 && panel != null) { // Escape: vuelve al panel anterior o sale del panel
            // A non-negative panelAtras asks the server for the previous panel; otherwise the
            // panel is left locally.
            if (panelAtras >= 0) enviar(new Red.Accion("panel:" + panelAtras));
            else salirDelPanel();
            return true;
        }
        return super.keyPressed(key, sc, mods);
    }

    @Override
    public void onClose() {
        // salirDelPanel runs on every close path, including Escape handled by the superclass and
        // closes triggered from enviar.
        salirDelPanel();
        super.onClose();
    }
}
