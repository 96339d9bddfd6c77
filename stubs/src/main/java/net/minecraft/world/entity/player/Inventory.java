// Stand-in for the game's player Inventory: 36 main slots (0-8 the hotbar), 4 armour slots and the off hand.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> partes = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    /** The stack in the selected hotbar slot. */
    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY; }

    /**
     * Tops up stacks of the same item first, then fills empty main slots; the given stack shrinks by
     * what was placed. True when all of it went in.
     */
    public boolean add(ItemStack st) {
        if (st.isEmpty()) return false;
        // The game first tops up the selected hotbar stack and the off hand; this stub searches
        // only main slots 0 to 35, from slot 0 up.
        for (int i = 0; i < items.size() && !st.isEmpty(); i++) {
            ItemStack ahi = items.get(i);
            if (ahi.isEmpty() || !ItemStack.isSameItemSameComponents(ahi, st)) continue;
            int cabe = Math.min(st.getCount(), getMaxStackSize(ahi) - ahi.getCount());
            if (cabe <= 0) continue;
            ahi.grow(cabe);
            st.shrink(cabe);
        }
        for (int i = 0; i < items.size() && !st.isEmpty(); i++) {
            if (!items.get(i).isEmpty()) continue;
            int n = Math.min(st.getCount(), getMaxStackSize(st));
            items.set(i, st.copyWithCount(n));
            st.shrink(n);
        }
        setChanged();
        return st.isEmpty();
    }

    private NonNullList<ItemStack> parte(int[] slot) {
        for (NonNullList<ItemStack> p : partes) {
            if (slot[0] < p.size()) return p;
            slot[0] -= p.size();
        }
        return null;
    }

    @Override
    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> p : partes) for (ItemStack s : p) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        int[] i = {slot};
        NonNullList<ItemStack> p = parte(i);
        return p == null ? ItemStack.EMPTY : p.get(i[0]);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        int[] i = {slot};
        NonNullList<ItemStack> p = parte(i);
        if (p == null || p.get(i[0]).isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = p.get(i[0]).split(count);
        if (p.get(i[0]).isEmpty()) p.set(i[0], ItemStack.EMPTY);
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        int[] i = {slot};
        NonNullList<ItemStack> p = parte(i);
        if (p == null) return ItemStack.EMPTY;
        ItemStack out = p.get(i[0]);
        p.set(i[0], ItemStack.EMPTY);
        return out;
    }

    @Override
    public void setItem(int slot, ItemStack st) {
        int[] i = {slot};
        NonNullList<ItemStack> p = parte(i);
        if (p != null) p.set(i[0], st == null ? ItemStack.EMPTY : st);
    }

    @Override
    public void setChanged() {}

    @Override
    public boolean stillValid(Player p) { return p == player && !player.isRemoved(); }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> p : partes) p.clear();
    }

    /** Writes every non-empty slot as a compound with its "Slot" number (armour from 100, off hand 150). */
    public ListTag save(ListTag out) {
        guardar(out, items, 0);
        guardar(out, armor, 100);
        guardar(out, offhand, 150);
        return out;
    }

    private void guardar(ListTag out, NonNullList<ItemStack> p, int base) {
        for (int i = 0; i < p.size(); i++) {
            if (p.get(i).isEmpty()) continue;
            CompoundTag t = (CompoundTag) p.get(i).save(player.registryAccess());
            t.putByte("Slot", (byte) (base + i));
            out.add(t);
        }
    }

    public void load(ListTag in) {
        clearContent();
        for (int k = 0; k < in.size(); k++) {
            CompoundTag t = in.getCompound(k);
            int slot = t.getByte("Slot") & 255;
            ItemStack st = ItemStack.parse(player.registryAccess(), (Tag) t).orElse(ItemStack.EMPTY);
            if (slot < items.size()) items.set(slot, st);
            else if (slot >= 100 && slot < 100 + armor.size()) armor.set(slot - 100, st);
            else if (slot >= 150 && slot < 150 + offhand.size()) offhand.set(slot - 150, st);
        }
    }
}
