// Stand-in for the game's Biome: the one plain biome of the stand-in world.
package net.minecraft.world.level.biome;

public class Biome {
    public static final Biome PLAINS = new Biome();
}
