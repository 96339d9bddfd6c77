// Stand-in for TACZ's IAmmoBox: an item that holds a count of ammunition.
package com.tacz.guns.api.item;

import net.minecraft.world.item.ItemStack;

public interface IAmmoBox {
    boolean isAmmoBoxOfGun(ItemStack gun, ItemStack box);

    int getAmmoCount(ItemStack box);

    void setAmmoCount(ItemStack box, int count);

    boolean isCreative(ItemStack box);
}
