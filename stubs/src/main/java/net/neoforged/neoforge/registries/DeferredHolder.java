// Stand-in for NeoForge's DeferredHolder: a registry entry named now and created when its registry is filled.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registry, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registry, id));
    }

    /** Called by DeferredRegister when the entry has been made and registered. */
    void bind(T value) { this.value = value; }

    @Override public T get() {
        if (value == null) throw new NullPointerException("Registry entry not present yet: " + key.location());
        return value;
    }

    @Override public R value() { return get(); }

    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    public ResourceLocation getId() { return key.location(); }

    @Override public String toString() { return "DeferredHolder[" + key.location() + "]"; }
}
