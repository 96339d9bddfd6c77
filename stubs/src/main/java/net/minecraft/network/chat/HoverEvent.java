// Stand-in for the game's HoverEvent: what hovering a piece of chat text shows (a text).
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> a) {
        return action == a ? (T) value : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent e && e.action == action && Objects.equals(e.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>();

        private Action() {
        }
    }
}
