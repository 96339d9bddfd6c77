// Stand-in for the game's BuiltInRegistries: the global registries, keyed by registry key so a
// DeferredRegister can find (or open) the one it fills.
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new HashMap<>();

    // Unknown block and item ids answer air, as the game's defaulted registries do.
    public static final Registry<Block> BLOCK = open(Registries.BLOCK, () -> Blocks.AIR, () -> Blocks.AIR.hashCode());
    public static final Registry<Item> ITEM = open(Registries.ITEM, () -> Items.AIR, () -> Items.AIR.hashCode());
    public static final Registry<EntityType<?>> ENTITY_TYPE = open(Registries.ENTITY_TYPE, null, null);
    public static final Registry<SoundEvent> SOUND_EVENT = open(Registries.SOUND_EVENT, null, null);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = open(Registries.DATA_COMPONENT_TYPE, null, null);

    private BuiltInRegistries() {}

    private static <T> Registry<T> open(ResourceKey<? extends Registry<T>> key, Supplier<T> def, Runnable bootstrap) {
        Registry<T> r = new Registry<>(key, def, bootstrap);
        ALL.put(key, r);
        return r;
    }

    /** The registry under a key, opened empty the first time it is asked for. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ALL.computeIfAbsent(key, k -> new Registry<>(key, null, null));
    }
}
