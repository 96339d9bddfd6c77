// Stand-in for the game's CakeBlock: a cake; only its type is asked about.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CakeBlock extends Block {
    public CakeBlock(BlockBehaviour.Properties properties) { super(properties); }
}
