/*
 * Shows a non-pausing radial screen of every building piece type in Piezas, each in a box on a
 * ring with a pixel sketch of its blocks. The hovered sector is recomputed every frame from the
 * mouse angle. The centre shows the hovered piece, or the one the held Plano already had. Clicking
 * a sector stores its index on the main-hand item, tells the server if it has the channel, and
 * closes the screen; clicking the central hole just closes it.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.construccion.Piezas;
import com.welvatec.core.construccion.PlanoItem;
import com.welvatec.core.red.Red;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/** Selector radial de piezas del Plano. */
public class MenuPlano extends Screen {

    /**
     * Ring radius and box size; init recomputes them from the screen height and the number of
     * pieces.
     */
    private int R = 92, W = 74, H = 46; // se ajustan al tamaño de la pantalla en init
    private int sel = -1;

    /**
     * Piece index of the held item when the screen opened, drawn with a green border; 0 if there
     * is no player.
     */
    private final int actual;

    public MenuPlano() {
        super(Component.literal("Plano"));
        Minecraft mc = Minecraft.getInstance();
        actual = mc.player != null ? PlanoItem.tipo(mc.player.getMainHandItem()) : 0;
    }

    @Override
    protected void init() {
        // For a height of 240 and eight pieces: R = 86, each piece's share of the ring is 2π·86/8
        // ≈ 67 px, minus 6 gives W = 61, and H = 38.
        R = Mth.clamp(this.height / 2 - 34, 70, 150);
        W = Mth.clamp((int) (2 * Math.PI * R / n()) - 6, 48, 74);
        H = Mth.clamp(W * 5 / 8, 34, 46);
    }

    /** No pausa el juego. */
    @Override
    public boolean isPauseScreen() { return false; }

    private int n() { return Piezas.TIPOS.size(); }

    /** Centro de la pieza i (la 0 arriba, en sentido horario). */
    private int[] centro(int i) {
        // Screen y grows downward, so starting at -π/2 puts piece 0 at the top and a growing angle
        // runs clockwise.
        double a = -Math.PI / 2 + i * 2 * Math.PI / n();
        return new int[] {
                this.width / 2 + (int) Math.round(Math.cos(a) * R),
                this.height / 2 + (int) Math.round(Math.sin(a) * R)
        };
    }

