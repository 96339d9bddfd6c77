/*
 * Edits a clan flag as a 16×11 grid of dye indices and sends it to the server as one hex digit per
 * cell. The constructor parses the grid from the opening JSON, and the same encoding goes back out
 * in guardar. Mouse and key handlers change px through pintar, balde, fill-all and deshacer, and
 * each edit first pushes a snapshot with guardarHistorial. render redraws everything each frame
 * from px and the tool state. mouseClicked repeats the pixel layout that render draws, so the two
 * must be changed together.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.red.Red;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Editor de la bandera del clan: 16×11 celdas, 16 colores de tinte, herramientas
 * lápiz, balde y espejo, historial de 40 pasos, y una previsualización que ondea.
 */
public class PantallaBandera extends Screen {

    /**
     * Panel size, cell size and the frame colours. The canvas is AN×AL cells of CELDA pixels, so
     * 176×121 on screen.
     */
    private static final int W = 300, H = 222, CELDA = 11;
    private static final int FONDO = 0xF0081009, PANEL = 0xFF0E1912, BORDE = 0xFF2E5A3C;
    private static final int VERDE = 0xFF5CFF8A, TEXTO = 0xFFD8F5E0, GRIS = 0xFF7C9A86, SEL = 0xFF16291D;
    private static final int AN = 16, AL = 11;

    private static final String[] NOMBRES = {"Blanco", "Naranja", "Magenta", "Celeste", "Amarillo", "Lima",
            "Rosa", "Gris", "Gris claro", "Cian", "Morado", "Azul", "Marrón", "Verde", "Rojo", "Negro"};

    /**
     * One dye index (0–15) per cell, row-major: cell (x, y) is at y*AN + x, so (3, 2) is 35.
     */
    private final byte[] px = new byte[AN * AL];
    /**
     * Snapshots of px taken before each edit, newest at the head; guardarHistorial caps it at 40.
     */
    private final Deque<byte[]> historial = new ArrayDeque<>();
    private final String clan;
    private int x0, y0, gx, gy;
    /**
     * Starts on palette index 15 with the pencil selected.
     */
    private int color = 15, herramienta = 0; // 0 lápiz, 1 balde
    /**
     * pintando is set only by a pencil press on the canvas and cleared on any release. cambios
     * marks unsaved edits and adds the dot to the save button.
     */
    private boolean espejo, pintando, cambios;
    private int tick;

    public PantallaBandera(JsonObject d) {
        super(Component.literal("Bandera del clan"));
        // A missing "px" key leaves the string empty, so every cell becomes 0. Characters past the
        // end of a short string also give 0.
        String s = d.has("px") ? d.get("px").getAsString() : "";
        for (int i = 0; i < px.length; i++) {
            // Character.digit returns -1 for a non-hex character, and & 0xF turns that into 15, so
            // every cell stays within 0–15.
            px[i] = (byte) (i < s.length() ? (Character.digit(s.charAt(i), 16) & 0xF) : 0);
        }
        this.clan = d.has("clan") ? d.get("clan").getAsString() : "";
    }

    /** El color de cada tinte de DyeColor. */
    static int rgb(int tinte) {
        // Masking keeps the index valid for DyeColor.byId. OR-ing the alpha byte makes the texture
        // colour opaque for fill.
        return 0xFF000000 | DyeColor.byId(tinte & 0xF).getTextureDiffuseColor();
    }

    @Override
    protected void init() {
        // Centres the panel. The canvas sits 10 px in and 28 px down, below the 19 px title bar.
        x0 = (width - W) / 2;
        y0 = (height - H) / 2;
        gx = x0 + 10;
        gy = y0 + 28;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void tick() { tick++; }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float parcial) {
        g.fill(0, 0, this.width, this.height, 0x88000000);
    }

