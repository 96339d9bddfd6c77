// Stand-in for the game's HorizontalDirectionalBlock: a block that faces one of four sides.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Lacks the game's rotate and mirror overrides, which turn FACING with the block.
 */
public abstract class HorizontalDirectionalBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    protected HorizontalDirectionalBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected abstract MapCodec<? extends HorizontalDirectionalBlock> codec();
}
