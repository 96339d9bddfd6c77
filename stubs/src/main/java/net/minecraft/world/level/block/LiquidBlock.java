// Stand-in for the game's LiquidBlock: a block of liquid (water or lava); only its type is asked about.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LiquidBlock extends Block {
    public LiquidBlock(BlockBehaviour.Properties properties) { super(properties); }
}
