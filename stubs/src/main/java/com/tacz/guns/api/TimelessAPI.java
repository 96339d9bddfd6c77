// Stand-in for TACZ's TimelessAPI: looks up guns and recipes from the gun packs (a test declares guns in GUNS; ArchivoArmas reads them from the game folder's tacz_guns.json).
package com.tacz.guns.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.tacz.guns.crafting.GunSmithTableRecipe;
import com.tacz.guns.resource.index.CommonGunIndex;

import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    private TimelessAPI() {}

    /** The guns the loaded gun packs declare, by gun id. */
    public static final Map<ResourceLocation, CommonGunIndex> GUNS = new ConcurrentHashMap<>();

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) {
        return gunId == null ? Optional.empty() : Optional.ofNullable(GUNS.get(gunId));
    }

    public static Optional<GunSmithTableRecipe> getRecipe(ResourceLocation recipeId) { return Optional.empty(); }
}
