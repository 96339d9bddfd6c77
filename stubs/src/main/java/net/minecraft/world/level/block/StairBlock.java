// Stand-in for the game's StairBlock: a stair with facing and half, made after a base block state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;

public class StairBlock extends Block implements SimpleWaterloggedBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;

    private final BlockState base;

    public StairBlock(BlockState base, BlockBehaviour.Properties properties) {
        super(properties);
        this.base = base;
        registerDefaultState(defaultBlockState().setValue(HALF, Half.BOTTOM).setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // No SHAPE property; the game's StairBlock also has SHAPE for corner stairs.
        b.add(FACING, HALF, BlockStateProperties.WATERLOGGED);
    }
}
