// Stand-in for the game's FormattedText: text that can be walked piece by piece with the style of each piece.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

public interface FormattedText {
    FormattedText EMPTY = new FormattedText() {
        @Override
        public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
            return Optional.empty();
        }
    };

    /** Walks every piece with its style (merged over the given one); stops at the first non-empty result. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder b = new StringBuilder();
        visit((st, s) -> {
            b.append(s);
            return Optional.empty();
        }, Style.EMPTY);
        return b.toString();
    }

    static FormattedText of(String text) {
        return of(text, Style.EMPTY);
    }

    static FormattedText of(String text, Style style) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
                return consumer.accept(style.applyTo(parent), text);
            }
        };
    }

    static FormattedText composite(FormattedText... parts) {
        return composite(List.of(parts));
    }

    static FormattedText composite(List<? extends FormattedText> parts) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
                for (FormattedText p : parts) {
                    Optional<T> r = p.visit(consumer, parent);
                    if (r.isPresent()) return r;
                }
                return Optional.empty();
            }
        };
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
