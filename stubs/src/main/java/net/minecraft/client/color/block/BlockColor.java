// Stand-in for the game's BlockColor: the tint of one layer of a placed block.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockColor {
    int getColor(BlockState state, BlockGetter level, BlockPos pos, int layer);
}
