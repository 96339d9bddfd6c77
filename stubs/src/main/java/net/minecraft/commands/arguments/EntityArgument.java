// Stand-in for the game's EntityArgument: a command argument naming one or more online players (name, UUID or @s/@p/@r/@a).
package net.minecraft.commands.arguments;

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

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        return c.getArgument(name, EntitySelector.class).findSinglePlayer(c.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        List<ServerPlayer> l = c.getArgument(name, EntitySelector.class).findPlayers(c.getSource());
        if (l.isEmpty()) throw new CommandSyntaxException("No player was found");
        return l;
    }

    @Override
    public EntitySelector parse(StringReader r) throws CommandSyntaxException {
        int inicio = r.getCursor();
        EntitySelector s = leer(r);
        if (single && s.variosPosibles()) {
            r.setCursor(inicio);
            throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        }
        return s;
    }

    /** A name or UUID, or '@' and one of s p r a (options in brackets are not supported). */
    static EntitySelector leer(StringReader r) throws CommandSyntaxException {
        if (r.canRead() && r.peek() == '@') {
            r.skip();
            char t = r.canRead() ? r.read() : ' ';
            if ("sprae".indexOf(t) < 0) throw new CommandSyntaxException("Unknown selector type '@" + t + "'");
            return new EntitySelector(null, t);
        }
        String n = r.readUnquotedString();
        // Any text of up to 36 characters passes here, while the game accepts a plain name only up
        // to 16 characters and longer input only as a UUID.
        if (n.isEmpty() || n.length() > 36) throw new CommandSyntaxException("Invalid name or UUID");
        return new EntitySelector(n, (char) 0);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> c, SuggestionsBuilder b) {
        List<String> opciones = new ArrayList<>();
        if (c.getSource() instanceof SharedSuggestionProvider s) opciones.addAll(s.getOnlinePlayerNames());
        opciones.add("@s");
        opciones.add("@p");
        opciones.add("@r");
        if (!single) opciones.add("@a");
        return SharedSuggestionProvider.suggest(opciones, b);
    }
}
