/*
 * Shows the orders notebook for one hired character, built entirely from a JSON object sent by the
 * server, and turns clicks into action strings sent back to it. Each render draws the page and
 * rebuilds the list of clickable rectangles; mouseClicked then hit-tests against whatever the last
 * render recorded, so a click only works on areas drawn in the latest frame. actualizar swaps in
 * fresh data and can start a temporary notice, which tick counts down. Every action goes out as
 * one message that prefixes the character's id.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.campamento.Oficios;
import com.welvatec.core.campamento.OrdenesPantalla;
import com.welvatec.core.red.Red;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Cuaderno de órdenes: seguir / guardia / venir + zona de trabajo por tamaño + cofre. */
public class PantallaOrdenes extends Screen {

    /**
     * Latest server data; every read goes through it, so replacing it through actualizar changes
     * what the next frame shows.
     */
    private JsonObject d;
    /**
     * Clickable rectangle in screen pixels plus the action string it sends when clicked.
     */
    private record Zona(int x, int y, int w, int h, String accion) {}
    private final List<Zona> zonas = new ArrayList<>();
    /**
     * Notebook origin plus the notice text and the ticks it has left to show.
     */
    private int x0, y0, avisoTicks; private String aviso = "";

    public PantallaOrdenes(JsonObject datos) { super(Component.literal("Órdenes")); actualizar(datos); }
    public void actualizar(JsonObject datos) {
        d = datos;
        // A notice only appears when the data carries one, and it lasts 100 ticks; updates without
        // it leave any running notice untouched.
        if (datos.has("aviso")) { aviso = datos.get("aviso").getAsString(); avisoTicks = 100; }
    }

    private static final int W = 300, H = 236;
    private static final int PAPEL  = 0xF0201A12;
    private static final int LINEA  = 0xFF3A3020;
    private static final int TINTA  = 0xFFE9DFC6;
    private static final int GRIS   = 0xFF9C9076;
    private static final int VERDE  = 0xFFA6FF3D;
    private static final int ROJO   = 0xFFFF7A6B;
    private static final int AMBAR  = 0xFFFFC267;
    private static final int CELESTE = 0xFF6ED2FF;

    /**
     * Centres the fixed 300 by 236 page; with a 1920-wide window the page starts at x 810.
     */
    @Override protected void init() { x0 = (width - W) / 2; y0 = (height - H) / 2; }
    @Override public boolean isPauseScreen() { return false; }
    @Override public void tick() { if (avisoTicks > 0) avisoTicks--; }
    /**
     * Missing keys read as the empty string, so the emptiness checks below mean the field was
     * absent.
     */
    private String s(String k) { return d.has(k) ? d.get(k).getAsString() : ""; }

