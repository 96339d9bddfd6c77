// Stand-in for TACZ's TimelessAPI: looks up guns and recipes from the gun packs (none are loaded here).
package com.tacz.guns.api;

import java.util.Optional;

import com.tacz.guns.crafting.GunSmithTableRecipe;
import com.tacz.guns.resource.index.CommonGunIndex;

import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    private TimelessAPI() {}

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) { return Optional.empty(); }

    public static Optional<GunSmithTableRecipe> getRecipe(ResourceLocation recipeId) { return Optional.empty(); }
}
