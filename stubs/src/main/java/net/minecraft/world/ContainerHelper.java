// Stand-in for the game's ContainerHelper: saves a slot list to a tag under "Items" and loads it back.
package net.minecraft.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class ContainerHelper {
    private ContainerHelper() {}

    /** Writes each non-empty stack with its "Slot" number into an "Items" list. */
    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            if (s.isEmpty()) continue;
            CompoundTag t = (CompoundTag) s.save(registries);
            t.putByte("Slot", (byte) i);
            list.add(t);
        }
        tag.put("Items", list);
        return tag;
    }

    /** Puts every saved stack back at its slot; slots not in the tag are left as they are. */
    public static void loadAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            int slot = t.getByte("Slot") & 255;
            if (slot < items.size()) ItemStack.parse(registries, t).ifPresent(s -> items.set(slot, s));
        }
    }
}
