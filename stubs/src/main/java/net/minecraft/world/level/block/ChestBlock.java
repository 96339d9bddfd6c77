// Stand-in for the game's ChestBlock: a chest; only its type is asked about.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ChestBlock extends Block {
    public ChestBlock(BlockBehaviour.Properties properties) { super(properties); }
}
