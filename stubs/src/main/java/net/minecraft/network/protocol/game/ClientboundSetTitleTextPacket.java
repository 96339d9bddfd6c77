// Stand-in for the game's ClientboundSetTitleTextPacket: the title sent to a player (printed by the player's connection).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
}
