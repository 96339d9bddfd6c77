// Stand-in for the game's SharedSuggestionProvider: what a command source offers for suggestions, and the helpers that fill a SuggestionsBuilder.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    /** Suggests each option that matches what is typed so far (from its start or from the start of a word in it). */
    static CompletableFuture<Suggestions> suggest(Iterable<String> options, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String o : options) if (matches(typed, o.toLowerCase(Locale.ROOT))) builder.suggest(o);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> options, SuggestionsBuilder builder) {
        return suggest((Iterable<String>) options::iterator, builder);
    }

    static CompletableFuture<Suggestions> suggest(String[] options, SuggestionsBuilder builder) {
        return suggest(Arrays.asList(options), builder);
    }

    private static boolean matches(String typed, String option) {
        if (option.startsWith(typed)) return true;
        for (int i = 0; i < option.length(); i++) {
            char c = option.charAt(i);
            if ((c == '_' || c == '-' || c == '.' || c == ':' || c == '/') && option.startsWith(typed, i + 1)) return true;
        }
        return false;
    }
}
