// Stand-in for NeoForge's RegisterColorHandlersEvent: tint functions for items and blocks, kept in maps.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public static class Item extends RegisterColorHandlersEvent {
        /** Tints registered so far, by item. */
        public static final Map<net.minecraft.world.item.Item, ItemColor> COLORS = new HashMap<>();

        public void register(ItemColor color, ItemLike... items) {
            for (ItemLike i : items) COLORS.put(i.asItem(), color);
        }
    }

    public static class Block extends RegisterColorHandlersEvent {
        /** Tints registered so far, by block. */
        public static final Map<net.minecraft.world.level.block.Block, BlockColor> COLORS = new HashMap<>();

        public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block b : blocks) COLORS.put(b, color);
        }
    }
}
