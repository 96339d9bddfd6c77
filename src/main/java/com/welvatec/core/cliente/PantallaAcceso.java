/*
 * Shows the password screen that the server opens and feeds. The constructor and datos read the
 * server's JSON for mode, name and error. init builds one masked field for login or two for
 * registration. render draws the panel each frame and records clickable zones that mouseClicked
 * reads. enviar sends the password and blocks further sends until datos reports an error. Esc
 * cannot close the screen, so it ends when the server replaces it or the exit link disconnects.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.red.Red;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Acceso con contraseña: panel de consola con borde verde, todo en la fuente de terminal.
 * Maneja el REGISTRO (dos entradas) y el LOGIN (una), según el modo que manda el servidor.
 *
 * <p>Auto-acceso de desarrollo: si existe {@code WELVATEC_AUTOCLAVE} en el entorno, tras unos segundos
 * escribe esa clave en los campos y la envía.</p>
 */
public class PantallaAcceso extends Screen {

    private static final int FONDO = 0xF00A0F0C, PANEL = 0xFF0F1A13, BORDE = 0xFF2E5A3C;
    private static final int VERDE = 0xFF5CFF8A, TEXTO = 0xFFC8E6D0, TENUE = 0xFF6F8F78;
    private static final int AMBAR = 0xFFFFC24D, ROJO = 0xFFFF6B6B;
    private static final ResourceLocation FUENTE =
            ResourceLocation.fromNamespaceAndPath("clubzcore", "terminal");

    private boolean registro;
    private String nombre = "";
    private String error;
    private boolean esperando;

    private EditBox clave;
    private EditBox repetir;

    private int x0, y0, w, h;
    /**
     * Each entry holds x1, y1, x2, y2 and a Runnable. The list is rebuilt every frame, so clicks
     * use the zones of the last drawn frame.
     */
    private final List<Object[]> zonas = new ArrayList<>();

    public PantallaAcceso(String json) {
        super(Component.literal("Club Z"));
        datos(json);
    }

    /** El servidor dice qué modo va y si hubo error. */
    public void datos(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        boolean antes = registro;
        // A missing modo counts as login, and so does any value other than registro.
        registro = "registro".equals(o.has("modo") ? o.get("modo").getAsString() : "login");
        nombre = o.has("nombre") ? o.get("nombre").getAsString() : "";
        if (o.has("error")) {
            error = o.get("error").getAsString();
            esperando = false;
            // An error empties both fields and re-enables sending, so the user retypes from
            // scratch.
            if (clave != null) clave.setValue("");
            if (repetir != null) repetir.setValue("");
            if (clave != null) setFocused(clave);
        }
        // clave is null until init has run, so the first call from the constructor never rebuilds.
        // Later, a mode switch rebuilds the widgets so the second field appears or disappears.
        if (antes != registro && clave != null) rebuildWidgets();
    }

    private static Component c(String s) {
        return Component.literal(s).withStyle(st -> st.withFont(FUENTE));
    }

    private void t(GuiGraphics g, String s, int x, int y, int col) {
        g.drawString(font, c(s), x, y, col, false);
    }

    private int ancho(String s) {
        return font.width(c(s));
    }

    private EditBox campo(int y) {
        EditBox e = new EditBox(font, x0 + 20, y, w - 40, 18, Component.literal("clave"));
        e.setMaxLength(72);
        e.setBordered(false);
        e.setTextColor(VERDE);
        // The field shows one asterisk per character, while getValue keeps the real text.
        e.setFormatter((s, i) -> FormattedCharSequence.forward("*".repeat(s.length()), Style.EMPTY));
        return e;
    }

