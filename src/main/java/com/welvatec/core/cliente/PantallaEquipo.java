/*
 * Shows and edits a hired worker's sheet: a mouse-following 3D model, framed equipment and
 * inventory slots, trade, skin, name and health. Every frame `render` looks the worker up from the
 * menu's entity id, draws text and rebuilds the list of clickable buttons. `mouseClicked` and
 * `keyPressed` turn clicks and Enter presses into action strings that `enviar` sends to the
 * server. The text boxes are built in `init` from the worker's current name and skin nick. Only
 * the server changes the worker; this screen just reads the entity back on each frame.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.campamento.Contratado;
import com.welvatec.core.campamento.EquipoMenu;
import com.welvatec.core.campamento.Oficios;
import com.welvatec.core.red.Red;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Ficha del trabajador: modelo 3D, equipo, inventario, skin (pack o jugador real),
 * nombre, oficio, mochila y salud.
 */
public class PantallaEquipo extends AbstractContainerScreen<EquipoMenu> {

    private static final int FONDO = 0xF0081009, PANEL = 0xFF0E1912, BORDE = 0xFF2E5A3C;
    private static final int VERDE = 0xFFA6FF3D, TEXTO = 0xFFD8F5E0, GRIS = 0xFF7C9A86, CELESTE = 0xFF6ED2FF, ROJO = 0xFFFF8A8A, CASILLA = 0xFF050A06;
    private static final int[] COLORES = {0xFFA6FF3D, 0xFF6ED2FF, 0xFFFF8A8A, 0xFFFFD54A, 0xFFD69A5A, 0xFFC9A8FF, 0xFFFF9A3C, 0xFFB8C4CC};
    private static final String[] DESCRIPCION = {
            "Pelea con armas TaCZ. Te sigue o cuida un punto.",
            "Ordena los cofres del Puesto o de su punto.",
            "Cura a tu gente. Dale vendas o botiquines.",
            "Cosecha y replanta. D\u00e9jalo de guardia en tu granja.",
            "Tala y replanta \u00e1rboles. Necesita un hacha.",
            "Avisa hordas, bandidos e intrusos a 64 m.",
            "Cava una mina hacia donde miras o en su zona.",
            "Hace munici\u00f3n en el Puesto. Capacitarlo: $3000."};

    private EditBox nombre;
    private EditBox nick;

    public PantallaEquipo(EquipoMenu menu, Inventory inv, Component titulo) {
        super(menu, inv, titulo);
        // The size covers both columns, the model and slots on the left and the controls from
        // x+178. Label Y values of 1000 push the stock title and inventory labels out of view,
        // since `render` draws its own.
        this.imageWidth = 276;
        this.imageHeight = 214;
        this.inventoryLabelY = 1000;
        this.titleLabelY = 1000;
    }

    /**
     * Resolves the entity again on every call, so the result tracks the live entity. It returns
     * null when there is no level, the id is not loaded, or the entity is not a `Contratado`, and
     * every caller must handle that null.
     */
    Contratado npc() {
        return minecraft != null && minecraft.level != null
                && minecraft.level.getEntity(((EquipoMenu) menu).entidad) instanceof Contratado c ? c : null;
    }

    @Override
    protected void init() {
        super.init();
        Contratado c = npc();
        // `init` runs again when the window is resized, so both boxes go back to the worker's
        // stored values and unsent typing is lost. If the worker is missing, the name box starts
        // empty and the nick box shows its hint.
        nombre = new EditBox(font, leftPos + 178, topPos + 20, 90, 14, Component.literal("Nombre"));
        nombre.setMaxLength(16);
        nombre.setValue(c != null ? c.apellido() : "");
        addRenderableWidget(nombre);
        nick = new EditBox(font, leftPos + 178, topPos + 120, 90, 14, Component.literal("Nick"));
        nick.setMaxLength(16);
        nick.setHint(Component.literal("Nick de jugador").withStyle(ChatFormatting.DARK_GRAY));
        if (c != null) nick.setValue(c.skinNick());
        addRenderableWidget(nick);
    }

