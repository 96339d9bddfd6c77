// Stand-in for the game's ChatScreen: the chat input line; Enter sends the text as chat or, with a
// leading "/", as a command through the player's connection.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Up and Down don't step through the sent-message history here. The mouse wheel never scrolls the
 * chat, and the command completion list is never drawn, unlike the game's chat screen.
 */
public class ChatScreen extends Screen {
    protected EditBox input;
    private final String initial;
    private CommandSuggestions commandSuggestions;

    public ChatScreen(String initial) {
        super(Component.literal("Chat"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.literal("chat"));
        input.setMaxLength(256);
        input.setBordered(false);
        input.setValue(initial);
        addWidget(input);
        commandSuggestions = new CommandSuggestions(input);
        commandSuggestions.updateCommandInfo();
        setInitialFocus(input);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        input.render(g, mouseX, mouseY, partialTick);
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key == 257 || key == 335) {
            handleChatInput(input.getValue(), true);
            minecraft.setScreen(null);
            return true;
        }
        if (commandSuggestions.keyPressed(key)) return true;
        boolean r = super.keyPressed(key, scanCode, modifiers);
        commandSuggestions.updateCommandInfo();
        return r;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        boolean r = super.charTyped(c, modifiers);
        commandSuggestions.updateCommandInfo();
        return r;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return commandSuggestions.mouseScrolled(scrollY);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public String normalizeChatMessage(String message) {
        return message.trim().replaceAll("\\s+", " ");
    }

    public void handleChatInput(String message, boolean addToRecentChat) {
        message = normalizeChatMessage(message);
        if (message.isEmpty() || minecraft.player == null) return;
        if (addToRecentChat) minecraft.gui.getChat().addRecentChat(message);
        if (message.startsWith("/")) minecraft.player.connection.sendCommand(message.substring(1));
        else minecraft.player.connection.sendChat(message);
    }
}
