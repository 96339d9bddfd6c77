// Stand-in for NeoForge's ItemHandlerHelper: inserts a stack into a handler, topping up matching stacks first.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    /** Returns what did not fit (EMPTY when all of it went in). */
    public static ItemStack insertItemStacked(IItemHandler handler, ItemStack stack, boolean simulate) {
        if (handler == null || stack.isEmpty()) return stack;
        ItemStack rest = stack;
        // First onto slots that already hold the same item, then into empty slots.
        for (int i = 0; i < handler.getSlots() && !rest.isEmpty(); i++) {
            if (ItemStack.isSameItemSameComponents(handler.getStackInSlot(i), rest)) rest = handler.insertItem(i, rest, simulate);
        }
        for (int i = 0; i < handler.getSlots() && !rest.isEmpty(); i++) {
            if (handler.getStackInSlot(i).isEmpty()) rest = handler.insertItem(i, rest, simulate);
        }
        return rest;
    }
}
