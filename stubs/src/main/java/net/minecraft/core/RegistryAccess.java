// Stand-in for the game's RegistryAccess: the registries of a level or server (here the global ones).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The one set of registries of the stand-in. */
    RegistryAccess BUILT_IN = new RegistryAccess() {};
}
