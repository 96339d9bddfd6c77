// Stand-in for the game's StringSplitter: finds the style under a horizontal position in a line.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    public Style componentStyleAtWidth(FormattedCharSequence text, int x) {
        Style[] found = {null};
        int[] pos = {0};
        text.accept((i, style, cp) -> {
            pos[0] += Font.ANCHO;
            if (pos[0] > x) {
                found[0] = style;
                return false;
            }
            return true;
        });
        return found[0];
    }
}