    private boolean dentro(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float parcial) {
        super.render(g, mx, my, parcial);
        g.fill(x0 - 1, y0 - 1, x0 + W + 1, y0 + H + 1, BORDE);
        g.fill(x0, y0, x0 + W, y0 + H, FONDO);
        g.fill(x0, y0, x0 + W, y0 + 18, PANEL);
        g.fill(x0, y0 + 18, x0 + W, y0 + 19, BORDE);
        g.drawString(this.font, "⚑ BANDERA DEL CLAN", x0 + 8, y0 + 5, VERDE, false);
        g.drawString(this.font, clan, x0 + W - 8 - this.font.width(clan), y0 + 5, GRIS, false);

        // Lienzo.
        int lw = AN * CELDA, lh = AL * CELDA;
        g.fill(gx - 1, gy - 1, gx + lw + 1, gy + lh + 1, BORDE);
        for (int y = 0; y < AL; y++) {
            for (int x = 0; x < AN; x++) {
                g.fill(gx + x * CELDA, gy + y * CELDA, gx + (x + 1) * CELDA, gy + (y + 1) * CELDA, rgb(px[y * AN + x]));
            }
        }
        // Thin translucent grid lines between cells, drawn over the colours.
        for (int x = 1; x < AN; x++) g.fill(gx + x * CELDA, gy, gx + x * CELDA + 1, gy + lh, 0x22000000);
        for (int y = 1; y < AL; y++) g.fill(gx, gy + y * CELDA, gx + lw, gy + y * CELDA + 1, 0x22000000);
        // The line at lw/2 = 88 px marks the mirror axis between columns 7 and 8.
        if (espejo) g.fill(gx + lw / 2, gy, gx + lw / 2 + 1, gy + lh, 0x66FFFFFF);
        int[] c = celda(mx, my);
        if (c != null) {
            // Hover frame. With mirror on, a fainter frame marks the twin column AN-1-x.
            marco(g, gx + c[0] * CELDA, gy + c[1] * CELDA, CELDA, CELDA, 0xFFFFFFFF);
            if (espejo) marco(g, gx + (AN - 1 - c[0]) * CELDA, gy + c[1] * CELDA, CELDA, CELDA, 0x88FFFFFF);
        }

        // Vista en el poste.
        int vx = gx, vy = gy + lh + 10;
        g.drawString(this.font, "Vista", vx, vy + 4, GRIS, false);
        int px0 = vx + 30;
        g.fill(px0 - 3, vy - 4, px0 - 2, vy + 26, 0xFFB8BCC0);
        for (int x = 0; x < AN; x++) {
            // The wave amplitude grows with x/AN. Column 0 at the pole stays still, and column 15
            // swings up to 1.6*15/16 = 1.5 px.
            float ola = (float) Mth.sin((tick + parcial) * 0.15f - x * 0.5f) * 1.6f * (x / (float) AN);
            for (int y = 0; y < AL; y++) {
                int sy0 = vy + y * 2 + Math.round(ola);
                g.fill(px0 + x * 2, sy0, px0 + x * 2 + 2, sy0 + 2, rgb(px[y * AN + x]));
            }
        }

        // Paleta.
        int ox = gx + lw + 12, oy = gy;
        g.drawString(this.font, "Color", ox, oy - 10 + 0, GRIS, false);
        for (int i = 0; i < 16; i++) {
            // A 4×4 grid with a 22 px pitch. Index 5 lands at column 1, row 1: ox+22, oy+24.
            int sx = ox + (i % 4) * 22, sy = oy + 2 + (i / 4) * 22;
            g.fill(sx, sy, sx + 18, sy + 18, rgb(i));
            marco(g, sx - 1, sy - 1, 20, 20, i == color ? 0xFFFFFFFF : BORDE);
            if (i == color) marco(g, sx - 2, sy - 2, 22, 22, VERDE);
        }
        g.drawString(this.font, NOMBRES[color], ox, oy + 92, TEXTO, false);

        // Herramientas.
        int hy = oy + 106;
        boton(g, mx, my, ox, hy, 42, "Lápiz", herramienta == 0);
        boton(g, mx, my, ox + 46, hy, 42, "Balde", herramienta == 1);
        boton(g, mx, my, ox, hy + 18, 42, "Espejo", espejo);
        boton(g, mx, my, ox + 46, hy + 18, 42, "Deshacer", false);
        boton(g, mx, my, ox, hy + 36, 88, "Rellenar todo", false);

        // Pie.
        int by = y0 + H - 22;
        // The save button is always drawn in the active style.
        boton(g, mx, my, x0 + W - 98, by, 88, cambios ? "GUARDAR ●" : "GUARDAR", true);
        boton(g, mx, my, x0 + W - 190, by, 84, "Salir", false);
        g.drawString(this.font, "Der: tomar color", x0 + 10, by + 5, GRIS, false);
    }

    private void marco(GuiGraphics g, int x, int y, int w, int h, int col) {
        g.fill(x, y, x + w, y + 1, col);
        g.fill(x, y + h - 1, x + w, y + h, col);
        g.fill(x, y, x + 1, y + h, col);
        g.fill(x + w - 1, y, x + w, y + h, col);
    }

    private void boton(GuiGraphics g, int mx, int my, int x, int y, int w, String txt, boolean activo) {
        boolean hv = dentro(mx, my, x, y, w, 15);
        // Active and hovered buttons share the SEL fill; only active ones get the green frame and
        // text.
        g.fill(x, y, x + w, y + 15, activo ? SEL : hv ? SEL : PANEL);
        marco(g, x, y, w, 15, activo ? VERDE : BORDE);
        g.drawString(this.font, txt, x + (w - this.font.width(txt)) / 2, y + 4, activo ? VERDE : TEXTO, false);
    }

    /** Celda bajo el cursor, o null. */
    private int[] celda(double mx, double my) {
        // floor rather than a cast, so a point 0.5 px left of the canvas gives -1 and is rejected
        // instead of mapping to column 0.
        int x = (int) Math.floor((mx - gx) / CELDA), y = (int) Math.floor((my - gy) / CELDA);
        return (x >= 0 && x < AN && y >= 0 && y < AL) ? new int[]{x, y} : null;
    }

    private void guardarHistorial() {
        // Clones the array, so later edits to px don't change the stored snapshot. removeLast
        // drops the oldest entry.
        historial.push(px.clone());
        while (historial.size() > 40) historial.removeLast();
    }

