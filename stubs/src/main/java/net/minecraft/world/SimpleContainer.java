// Stand-in for the game's SimpleContainer: a fixed number of slots that keep their stacks.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;
    private List<ContainerListener> listeners;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public void addListener(ContainerListener listener) {
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = s.split(count);
        if (s.isEmpty()) items.set(slot, ItemStack.EMPTY);
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // An out-of-range slot gives EMPTY here, whereas the game's version reads the list
        // directly and throws.
        ItemStack s = getItem(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // An out-of-range slot is silently ignored here, where the game's setItem throws.
        if (slot < 0 || slot >= size) return;
        items.set(slot, stack);
        if (!stack.isEmpty() && stack.getCount() > getMaxStackSize(stack)) stack.setCount(getMaxStackSize(stack));
        setChanged();
    }

    /**
     * Puts a stack in: first onto matching stacks, then into empty slots.
     * Gives back what did not fit (EMPTY when all of it went in).
     */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack in = items.get(i);
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, rest)) {
                int k = Math.min(rest.getCount(), getMaxStackSize(in) - in.getCount());
                if (k > 0) {
                    in.grow(k);
                    rest.shrink(k);
                }
            }
        }
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int k = Math.min(rest.getCount(), getMaxStackSize(rest));
                items.set(i, rest.split(k));
            }
        }
        // Listeners are told of a change even when nothing went in, whereas the game's addItem
        // marks a change only when items actually move.
        setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    @Override
    public void setChanged() {
        if (listeners != null) for (ContainerListener l : List.copyOf(listeners)) l.containerChanged(this);
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < size; i++) items.set(i, ItemStack.EMPTY);
        setChanged();
    }

    /** The non-empty stacks as a list of item tags (no slot numbers), as the game writes it. */
    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag l = new ListTag();
        for (ItemStack s : items) if (!s.isEmpty()) l.add(s.save(registries));
        return l;
    }

    /** Empties the container and refills it in order from such a list. */
    public void fromTag(ListTag list, HolderLookup.Provider registries) {
        clearContent();
        for (Tag t : list) ItemStack.parse(registries, t).ifPresent(this::addItem);
    }

    @Override
    public String toString() {
        return items.stream().filter(s -> !s.isEmpty()).toList().toString();
    }
}