    private void enviar(String accion) {
        // Messages take the form "npc:<entity id>:<action>". For example, entity 42 with "piel:+"
        // sends "npc:42:piel:+".
        PacketDistributor.sendToServer(new Red.Accion("npc:" + ((EquipoMenu) menu).entidad + ":" + accion));
    }

    private void clic() {
        if (minecraft != null)
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mx, int my) {
        int x = leftPos, y = topPos;
        g.fill(x + 2, y - 1, x + imageWidth - 2, y + imageHeight + 1, BORDE);
        g.fill(x - 1, y + 2, x + imageWidth + 1, y + imageHeight - 2, BORDE);
        g.fill(x + 2, y, x + imageWidth - 2, y + imageHeight, FONDO);
        g.fill(x, y + 2, x + imageWidth, y + imageHeight - 2, FONDO);

        // Modelo 3D del trabajador, sigue al ratón.
        g.fill(x + 27, y + 8, x + 77, y + 90, PANEL);
        Contratado c = npc();
        if (c != null)
            InventoryScreen.renderEntityInInventoryFollowsMouse(g, x + 27, y + 8, x + 77, y + 90, 32, 0.0625f, mx, my, c);

        for (Slot s : ((EquipoMenu) menu).slots) {
            // Menu slots with index below 15 get the lighter border, and the rest, such as player
            // inventory slots, get the darker one.
            int borde = s.index < 15 ? 0xFF1E3A26 : 0xFF17241B;
            g.fill(x + s.x - 1, y + s.y - 1, x + s.x + 17, y + s.y + 17, borde);
            g.fill(x + s.x, y + s.y, x + s.x + 16, y + s.y + 16, CASILLA);
        }
        g.fill(x + 176, y + 6, x + 177, y + 120, BORDE);
    }

    private record Zona(int x, int y, int w, int h, String accion) {}

    /**
     * This list is filled by `boton` while drawing and read by `mouseClicked`. So clicks only hit
     * buttons drawn in the last frame, and when the worker is missing there are no buttons at all.
     */
    private final List<Zona> zonas = new ArrayList<>();

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // The list is cleared before drawing so the buttons from the last frame are not kept
        // alongside the new ones.
        zonas.clear();
        super.render(g, mx, my, partialTick);
        int x = leftPos, y = topPos;
        Contratado c = npc();
        g.drawString(font, "Arma", x + 99, y + 58, GRIS, false);
        g.drawString(font, "Mano izq.", x + 99, y + 76, GRIS, false);
        g.drawString(font, "Mochila \u00b7 munici\u00f3n, comida, vendas", x + 8, y + 92, GRIS, false);
        g.drawString(font, "Tu inventario", x + 8, y + 122, GRIS, false);
        if (c == null) { renderTooltip(g, mx, my); return; }

        g.drawString(font, "Nombre (Enter)", x + 178, y + 8, GRIS, false);

        // The trade index is clamped to the last name. With 8 names, a trade of 10 shows entry 7.
        // `DESCRIPCION` and `COLORES` are read with this same index.
        int of = Math.min(Oficios.NOMBRES.length - 1, c.oficio());
        int total = Oficios.NOMBRES.length;
        g.drawString(font, "Oficio", x + 178, y + 38, GRIS, false);
        // `floorMod` wraps the arrows around. With 8 trades, ◀ at trade 0 sends "oficio:7", and ▶
        // at trade 7 sends "oficio:0".
        boton(g, x + 178, y + 48, 16, "\u25c0", "oficio:" + Math.floorMod(of - 1, total), mx, my);
        String on = Oficios.ICONOS[of] + " " + Oficios.NOMBRES[of];
        g.drawString(font, on, x + 223 - font.width(on) / 2, y + 51, COLORES[of], false);
        boton(g, x + 252, y + 48, 16, "\u25b6", "oficio:" + Math.floorMod(of + 1, total), mx, my);
        int dy = y + 66;
        for (FormattedCharSequence linea :
                font.split(Component.literal(DESCRIPCION[of]), 90)) {
            g.drawString(font, linea, x + 178, dy, GRIS, false);
            dy += 9;
        }

