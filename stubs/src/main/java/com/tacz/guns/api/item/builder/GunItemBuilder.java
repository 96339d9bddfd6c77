// Stand-in for TACZ's GunItemBuilder: makes a gun stack (TACZ's gun item with the gun id and state in its custom data;
// an empty stack when no such item is registered).
package com.tacz.guns.api.item.builder;

import com.tacz.guns.api.item.gun.FireMode;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Collects the gun id, fire mode (SEMI unless set), barrel round and ammo count, and build writes
 * them as GunId, GunFireMode (the constant's name), HasBulletInBarrel and GunCurrentAmmoCount on
 * one tacz:modern_kinetic_gun stack; the registries argument goes unused.
 */
public final class GunItemBuilder {
    private ResourceLocation id;
    private FireMode fireMode = FireMode.SEMI;
    private boolean ammoInBarrel;
    private int ammoCount;

    private GunItemBuilder() {}

    public static GunItemBuilder create() { return new GunItemBuilder(); }

    public GunItemBuilder setId(ResourceLocation id) {
        this.id = id;
        return this;
    }

    public GunItemBuilder setFireMode(FireMode fireMode) {
        this.fireMode = fireMode;
        return this;
    }

    public GunItemBuilder setAmmoInBarrel(boolean ammoInBarrel) {
        this.ammoInBarrel = ammoInBarrel;
        return this;
    }

    public GunItemBuilder setAmmoCount(int ammoCount) {
        this.ammoCount = ammoCount;
        return this;
    }

    public ItemStack build(HolderLookup.Provider registries) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tacz", "modern_kinetic_gun")));
        if (stack.isEmpty()) return stack;
        CompoundTag tag = new CompoundTag();
        tag.putString("GunId", String.valueOf(id));
        tag.putString("GunFireMode", fireMode.name());
        tag.putBoolean("HasBulletInBarrel", ammoInBarrel);
        tag.putInt("GunCurrentAmmoCount", ammoCount);
        CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
        return stack;
    }
}
