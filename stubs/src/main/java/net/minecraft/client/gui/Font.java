// Stand-in for the game's Font: fixed 6 px per character and 9 px lines; splits styled text into
// lines for real (the drawing itself is done by GuiGraphics).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/**
 * Every code point is six pixels wide, so a 10-character string is 60 px and split at maxWidth 100
 * allows 16 characters a line (at least one).
 */
public class Font {
    /** Width of every character, in GUI pixels. */
    public static final int ANCHO = 6;

    public final int lineHeight = 9;

    private final StringSplitter splitter = new StringSplitter();

    public int width(String text) {
        // Section-sign codes such as §c count as two characters here, so "§cHi" is 24 px, while
        // the game's Font leaves formatting codes out of the width.
        return text == null ? 0 : text.codePointCount(0, text.length()) * ANCHO;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] n = {0};
        text.accept((i, style, cp) -> {
            n[0]++;
            return true;
        });
        return n[0] * ANCHO;
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, maxWidth / ANCHO);
        if (text.codePointCount(0, text.length()) <= n) return text;
        return text.substring(0, text.offsetByCodePoints(0, n));
    }

    /** The start of a styled text that fits in the width, styles kept. */
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        List<FormattedText> partes = new ArrayList<>();
        int[] resta = {Math.max(0, maxWidth / ANCHO)};
        text.visit((style, s) -> {
            int n = s.codePointCount(0, s.length());
            if (n <= resta[0]) {
                partes.add(FormattedText.of(s, style));
                resta[0] -= n;
                return Optional.empty();
            }
            if (resta[0] > 0) partes.add(FormattedText.of(s.substring(0, s.offsetByCodePoints(0, resta[0])), style));
            return Optional.of(Boolean.TRUE);
        }, Style.EMPTY);
        return FormattedText.composite(partes);
    }

    /** Word-wraps the text into lines no wider than maxWidth; "\n" always breaks. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<int[]> cps = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.visit((style, s) -> {
            s.codePoints().forEach(cp -> {
                cps.add(new int[]{cp});
                styles.add(style);
            });
            return Optional.empty();
        }, Style.EMPTY);
        int porLinea = Math.max(1, maxWidth / ANCHO);
        List<FormattedCharSequence> lineas = new ArrayList<>();
        int inicio = 0;
        int n = cps.size();
        while (inicio < n) {
            int fin = inicio;
            int corte = -1;
            while (fin < n && fin - inicio < porLinea && cps.get(fin)[0] != '\n') {
                if (cps.get(fin)[0] == ' ') corte = fin;
                fin++;
            }
            int siguiente = fin;
            if (fin < n && cps.get(fin)[0] == '\n') {
                siguiente = fin + 1;
            } else if (fin < n && cps.get(fin)[0] == ' ') {
                siguiente = fin + 1;
            } else if (fin < n && corte > inicio) {
                fin = corte;
                siguiente = corte + 1;
            }
            lineas.add(linea(cps, styles, inicio, fin));
            inicio = siguiente;
        }
        if (lineas.isEmpty()) lineas.add(FormattedCharSequence.EMPTY);
        return lineas;
    }

    private static FormattedCharSequence linea(List<int[]> cps, List<Style> styles, int desde, int hasta) {
        int[] c = new int[hasta - desde];
        Style[] s = new Style[hasta - desde];
        for (int i = desde; i < hasta; i++) {
            c[i - desde] = cps.get(i)[0];
            s[i - desde] = styles.get(i);
        }
        return sink -> {
            for (int i = 0; i < c.length; i++) {
                if (!sink.accept(i, s[i], c[i])) return false;
            }
            return true;
        };
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** In-world text (name tags, bubbles): nothing is drawn in the stand-in. */
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text);
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