    private void clic() {
        if (minecraft != null) minecraft.getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    private void pintar(int x, int y) {
        px[y * AN + x] = (byte) color;
        // With mirror on, column x also paints column AN-1-x, so x=3 also sets 12.
        if (espejo) px[y * AN + (AN - 1 - x)] = (byte) color;
        cambios = true;
    }

    private void balde(int x, int y) {
        byte viejo = px[y * AN + x];
        // Without this check, filled cells would still equal viejo and be pushed again forever.
        if (viejo == color) return;
        // Flood fill with an explicit stack and 4-way neighbours. Out-of-range or differently
        // coloured entries are dropped when popped rather than when pushed.
        Deque<int[]> pila = new ArrayDeque<>();
        pila.push(new int[]{x, y});
        while (!pila.isEmpty()) {
            int[] q = pila.pop();
            if (q[0] < 0 || q[0] >= AN || q[1] < 0 || q[1] >= AL || px[q[1] * AN + q[0]] != viejo) continue;
            px[q[1] * AN + q[0]] = (byte) color;
            pila.push(new int[]{q[0] + 1, q[1]});
            pila.push(new int[]{q[0] - 1, q[1]});
            pila.push(new int[]{q[0], q[1] + 1});
            pila.push(new int[]{q[0], q[1] - 1});
        }
        if (espejo) {
            int mx = AN - 1 - x;
            // The mirrored fill runs only when its seed differs from color. The nested call tries
            // to mirror back to x, which now holds color, so it stops after one level.
            if (px[y * AN + mx] != color) { int c = color; balde(mx, y); color = c; }
        }
        cambios = true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int boton) {
        int[] c = celda(mx, my);
        if (c != null) {
            // A right click on the canvas picks up that cell's colour, with no history entry.
            if (boton == 1) { // muestreo de color
                color = px[c[1] * AN + c[0]];
                clic();
                return true;
            }
            if (boton == 0) {
                // One snapshot per press. The cells painted while dragging add none, so one undo
                // reverts the whole stroke.
                guardarHistorial();
                if (herramienta == 1) balde(c[0], c[1]);
                else { pintar(c[0], c[1]); pintando = true; }
                return true;
            }
        }
        // Outside the canvas, only left clicks are hit-tested against the controls below.
        if (boton != 0) return super.mouseClicked(mx, my, boton);
        // These coordinates repeat the palette and button positions from render.
        int lw = AN * CELDA;
        int ox = gx + lw + 12, oy = gy, hy = oy + 106;
        for (int i = 0; i < 16; i++) {
            int sx = ox + (i % 4) * 22, sy = oy + 2 + (i / 4) * 22;
            if (dentro(mx, my, sx, sy, 18, 18)) { color = i; clic(); return true; }
        }
        if (dentro(mx, my, ox, hy, 42, 15)) { herramienta = 0; clic(); return true; }
        if (dentro(mx, my, ox + 46, hy, 42, 15)) { herramienta = 1; clic(); return true; }
        if (dentro(mx, my, ox, hy + 18, 42, 15)) { espejo = !espejo; clic(); return true; }
        if (dentro(mx, my, ox + 46, hy + 18, 42, 15)) { deshacer(); return true; }
        if (dentro(mx, my, ox, hy + 36, 88, 15)) {
            guardarHistorial();
            Arrays.fill(px, (byte) color);
            cambios = true;
            clic();
            return true;
        }
        int by = y0 + H - 22;
        if (dentro(mx, my, x0 + W - 98, by, 88, 15)) { guardar(); return true; }
        // Closes without sending the grid.
        if (dentro(mx, my, x0 + W - 190, by, 84, 15)) { clic(); onClose(); return true; }
        return super.mouseClicked(mx, my, boton);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int boton, double dx, double dy) {
        // Only a pencil stroke started on the canvas paints while dragging. Leaving the canvas
        // skips those cells but keeps the stroke alive.
        if (pintando && boton == 0) {
            int[] c = celda(mx, my);
            if (c != null) pintar(c[0], c[1]);
            return true;
        }
        return super.mouseDragged(mx, my, boton, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int boton) {
        pintando = false;
        return super.mouseReleased(mx, my, boton);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Ctrl+Z does the same as the Deshacer button.
        if (key == GLFW.GLFW_KEY_Z && (mods & GLFW.GLFW_MOD_CONTROL) != 0) {
            deshacer();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    private void deshacer() {
        // Does nothing when the history is empty.
        if (historial.isEmpty()) return;
        byte[] b = historial.pop();
        // Copies into the existing px array because the field is final. cambios becomes true even
        // if this returns to the saved state.
        System.arraycopy(b, 0, px, 0, px.length);
        cambios = true;
        clic();
    }

    private void guardar() {
        StringBuilder sb = new StringBuilder(px.length);
        // Each cell becomes one lowercase hex digit, 176 characters in all, the format the
        // constructor reads.
        for (byte b : px) sb.append(Character.forDigit(b & 0xF, 16));
        PacketDistributor.sendToServer(new Red.Accion("bandera:guardar:" + sb));
        cambios = false;
        onClose();
    }
}
