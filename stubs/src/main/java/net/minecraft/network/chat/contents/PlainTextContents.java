// Stand-in for the game's PlainTextContents: the literal text of a chat component.
package net.minecraft.network.chat.contents;

import java.util.Optional;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public record PlainTextContents(String text) implements ComponentContents {
    public static final PlainTextContents EMPTY = new PlainTextContents("");

    public static PlainTextContents create(String text) {
        // Null gives EMPTY in this stub, unlike the game, where null throws.
        return text == null || text.isEmpty() ? EMPTY : new PlainTextContents(text);
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return text.isEmpty() ? Optional.empty() : consumer.accept(style, text);
    }
}
