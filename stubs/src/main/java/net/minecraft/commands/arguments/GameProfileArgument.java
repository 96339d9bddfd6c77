// Stand-in for the game's GameProfileArgument: a command argument naming player profiles, online or known from the profile cache.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    public static GameProfileArgument gameProfile() {
        return new GameProfileArgument();
    }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        return c.getArgument(name, Result.class).getNames(c.getSource());
    }

    @Override
    public Result parse(StringReader r) throws CommandSyntaxException {
        EntitySelector sel = EntityArgument.leer(r);
        return source -> {
            List<GameProfile> l = new ArrayList<>();
            for (ServerPlayer p : sel.findPlayers(source)) l.add(p.getGameProfile());
            if (l.isEmpty() && !sel.variosPosibles()) {
                // a name that is not online: the profile cache knows everyone who has joined
                if (sel.nombre() != null) source.getServer().getProfileCache().get(sel.nombre()).ifPresent(l::add);
            }
            if (l.isEmpty()) throw new CommandSyntaxException("That player does not exist");
            return l;
        };
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> c, SuggestionsBuilder b) {
        // Only online player names are suggested in this stub, while the game's argument also
        // suggests @ selectors through its selector parser.
        if (c.getSource() instanceof SharedSuggestionProvider s) return SharedSuggestionProvider.suggest(s.getOnlinePlayerNames(), b);
        return Suggestions.empty();
    }

    /** The parsed argument, resolved to profiles when the command runs. */
    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }
}
