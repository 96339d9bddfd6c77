// Stand-in for the game's AttachedStemBlock: a melon or pumpkin stem attached to its fruit; only its type is asked about.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AttachedStemBlock extends Block {
    public AttachedStemBlock(BlockBehaviour.Properties properties) { super(properties); }
}
