// Stand-in for NeoForge's Capabilities: the item-handler capability (a block entity that is a Container exposes its slots).
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class Capabilities {
    private Capabilities() {}

    public static final class ItemHandler {
        public static final BlockCapability<IItemHandler, Direction> BLOCK = new BlockCapability<>(
                (level, pos, side) -> level.getBlockEntity(pos) instanceof Container c ? new InvWrapper(c) : null);

        private ItemHandler() {}
    }
}
