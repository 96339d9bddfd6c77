// Stand-in for the game's ClientboundSetTitlesAnimationPacket: fade-in, stay and fade-out ticks for the next title.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet<ClientGamePacketListener> {
}
