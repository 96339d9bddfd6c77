// Stand-in for NeoForge's InvWrapper: a vanilla Container seen as an IItemHandler.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public class InvWrapper implements IItemHandler {
    private final Container inv;

    public InvWrapper(Container inv) {
        this.inv = inv;
    }

    @Override public int getSlots() { return inv.getContainerSize(); }

    @Override public ItemStack getStackInSlot(int slot) { return inv.getItem(slot); }

    /**
     * No canPlaceItem check is made on the container here, unlike NeoForge's InvWrapper, which
     * makes it before inserting.
     */
    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack here = inv.getItem(slot);
        int limit = Math.min(inv.getMaxStackSize(stack), stack.getMaxStackSize());
        if (!here.isEmpty()) {
            if (!ItemStack.isSameItemSameComponents(here, stack)) return stack;
            limit -= here.getCount();
        }
        if (limit <= 0) return stack;
        int moved = Math.min(limit, stack.getCount());
        if (!simulate) {
            if (here.isEmpty()) inv.setItem(slot, stack.copyWithCount(moved));
            else here.grow(moved);
            inv.setChanged();
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack here = inv.getItem(slot);
        if (amount <= 0 || here.isEmpty()) return ItemStack.EMPTY;
        int taken = Math.min(amount, here.getCount());
        ItemStack out = here.copyWithCount(taken);
        if (!simulate) {
            here.shrink(taken);
            if (here.isEmpty()) inv.setItem(slot, ItemStack.EMPTY);
            inv.setChanged();
        }
        return out;
    }
}
