// Stand-in for the game's CommandSuggestions: the chat's command completion list, asked of the command
// tree the client knows (the server's, in this one process) as a line starting with "/" is typed.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.suggestion.Suggestion;

import net.minecraft.util.FormattedCharSequence;

public class CommandSuggestions {
    private final EditBox input;
    /** The open list, or null (read by name by the mod's chat screen). */
    private SuggestionsList suggestions;
    private final List<FormattedCharSequence> commandUsage = new ArrayList<>();

    public CommandSuggestions(EditBox input) {
        this.input = input;
    }

    /** The input changed: completions for the word being typed of a command line, none otherwise. */
    public void updateCommandInfo() {
        suggestions = null;
        String v = input.getValue();
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        var yo = net.neoforged.neoforge.network.PacketDistributor.jugadorDelCliente.get();
        if (!v.startsWith("/") || server == null || yo == null) return;
        var d = server.getCommands().getDispatcher();
        List<Suggestion> l = d.getCompletionSuggestions(d.parse(v.substring(1), yo.createCommandSourceStack())).join().getList();
        if (!l.isEmpty()) suggestions = new SuggestionsList(l);
    }

    /** Tab takes the chosen completion. */
    public boolean keyPressed(int key) {
        if (key != 258 || suggestions == null) return false;
        suggestions.useSuggestion();
        return true;
    }

    public boolean mouseScrolled(double amount) {
        return false;
    }

    public class SuggestionsList {
        private final List<Suggestion> suggestionList;
        private int current;

        SuggestionsList(List<Suggestion> list) {
            this.suggestionList = list;
        }

        private void select(int i) {
            current = Math.floorMod(i, suggestionList.size());
        }

        /** Replaces the word being typed with the chosen completion. */
        private void useSuggestion() {
            String v = input.getValue();
            input.setValue(v.substring(0, Math.max(v.lastIndexOf(' '), 0) + 1) + suggestionList.get(current).getText());
            input.setCursorPosition(input.getValue().length());
            suggestions = null;
        }
    }
}
