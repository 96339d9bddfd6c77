// Stand-in for the game's PlayerChatMessage: a player's chat line as sent, with its sender and time.
package net.minecraft.network.chat;

import java.time.Instant;
import java.util.UUID;

public record PlayerChatMessage(UUID sender, String signedContent, Instant timeStamp) {
}
