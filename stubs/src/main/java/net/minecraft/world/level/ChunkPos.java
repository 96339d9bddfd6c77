// Stand-in for the game's ChunkPos: the x and z of a 16x16 column of blocks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos p) { this(p.getX() >> 4, p.getZ() >> 4); }

    public static long asLong(int x, int z) { return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32); }
}
