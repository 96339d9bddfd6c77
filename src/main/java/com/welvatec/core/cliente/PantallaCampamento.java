/*
 * Shows the camp data the server sends (a JsonObject given to actualizar) as a list of
 * hired-soldier cards, a hire button, a storage button and an orders-notebook link, and turns
 * clicks into action strings sent to the server as Red.Accion packets. Every render pass rebuilds
 * the zonas list of clickable rectangles, and mouseClicked tests clicks against the rectangles
 * drawn in the last frame, so hit areas always match what is on screen. tick asks for fresh data
 * every 20 ticks and counts down the notice and dismissal-confirmation timers. Closing the screen
 * sends camp:cerrar. Firing a soldier takes two clicks on the same card within 60 ticks.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.red.Red;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/** Menú de mando: contratar soldados (pagas el fichaje, el banco les paga
 * el sueldo), darles equipo, llamarlos, ponerlos de guardia,
 * despedirlos. */
public class PantallaCampamento extends Screen {

    /**
     * Window size in pixels. FILA is the vertical step between cards, and each card is drawn 4 px
     * shorter than it, leaving a gap.
     */
    private static final int W = 380, H = 268;
    private static final int FILA = 40;          // altura de cada tarjeta
    /**
     * LISTA_Y starts the list just below the title bar, which ends at y0 + 19. LISTA_VIS is the
     * number of cards shown at once.
     */
    private static final int LISTA_Y = 26, LISTA_VIS = 4;
    private static final int FONDO = 0xF0081009, PANEL = 0xFF0E1912, BORDE = 0xFF2E5A3C;
    private static final int VERDE = 0xFFA6FF3D, VERDE_OSC = 0xFF4E7A22;
    private static final int TEXTO = 0xFFD8F5E0, GRIS = 0xFF7C9A86;
    private static final int ROJO = 0xFFFF6B5E, AMBAR = 0xFFFFC84A, CELESTE = 0xFF6ED2FF;

    /**
     * Replaced whole by actualizar. The helpers below tolerate missing keys, but render and
     * actualizar call datos.has directly, so datos must not be null.
     */
    private JsonObject datos;
    /**
     * scroll is the index of the first visible card. It is clamped on every render rather than
     * when it changes.
     */
    private int x0, y0, tick, scroll;
    /** Zona clicable y la acción que envía al servidor. */
    private record Zona(int x, int y, int w, int h, String accion) {}
    /**
     * A notice starting with "!" is an error: it is drawn red with the "!" stripped and plays the
     * villager "no" sound instead of the orb pickup.
     */
    private String aviso = "";
    private int avisoTicks;
    /**
     * While it is set, the card with this id shows "¿Seguro?" on its dismiss button. It is cleared
     * when confirmarTicks runs out.
     */
    private String confirmar;                    // id pendiente de confirmar despido
    private int confirmarTicks;
    private final List<Zona> zonas = new ArrayList<>();

    public PantallaCampamento(JsonObject datos) {
        super(Component.literal("Puesto de mando"));
        actualizar(datos);
    }

    public void actualizar(JsonObject datos) {
        this.datos = datos;
        // An absent or empty aviso leaves the current notice and its timer untouched.
        if (datos.has("aviso") && !datos.get("aviso").getAsString().isEmpty()) {
            aviso = datos.get("aviso").getAsString();
            avisoTicks = 120;
            // minecraft is still null when the constructor calls this, so a notice in the first
            // data is shown but makes no sound.
            if (minecraft != null) minecraft.getSoundManager().play(SimpleSoundInstance
                    .forUI(aviso.startsWith("!") ? SoundEvents.VILLAGER_NO
                    : SoundEvents.EXPERIENCE_ORB_PICKUP, 1f));
        }
    }