    private void enviar(String a) {
        // Builds "ord:<id>:<action>", for example "ord:7:seguir"; the data must carry an integer
        // "id" or the read here fails.
        PacketDistributor.sendToServer(new Red.Accion("ord:" + d.get("id").getAsInt() + ":" + a));
    }

    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) { g.fill(0, 0, width, height, 0x88000000); }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // Cleared every frame so clicks never hit zones from an older layout, such as mineral
        // cells when the job has changed.
        zonas.clear();
        // Libreta
        g.fill(x0 - 3, y0 - 3, x0 + W + 3, y0 + H + 3, 0xFF4A3B22);
        g.fill(x0, y0, x0 + W, y0 + H, PAPEL);
        for (int ry = y0 + 30; ry < y0 + H - 4; ry += 12)
            g.fill(x0 + 6, ry, x0 + W - 6, ry + 1, 0x22E9DFC6);
        g.fill(x0 + 22, y0 + 4, x0 + 23, y0 + H - 4, 0x55FF6B5A);
        // Aro de espiral
        for (int ry = y0 + 10; ry < y0 + H - 6; ry += 14)
            g.fill(x0 + 6, ry, x0 + 14, ry + 4, 0xFF8C8C8C);

        int oficio = d.has("oficio") ? d.get("oficio").getAsInt() : 0;
        int tx = x0 + 30;
        PlayerFaceRenderer.draw(g, ContratadoRenderer.textura(
                d.has("piel") ? d.get("piel").getAsInt() : 0, s("skin")), tx, y0 + 8, 16);
        g.drawString(font, "✎ " + s("nombre"), tx + 22, y0 + 8, TINTA, false);
        // The job index is capped at the last entry of each table, so a larger value shows the
        // final icon and name.
        g.drawString(font, Oficios.ICONOS[Math.min(oficio, Oficios.ICONOS.length-1)]
                + " " + Oficios.NOMBRES[Math.min(oficio, Oficios.NOMBRES.length-1)]
                + " · " + (s("orden").equals("guardia") ? "de guardia en " + s("guardia") : "te sigue"), tx + 22, y0 + 18, GRIS, false);

        // Órdenes
        int y = y0 + 34;
        int bx = tx;
        // Each call returns the x just past the button plus a 4-pixel gap, which chains the three
        // order buttons in one row.
        bx = boton(g, bx, y, "Seguirme", VERDE, "seguir", mx, my);
        bx = boton(g, bx, y, "Quedarse aquí", CELESTE, "guardia", mx, my);
        boton(g, bx, y, "Venir a mí", AMBAR, "venir", mx, my);
        y += 22;

        // Zona por tamaño
        g.drawString(font, "Zona de trabajo", tx, y, TINTA, false);
        if (!s("zona").isEmpty()) {
            g.drawString(font, s("tam") + " · " + s("zona"), tx, y + 11, VERDE, false);
            boton(g, x0 + W - 70, y, "Borrar", ROJO, "borrarzona", mx, my);
        } else g.drawString(font, "Sin zona: trabaja alrededor de su punto.", tx, y + 11, GRIS, false);
        g.drawString(font, "Marcar: Shift + clic derecho con el cuaderno en 2 esquinas", tx, y + 22, 0xFF6F6650, false);
        y += 36;

        // Cofre
        g.drawString(font, "Cofre", tx, y, TINTA, false);
        if (!s("cofre").isEmpty()) {
            g.drawString(font, "Guarda en " + s("cofre"), tx, y + 11, VERDE, false);
            boton(g, x0 + W - 70, y, "Borrar", ROJO, "borrarcofre", mx, my);
        } else g.drawString(font, "Sin cofre: usa el más cercano.", tx, y + 11, GRIS, false);
        g.drawString(font, "Marcar: clic derecho con el cuaderno a un cofre", tx, y + 22, 0xFF6F6650, false);
        y += 36;

        // Mina: filtro de minerales que guarda + piedra y tierra
        if (oficio == 6) {
            g.drawString(font, "Mina: " + s("mina"), tx, y, TINTA, false);
            boton(g, x0 + W - 106, y - 3, "Mina nueva aquí", AMBAR, "reiniciarmina", mx, my);
            y += 13;
            g.drawString(font, "Minerales que guarda (ninguno marcado = todos):", tx, y, GRIS, false);
            y += 11;
            // Requires a "filtro" array whenever this block is shown.
            JsonArray filtro = d.getAsJsonArray("filtro");
            int col = 0;
            for (String[] m : OrdenesPantalla.MINERALES) {
                boolean on = false;
                // A mineral counts as selected when its id, m[0], appears anywhere in the filter
                // array.
                for (JsonElement e : filtro) on |= e.getAsString().equals(m[0]);
                // Cells flow left to right in three columns 86 pixels apart and rows 18 pixels
                // apart; the fifth cell (col 4) lands in column 1 of row 1.
                int cx = tx + (col % 3) * 86, cy = y + (col / 3) * 18;
                boolean sobre = mx >= cx && mx < cx + 82 && my >= cy && my < cy + 16;
                g.fill(cx, cy, cx + 82, cy + 16, on ? 0x55A6FF3D : sobre ? 0x33FFFFFF : 0x22000000);
                // m[2] holds the registry id of the item icon and m[1] the label.
                g.renderItem(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(m[2]))), cx, cy);
                g.drawString(font, m[1], cx + 18, cy + 4, on ? VERDE : TINTA, false);
                zonas.add(new Zona(cx, cy, 82, 16, "filtro:" + m[0]));
                col++;
            }
            // Leaves 56 pixels below the grid before the stone and dirt toggle.
            y += 56;
            boolean piedra = d.has("piedra") && d.get("piedra").getAsBoolean();
            boton(g, tx, y, (piedra ? "☑" : "☐") + " Guardar piedra y tierra", piedra ? VERDE : GRIS, "piedra", mx, my);
        }

        // The bottom line shows the notice while its countdown runs, then falls back to the fixed
        // hint.
        if (avisoTicks > 0)
            g.drawCenteredString(font, aviso, x0 + W / 2, y0 + H - 14, VERDE);
        else
            g.drawCenteredString(font, "Clic derecho en el suelo con el cuaderno: va ahí y se queda.", x0 + W / 2, y0 + H - 14, 0xFF6F6650);
    }

    private int boton(GuiGraphics g, int x, int y, String t, int col, String accion, int mx, int my) {
        // Width follows the label plus 5 pixels of padding on each side; height is always 14.
        int w = font.width(t) + 10;
        boolean sobre = mx >= x && mx < x + w && my >= y && my < y + 14;
        g.fill(x, y, x + w, y + 14, sobre ? 0x55FFFFFF : 0x33000000);
        // Keeps the button colour's RGB and forces a fixed alpha for the underline.
        g.fill(x, y + 13, x + w, y + 14, (col & 0xFFFFFF) | 0xAA000000);
        g.drawString(font, t, x + 5, y + 3, col, false);
        zonas.add(new Zona(x, y, w, 14, accion));
        return x + w + 4;
    }

    @Override public boolean mouseClicked(double mx, double my, int b) {
        // Only button 0 is handled, and the first zone containing the point wins; other clicks
        // fall through to the default handling.
        if (b == 0) for (Zona z : zonas)
            if (mx >= z.x && mx < z.x + z.w && my >= z.y && my < z.y + z.h) {
                if (minecraft != null)
                    minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.BOOK_PAGE_TURN, 1.0F));
                enviar(z.accion); return true;
            }
        return super.mouseClicked(mx, my, b);
    }
}
