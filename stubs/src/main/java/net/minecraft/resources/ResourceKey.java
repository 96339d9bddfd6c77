// Stand-in for the game's ResourceKey: an id tied to the registry it belongs to, compared by value.
package net.minecraft.resources;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new ResourceKey<>(registry.location, location);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(ResourceLocation.withDefaultNamespace("root"), location);
    }

    /** Writes a key of this registry as its location string. */
    public static <T> Codec<ResourceKey<T>> codec(ResourceKey<? extends Registry<T>> registry) {
        // An invalid id makes decoding throw in this stub; the game's codec returns an error
        // result instead.
        return Codec.STRING.xmap(s -> create(registry, ResourceLocation.parse(s)), k -> k.location().toString());
    }

    public ResourceLocation location() { return location; }

    public ResourceLocation registry() { return registryName; }

    @Override public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && k.registryName.equals(registryName) && k.location.equals(location);
    }

    @Override public int hashCode() { return 31 * registryName.hashCode() + location.hashCode(); }

    @Override public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
