// Stand-in for the game's GuiGraphics: draws fills and text into a java.awt BufferedImage (items
// and textures as blank squares), so the host can save the open screen and HUD as a PNG; without an
// image it paints nothing (the host's frame each tick, where only the render code has to run).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import javax.imageio.ImageIO;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;

public class GuiGraphics {
    /** Image pixels per GUI pixel in saved pictures, so small text stays readable. */
    public static final int ESCALA = 2;

    private static java.awt.Font letra;
    private static java.awt.Font letraNegrita;

    private final int ancho, alto;
    private final Graphics2D g2;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> recortes = new ArrayDeque<>();

    public GuiGraphics(BufferedImage image) {
        this.ancho = image.getWidth() / ESCALA;
        this.alto = image.getHeight() / ESCALA;
        this.g2 = image.createGraphics();
        g2.setComposite(AlphaComposite.SrcOver);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** A GUI of that size (GUI pixels) that paints nothing. */
    private GuiGraphics(int ancho, int alto) {
        this.ancho = ancho;
        this.alto = alto;
        this.g2 = null;
    }

    public int guiWidth() {
        return ancho;
    }

    public int guiHeight() {
        return alto;
    }

    public PoseStack pose() {
        return pose;
    }

    /** Base scale times the current pose (its 2D part). */
    private void aplicarPose() {
        if (g2 == null) return;
        Matrix4f m = pose.last().pose();
        AffineTransform t = AffineTransform.getScaleInstance(ESCALA, ESCALA);
        t.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        g2.setTransform(t);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0 || g2 == null) return;
        aplicarPose();
        g2.setPaint(new Color(color, true));
        g2.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        if (g2 == null) return;
        aplicarPose();
        g2.setPaint(new GradientPaint(0, y1, new Color(colorTop, true), 0, y2, new Color(colorBottom, true)));
        g2.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Drawing outside the rectangle (GUI coordinates) is dropped until disableScissor. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = new Rectangle(x1 * ESCALA, y1 * ESCALA, (x2 - x1) * ESCALA, (y2 - y1) * ESCALA);
        if (!recortes.isEmpty()) r = r.intersection(recortes.peekLast());
        recortes.addLast(r);
        if (g2 == null) return;
        g2.setTransform(new AffineTransform());
        g2.setClip(r);
    }

    public void disableScissor() {
        if (!recortes.isEmpty()) recortes.removeLast();
        if (g2 == null) return;
        g2.setTransform(new AffineTransform());
        g2.setClip(recortes.isEmpty() ? null : recortes.peekLast());
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        return drawString(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getVisualOrderText(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (shadow) texto(text, x + 1, y + 1, color, true);
        return texto(text, x, y, color, false) + (shadow ? 1 : 0);
    }

    /** Draws each character in its 6 px cell; a style colour replaces the given RGB. */
    private int texto(FormattedCharSequence text, int x, int y, int color, boolean sombra) {
        aplicarPose();
        int alfa = color & 0xFF000000;
        int[] cx = {x};
        text.accept((i, style, cp) -> {
            int rgb = color & 0xFFFFFF;
            TextColor tc = style == null ? null : style.getColor();
            if (tc != null) rgb = tc.getValue() & 0xFFFFFF;
            if (sombra) rgb = (rgb & 0xFCFCFC) >> 2;
            boolean negrita = style != null && style.isBold();
            if (g2 != null) try {
                g2.setFont(negrita ? letraNegrita() : letra());
                g2.setPaint(new Color(alfa | rgb, true));
                if (cp != ' ') g2.drawString(new String(Character.toChars(cp)), (float) cx[0], (float) y + 7);
            } catch (Throwable sinLetras) {
                // No fonts on this machine: a small box marks the character instead.
                g2.setPaint(new Color(alfa | rgb, true));
                if (cp != ' ') g2.fillRect(cx[0], y + 1, Font.ANCHO - 1, 6);
            }
            cx[0] += Font.ANCHO;
            return true;
        });
        return cx[0];
    }

    private static java.awt.Font letra() {
        if (letra == null) letra = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
        return letra;
    }

    private static java.awt.Font letraNegrita() {
        if (letraNegrita == null) letraNegrita = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, 9);
        return letraNegrita;
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    /** Textures are not loaded: a blit leaves only a faint outline of its area. */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        if (g2 == null) return;
        aplicarPose();
        g2.setPaint(new Color(0x40FFFFFF, true));
        g2.drawRect(x, y, Math.max(0, width - 1), Math.max(0, height - 1));
    }

    /** Items draw as a blank 16x16 square. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        fill(x + 1, y + 1, x + 15, y + 15, 0xA0C8C8C8);
    }

    /** The stack count in the corner, as the game shows it. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty() || stack.getCount() == 1) return;
        String n = String.valueOf(stack.getCount());
        drawString(font, n, x + 17 - font.width(n), y + 9, 0xFFFFFF, true);
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        renderTooltip(font, stack.getHoverName(), x, y);
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        renderTooltip(font, List.of(text.getVisualOrderText()), x, y);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        if (lines.isEmpty()) return;
        int w = 0;
        for (FormattedCharSequence l : lines) w = Math.max(w, font.width(l));
        int h = lines.size() * 10 - 2;
        int tx = x + 12, ty = y - 12;
        if (tx + w + 4 > guiWidth()) tx = Math.max(4, x - 16 - w);
        if (ty + h + 4 > guiHeight()) ty = guiHeight() - h - 4;
        fill(tx - 3, ty - 3, tx + w + 3, ty + h + 3, 0xF0100010);
        fill(tx - 3, ty - 3, tx + w + 3, ty - 2, 0xFF5000FF);
        for (FormattedCharSequence l : lines) {
            drawString(font, l, tx, ty, 0xFFFFFFFF, true);
            ty += 10;
        }
    }

    /** Hover texts of chat styles are not shown in the stand-in. */
    public void renderComponentHoverEffect(Font font, Style style, int x, int y) {
    }

    // ---- host side ----

    /** Draws the HUD and the open screen (mouse at mouseX, mouseY) into a new picture. */
    public static BufferedImage capture(int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        BufferedImage img = new BufferedImage(mc.getWindow().getGuiScaledWidth() * ESCALA,
                mc.getWindow().getGuiScaledHeight() * ESCALA, BufferedImage.TYPE_INT_ARGB);
        GuiGraphics g = new GuiGraphics(img);
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0xFF405060);
        frame(g, mouseX, mouseY);
        g.g2.dispose();
        return img;
    }

    /** The game's frame without pixels: the HUD layers and the open screen run their render code (mouse at
     *  mouseX, mouseY), nothing is painted. */
    public static void frame(int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        frame(new GuiGraphics(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight()), mouseX, mouseY);
    }

    private static void frame(GuiGraphics g, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        mc.gui.render(g, DeltaTracker.ZERO);
        if (mc.screen != null) mc.screen.renderWithTooltip(g, mouseX, mouseY, 0f);
    }

    /** Saves capture(mouseX, mouseY) as a PNG file (parent folders are made). */
    public static void save(File png, int mouseX, int mouseY) throws IOException {
        File dir = png.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        ImageIO.write(capture(mouseX, mouseY), "png", png);
    }
}
