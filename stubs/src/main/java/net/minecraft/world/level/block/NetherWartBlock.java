// Stand-in for the game's NetherWartBlock: nether wart, grown through ages 0 to 3.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Unlike the game's class, it never grows by itself and has no soul sand rule.
 */
public class NetherWartBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

    public NetherWartBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(AGE);
    }
}
