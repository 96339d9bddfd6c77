// Stand-in for the game's ComponentContents: what a chat component itself holds (plain text or a translation key).
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
