// Stand-in for TACZ's IAmmo: an item that is loose ammunition.
package com.tacz.guns.api.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IAmmo {
    static IAmmo getIAmmoOrNull(ItemStack stack) {
        return stack != null && stack.getItem() instanceof IAmmo a ? a : null;
    }

    ResourceLocation getAmmoId(ItemStack ammo);

    boolean isAmmoOfGun(ItemStack gun, ItemStack ammo);
}
