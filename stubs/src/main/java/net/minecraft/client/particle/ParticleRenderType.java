// Stand-in for the game's ParticleRenderType: how a group of particles is drawn.
package net.minecraft.client.particle;

public interface ParticleRenderType {
}
