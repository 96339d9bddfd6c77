// Stand-in for the game's Slot: one slot of a menu, standing for one index of a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    /** Its place in the menu's slot list (set by addSlot). */
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    /** A player put this stack here. */
    public void setByPlayer(ItemStack stack) {
        set(stack);
    }

    public void setChanged() {
        container.setChanged();
    }

    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    public ItemStack remove(int count) {
        return container.removeItem(slot, count);
    }

    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }

    /** Takes up to count items out for the player, if the slot lets them be picked up. */
    public ItemStack safeTake(int count, int limit, Player player) {
        if (!mayPickup(player) || !hasItem()) return ItemStack.EMPTY;
        ItemStack taken = remove(Math.min(count, limit));
        if (!taken.isEmpty()) onTake(player, taken);
        return taken;
    }

    /** Puts up to count items of the stack into this slot; gives back what is left of the stack. */
    public ItemStack safeInsert(ItemStack stack, int count) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack here = getItem();
        int k = Math.min(Math.min(count, stack.getCount()), getMaxStackSize(stack) - here.getCount());
        if (k <= 0) return stack;
        if (here.isEmpty()) {
            setByPlayer(stack.split(k));
        } else if (ItemStack.isSameItemSameComponents(here, stack)) {
            stack.shrink(k);
            here.grow(k);
            setByPlayer(here);
        }
        return stack;
    }
}
