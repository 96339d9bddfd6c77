// Stand-in for the game's BarrelBlockEntity: a barrel's 27 item slots and its pending loot table.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends RandomizableContainerBlockEntity {
    /** The type of vanilla barrels. */
    public static final BlockEntityType<BarrelBlockEntity> TYPE = new BlockEntityType<>(BarrelBlockEntity::new, Set.of());

    public BarrelBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    @Override protected Component getDefaultName() { return Component.translatable("container.barrel"); }
}
