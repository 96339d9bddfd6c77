/*
 * Client screen that shows one force field's state from a JSON snapshot and sends the player's
 * button actions to the server as plain action strings. The constructor and actualizar store the
 * snapshot in d, and every frame render reads all values from it through the i, l, s and b
 * helpers. tick asks for a fresh snapshot about once a second with "campo:ver", and removed sends
 * "campo:cerrar". render recomputes the button and swatch boxes on every frame, and mouseClicked
 * hit-tests against the boxes from the last frame drawn, so clicks rely on render having run at
 * least once.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.red.Red;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Pantalla del campo de fuerza. A la izquierda rota un holograma de la
 * semiesfera del campo con su color real; a la derecha van estado, energía,
 * niveles, mejora y colores. Debajo del holograma, el botón de apagado.
 */
public class PantallaCampo extends Screen {

    /**
     * Panel size in pixels; init centres it on the window.
     */
    private static final int W = 320;
    private static final int H = 214;

    /**
     * Colours are ARGB with alpha in the top byte; FONDO is slightly translucent at 0xf0.
     */
    private static final int FONDO = 0xf0081009;
    private static final int PANEL = 0xff0e1912;
    private static final int BORDE = 0xff2e5a3c;
    private static final int VERDE = 0xff5cff8a;
    private static final int VERDE_OSC = 0xff2f7a45;
    private static final int TEXTO = 0xffd8f5e0;
    private static final int GRIS = 0xff7c9a86;
    private static final int ROJO = 0xffff6b5e;
    private static final int AMBAR = 0xffffc84a;

    /**
     * Last snapshot received; actualizar replaces it whole, never merging keys.
     */
    private JsonObject d;
    private int x0;
    private int y0;
    /**
     * Client ticks since the screen opened; it drives polling and every blink (tick/10, tick/4,
     * tick/3).
     */
    private int tick;
    /**
     * Message shown at the bottom while avisoTicks is above zero; a leading "!" marks it as an
     * error.
     */
    private String aviso = "";
    private int avisoTicks;
    /**
     * Hologram rotation in radians, grown each frame by the partial tick times 0.03.
     */
    private float giro;

    /** Cajas de los botones (se recalculan cada cuadro con la posición real). */
    private int bMejX;
    private int bMejY;
    private int bMejW;
    private int bAltX;
    private int bAltY;
    private int bAltW;
    private int colX;
    private int colY;

    public PantallaCampo(JsonObject datos) {
        super(Component.literal("Campo de Fuerza"));
        actualizar(datos);
    }

