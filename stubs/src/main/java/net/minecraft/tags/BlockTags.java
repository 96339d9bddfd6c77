// Stand-in for the game's BlockTags: names of the block tags the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> DIRT = bind("dirt");
    public static final TagKey<Block> LEAVES = bind("leaves");
    public static final TagKey<Block> LOGS = bind("logs");

    private BlockTags() {}

    private static TagKey<Block> bind(String path) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(path));
    }
}
