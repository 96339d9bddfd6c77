// Stand-in for the game's LevelAccessor: a world that can also be written to.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}
