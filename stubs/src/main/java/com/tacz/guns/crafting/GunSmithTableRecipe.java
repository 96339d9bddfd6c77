// Stand-in for TACZ's GunSmithTableRecipe: a gun smith table recipe and what it makes.
package com.tacz.guns.crafting;

import net.minecraft.world.item.ItemStack;

public record GunSmithTableRecipe(ItemStack output) {
    public ItemStack getOutput() { return output; }
}
