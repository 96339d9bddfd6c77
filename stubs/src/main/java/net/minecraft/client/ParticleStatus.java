// Stand-in for the game's ParticleStatus video option values.
package net.minecraft.client;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
