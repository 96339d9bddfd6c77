// Stand-in for the game's CustomData: a stack component wrapping a private copy of a CompoundTag.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    /** Wraps a copy of the tag, so later changes to it do not reach the stack. */
    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    /** Stores the tag on the stack, or removes the component when the tag is empty. */
    public static void set(DataComponentType<CustomData> type, ItemStack stack, CompoundTag tag) {
        if (tag.isEmpty()) stack.remove(type);
        else stack.set(type, of(tag));
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    @Override public boolean equals(Object o) { return o instanceof CustomData c && c.tag.equals(tag); }

    @Override public int hashCode() { return tag.hashCode(); }

    @Override public String toString() { return tag.toString(); }
}
