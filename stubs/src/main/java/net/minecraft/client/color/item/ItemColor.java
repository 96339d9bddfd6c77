// Stand-in for the game's ItemColor: the tint of one layer of an item.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int layer);
}
