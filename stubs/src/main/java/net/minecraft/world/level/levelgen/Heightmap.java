// Stand-in for the game's Heightmap: which blocks count when finding the top of a column.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    private Heightmap() {}

    public enum Types {
        WORLD_SURFACE,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES;

        /** Whether a block of this state stops the column scan. */
        public boolean isOpaque(BlockState s) {
            if (s.isAir()) return false;
            if (this == WORLD_SURFACE) return true;
            boolean blocks = s.isSolid() || !s.getFluidState().isEmpty();
            if (this == MOTION_BLOCKING_NO_LEAVES) return blocks && !(s.getBlock() instanceof net.minecraft.world.level.block.LeavesBlock);
            return blocks;
        }
    }
}
