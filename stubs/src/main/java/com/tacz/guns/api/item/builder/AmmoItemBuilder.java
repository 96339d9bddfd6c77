// Stand-in for TACZ's AmmoItemBuilder: makes a stack of ammunition (TACZ's ammo item with the ammo id in its custom
// data; an empty stack when no such item is registered).
package com.tacz.guns.api.item.builder;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class AmmoItemBuilder {
    private ResourceLocation id;
    private int count = 1;

    private AmmoItemBuilder() {}

    public static AmmoItemBuilder create() { return new AmmoItemBuilder(); }

    public AmmoItemBuilder setId(ResourceLocation id) {
        this.id = id;
        return this;
    }

    public AmmoItemBuilder setCount(int count) {
        this.count = count;
        return this;
    }

    public ItemStack build() {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tacz", "ammo")), count);
        if (stack.isEmpty()) return stack;
        CompoundTag tag = new CompoundTag();
        tag.putString("AmmoId", String.valueOf(id));
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
        return stack;
    }
}
