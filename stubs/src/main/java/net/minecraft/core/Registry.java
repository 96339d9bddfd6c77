// Stand-in for the game's Registry: a map from ids to values (and back), filled by the mod's
// DeferredRegisters and by the stand-in's own vanilla constants.
package net.minecraft.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Supplier<T> defaultValue;
    private Runnable bootstrap;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> idOf = new IdentityHashMap<>();
    private final Map<ResourceLocation, Set<T>> tags = new HashMap<>();

    /**
     * @param defaultValue what get() answers for an unknown id (null: nothing)
     * @param bootstrap run once before the first look-up, to load the vanilla constants
     */
    public Registry(ResourceKey<? extends Registry<T>> key, Supplier<T> defaultValue, Runnable bootstrap) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.bootstrap = bootstrap;
    }

    private void ready() {
        Runnable b = bootstrap;
        if (b != null) {
            bootstrap = null;
            b.run();
        }
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Puts a value under an id (used by DeferredRegister and the vanilla constants). */
    public <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        idOf.put(value, id);
        return value;
    }

    /** Adds values to a tag of this registry. */
    @SafeVarargs
    public final void addToTag(ResourceLocation tag, T... values) {
        tags.computeIfAbsent(tag, k -> new HashSet<>()).addAll(java.util.List.of(values));
    }

    public boolean isInTag(TagKey<T> tag, T value) {
        ready();
        Set<T> s = tags.get(tag.location());
        return s != null && s.contains(value);
    }

    public T get(ResourceLocation id) {
        ready();
        T v = id == null ? null : byId.get(id);
        return v != null || defaultValue == null ? v : defaultValue.get();
    }

    public Optional<T> getOptional(ResourceLocation id) {
        ready();
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    public boolean containsKey(ResourceLocation id) {
        ready();
        return byId.containsKey(id);
    }

    /** The id of a value, or null when it was never registered. */
    public ResourceLocation getKey(T value) {
        ready();
        return idOf.get(value);
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        ResourceLocation id = getKey(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(key, id));
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return getOptional(id).map(this::wrapAsHolder);
    }

    public Holder.Reference<T> wrapAsHolder(T value) { return new Holder.Reference<>(this, value); }

    public Set<ResourceLocation> keySet() {
        ready();
        return java.util.Collections.unmodifiableSet(byId.keySet());
    }
}
