// Stand-in for the game's BiomeTags: names of the biome tags the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    public static final TagKey<Biome> IS_BEACH = bind("is_beach");
    public static final TagKey<Biome> IS_OCEAN = bind("is_ocean");
    public static final TagKey<Biome> IS_RIVER = bind("is_river");

    private BiomeTags() {}

    private static TagKey<Biome> bind(String path) {
        return TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(path));
    }
}
