// Stand-in for the game's SimpleParticleType: a particle kind with no options of its own.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(String name) { super(name); }

    @Override public SimpleParticleType getType() { return this; }
}