    /**
     * Only a snapshot carrying "aviso" restarts the 100-tick countdown (5 seconds at 20 ticks per
     * second) and plays a sound, VILLAGER_NO for "!" messages. During the constructor minecraft is
     * still null, so the first snapshot is silent.
     */
    public void actualizar(JsonObject datos) {
        this.d = datos;
        if (datos.has("aviso")) {
            this.aviso = datos.get("aviso").getAsString();
            this.avisoTicks = 100;
            if (minecraft != null) {
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                        aviso.startsWith("!") ? SoundEvents.VILLAGER_NO : SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F));
            }
        }
    }

    @Override
    protected void init() {
        // Recomputed on every init, including window resizes, so the panel stays centred.
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while open, so tick keeps polling the server.
        return false;
    }

    @Override
    public void tick() {
        tick++;
        if (avisoTicks > 0) {
            avisoTicks--;
        }
        // Every 20 ticks, about once a second, it asks the server for a new snapshot.
        if (tick % 20 == 0) {
            enviar("campo:ver");
        }
    }

    @Override
    public void removed() {
        // Tells the server the screen closed before the base class tears it down.
        enviar("campo:cerrar");
        super.removed();
    }

    private static void enviar(String accion) {
        PacketDistributor.sendToServer(new Red.Accion(accion));
    }

    /**
     * A missing key yields 0, an empty string or false, so partial snapshots still draw.
     */
    private int i(String k) { return d.has(k) ? d.get(k).getAsInt() : 0; }
    private long l(String k) { return d.has(k) ? d.get(k).getAsLong() : 0; }
    private String s(String k) { return d.has(k) ? d.get(k).getAsString() : ""; }
    private boolean b(String k) { return d.has(k) && d.get(k).getAsBoolean(); }

    /**
     * Groups digits and turns commas into dots, e.g. 1234567 becomes $1.234.567 when the locale
     * groups with commas.
     */
    private static String dinero(long n) {
        return "$" + String.format("%,d", n).replace(',', '.');
    }

    /** Color elegido para el campo; si no hay lista o índice válido, uno por defecto. */
    private int colorCampo() {
        // The chosen entry's rgb gets an opaque alpha; with no list or an index past its end, a
        // fixed cyan is used.
        JsonArray cs = d.getAsJsonArray("colores");
        int c = i("color");
        return cs != null && c < cs.size()
                ? 0xff000000 | cs.get(c).getAsJsonObject().get("rgb").getAsInt()
                : 0xff40d9ff;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Replaces the default background with a flat black overlay at alpha 0x88.
        g.fill(0, 0, width, height, 0x88000000);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        giro += pt * 0.03f;

        // One-pixel border drawn first, then the body on top of it.
        g.fill(x0 - 1, y0 - 1, x0 + W + 1, y0 + H + 1, BORDE);
        g.fill(x0, y0, x0 + W, y0 + H, FONDO);

        // Barra superior.
        g.fill(x0, y0, x0 + W, y0 + 18, PANEL);
        g.fill(x0, y0 + 18, x0 + W, y0 + 19, BORDE);
        g.drawString(font, "\u26a1 CAMPO DE FUERZA", x0 + 8, y0 + 5, VERDE, false);
        String pos = i("x") + " " + i("y") + " " + i("z");
        g.drawString(font, pos, x0 + W - 8 - font.width(pos), y0 + 5, GRIS, false);

        // ===== Holograma =====
        int hx = x0 + 8;
        int hy = y0 + 26;
        int hw = 120;
        int hh = 118;
        g.fill(hx, hy, hx + hw, hy + hh, PANEL);
        g.fill(hx, hy, hx + hw, hy + 1, BORDE);
        g.fill(hx, hy + hh - 1, hx + hw, hy + hh, BORDE);
        // Anchored 30 px above the box bottom, so the dome grows upward as the radius rises.
        holograma(g, hx + hw / 2, hy + hh - 30, hw, hh);
        String radio = "R " + radioActual() + " bloques";
        g.drawString(font, radio, hx + (hw - font.width(radio)) / 2, hy + hh - 13, TEXTO, false);

        // ===== Bloque derecho =====
        int rx = x0 + 8 + 120 + 10;
        int ry = y0 + 26;
        int rw = W - 16 - 120 - 10;

        // Estado.
        String est = s("estado");
        int ce = switch (est) {
            case "ACTIVO" -> VERDE;
            case "COLAPSADO" -> ROJO;
            case "CARGANDO" -> AMBAR;
            default -> GRIS;
        };
        g.drawString(font, "Estado", rx, ry, GRIS, false);
        // Collapse seconds shown as m:ss, e.g. colapso 125 gives "2:05".
        String et = est.equals("COLAPSADO")
                ? est + "  " + (i("colapso") / 60) + ":" + String.format("%02d", i("colapso") % 60)
                : est;
        // Live dot blinks, on for 10 ticks and off for 10.
        if (est.equals("ACTIVO") && (tick / 10) % 2 == 0) {
            g.fill(rx + 40, ry + 2, rx + 44, ry + 6, VERDE);
        }
        g.drawString(font, et, rx + 48, ry, ce, false);
        g.drawString(font, "Dueño", rx, ry + 12, GRIS, false);
        g.drawString(font, s("dueno"), rx + 48, ry + 12, TEXTO, false);

        // Energía.
        int ey = ry + 28;
        // Fraction capped at 1; a max of 0 gives 0 instead of dividing by zero.
        float fr = i("max") > 0 ? Math.min(1f, (float) i("energia") / i("max")) : 0;
        g.drawString(font, "Energía", rx, ey, GRIS, false);
        String en = i("energia") + " / " + i("max");
        g.drawString(font, en, rx + rw - font.width(en), ey, TEXTO, false);
        g.fill(rx, ey + 11, rx + rw, ey + 19, 0xff06100a);
        // With rw 174 and fr 0.5 the fill is 86 px; below 0.25 it is red, below 0.5 amber,
        // otherwise the field colour.
        int ancho = (int) ((rw - 2) * fr);
        int cbar = fr < 0.25f ? ROJO : fr < 0.5f ? AMBAR : colorCampo();
        g.fill(rx + 1, ey + 12, rx + 1 + ancho, ey + 18, cbar);
        // Nine dark ticks split the bar into tenths.
        for (int k = 1; k < 10; k++) {
            g.fill(rx + rw * k / 10, ey + 12, rx + rw * k / 10 + 1, ey + 18, 0x66000000);
        }

        // Niveles: 6 segmentos, los bloqueados (por rango) marcados con ×.
        int ny = ey + 26;
        g.drawString(font, "Nivel " + i("nivel") + " / " + 6, rx, ny, GRIS, false);
        String tope = "tu rango: hasta " + i("tope");
        g.drawString(font, tope, rx + rw - font.width(tope), ny, GRIS, false);
        // pw = (174 - 10) / 6 = 27, and six segments at a 29 px pitch span 172 px, inside rw.
        int pw = (rw - 10) / 6;
        for (int k = 0; k < 6; k++) {
            int px = rx + k * (pw + 2);
            int py = ny + 11;
            // Levels already reached take the field colour; unlocked ones are dark green; those at
            // or past tope are dark red with a ×.
            int c = k < i("nivel") ? colorCampo()
                    : k < i("tope") ? 0xff1c3324 : 0xff2a1a1a;
            g.fill(px, py, px + pw, py + 8, c);
            if (k >= i("tope")) {
                g.drawString(font, "\u00d7", px + pw / 2 - 2, py, 0xff6b3a3a, false);
            }
        }

        // Botón mejorar.
        JsonArray nv = d.getAsJsonArray("niveles");
        int nivel = i("nivel");
        int by = ny + 26;
        bMejX = rx;
        bMejY = by;
        bMejW = rw;
        boolean editar = b("editar");
        // niveles is indexed by the current level, so entry nivel describes the next level; the
        // array must hold at least nivel + 1 entries.
        if (nivel < 6 && nv != null) {
            JsonObject sig = nv.get(nivel).getAsJsonObject();
            long costo = sig.get("costo").getAsLong();
            // The button is lit only with edit rights, a level under the rank cap and enough
            // saldo; the click handler itself sends the request whenever nivel is below 6.
            boolean puede = editar && nivel < i("tope") && l("saldo") >= costo;
            boolean hover = enZona(mx, my, bMejX, bMejY, bMejW, 20);
            g.fill(bMejX, bMejY, bMejX + bMejW, bMejY + 20,
                    puede ? (hover ? 0xff3daa62 : VERDE_OSC) : 0xff1c2a21);
            String t = "MEJORAR → radio " + sig.get("radio").getAsInt() + "  ·  " + dinero(costo);
            g.drawString(font, t, bMejX + (bMejW - font.width(t)) / 2, bMejY + 6,
                    puede ? 0xffffffff : GRIS, false);
            // The note shows the first reason that applies: rights, then rank cap, then missing
            // money, else the current balance.
            String nota = !editar ? "Solo el dueño o su clan."
                    : nivel >= i("tope") ? "Sube de rango para más niveles."
                    : l("saldo") < costo ? "Te faltan " + dinero(costo - l("saldo"))
                    : "Tienes " + dinero(l("saldo"));
            g.drawString(font, nota, rx, by + 23,
                    l("saldo") >= costo && nivel < i("tope") ? GRIS : AMBAR, false);
        } else {
            g.fill(bMejX, bMejY, bMejX + bMejW, bMejY + 20, 0xff1c2a21);
            String t = "NIVEL MÁXIMO";
            g.drawString(font, t, bMejX + (bMejW - font.width(t)) / 2, bMejY + 6, VERDE, false);
        }

        // Colores.
        colX = rx;
        colY = by + 38;
        g.drawString(font, "Color", rx, colY + 3, GRIS, false);
        JsonArray cs = d.getAsJsonArray("colores");
        if (cs != null) {
            for (int k = 0; k < cs.size(); k++) {
                // Swatches sit 18 px apart starting 34 px right of the label; mouseClicked uses
                // the same formula, so both must change together.
                int cx = colX + 34 + k * 18;
                int rgb = 0xff000000 | cs.get(k).getAsJsonObject().get("rgb").getAsInt();
                // Muestra seleccionada: anillo blanco detrás.
                if (k == i("color")) {
                    // A white square 2 px larger on each side, drawn first, frames the selected
                    // swatch.
                    g.fill(cx - 2, colY - 2, cx + 14, colY + 14, 0xffffffff);
                }
                g.fill(cx, colY, cx + 12, colY + 12, rgb);
                if (enZona(mx, my, cx, colY, 12, 12)) {
                    g.renderTooltip(font, Component.literal(cs.get(k).getAsJsonObject().get("nombre").getAsString()), mx, my);
                }
            }
        }

        // Botón apagar / encender.
        bAltX = x0 + 8;
        bAltY = y0 + 150;
        bAltW = 120;
        boolean ap = b("apagado");
        boolean hv = enZona(mx, my, bAltX, bAltY, bAltW, 18);
        // Greyed when editar is false, though a click still sends the toggle.
        g.fill(bAltX, bAltY, bAltX + bAltW, bAltY + 18,
                editar ? (hv ? 0xff24402e : 0xff18291e) : 0xff141c17);
        g.fill(bAltX, bAltY, bAltX + 3, bAltY + 18, ap ? ROJO : VERDE);
        String ta = ap ? "ENCENDER CAMPO" : "APAGAR CAMPO";
        g.drawString(font, ta, bAltX + (bAltW - font.width(ta)) / 2, bAltY + 5,
                editar ? TEXTO : GRIS, false);

        // ===== Pista del estado (abajo) =====
        g.fill(x0, y0 + H - 34, x0 + W, y0 + H - 33, BORDE);
        // Hint picked by state; SIN MOTOR and MOTOR APAGADO only affect this line.
        String pista = switch (est) {
            case "SIN MOTOR" -> "Pon un Motor de Base a menos de 8 bloques y cárgale combustible.";
            case "MOTOR APAGADO" -> "El motor no tiene combustible: recárgalo con clic derecho.";
            case "COLAPSADO" -> "Se quedó sin energía. Vuelve solo cuando termine el colapso.";
            default -> "Frena zombis, balas, explosiones e intrusos. Gasta energía.";
        };
        // A pending aviso takes the hint's place, with any leading "!" stripped.
        if (avisoTicks > 0) {
            boolean err = aviso.startsWith("!");
            String mensaje = err ? aviso.substring(1) : aviso;
            g.drawString(font, mensaje, x0 + (W - font.width(mensaje)) / 2, y0 + H - 27,
                    err ? ROJO : VERDE, false);
        } else {
            g.drawString(font, pista, x0 + (W - font.width(pista)) / 2, y0 + H - 27, GRIS, false);
        }
        String capa = "Doble protección: el motor cuida los bloques, el campo los aleja.";
        g.drawString(font, capa, x0 + (W - font.width(capa)) / 2, y0 + H - 14, 0xff4f7a5e, false);
    }

    /** Radio del campo según el nivel actual que manda el servidor. */
    private int radioActual() {
        JsonArray nv = d.getAsJsonArray("niveles");
        // nivel is clamped to 1..6, so level 0 reads the first entry; level 3 reads index 2.
        // Without niveles the radius is 0.
        int n = Mth.clamp(i("nivel"), 1, 6);
        return nv == null ? 0 : nv.get(n - 1).getAsJsonObject().get("radio").getAsInt();
    }

    /**
     * Holograma de la semiesfera del campo, rotando. Cada punto se proyecta
     * a 2D con una vista oblicua; la profundidad decide su brillo y tamaño.
     *
     * Crece con el radio, late en rojo si la energía es baja y parpadea
     * cuando no está activo.
     */
    private void holograma(GuiGraphics g, int cx, int cy, int hw, int hh) {
        boolean on = s("estado").equals("ACTIVO");
        float fr = i("max") > 0 ? (float) i("energia") / i("max") : 0;

        // Color: el del campo. Si baja la energía, late hacia rojo.
        int base = colorCampo() & 0xffffff;
        // Below a quarter of energy, an active field alternates every 4 ticks between its colour
        // and red.
        if (on && fr < 0.25f && (tick / 4) % 2 == 0) {
            base = 0xff6b5e;
        }

        // Radius 32 gives scale 1.0 and r = 46 px; radius 0 gives 0.45 and about 20.7 px.
        float escala = 0.45f + 0.55f * (radioActual() / 32f);
        float r = 46f * escala;
        int lat = 7;   // anillos de latitud
        int lon = 22;  // puntos por anillo

        // Eight rings from the pole (teta 0) to the equator (HALF_PI); the a = 0 ring puts all 22
        // points on the pole.
        for (int a = 0; a <= lat; a++) {
            float teta = Mth.HALF_PI * a / lat;
            for (int b = 0; b < lon; b++) {
                float fi = Mth.TWO_PI * b / lon + giro;
                float x = Mth.sin(teta) * Mth.cos(fi);
                float z = Mth.sin(teta) * Mth.sin(fi);
                float y = Mth.cos(teta);
                // Proyección oblicua: vista algo desde arriba.
                int px = cx + Math.round(x * r);
                // Screen y grows downward, hence the minus; z shifts points by 0.18 r for a view
                // from slightly above.
                int py = cy - Math.round(y * r * 0.95f - z * r * 0.18f);
                // Depth maps z from -1..1 to 0..1; active points get alpha 60 to 255, inactive
                // ones flicker with every fifth point at 90.
                float prof = (z + 1f) / 2f;
                int alfa = on ? (int) (60 + 195 * prof) : (((tick / 3) + b) % 5 == 0 ? 90 : 25);
                int sz = prof > 0.6f ? 2 : 1;
                g.fill(px, py, px + sz, py + sz, (alfa << 24) | base);
            }
        }
        // Anillo del ecuador, girando al revés.
        for (int b = 0; b < 48; b++) {
            float fi = Mth.TWO_PI * b / 48f - giro * 0.5f;
            int px = cx + Math.round(Mth.cos(fi) * r * 1.02f);
            int py = cy + Math.round(Mth.sin(fi) * r * 0.18f);
            g.fill(px, py, px + 2, py + 1, ((on ? 200 : 60) << 24) | base);
        }
        // Barrido de captura: una línea que sube, como si censara el área.
        if (on) {
            // p runs 0 to 1 every 40 ticks; width sqrt(1 - p²) r follows the sphere's outline,
            // e.g. p 0.6 gives 0.8 r, and alpha fades from 120 to 0.
            float p = (tick % 40) / 40f;
            int py = cy - Math.round(p * r * 0.95f);
            int ancho = Math.round(Mth.sqrt(Math.max(0, 1 - p * p)) * r);
            g.fill(cx - ancho, py, cx + ancho, py + 1, ((int) (120 * (1 - p))) << 24 | base);
        }
        // El caballete que lo sostiene.
        g.fill(cx - 5, cy - 2, cx + 5, cy + 3, 0xff3c5a6e);
        g.fill(cx - 2, cy - 7, cx + 2, cy - 2, 0xffc8c8d2);
        g.fill(cx - 3, cy - 11, cx + 3, cy - 6, on ? 0xff000000 | base : 0xff3a3a44);
        // Leyenda si no está activo.
        if (!on) {
            String t = s("estado");
            // State name placed half a radius above the centre, blinking every 10 ticks.
            g.drawString(font, t, cx - font.width(t) / 2, cy - (int) r / 2 - 4,
                    (tick / 10) % 2 == 0 ? 0xffff6b5e : 0xff7a3a33, false);
        }
    }

    /**
     * Half-open box: the right and bottom edges are outside.
     */
    private static boolean enZona(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int boton) {
        // Left button only; upgrade is tested first, then the toggle, then the swatches, and the
        // first hit consumes the click.
        if (boton == 0) {
            if (enZona(mx, my, bMejX, bMejY, bMejW, 20) && i("nivel") < 6) {
                clic();
                enviar("campo:mejorar");
                return true;
            }
            if (enZona(mx, my, bAltX, bAltY, bAltW, 18)) {
                clic();
                enviar("campo:alternar");
                return true;
            }
            JsonArray cs = d.getAsJsonArray("colores");
            if (cs != null) {
                for (int k = 0; k < cs.size(); k++) {
                    int cx = colX + 34 + k * 18;
                    if (enZona(mx, my, cx, colY, 12, 12)) {
                        clic();
                        // The swatch index travels in the action string.
                        enviar("campo:color:" + k);
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(mx, my, boton);
    }

    /**
     * Plays the UI click sound when the client instance exists.
     */
    private void clic() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        }
    }
}