    /** Qué pieza quedó bajo el mouse, por ángulo; el hueco del centro devuelve -1. */
    private int bajoMouse(double mx, double my) {
        double dx = mx - this.width / 2.0, dy = my - this.height / 2.0;
        if (dx * dx + dy * dy < 26 * 26) return -1; // el hueco del centro
        // Sector por ángulo: una pieza, un sector.
        double a = Math.atan2(dy, dx) + Math.PI / 2; // 0 = arriba, el orden del anillo empieza ahí
        if (a < 0) a += 2 * Math.PI;
        // Rounding picks the nearest piece centre, so each sector is centred on its box. With
        // eight pieces, an angle of 350° gives 7.78, which rounds to 8, and floorMod wraps it to
        // 0.
        int i = (int) Math.round(a / (2 * Math.PI / n()));
        return Math.floorMod(i, n());
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, this.width, this.height, 0x88000000); // oscurece el mundo de fondo
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt); // fondo
        // Hover is taken during render, so the centre text follows the mouse without waiting for
        // movement events.
        sel = bajoMouse(mx, my);

        int cx = this.width / 2, cy = this.height / 2;

        // Cajas de las piezas alrededor del centro; el borde marca la apuntada y la actual.
        for (int i = 0; i < n(); i++) {
            int[] c = centro(i);
            boolean on = (i == sel), esta = (i == actual);
            int x0 = c[0] - W / 2, y0 = c[1] - H / 2;
            g.fill(x0, y0, x0 + W, y0 + H, on ? 0xE03A6EA5 : 0xC0141820);
            int borde = on ? 0xFF9FD0FF : (esta ? 0xFF6FCF4F : 0xFF3A4250);
            g.fill(x0, y0, x0 + W, y0 + 1, borde);
            g.fill(x0, y0 + H - 1, x0 + W, y0 + H, borde);
            g.fill(x0, y0, x0 + 1, y0 + H, borde);
            g.fill(x0 + W - 1, y0, x0 + W, y0 + H, borde);
            dibujo(g, i, c[0], y0 + H / 2 - 3);
            String nom = Piezas.tipo(i).nombre();
            // Names that are too long are cut to W - 8 px and end with a dot.
            if (this.font.width(nom) > W - 4) nom = this.font.plainSubstrByWidth(nom, W - 8) + ".";
            g.drawCenteredString(this.font, nom, c[0], y0 + H - 11, on ? 0xFFFFFFFF : 0xFFC8C8C8);
        }

        // CENTRO: la pieza que apunto (o la que tenía puesta) con su cantidad de palos.
        int mostrar = (sel >= 0) ? sel : actual;
        Piezas.Tipo t = Piezas.tipo(mostrar);
        g.drawCenteredString(this.font, t.nombre(), cx, cy - 10, 0xFFFFFFFF);
        g.drawCenteredString(this.font, t.bloques().size() + " palos", cx, cy + 2, 0xFFAAAAAA);
        g.drawCenteredString(this.font, "Apunta y haz clic · Esc para cerrar", cx, this.height - 22, 0xFF8A8A8A);
    }

    /** La silueta de cada pieza como dibujo a escala (cada bloque = 6 px). */
    private void dibujo(GuiGraphics g, int tipo, int cx, int cy) {
        Piezas.Tipo t = Piezas.tipo(tipo);
        String id = t.id();
        final int px = 6; // tamaño de un bloque en el menú
        for (Piezas.B b : t.bloques()) {
            int u, v;
            // Vistas: paredes, techo, puerta, ventana y tronera de frente; cimientos y pisos desde arriba; el resto de costado.
            boolean frente = id.startsWith("pared") || id.equals("techo_dos_aguas") || id.equals("puerta")
                    || id.equals("ventana") || id.equals("tronera");
            // Front view uses x and height, top view uses x and depth, and side view uses z
            // shifted by one and height; v is negated because screen y runs downward.
            if (frente) { u = b.x(); v = -b.y(); } else if (id.startsWith("cimiento") || id.startsWith("piso")) { u = b.x(); v = -b.z(); } else { u = b.z() - 1; v = -b.y(); }
            int x = cx + u * px - px / 2, y = cy + v * px - px / 2
                    + (frente || id.equals("rampa") || id.equals("escalera") ? px : 0); // vistas de frente, rampa y escalera: una fila más abajo
            // Shape 3 gets a darker wood, shapes 1 and 5 a lighter one, shape 7 dark brown, and
            // shape 8 grey bars; all other shapes use the default wood.
            int col = b.forma() == 3 ? 0xFFB08A5A : (b.forma() == 1 || b.forma() == 5 ? 0xFFD9B87A : 0xFFC9A55C);
            if (b.forma() == 7) col = 0xFF8A5A2E;
            if (b.forma() == 8) { // rayitas verticales
                for (int k = 0; k < px; k += 2) g.fill(x + k, y, x + k + 1, y + px - 1, 0xFFB0B8C0);
            } else if (b.forma() == 9) { // una franja arriba y el resto abajo, con un hueco en medio
                g.fill(x, y, x + px - 1, y + 2, col); g.fill(x, y + 4, x + px - 1, y + px - 1, col);
            } else if (b.forma() == 1) { // medio bloque: solo la mitad de abajo
                g.fill(x, y + px / 2, x + px - 1, y + px - 1, col);
            } else {
                // Each block is drawn one pixel smaller than its 6 px cell, which leaves a 1 px
                // gap between neighbours.
                g.fill(x, y, x + px - 1, y + px - 1, col);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int boton) {
        // Any mouse button counts, and the click is always consumed.
        int i = bajoMouse(mx, my);
        if (i >= 0) elegir(i); else onClose();
        return true;
    }

    private void elegir(int i) {
        Minecraft mc = Minecraft.getInstance();
        // Si el servidor tiene el canal, le aviso; el tipo se fija también en local.
        if (mc.getConnection() != null && mc.getConnection().hasChannel(Red.PlanoSel.TYPE))
            PacketDistributor.sendToServer(new Red.PlanoSel(i));
        // The item type is set locally whether or not the packet was sent, and a page-turn sound
        // confirms the choice.
        if (mc.player != null) {
            PlanoItem.fijarTipo(mc.player.getMainHandItem(), i);
            mc.player.playSound(SoundEvents.BOOK_PAGE_TURN, 0.8f, 1.2f);
        }
        onClose();
    }

}