    @Override
    protected void init() {
        // Panel width is at most 280 and leaves 10 pixels on each side on narrow screens; for
        // example, a screen 240 wide gives w 220 and x0 10.
        w = Math.min(280, width - 20);
        h = registro ? 200 : 168;
        x0 = (width - w) / 2;
        y0 = (height - h) / 2;
        // These y values are provisional, because caja moves each field into its box every frame.
        clave = campo(y0 + 78);
        addRenderableWidget(clave);
        repetir = null;
        if (registro) {
            repetir = campo(y0 + 114);
            addRenderableWidget(repetir);
        }
        setInitialFocus(clave);
    }

    private void enviar() {
        // esperando stops a second send while the server has not answered.
        if (esperando || clave == null) return;
        String a = clave.getValue();
        if (a.isEmpty()) {
            error = "Escribe tu clave.";
            return;
        }
        if (registro && (repetir == null || repetir.getValue().isEmpty())) {
            error = "Repite la clave abajo.";
            setFocused(repetir);
            return;
        }
        esperando = true;
        error = null;
        if (minecraft != null && minecraft.getConnection() != null) {
            // Registration sends the repeated text as the second value, and login sends an empty
            // string.
            PacketDistributor.sendToServer(new Red.Clave(a, registro ? repetir.getValue() : ""));
        }
    }

    /**
     * Set when the screen object is created and reset after each automatic attempt, so attempts
     * come at most every four seconds.
     */
    private long abierta = Util.getMillis();

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        zonas.clear();

        // AUTO-ACCESO DE DESARROLLO: si el entorno trae una clave, se entra sola a los cuatro segundos
        String auto = System.getenv("WELVATEC_AUTOCLAVE");
        // Fires only when the field is empty, which is true again after an error clears it.
        if (auto != null && !esperando && Util.getMillis() - abierta > 4000
                && clave != null && clave.getValue().isEmpty()) {
            clave.setValue(auto);
            if (repetir != null) repetir.setValue(auto);
            enviar();
            abierta = Util.getMillis();
        }

        // velo oscuro sobre toda la pantalla
        g.fill(0, 0, width, height, 0xE0050806);

        // PANEL de consola
        g.fill(x0, y0, x0 + w, y0 + h, FONDO);
        marco(g, x0, y0, x0 + w, y0 + h, BORDE);
        marco(g, x0 - 2, y0 - 2, x0 + w + 2, y0 + h + 2, 0x552E5A3C);

        // BARRA superior con título
        g.fill(x0 + 1, y0 + 1, x0 + w - 1, y0 + 17, PANEL);
        // Flips every 500 ms, giving a blinking underscore.
        boolean cursor = (Util.getMillis() / 500) % 2 == 0;
        t(g, "> CLUB Z · ACCESO" + (cursor ? "_" : ""), x0 + 8, y0 + 5, VERDE);
        g.fill(x0 + 1, y0 + 17, x0 + w - 1, y0 + 18, BORDE);

        int y = y0 + 28;
        t(g, (registro ? "BIENVENIDO, " : "HOLA DE NUEVO, ") + nombre.toUpperCase(), x0 + 20, y, AMBAR);
        y += 14;

        String txt = registro
                ? "Crea una clave para proteger tu personaje. La pedirá cada vez que entres desde otro lugar."
                : "Escribe tu clave para entrar al servidor.";
        for (FormattedCharSequence l : font.split(c(txt), w - 40)) {
            g.drawString(font, l, x0 + 20, y, TENUE, false);
            y += 10;
        }

        caja(g, "CLAVE", clave, y0 + 64);
        if (registro) caja(g, "REPITE LA CLAVE", repetir, y0 + 100);

        // BOTÓN
        int by = y0 + h - 50;
        boolean hv = !esperando && dentro(mx, my, x0 + 20, by, x0 + w - 20, by + 20);
        g.fill(x0 + 20, by, x0 + w - 20, by + 20, hv ? 0xFF1E3A27 : PANEL);
        marco(g, x0 + 20, by, x0 + w - 20, by + 20, hv ? VERDE : BORDE);
        String b = esperando ? "COMPROBANDO..." : (registro ? "CREAR CUENTA" : "ENTRAR");
        t(g, b, x0 + (w - ancho(b)) / 2, by + 6, esperando ? TENUE : VERDE);
        // The button zone is registered even while waiting; enviar ignores the click then.
        zonas.add(new Object[]{x0 + 20, by, x0 + w - 20, by + 20, (Runnable) this::enviar});

