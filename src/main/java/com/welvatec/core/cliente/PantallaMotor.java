/*
 * Shows a base engine's state from a JSON snapshot held in datos and lets the player act on it.
 * tick asks the server for a fresh state every 20 ticks, and actualizar swaps in whatever snapshot
 * it is given. render draws everything from that snapshot and also records where the buttons and
 * "✕" marks sit. mouseClicked and keyPressed read those recorded positions and send action strings
 * through Red.Accion. init must run before render, because it creates campoNick and computes the
 * x0/y0 origin that every offset is measured from.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.red.Red;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

/** Pantalla del Motor de Base: combustible, autorizados y estado del campo. */
public class PantallaMotor extends Screen {

    /**
     * Fixed panel size in pixels; every later coordinate is an offset from x0/y0, which init sets
     * so the panel is centred.
     */
    private static final int W = 330;
    private static final int H = 262;

    private static final int FONDO   = 0xF0081009;
    private static final int PANEL   = 0xFF0E1912;
    private static final int BORDE   = 0xFF2E5A3C;
    private static final int VERDE   = 0xFF5CFF8A;
    private static final int VERDE_OSC = 0xFF2F7A45;
    private static final int TEXTO   = 0xFFD8F5E0;
    private static final int GRIS    = 0xFF7C9A86;
    private static final int ROJO    = 0xFFFF6B5E;
    private static final int AMBAR   = 0xFFFFC84A;

    /**
     * Latest snapshot, replaced as a whole by actualizar. decimal, texto and bool call datos.has
     * directly, so the constructor needs a non-null object.
     */
    private JsonObject datos;
    private int x0, y0;
    private int tick;
    /**
     * Message text shown in the footer while avisoTicks is above zero. A leading "!" marks an
     * error: it is drawn red, plays the villager sound, and the "!" is stripped before drawing.
     */
    private String aviso = "";
    private int avisoTicks;
    /**
     * Gear rotation angle in radians; render only increases it while the engine is active.
     */
    private float giro;

    /** Zona del botón Cargar combustible. */
    private int bCarX, bCarY, bCarW;
    /** Botón Ver área. */
    private int bAreaX, bAreaY, bAreaW;
    /** Pestaña activa: false = combustibles, true = autorizados. */
    private boolean verAut;
    /** Campo para teclear el nick a autorizar (solo gestores). */
    private EditBox campoNick;
    /** Cada "✕" de la lista: {x, y} + el nick que quita. */
    private final List<int[]> quitarZonas = new ArrayList<>();
    /**
     * Kept at the same index as quitarZonas so a hit on zone k removes quitarNicks[k]; render
     * clears and refills both lists every frame.
     */
    private final List<String> quitarNicks = new ArrayList<>();

    public PantallaMotor(JsonObject datos) {
        super(Component.literal("Motor de Base"));
        // During construction minecraft is still null, so an aviso in the first snapshot is shown
        // but plays no sound.
        actualizar(datos);
    }

