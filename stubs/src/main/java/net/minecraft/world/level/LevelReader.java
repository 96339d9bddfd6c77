// Stand-in for the game's LevelReader: a readable world (blocks, heights, biomes).
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
}
