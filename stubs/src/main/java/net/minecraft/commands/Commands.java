// Stand-in for the game's Commands: the server's Brigadier dispatcher, running a typed command line, and the node builders.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    private static final Logger LOG = LoggerFactory.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * Runs a command line (a leading '/' is dropped): it is parsed, the CommandEvent goes out on the
     * game bus (a listener may cancel it), then it runs; a syntax error goes back to the source as a failure.
     */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String linea = command.startsWith("/") ? command.substring(1) : command;
        try {
            CommandEvent ev = new CommandEvent(dispatcher.parse(linea, source));
            NeoForge.EVENT_BUS.post(ev);
            if (ev.isCanceled()) return;
            dispatcher.execute(ev.getParseResults());
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            LOG.error("Command exception: /{}", linea, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}
