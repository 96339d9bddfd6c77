// Stand-in for the game's ClientboundSetActionBarTextPacket: the action-bar text sent to a player (printed by the player's connection).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetActionBarTextPacket(Component text) implements Packet<ClientGamePacketListener> {
}