    /**
     * The message and its 100-tick countdown are only overwritten when the new snapshot carries a
     * non-empty "aviso". Otherwise an earlier message keeps counting down.
     */
    public void actualizar(JsonObject nuevos) {
        this.datos = nuevos;
        if (nuevos.has("aviso") && !nuevos.get("aviso").getAsString().isEmpty()) {
            this.aviso = nuevos.get("aviso").getAsString();
            this.avisoTicks = 100;
            if (this.minecraft != null) {
                this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                        aviso.startsWith("!") ? SoundEvents.VILLAGER_NO : SoundEvents.EXPERIENCE_ORB_PICKUP, 1));
            }
        }
    }

    @Override
    protected void init() {
        // Centres the panel, e.g. a screen width of 480 gives x0 = (480 - 330) / 2 = 75.
        this.x0 = (this.width - W) / 2;
        this.y0 = (this.height - H) / 2;
        // Campo "nick a autorizar" (solo se ve en la pestaña Autorizados).
        this.campoNick = new EditBox(font, x0 + 8, y0 + 136 + 56, 200, 14, Component.literal("Nick"));
        campoNick.setMaxLength(16);
        campoNick.setHint(Component.literal("Nick del jugador...").withStyle(ChatFormatting.DARK_GRAY));
        // Hidden until render turns it on for managers on the authorised tab.
        campoNick.visible = false;
        addRenderableWidget(campoNick);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeping the game running means tick keeps firing, which the periodic refresh depends on.
        return false;
    }

    @Override
    public void tick() {
        tick++;
        if (avisoTicks > 0) {
            avisoTicks--;
        }
        // With tick incremented first, the first request goes out on the 20th tick after opening,
        // then every 20 ticks.
        if (tick % 20 == 0) {
            enviar("motor:ver");
        }
    }

    @Override
    public void removed() {
        // Runs on any way of closing, including onClose after the area button, so the server is
        // always told the screen is gone.
        enviar("motor:cerrar");
        super.removed();
    }

    private static void enviar(String accion) {
        PacketDistributor.sendToServer(new Red.Accion(accion));
    }

    // =========================================================================
    // Render
    // =========================================================================

    private int entero(JsonObject obj, String clave) {
        // Takes the object as a parameter so it can also read the nested "campo" object. A null
        // object or a missing key gives 0.
        return obj != null && obj.has(clave) ? obj.get(clave).getAsInt() : 0;
    }

    private double decimal(String clave) {
        return datos.has(clave) ? datos.get(clave).getAsDouble() : 0;
    }

    private String texto(String clave) {
        return datos.has(clave) ? datos.get(clave).getAsString() : "";
    }

    private boolean bool(String clave) {
        return datos.has(clave) && datos.get(clave).getAsBoolean();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float pt) {
        g.fill(0, 0, this.width, this.height, 0x88000000);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Draws the dimmed background before the panel is painted; the nick field is drawn last.
        renderBackground(g, mx, my, pt);
        boolean on = bool("activo");
        if (on) {
            // The rotation step scales with the partial tick, so the gear only turns while
            // "activo" is true.
            giro += pt * 0.12f;
        }

        // ---- Marco ----
        g.fill(x0 - 1, y0 - 1, x0 + W + 1, y0 + H + 1, BORDE);
        g.fill(x0, y0, x0 + W, y0 + H, FONDO);
        // Cabecera
        g.fill(x0, y0, x0 + W, y0 + 18, PANEL);
        g.fill(x0, y0 + 18, x0 + W, y0 + 19, BORDE);
        g.drawString(font, "⚙ MOTOR DE BASE", x0 + 8, y0 + 5, VERDE, false);
        String pos = entero(datos, "x") + " " + entero(datos, "y") + " " + entero(datos, "z");
        g.drawString(font, pos, x0 + W - 8 - font.width(pos), y0 + 5, GRIS, false);

        // =========================================================== CABECERA
        // Engranaje animado y estado grande debajo.
        int hx = x0 + 8, hy = y0 + 26;
        int hw = 112, hh = 104;
        g.fill(hx, hy, hx + hw, hy + hh, PANEL);
        g.fill(hx, hy, hx + hw, hy + 1, BORDE);
        g.fill(hx, hy + hh - 1, hx + hw, hy + hh, BORDE);
        engranaje(g, hx + hw / 2, hy + hh / 2 - 6, 30, on);
        String est = on ? "ENCENDIDO" : "SIN COMBUSTIBLE";
        // tick / 10 % 2 flips every 10 ticks, so the inactive label blinks between two reds.
        int ce = on ? VERDE : (tick / 10 % 2 == 0 ? ROJO : 0xFF7A3A33);
        g.drawString(font, est, hx + (hw - font.width(est)) / 2, hy + hh - 14, ce, false);

        // Columna derecha: datos + estado del depósito (barra).
        int rx = x0 + 128, ry = y0 + 26;
        int rw = W - 8 - 128;
        g.drawString(font, "Dueño", rx, ry, GRIS, false);
        g.drawString(font, texto("dueno"), rx + 44, ry, TEXTO, false);
        g.drawString(font, "Protege", rx, ry + 11, GRIS, false);
        // A radius r covers 2r + 1 blocks per side, e.g. radio 16 shows "33×33".
        g.drawString(font, (entero(datos, "radio") * 2 + 1) + "×" + (entero(datos, "radio") * 2 + 1)
                + " · " + entero(datos, "alto") + " arriba/abajo", rx + 44, ry + 11, TEXTO, false);
        g.drawString(font, "Acceso", rx, ry + 22, GRIS, false);
        // Verde si está autorizado, rojo si no.
        g.drawString(font, bool("gestiona") ? "Tú y tu clan" : bool("autorizado") ? "Autorizado" : "No autorizado", rx + 44, ry + 22,
                bool("autorizado") ? VERDE : ROJO, false);

        // Tanque de combustible; la parte clara es lo que cabe cargar del inventario.
        int ty = ry + 38;
        // The tank is floored at 1 to avoid dividing by zero, and fr is clamped to 1 so an
        // overfull tank never draws past the bar.
        double fuel = decimal("fuel"), tanque = Math.max(1, decimal("tanque"));
        float fr = (float) Math.min(1.0, fuel / tanque);
        g.drawString(font, "Combustible", rx, ty, GRIS, false);
        String horas = texto("horas");
        g.drawString(font, horas, rx + rw - font.width(horas), ty, fr < 0.1f ? ROJO : TEXTO, false);
        g.fill(rx, ty + 11, rx + rw, ty + 21, 0xFF06100A);
        // With rw = 330 - 8 - 128 = 194 the inner bar is 192 px. For example, fuel 3 of 12 gives
        // fr 0.25, ancho 48 and the amber colour.
        int ancho = (int) ((rw - 2) * fr);
        int cbar = fr < 0.1f ? ROJO : fr < 0.3f ? AMBAR : VERDE;
        g.fill(rx + 1, ty + 12, rx + 1 + ancho, ty + 20, cbar);
        // Lo que se añadiría al cargar el combustible del inventario.
        double carga = decimal("carga");
        if (carga > 0) {
            // Width the bar would reach after loading, minus what is already drawn. Continuing the
            // example, carga 3 gives 192 × 6/12 = 96, so extra = 48.
            int extra = (int) ((rw - 2) * Math.min(1.0, (fuel + carga) / tanque)) - ancho;
            g.fill(rx + 1 + ancho, ty + 12, rx + 1 + ancho + Math.max(0, extra), ty + 20, 0x665CFF8A);
        }
        // Eleven marks split the bar into twelve equal parts.
        for (int k = 1; k < 12; k++) {                       // marcas del tanque
            g.fill(rx + rw * k / 12, ty + 12, rx + rw * k / 12 + 1, ty + 20, 0x66000000);
        }
        String lit = String.format("%.2f / %.0f", fuel, tanque);
        g.drawString(font, lit, rx + (rw - font.width(lit)) / 2, ty + 24, GRIS, false);

        // ---- Botón de carga (combustible del inventario) ----
        int by = ty + 36;
        bCarX = rx; bCarY = by; bCarW = rw;
        // puede only changes the shading; mouseClicked sends "motor:cargar" whenever the button
        // area is hit.
        boolean puede = bool("autorizado") && carga > 0;
        boolean hv = enZona(mx, my, bCarX, bCarY, bCarW, 20);
        g.fill(bCarX, bCarY, bCarX + bCarW, bCarY + 20,
                puede ? (hv ? 0xFF3DAA62 : VERDE_OSC) : 0xFF1C2A21);
        String tc = carga > 0 ? "CARGAR COMBUSTIBLE  ·  +" + texto("cargaHoras") : "SIN COMBUSTIBLE EN EL INVENTARIO";
        // With nothing to load and fuel within 0.01 of capacity, the label becomes "TANQUE LLENO"
        // instead.
        if (carga <= 0 && fuel >= tanque - 0.01) tc = "TANQUE LLENO";
        g.drawString(font, tc, bCarX + (bCarW - font.width(tc)) / 2, bCarY + 6, puede ? 0xFFFFFFFF : GRIS, false);

        // ---- Botón Ver área ----
        bAreaX = rx; bAreaY = by + 24; bAreaW = rw;
        boolean ha = enZona(mx, my, bAreaX, bAreaY, bAreaW, 16);
        g.fill(bAreaX, bAreaY, bAreaX + bAreaW, bAreaY + 16, ha ? 0xFF24402E : 0xFF18291E);
        g.fill(bAreaX, bAreaY, bAreaX + 3, bAreaY + 16, VERDE);
        String ta = "VER ÁREA PROTEGIDA (30 s)";
        g.drawString(font, ta, bAreaX + (bAreaW - font.width(ta)) / 2, bAreaY + 4, TEXTO, false);

        // =========================================================== PESTAÑAS
        int cy = y0 + 136;
        // Counted even on the fuel tab, because the tab title shows the number.
        JsonArray auts = datos.getAsJsonArray("autorizados");
        int nAut = auts == null ? 0 : auts.size();
        String t1 = "Combustibles", t2 = "Autorizados (" + nAut + ")";
        g.drawString(font, t1, x0 + 8, cy, verAut ? GRIS : VERDE, false);
        g.drawString(font, t2, x0 + 20 + font.width(t1), cy, verAut ? VERDE : GRIS, false);
        // Subrayado de la pestaña activa
        g.fill(verAut ? x0 + 20 + font.width(t1) : x0 + 8, cy + 9,
                verAut ? x0 + 20 + font.width(t1) + font.width(t2) : x0 + 8 + font.width(t1), cy + 10, VERDE);
        // ---- Lista ----
        campoNick.visible = verAut && bool("gestiona");
        quitarZonas.clear();
        quitarNicks.clear();
        JsonArray cs = verAut ? null : datos.getAsJsonArray("combustibles");
        if (verAut) {
            if (nAut == 0) {
                g.drawString(font, "Nadie más. Autoriza a alguien para que construya y abra puertas aquí.", x0 + 8, cy + 14, GRIS, false);
            }
            for (int k = 0; k < nAut; k++) {
                String nick = auts.get(k).getAsJsonObject().get("nick").getAsString();
                // Entries run in two columns 160 px apart and rows 10 px high, e.g. k = 3 lands in
                // column 1, row 1.
                int col = k % 2, fila = k / 2;
                int lx = x0 + 8 + col * 160, ly = cy + 14 + fila * 10;
                g.drawString(font, "• " + nick, lx, ly, TEXTO, false);
                if (bool("gestiona")) {
                    int qx = lx + 140;
                    boolean hq = enZona(mx, my, qx, ly - 1, 10, 10);
                    g.drawString(font, "✕", qx, ly, hq ? 0xFFFFFFFF : ROJO, false);
                    // The zone starts one pixel above the text and is 10×10, the same size
                    // mouseClicked tests.
                    quitarZonas.add(new int[]{qx, ly - 1});
                    quitarNicks.add(nick);
                }
            }
            // Autorizar: solo gestores (dueño o clan).
            if (bool("gestiona")) {
                int bx = x0 + 214, by2 = cy + 56;
                boolean hb = enZona(mx, my, bx, by2, 108, 14);
                // The right edge x0 + W - 8 = x0 + 322 gives the 108 px width the click test uses.
                g.fill(bx, by2, x0 + W - 8, by2 + 14, hb ? 0xFF3DAA62 : VERDE_OSC);
                String ta2 = "AUTORIZAR";
                g.drawString(font, ta2, bx + (108 - font.width(ta2)) / 2, by2 + 3, 0xFFFFFFFF, false);
            } else {
                g.drawString(font, "Solo el dueño o su clan cambian esta lista.", x0 + 8, cy + 58, GRIS, false);
            }
        }
        // cs is null on the authorised tab, so only one list is ever drawn.
        if (cs != null) {
            for (int k = 0; k < cs.size(); k++) {
                JsonObject c = cs.get(k).getAsJsonObject();
                int col = k % 2, fila = k / 2;
                int lx = x0 + 8 + col * 160, ly = cy + 11 + fila * 10;
                int tengo = c.get("tengo").getAsInt();
                String n = c.get("nombre").getAsString();
                // Names wider than 92 px are cut to 88 px and get an ellipsis, so they do not run
                // into the right-aligned value.
                if (font.width(n) > 92) {
                    n = font.plainSubstrByWidth(n, 88) + "…";
                }
                g.drawString(font, n, lx, ly, tengo > 0 ? TEXTO : 0xFF4F6A58, false);
                String v = c.get("horas").getAsString() + (tengo > 0 ? "  ×" + tengo : "");
                // Right-aligned against lx + 152, inside the 160 px column.
                g.drawString(font, v, lx + 152 - font.width(v), ly, tengo > 0 ? VERDE : 0xFF4F6A58, false);
            }
        }

        // =========================================================== PIE
        // Estado del campo + aviso.
        int py = y0 + H - 46;
        g.fill(x0, py - 4, x0 + W, py - 3, BORDE);
        JsonObject campo = datos.getAsJsonObject("campo");
        String tCampo; int cCampo;
        // A missing "campo" object or a false or absent "hay" both show the placement hint.
        if (campo == null || !campo.has("hay") || !campo.get("hay").getAsBoolean()) {
            tCampo = "Sin Campo de Fuerza cerca (ponlo a menos de 8 bloques)."; cCampo = GRIS;
        } else {
            tCampo = "Campo de Fuerza: " + campo.get("estado").getAsString()
                    + " · nivel " + entero(campo, "nivel") + " · radio " + entero(campo, "radio")
                    + " · energía " + entero(campo, "energia") + "/" + entero(campo, "max");
            // Only the exact state "ACTIVO" is green; any other state is amber.
            cCampo = campo.get("estado").getAsString().equals("ACTIVO") ? VERDE : AMBAR;
        }
        // Cut to the panel's inner width so long states never overflow the frame.
        g.drawString(font, font.plainSubstrByWidth(tCampo, W - 16), x0 + 8, py, cCampo, false);

        // Bloques dañados.
        int dan = entero(datos, "danados");
        String tDan = dan > 0
                ? dan + " bloques dañados · se reparan solos tras 15 min sin daño"
                        + (texto("peor").isEmpty() ? "" : " · peor: " + texto("peor"))
                : "Sin bloques dañados.";
        g.drawString(font, font.plainSubstrByWidth(tDan, W - 16), x0 + 8, py + 11, dan > 0 ? AMBAR : GRIS, false);

        // Aviso, o una pista según el estado del motor.
        if (avisoTicks > 0) {
            // The "!" prefix set by the server decides both the colour and whether the first
            // character is dropped.
            boolean err = aviso.startsWith("!");
            String texto = err ? aviso.substring(1) : aviso;
            g.drawString(font, texto, x0 + (W - font.width(texto)) / 2, py + 24, err ? ROJO : VERDE, false);
        } else {
            String pista = on ? "Solo cae con explosivos. Los zombis no lo apagan." : "Sin combustible la base queda SIN protección.";
            g.drawString(font, pista, x0 + (W - font.width(pista)) / 2, py + 24, on ? 0xFF4F7A5E : ROJO, false);
        }
        campoNick.render(g, mx, my, pt);
    }

    /** Engranaje dentado animado; echa vapor si está encendido. */
    private void engranaje(GuiGraphics g, int cx, int cy, int r, boolean on) {
        int col = on ? VERDE : 0xFF3A5A44;
        int osc = on ? VERDE_OSC : 0xFF22352A;
        int dientes = 10;
        // Samples every 3 degrees. (k / 360 × 20) % 2 alternates every 18°, giving 10 teeth: k = 0
        // reaches r, while k = 18 gives 1.0 and stops at r - 5. The outer 6 px use the light
        // colour.
        for (int k = 0; k < 360; k += 3) {            // corona dentada
            float ang = (float) Math.toRadians(k) + giro;
            float rr = (k / 360f * dientes * 2) % 2 < 1 ? r : r - 5;
            for (float t = r - 12; t <= rr; t += 1.5f) {
                g.fill(cx + Math.round(net.minecraft.util.Mth.cos(ang) * t),
                        cy + Math.round(net.minecraft.util.Mth.sin(ang) * t),
                        cx + Math.round(net.minecraft.util.Mth.cos(ang) * t) + 2,
                        cy + Math.round(net.minecraft.util.Mth.sin(ang) * t) + 2,
                        t > r - 6 ? col : osc);
            }
        }
        for (int k = 0; k < 4; k++) {                 // 4 radios
            float ang = giro + k * (float) Math.PI / 2;
            // Spokes run from the hub edge out to r - 12, where the ring begins.
            for (int t = 5; t < r - 12; t++) {
                g.fill(cx + Math.round(net.minecraft.util.Mth.cos(ang) * t),
                        cy + Math.round(net.minecraft.util.Mth.sin(ang) * t),
                        cx + Math.round(net.minecraft.util.Mth.cos(ang) * t) + 2,
                        cy + Math.round(net.minecraft.util.Mth.sin(ang) * t) + 2, osc);
            }
        }
        g.fill(cx - 5, cy - 5, cx + 5, cy + 5, col);   // buje
        g.fill(cx - 2, cy - 2, cx + 2, cy + 2, 0xFF081009);
        // Partículas de vapor si funciona.
        if (on) {
            for (int k = 0; k < 4; k++) {
                // fase climbs 2 per tick through 0..35, and each puff is offset by 9. Alpha falls
                // from 140 toward 0 in the top byte while the square grows from 3 to 5 px.
                int fase = (tick * 2 + k * 9) % 36;
                int px = cx + r + 6 + (k % 2), py = cy - r + 4 - fase;
                g.fill(px, py, px + 3 + fase / 12, py + 3 + fase / 12,
                        ((int) (140.0f * (1 - fase / 36.0f))) << 24 | 0x9AA6A0);
            }
        }
    }

    // =========================================================================
    // Entrada
    // =========================================================================

    private static boolean enZona(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds, so a point on the right or bottom edge is outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int boton) {
        if (boton == 0) {
            int cy = y0 + 136;
            // Pestañas Combustibles / Autorizados.
            String t1 = "Combustibles";
            // The second tab's hit area is a fixed 100 px wide rather than the width of its label.
            if (my >= cy - 2 && my < cy + 11) {
                if (mx >= x0 + 8 && mx < x0 + 8 + font.width(t1)) {
                    clic(); verAut = false; return true;
                }
                if (mx >= x0 + 20 + font.width(t1) && mx < x0 + 120 + font.width(t1)) {
                    clic(); verAut = true; return true;
                }
            }
            // Pestaña Autorizados: quitar o autorizar.
            if (verAut) {
                // Uses the zones recorded by the last render, so clicks match what is currently on
                // screen.
                for (int k = 0; k < quitarZonas.size(); k++) {
                    int[] z = quitarZonas.get(k);
                    if (enZona(mx, my, z[0], z[1], 10, 10)) {
                        clic(); enviar("motor:desaut:" + quitarNicks.get(k)); return true;
                    }
                }
                // An empty field still consumes the click but sends nothing.
                if (bool("gestiona") && enZona(mx, my, x0 + 214, cy + 56, 108, 14)) {
                    String n = campoNick.getValue().trim();
                    if (!n.isEmpty()) {
                        clic(); enviar("motor:aut:" + n); campoNick.setValue("");
                    }
                    return true;
                }
            }
            // The load and area buttons are tested on either tab, after the tab-specific areas.
            if (enZona(mx, my, bCarX, bCarY, bCarW, 20)) {
                clic(); enviar("motor:cargar"); return true;
            }
            if (enZona(mx, my, bAreaX, bAreaY, bAreaW, 16)) {
                // Closing after sending also triggers removed, which sends "motor:cerrar".
                clic(); enviar("motor:area"); onClose(); return true;
            }
        }
        return super.mouseClicked(mx, my, boton);
    }

    @Override
    public boolean keyPressed(int key, int sc, int mods) {
        // Con el campo enfocado: Enter autoriza, Escape sigue cerrando y el resto va al campo.
        if (campoNick != null && campoNick.visible && campoNick.isFocused()) {
            // 257 and 335 are GLFW's Enter and keypad Enter, and 256 is Escape.
            if (key == 257 || key == 335) {
                String n = campoNick.getValue().trim();
                if (!n.isEmpty()) {
                    enviar("motor:aut:" + n);
                    campoNick.setValue("");
                }
                return true;
            }
            if (key == 256) {
                return super.keyPressed(key, sc, mods);
            }
            // Always reports the key as handled, so typing never reaches the screen's other key
            // bindings.
            return campoNick.keyPressed(key, sc, mods) || true;
        }
        return super.keyPressed(key, sc, mods);
    }

    private void clic() {
        // minecraft is null before the screen is shown, so the sound is skipped rather than
        // dereferencing it.
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1));
        }
    }
}
