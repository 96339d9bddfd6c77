// Stand-in for the game's HolderLookup: the registries handed to saving and loading code.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public interface HolderLookup {
    interface Provider {
        /** Ops bound to the registries; the stand-in's registries are global, so the ops are given back. */
        default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) { return ops; }
    }
}