    @Override
    protected void init() {
        // Centres the window. init runs again on resize, so the origin follows the new size.
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void tick() {
        tick++;
        if (avisoTicks > 0) avisoTicks--;
        // The pre-decrement clears the pending confirmation on the exact tick the countdown
        // reaches zero.
        if (confirmarTicks > 0 && --confirmarTicks == 0) confirmar = null;
        // pide datos frescos al servidor cada segundo
        if (tick % 20 == 0) enviar("camp:ver");
    }

    @Override
    public void removed() {
        // Also runs when onClose is called after opening the equipment or storage menu, so
        // camp:cerrar is sent in those cases too.
        enviar("camp:cerrar");
        super.removed();
    }

    private static void enviar(String accion) {
        PacketDistributor.sendToServer(new Red.Accion(accion));
    }

    private static int entero(JsonObject o, String k) {
        // A missing key or null object gives 0. A value Gson cannot read as an int throws instead.
        return o != null && o.has(k) ? o.get(k).getAsInt() : 0;
    }

    private static String texto(JsonObject o, String k) {
        return o != null && o.has(k) ? o.get(k).getAsString() : "";
    }

    private static boolean booleano(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).getAsBoolean();
    }

    private static String plata(long n) {
        // %,d groups digits by the default locale, e.g. 1234567 becomes "$1,234,567" in an English
        // locale.
        return "$" + String.format("%,d", n);
    }

