// Stand-in for TACZ's IGun: an item that is a gun (TACZ is absent here, so no item is one unless the host adds it).
package com.tacz.guns.api.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IGun {
    static IGun getIGunOrNull(ItemStack stack) {
        return stack != null && stack.getItem() instanceof IGun g ? g : null;
    }

    ResourceLocation getGunId(ItemStack gun);

    int getCurrentAmmoCount(ItemStack gun);

    void setCurrentAmmoCount(ItemStack gun, int count);
}
