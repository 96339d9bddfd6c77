// Stand-in for the game's ChestBlockEntity: a chest's 27 item slots.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    /** The type of vanilla chests. */
    public static final BlockEntityType<ChestBlockEntity> TYPE = new BlockEntityType<>(ChestBlockEntity::new, Set.of());

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    @Override protected Component getDefaultName() { return Component.translatable("container.chest"); }
}
