// Stand-in for the game's GuiEventListener: something on a screen that takes mouse and keys.
package net.minecraft.client.gui.components.events;

/**
 * Only part of the game's listener methods are declared here. For example, `keyReleased` and
 * `mouseMoved` are absent.
 */
public interface GuiEventListener {
    default boolean mouseClicked(double x, double y, int button) {
        return false;
    }

    default boolean mouseReleased(double x, double y, int button) {
        return false;
    }

    default boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return false;
    }

    default boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return false;
    }

    default boolean keyPressed(int key, int scanCode, int modifiers) {
        return false;
    }

    default boolean charTyped(char c, int modifiers) {
        return false;
    }

    default boolean isMouseOver(double x, double y) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
