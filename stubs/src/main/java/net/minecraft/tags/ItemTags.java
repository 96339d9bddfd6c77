// Stand-in for the game's ItemTags: names of the item tags the mod checks.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    /**
     * Unlike the game's ItemTags, this stub defines only these four item tags.
     */
    public static final TagKey<Item> LOGS = bind("logs");
    public static final TagKey<Item> PLANKS = bind("planks");
    public static final TagKey<Item> SAPLINGS = bind("saplings");
    public static final TagKey<Item> PICKAXES = bind("pickaxes");

    private ItemTags() {}

    private static TagKey<Item> bind(String path) {
        return create(ResourceLocation.withDefaultNamespace(path));
    }

    public static TagKey<Item> create(ResourceLocation id) {
        return TagKey.create(Registries.ITEM, id);
    }
}
