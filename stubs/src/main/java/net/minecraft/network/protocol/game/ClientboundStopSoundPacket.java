// Stand-in for the game's ClientboundStopSoundPacket: stops a named sound for one player (kept as values).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public record ClientboundStopSoundPacket(ResourceLocation name, SoundSource source) implements Packet<ClientGamePacketListener> {
}
