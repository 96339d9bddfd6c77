// Stand-in for the game's CommandSuggestions: the chat's command completion popup, which never
// opens in the stand-in (the fields are read by name by the mod's chat screen).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public class CommandSuggestions {
    private Object suggestions;
    private final List<FormattedCharSequence> commandUsage = new ArrayList<>();

    public boolean mouseScrolled(double amount) {
        return false;
    }
}
