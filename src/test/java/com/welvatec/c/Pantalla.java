package com.welvatec.c;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.welvatec.Arranque;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.fml.loading.FMLPaths;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/** Looks at the open screen as a player does: what text is drawn where, a PNG of it, a click on a label. */
final class Pantalla {
    private Pantalla() {}

    record Texto(String s, int x, int y) {}

    /** A GuiGraphics that also notes every string drawn, at its place on screen. */
    private static final class Lectora extends GuiGraphics {
        final List<Texto> textos = new ArrayList<>();

        Lectora(BufferedImage img) { super(img); }

        @Override
        public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
            StringBuilder b = new StringBuilder();
            text.accept((i, st, cp) -> { b.appendCodePoint(cp); return true; });
            Matrix4f m = pose().last().pose();
            textos.add(new Texto(b.toString(), Math.round(m.m00() * x + m.m30()), Math.round(m.m11() * y + m.m31())));
            return super.drawString(font, text, x, y, color, shadow);
        }
    }

    /** Renders the open screen with the mouse at mx,my and gives the texts drawn. */
    static List<Texto> leer(int mx, int my) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen == null) throw new AssertionError("no hay pantalla abierta");
        Lectora g = new Lectora(new BufferedImage(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(), BufferedImage.TYPE_INT_ARGB));
        mc.screen.renderWithTooltip(g, mx, my, 0f);
        return g.textos;
    }

    /** All the text on the open screen, one string. */
    static String texto() {
        StringBuilder b = new StringBuilder();
        for (Texto t : leer(-1, -1)) b.append(t.s()).append(" | ");
        return b.toString();
    }

    /** Moves the mouse onto the first label containing {@code etiqueta} (the n-th with n>0) and clicks it. */
    static void clic(String etiqueta, int n) {
        List<Texto> l = leer(-1, -1).stream().filter(t -> t.s().contains(etiqueta)).toList();
        if (l.size() <= n) throw new AssertionError("no está «" + etiqueta + "» en: " + texto());
        Texto t = l.get(n);
        leer(t.x() + 2, t.y() + 3);
        Arranque.host().clic(t.x() + 2, t.y() + 3);
    }

    static void clic(String etiqueta) { clic(etiqueta, 0); }

    /** Saves the open screen as run/c/<nombre>.png. */
    static File captura(String nombre) throws Exception {
        File f = FMLPaths.GAMEDIR.get().resolve("c").resolve(nombre + ".png").toFile();
        Arranque.host().captura(f);
        return f;
    }
}
