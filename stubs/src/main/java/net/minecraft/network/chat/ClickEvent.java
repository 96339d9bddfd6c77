// Stand-in for the game's ClickEvent: what clicking a piece of chat text does (run a command, open a link).
package net.minecraft.network.chat;

import java.util.Locale;
import java.util.Objects;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent e && e.action == action && Objects.equals(e.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    public enum Action {
        OPEN_URL,
        RUN_COMMAND,
        SUGGEST_COMMAND,
        COPY_TO_CLIPBOARD;

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
