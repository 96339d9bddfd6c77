// Stand-in for the game's Holder: a value, optionally tied to its registry entry (key and tags).
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    /** The registry key of the value, when it is a registry entry. */
    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

    default boolean is(TagKey<T> tag) { return false; }

    /** A plain holder of a value that is in no registry. */
    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
    }

    /** A holder that belongs to a registry; its key and tags are looked up there. */
    final class Reference<T> implements Holder<T> {
        private final Registry<T> registry;
        private final T value;

        Reference(Registry<T> registry, T value) {
            this.registry = registry;
            this.value = value;
        }

        @Override public T value() { return value; }

        @Override public Optional<ResourceKey<T>> unwrapKey() { return registry.getResourceKey(value); }

        @Override public boolean is(TagKey<T> tag) { return registry.isInTag(tag, value); }

        @Override public boolean equals(Object o) { return o instanceof Reference<?> r && r.registry == registry && r.value == value; }

        @Override public int hashCode() { return System.identityHashCode(value); }
    }
}
