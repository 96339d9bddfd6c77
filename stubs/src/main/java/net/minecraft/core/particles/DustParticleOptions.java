// Stand-in for the game's DustParticleOptions: a coloured dust particle (colour and size kept).
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>("dust");

    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    @Override public ParticleType<DustParticleOptions> getType() { return DUST; }
}
