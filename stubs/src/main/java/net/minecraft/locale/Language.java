// Stand-in for the game's Language: turns styled text into a drawable character sequence.
package net.minecraft.locale;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    private static final Language INSTANCE = new Language();

    public static Language getInstance() {
        return INSTANCE;
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        List<FormattedCharSequence> partes = new ArrayList<>();
        text.visit((style, s) -> {
            partes.add(FormattedCharSequence.forward(s, style));
            return Optional.empty();
        }, Style.EMPTY);
        return sink -> {
            for (FormattedCharSequence p : partes) {
                if (!p.accept(sink)) return false;
            }
            return true;
        };
    }
}
