// Stand-in for the game's CropBlock: a crop that grows through ages 0 to 7.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(AGE);
    }

    public int getMaxAge() { return 7; }

    /**
     * Reads AGE directly; the game's version reads getAgeProperty(), which subclasses can change.
     */
    public boolean isMaxAge(BlockState state) { return state.getValue(AGE) >= getMaxAge(); }
}
