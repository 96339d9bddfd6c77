// Stand-in for the game's ParticleType: a kind of particle, known by its name.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    private final String name;

    public ParticleType(String name) { this.name = name; }

    public String name() { return name; }

    @Override public String toString() { return name; }
}
