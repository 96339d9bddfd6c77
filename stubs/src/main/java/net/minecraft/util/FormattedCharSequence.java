// Stand-in for the game's FormattedCharSequence: styled text handed out one code point at a time (for drawing and measuring).
package net.minecraft.util;

import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    /** Feeds every code point to the sink; false when the sink stopped the walk. */
    boolean accept(FormattedCharSink sink);

    /** Also reads the legacy codes "§x" in the text, as the game's text reader does: a colour or format applies to what follows, §r goes back to the given style. */
    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            Style st = style;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (cp == '\u00a7' && i + 1 < text.length()) {
                    ChatFormatting f = ChatFormatting.getByCode(text.charAt(i + 1));
                    if (f != null) st = f == ChatFormatting.RESET ? style : st.applyFormat(f);
                    i += 2;
                    continue;
                }
                if (!sink.accept(i, st, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        if (parts.isEmpty()) return EMPTY;
        if (parts.size() == 1) return parts.get(0);
        return sink -> {
            for (FormattedCharSequence p : parts) if (!p.accept(sink)) return false;
            return true;
        };
    }
}
