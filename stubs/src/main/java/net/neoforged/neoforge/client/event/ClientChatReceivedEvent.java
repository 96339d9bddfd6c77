// Stand-in for NeoForge's ClientChatReceivedEvent: a chat line reaching the client; cancelling it
// keeps it out of the chat.
package net.neoforged.neoforge.client.event;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private final Component message;
    private final PlayerChatMessage playerChatMessage;
    private final UUID sender;

    /** playerChatMessage and sender are null for system messages. */
    public ClientChatReceivedEvent(Component message, PlayerChatMessage playerChatMessage, UUID sender) {
        this.message = message;
        this.playerChatMessage = playerChatMessage;
        this.sender = sender;
    }

    public Component getMessage() {
        return message;
    }

    public PlayerChatMessage getPlayerChatMessage() {
        return playerChatMessage;
    }

    public UUID getSender() {
        return sender;
    }
}
