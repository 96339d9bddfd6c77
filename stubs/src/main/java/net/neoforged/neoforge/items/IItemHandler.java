// Stand-in for NeoForge's IItemHandler: slots of items that can be read, inserted into and taken from.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Puts what fits into the slot; returns the rest. With simulate nothing changes. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to amount from the slot; returns what was taken. With simulate nothing changes. */
    ItemStack extractItem(int slot, int amount, boolean simulate);
}
