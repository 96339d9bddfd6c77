// Stand-in for NeoForge's BlockCapability: a kind of access a block offers (e.g. its items); knows how to get it at a position.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class BlockCapability<T, C> {
    /** How the capability is found at a position of a level (null when the block has none). */
    public interface Lookup<T, C> {
        T find(Level level, BlockPos pos, C context);
    }

    private final Lookup<T, C> lookup;

    BlockCapability(Lookup<T, C> lookup) {
        this.lookup = lookup;
    }

    /** What Level.getCapability answers. */
    public T getCapability(Level level, BlockPos pos, C context) { return lookup.find(level, pos, context); }
}
