// Stand-in for NeoForge's CommandEvent: a command about to run, already parsed (cancellable: it does not run).
package net.neoforged.neoforge.event;

import com.mojang.brigadier.ParseResults;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class CommandEvent extends Event implements ICancellableEvent {
    private ParseResults<CommandSourceStack> parse;

    public CommandEvent(ParseResults<CommandSourceStack> parse) {
        this.parse = parse;
    }

    public ParseResults<CommandSourceStack> getParseResults() { return parse; }

    /** A listener may swap in another parse; that one is run. */
    public void setParseResults(ParseResults<CommandSourceStack> parse) { this.parse = parse; }
}