    /** Oscurece el mundo detrás sin ocultarlo. */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0x88000000);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // The background is drawn first, and the window is painted over it.
        super.render(g, mx, my, pt);
        // Cleared before drawing so zones from the previous frame, such as a card scrolled away,
        // no longer catch clicks.
        zonas.clear();
        // marco de la ventana y barra de título
        g.fill(x0 + 2, y0 - 1, x0 + W - 2, y0 + H + 1, BORDE);
        g.fill(x0 - 1, y0 + 2, x0 + W + 1, y0 + H - 2, BORDE);
        g.fill(x0 + 2, y0, x0 + W - 2, y0 + H, FONDO);
        g.fill(x0, y0 + 2, x0 + W, y0 + H - 2, FONDO);
        g.fill(x0 + 2, y0, x0 + W - 2, y0 + 18, PANEL);
        g.fill(x0, y0 + 18, x0 + W, y0 + 19, BORDE);
        g.drawString(font, "⚑ PUESTO DE MANDO", x0 + 8, y0 + 5, VERDE, false);

        // cupo del cuartel, arriba a la derecha
        String cupo = "Gente " + entero(datos, "cupo") + "/" + entero(datos, "max");
        // Right-aligned by subtracting the text width. It turns amber once cupo reaches max.
        g.drawString(font, cupo, x0 + W - 8 - font.width(cupo), y0 + 5,
                entero(datos, "cupo") >= entero(datos, "max") ? AMBAR : GRIS, false);

        JsonArray gente = datos.has("gente") ? datos.getAsJsonArray("gente") : new JsonArray();

        // — lista de contratados —
        int vis = LISTA_VIS;
        // mouseScrolled leaves scroll unbounded, so it is clamped here. With 6 soldiers and 4
        // visible, the range is 0..2. With 4 or fewer, it is always 0.
        scroll = Mth.clamp(scroll, 0, Math.max(0, gente.size() - vis));
        int ly = y0 + LISTA_Y;
        if (gente.isEmpty()) {
            String c1 = "Todavía no contrataste a nadie.";
            String c2 = "Un soldado te sigue o cuida tu base con el arma que le des.";
            g.drawString(font, c1, x0 + (W - font.width(c1)) / 2, ly + 52, TEXTO, false);
            g.drawString(font, c2, x0 + (W - font.width(c2)) / 2, ly + 66, GRIS, false);
        }
        // With 6 soldiers and scroll 2, this draws min(4, 4) = 4 cards, entries 2 to 5.
        for (int i = 0; i < Math.min(vis, gente.size() - scroll); i++) {
            fila(g, gente.get(i + scroll).getAsJsonObject(), x0 + 8, ly + i * FILA, mx, my);
        }
        if (gente.size() > vis) {    // scrollbar sencillo
            int hr = vis * FILA - 4;
            // The thumb is proportional to the visible share, with a minimum of 12 px. With 8
            // soldiers, hr = 156 and tamB = 78. At scroll 2 of a maximum 4, yB = ly + 78 * 2 / 4 =
            // ly + 39.
            int tamB = Math.max(12, hr * vis / gente.size());
            int yB = ly + (hr - tamB) * scroll / Math.max(1, gente.size() - vis);
            g.fill(x0 + W - 5, ly, x0 + W - 3, ly + hr, PANEL);
            g.fill(x0 + W - 5, yB, x0 + W - 3, yB + tamB, VERDE_OSC);
        }

        // — barra inferior: contratar + depósito —
        int py = y0 + H - 66;
        g.fill(x0, py - 6, x0 + W, py - 5, BORDE);

        // botón CONTRATAR
        int precio = entero(datos, "precio"), sueldo = entero(datos, "sueldo");
        long saldo = datos.has("saldo") ? datos.get("saldo").getAsLong() : 0;
        // Both flags only grey out the button. The zone is still registered below, so a click
        // still sends camp:contratar.
        boolean lleno = entero(datos, "cupo") >= entero(datos, "max");
        boolean pobre = saldo < precio;
        int bw = 226;
        boolean sobreBtn = enZona(mx, my, x0 + 8, py, bw, 30);
        int fondoBtn = lleno || pobre ? PANEL : sobreBtn ? 0xFF2C4A16 : 0xFF1D3310;
        caja(g, x0 + 8, py, bw, 30, fondoBtn, lleno || pobre ? BORDE : VERDE);
        g.drawString(font, "+ CONTRATAR SOLDADO", x0 + 16, py + 5,
                lleno || pobre ? GRIS : VERDE, false);
        String sub = lleno ? "Cupo lleno (" + entero(datos, "max") + "). Premium y Dorado tienen más."
                : plata(precio) + " ahora · " + plata(sueldo) + " al día del banco";
        // The subtitle is clipped to the button width minus its 8 px side padding.
        g.drawString(font, font.plainSubstrByWidth(sub, bw - 16), x0 + 16, py + 17,
                lleno ? AMBAR : pobre ? ROJO : TEXTO, false);
        zonas.add(new Zona(x0 + 8, py, bw, 30, "camp:contratar"));

        // botón DEPÓSITO
        int dx = x0 + 8 + bw + 8, dw = W - bw - 8 * 3;
        boolean sobreDep = enZona(mx, my, dx, py, dw, 30);
        caja(g, dx, py, dw, 30, sobreDep ? 0xFF16303A : PANEL, CELESTE);
        g.drawString(font, "▣ DEPÓSITO", dx + 8, py + 5, CELESTE, false);
        g.drawString(font, entero(datos, "deposito") + "/27 · munición y comida", dx + 8, py + 17, GRIS, false);
        zonas.add(new Zona(dx, py, dw, 30, "camp:deposito"));

        // saldo + cuaderno + aviso
        g.drawString(font, "Banco: " + plata(saldo), x0 + 8, py + 36, pobre ? ROJO : GRIS, false);
        String cta = "✎ Cuaderno de órdenes";
        int cw = font.width(cta) + 10, cxb = x0 + W - 8 - cw;
        boolean sobreCta = enZona(mx, my, cxb, py + 33, cw, 13);
        caja(g, cxb, py + 33, cw, 13, sobreCta ? 0xFF3A3020 : PANEL, AMBAR);
        g.drawString(font, cta, cxb + 5, py + 36, AMBAR, false);
        zonas.add(new Zona(cxb, py + 33, cw, 13, "camp:cuaderno"));
        // The notice replaces the help line while its timer runs.
        if (avisoTicks > 0) {
            boolean err = aviso.startsWith("!");
            String a = font.plainSubstrByWidth(err ? aviso.substring(1) : aviso, W - 16);
            g.drawString(font, a, x0 + (W - font.width(a)) / 2, py + 48, err ? ROJO : VERDE, false);
        } else {
            String ayuda = "Equipo: armas, armadura, mochila, oficio, nombre y skin · Shift+clic al NPC también";
            // The width is capped at W - 16 so clipped help text stays centred.
            g.drawString(font, font.plainSubstrByWidth(ayuda, W - 16), x0 + (W - Math.min(W - 16, font.width(ayuda))) / 2,
                    py + 48, 0xFF4F7A5E, false);
        }
    }

    /** Tarjeta de un contratado. */
    private void fila(GuiGraphics g, JsonObject s, int x, int y, int mx, int my) {
        // w = 358 ends the card at x0 + 366, leaving room for the scrollbar at x0 + 375.
        int w = W - 22;
        boolean cargado = booleano(s, "cargado");
        int herido = entero(s, "herido");
        // A wounded soldier gets a reddish border.
        caja(g, x, y, w, FILA - 4, PANEL, herido > 0 ? 0xFF6A2E2A : BORDE);
        // cabeza
        if (cargado) PlayerFaceRenderer.draw(g, ContratadoRenderer.textura(
                entero(s, "piel"), texto(s, "skin")), x + 5, y + 6, 24);
        else { g.fill(x + 5, y + 6, x + 29, y + 30, 0xFF1A261E); g.drawString(font, "?", x + 14, y + 14, GRIS, false); }
        int tx = x + 36;
        // línea 1: nombre · estado
        g.drawString(font, texto(s, "nombre"), tx, y + 4, herido > 0 ? ROJO : TEXTO, false);
        String estado; int colEst;
        // herido is shown as a quotient and two-digit remainder by 60, e.g. 125 gives "2:05". A
        // negative dist hides the distance part.
        if (!cargado) { estado = "Lejos · " + texto(s, "donde"); colEst = GRIS; }
        else if (herido > 0) { estado = "✚ Herido · " + herido / 60 + ":" + String.format("%02d", herido % 60); colEst = ROJO; }
        else if (texto(s, "orden").equals("guardia")) { estado = "De guardia"; colEst = CELESTE; }
        else { estado = "Te sigue" + (entero(s, "dist") >= 0 ? " · " + entero(s, "dist") + " m" : ""); colEst = VERDE; }
        // From 60 up, the hour count is truncated, e.g. 150 gives "2 h". Below that it shows the
        // raw number with "min".
        int pago = entero(s, "pago");
        String ctaBanco = (entero(s, "deuda") > 0 ? "¡debes sueldo! " : "") + "paga en "
                + (pago >= 60 ? pago / 60 + " h" : pago + " min");
        // The status is placed 8 px after the name, however long the name is.
        g.drawString(font, estado, tx + font.width(texto(s, "nombre")) + 8, y + 4, colEst, false);
        // línea 2: vida + arma y cuenta del banco
        if (cargado) {
            // hMax is at least 1 so the division cannot fail. With h = 10 and hMax = 20, the bar
            // is 25 of 50 px. It turns red below a third.
            int h = entero(s, "vida"), hMax = Math.max(1, entero(s, "vidaMax"));
            int bx = tx, by = y + 16;
            g.fill(bx, by, bx + 50, by + 4, 0xFF1A261E);
            g.fill(bx, by, bx + 50 * h / hMax, by + 4, h * 3 < hMax ? ROJO : VERDE);
            g.drawString(font, "♥" + h, bx + 54, by - 2, GRIS, false);
            String arma = texto(s, "arma");
            String armaTxt; int colArma = TEXTO;
            if (arma.isEmpty()) { armaTxt = "Sin arma"; colArma = AMBAR; }
            else if (booleano(s, "fuego")) {
                int balas = entero(s, "balas"), mun = entero(s, "municion");
                armaTxt = font.plainSubstrByWidth(arma, 90) + " · " + balas + "+"
                        + (mun >= 9999 ? "∞" : mun);
                if (balas + mun == 0) colArma = ROJO;
            } else armaTxt = font.plainSubstrByWidth(arma, 110);
            g.drawString(font, armaTxt, bx + 84, by - 2, colArma, false);
            g.drawString(font, "☠ " + entero(s, "bajas") + " · " + ctaBanco, tx, y + 26,
                    entero(s, "deuda") > 0 ? ROJO : GRIS, false);
        } else {
            g.drawString(font, ctaBanco, tx, y + 18, entero(s, "deuda") > 0 ? ROJO : GRIS, false);
        }
        // botones: despedir (a todos), luego Llamar · Equipo · Guardia/Seguir
        String id = texto(s, "id");
        // Buttons are laid out right to left. Each call returns the right edge for the next one.
        int bx = x + w - 4, btnY = y + 5;
        // The dismiss button appears on every card, loaded or not.
        bx = boton(g, bx, btnY, "✖", ROJO, "camp:despedir:" + id, mx, my,
                id.equals(confirmar) ? "¿Seguro?" : null);
        // Call, equipment and order buttons exist only for loaded, unwounded soldiers.
        if (cargado && herido == 0) {
            bx = boton(g, bx, btnY, "Llamar", TEXTO, "camp:llamar:" + id, mx, my, null);
            bx = boton(g, bx, btnY, "Equipo", AMBAR, "camp:equipo:" + id, mx, my, null);
            boolean guardia = texto(s, "orden").equals("guardia");
            // The guard/follow toggle is hidden when oficioN is 1.
            if (entero(s, "oficioN") != 1)
                boton(g, bx, btnY, guardia ? "Seguir" : "Guardia", guardia ? VERDE : CELESTE,
                        "camp:orden:" + id + ":" + (guardia ? "seguir" : "guardia"), mx, my, null);
        }
    }

    /** Botoncito a la derecha (`xDer` = borde derecho). Devuelve el x izquierdo
     * para encadenar el siguiente. */
    private int boton(GuiGraphics g, int xDer, int y, String txt, int col, String accion,
                      int mx, int my, String alterno) {
        String etq = alterno != null ? alterno : txt;
        int bw = font.width(etq) + 10;
        int bx = xDer - bw;
        boolean sobre = enZona(mx, my, bx, y, bw, 14);
        // A confirmation label always forces red, whatever colour was passed.
        int colTxt = alterno != null ? ROJO : col;
        // The border reuses the text colour at 0x99 alpha.
        caja(g, bx, y, bw, 14, sobre ? 0xFF22382A : 0xFF121F17, (colTxt & 0x00FFFFFF) | 0x99000000);
        g.drawString(font, etq, bx + 5, y + 3, colTxt, false);
        zonas.add(new Zona(bx, y, bw, 14, accion));
        // The 4 px gap separates chained buttons.
        return bx - 4;
    }

    // — primitivas de dibujo —

    private static void caja(GuiGraphics g, int x, int y, int w, int h, int fondo, int borde) {
        // The same notched-corner trick as the window frame: border first, then the body inset by
        // 1 px.
        g.fill(x + 1, y, x + w - 1, y + h, borde);
        g.fill(x, y + 1, x + w, y + h - 1, borde);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fondo);
    }

    private static boolean enZona(double mx, double my, int x, int y, int w, int h) {
        // The right and bottom edges are exclusive, so touching rectangles never both match.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int boton) {
        // Left button only. Zones are checked in drawing order, and the first match handles the
        // click.
        if (boton == 0) for (Zona z : zonas) if (enZona(mx, my, z.x, z.y, z.w, z.h)) {
            clic();
            if (z.accion.startsWith("camp:despedir:")) {
                // 14 is the length of "camp:despedir:".
                String id = z.accion.substring(14);
                // The first click arms the confirmation and sends nothing. Clicking another card's
                // ✖ re-arms it for that id. A second click on the same id within 60 ticks falls
                // through and sends the dismissal.
                if (!id.equals(confirmar)) { confirmar = id; confirmarTicks = 60; return true; }
                confirmar = null;
            }
            enviar(z.accion);
            // el depósito abre otro menú: cerramos esta pantalla (el equipo la reemplaza al abrirse)
            if (z.accion.equals("camp:deposito")) onClose();
            return true;
        }
        return super.mouseClicked(mx, my, boton);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Moves one card per scroll event whatever its magnitude; scrolling up (positive sy) moves
        // toward the top. An out-of-range value is fixed on the next render.
        scroll -= (int) Math.signum(sy);
        return true;
    }

    private void clic() {
        // Skips the sound if the screen has no client yet.
        if (minecraft != null) minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
    }
}
