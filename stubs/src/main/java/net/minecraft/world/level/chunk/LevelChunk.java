// Stand-in for the game's LevelChunk: the block states and block entities of one 16x16 column.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() { return level; }

    public ChunkPos getPos() { return pos; }

    /** The stored state, or null where nothing was set. */
    public BlockState getStoredState(BlockPos p) { return states.get(p); }

    /** Stores a state (null or air clears the entry). */
    public void putState(BlockPos p, BlockState s) {
        if (s == null || s.isAir()) states.remove(p);
        else states.put(p.immutable(), s);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    /** The bottom y of the highest 16-block section holding a block; the level's floor when empty. */
    public int getHighestSectionPosition() {
        int top = Integer.MIN_VALUE;
        for (BlockPos p : states.keySet()) top = Math.max(top, p.getY());
        return top == Integer.MIN_VALUE ? level.getMinBuildHeight() : (top >> 4) << 4;
    }
}
