// Stand-in for the game's Screen: a full-window menu with its widgets, focus, mouse and key
// handling; Minecraft.setScreen opens and closes it.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private Component tooltip;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called when the screen is shown or the window changes size. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        focused = null;
        init();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        focused = null;
        init();
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        for (Renderable r : renderables) r.render(g, mouseX, mouseY, partialTick);
    }

    /** Darkens whatever is behind the screen. */
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    /** Host side (and the game's frame): render, then the tooltip asked for during it. */
    public void renderWithTooltip(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        render(g, mouseX, mouseY, partialTick);
        if (tooltip != null) {
            g.renderTooltip(font, font.split(tooltip, Math.max(width / 2, 200)), mouseX, mouseY);
            tooltip = null;
        }
    }

    public void setTooltipForNextRenderPass(Component text) {
        tooltip = text;
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    /**
     * The game's screen also moves focus between widgets with Tab and the arrow keys, but here
     * every key other than Escape goes only to the focused widget.
     */
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(key, scanCode, modifiers);
    }

    public boolean charTyped(char c, int modifiers) {
        return focused != null && focused.charTyped(c, modifiers);
    }

    public boolean mouseClicked(double x, double y, int button) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.mouseClicked(x, y, button)) {
                setFocused(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double x, double y, int button) {
        if (button == 0) dragging = false;
        return focused != null && focused.mouseReleased(x, y, button);
    }

    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(x, y, button, dx, dy);
    }

    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (GuiEventListener child : children) {
            if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, scrollX, scrollY)) return true;
        }
        return false;
    }

    /** Runs the click action of a piece of chat text: commands go to the server. */
    public boolean handleComponentClicked(Style style) {
        // This stub acts only on run and suggest command actions and gives false for the rest. The
        // game's screen also handles link, file and copy-to-clipboard actions.
        if (style == null || style.getClickEvent() == null || minecraft == null) return false;
        ClickEvent click = style.getClickEvent();
        String v = click.getValue();
        if (click.getAction() == ClickEvent.Action.RUN_COMMAND && minecraft.player != null) {
            minecraft.player.connection.sendCommand(v.startsWith("/") ? v.substring(1) : v);
            return true;
        }
        if (click.getAction() == ClickEvent.Action.SUGGEST_COMMAND && this instanceof ChatScreen chat) {
            chat.input.setValue(v);
            return true;
        }
        return false;
    }
}