        // "salir" sin entrar
        String salir = "Salir del servidor";
        int sx = x0 + w - 20 - ancho(salir);
        int sy = y0 + h - 20;
        boolean hs = dentro(mx, my, sx, sy - 2, sx + ancho(salir), sy + 10);
        t(g, salir, sx, sy, hs ? ROJO : TENUE);
        zonas.add(new Object[]{sx, sy - 2, sx + ancho(salir), sy + 10, (Runnable) () -> {
            if (minecraft != null && minecraft.getConnection() != null) {
                minecraft.getConnection().getConnection()
                        .disconnect(Component.literal("Saliste"));
            }
        }});

        // error / nota
        if (error != null) {
            t(g, error, x0 + 20, y0 + h - 20, ROJO);
        } else {
            t(g, "No compartas tu clave con nadie.", x0 + 20, y0 + h - 20, 0xFF4A6653);
        }

        // Widgets are drawn after the panel so the fields sit on top of their boxes. The scanlines
        // come afterwards, so they cover the fields as well.
        super.render(g, mx, my, pt);

        // SCANLINES sutiles
        for (int yy = y0 + 1; yy < y0 + h - 1; yy += 3) {
            g.fill(x0 + 1, yy, x0 + w - 1, yy + 1, 0x0D000000);
        }
    }

    private void caja(GuiGraphics g, String etiqueta, EditBox e, int y) {
        t(g, etiqueta, x0 + 20, y, TENUE);
        boolean foco = e != null && e.isFocused();
        g.fill(x0 + 16, y + 10, x0 + w - 16, y + 28, 0xFF07100A);
        marco(g, x0 + 16, y + 10, x0 + w - 16, y + 28, foco ? VERDE : BORDE);
        // Placing the field 5 pixels below the top of its label row every frame keeps it aligned;
        // the password box at y0 + 64 puts the field at y0 + 79.
        if (e != null) e.setY(y + 15);
    }

    private static boolean dentro(double mx, double my, int x1, int y1, int x2, int y2) {
        return mx >= x1 && mx < x2 && my >= y1 && my < y2;
    }

    private void marco(GuiGraphics g, int x1, int y1, int x2, int y2, int c) {
        g.fill(x1, y1, x2, y1 + 1, c);
        g.fill(x1, y2 - 1, x2, y2, c);
        g.fill(x1, y1, x1 + 1, y2, c);
        g.fill(x2 - 1, y1, x2, y2, c);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // sin fondo de mundo: ya lo tapa el velo
    }

    @Override
    public boolean mouseClicked(double mx, double my, int boton) {
        if (boton == 0) {
            for (Object[] z : zonas) {
                // The first zone that contains the point runs and consumes the click. Clicks
                // outside every zone fall through to the widgets.
                if (dentro(mx, my, (int) z[0], (int) z[1], (int) z[2], (int) z[3])) {
                    ((Runnable) z[4]).run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, boton);
    }

    @Override
    public boolean keyPressed(int key, int sc, int mods) {
        // intro envía; en el REGISTRO, intro primero salta al segundo campo si está vacío
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (registro && getFocused() == clave && repetir != null && repetir.getValue().isEmpty()) {
                setFocused(repetir);
            } else {
                enviar();
            }
            return true;
        }
        // tab (solo en registro) entre los campos
        if (key == GLFW.GLFW_KEY_TAB && registro && repetir != null) {
            // From any focus other than clave, Tab goes to clave.
            setFocused(getFocused() == clave ? repetir : clave);
            return true;
        }
        return super.keyPressed(key, sc, mods);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the screen is open.
        return false;
    }
}
