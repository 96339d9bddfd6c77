// Stand-in for the game's ParticleOptions: what a particle is; particles are not drawn here.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
