// Stand-in for the game's ChatComponent: the chat lines the client shows and the lines the player
// sent, both kept in lists.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();
    private final List<String> recentChat = new ArrayList<>();

    /** Host side: a received chat line that was not cancelled. */
    public void addMessage(Component message) {
        messages.add(message);
    }

    public List<Component> getMessages() {
        return messages;
    }

    public void addRecentChat(String message) {
        if (recentChat.isEmpty() || !recentChat.getLast().equals(message)) recentChat.add(message);
    }

    public void clearMessages(boolean clearSentHistory) {
        messages.clear();
        if (clearSentHistory) recentChat.clear();
    }
}
