// Stand-in for the game's FormattedCharSink: receives text one code point at a time with its style.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Returns false to stop the walk. */
    boolean accept(int index, Style style, int codePoint);
}