        g.drawString(font, "Skin", x + 178, y + 92, GRIS, false);
        boton(g, x + 178, y + 102, 16, "\u25c0", "piel:-", mx, my);
        // Pack skins show as 1-based, so skin 0 reads "1/24". Any non-empty player nick replaces
        // this with "jugador".
        String n = c.skinNick().isEmpty() ? (c.piel() + 1) + "/24" : "jugador";
        g.drawString(font, n, x + 223 - font.width(n) / 2, y + 105, TEXTO, false);
        boton(g, x + 252, y + 102, 16, "\u25b6", "piel:+", mx, my);

        int sy = y + 148;
        g.drawString(font, "\u2665 " + Math.round(c.getHealth()) + "/" + Math.round(c.getMaxHealth()),
                x + 178, sy, c.herido() ? ROJO : TEXTO, false);
        g.drawString(font, c.herido() ? "\u271a herido" : "listo",
                x + 230, sy, c.herido() ? ROJO : VERDE, false);
        g.drawString(font, "Shift+clic: mover r\u00e1pido", x + 178, sy + 14, 0xFF4F7A5E, false);
        g.drawString(font, "Etiqueta: renombrar", x + 178, sy + 26, 0xFF4F7A5E, false);
        // The name is cut to 92 pixels so it stays inside the right column.
        g.drawString(font, font.plainSubstrByWidth(c.getName().getString(), 92), x + 178, sy + 40,
                COLORES[Math.min(COLORES.length - 1, c.oficio())], false);
        renderTooltip(g, mx, my);
    }

    private void boton(GuiGraphics g, int x, int y, int w, String t, String accion, int mx, int my) {
        // The hit test is half-open and the height is always 14, which matches the `Zona` that
        // `boton` records.
        boolean sobre = mx >= x && mx < x + w && my >= y && my < y + 14;
        g.fill(x, y, x + w, y + 14, sobre ? 0xFF22382A : PANEL);
        g.fill(x, y + 13, x + w, y + 14, BORDE);
        g.drawString(font, t, x + (w - font.width(t)) / 2, y + 3, TEXTO, false);
        zonas.add(new Zona(x, y, w, 14, accion));
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        // las etiquetas las pinta render(): aquí no, o se duplican.
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is checked, and the first matching button takes the click. Other
        // clicks, including slot clicks, go to the container screen.
        if (button == 0)
            for (Zona z : zonas)
                if (mx >= z.x && mx < z.x + z.w && my >= z.y && my < z.y + z.h) {
                    clic();
                    enviar(z.accion);
                    return true;
                }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int sc, int mods) {
        // While a box has focus, every key except Escape goes to the box, so typing never reaches
        // the container screen's own key handling.
        for (EditBox e : new EditBox[]{nombre, nick}) {
            if (e != null && e.isFocused()) {
                // Enter and keypad Enter send the trimmed text with the "nombre:" or
                // "pieljugador:" prefix. A blank value sends nothing, but the box still loses
                // focus.
                if (key == 257 || key == 335) {
                    String v = e.getValue().trim();
                    if (!v.isEmpty()) {
                        clic();
                        enviar((e == nombre ? "nombre:" : "pieljugador:") + v);
                    }
                    e.setFocused(false);
                    return true;
                }
                // Escape is not consumed, so it falls through to `super` and closes the screen
                // even while a box has focus.
                if (key != 256) {
                    e.keyPressed(key, sc, mods);
                    return true;
                }
            }
        }
        return super.keyPressed(key, sc, mods);
    }
}
