// Stand-in for the game's DimensionDataStorage: a level's SavedData by name, kept in memory and,
// when the storage has a folder, written there on save() (NbtIo) and read back on first use.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path folder;
    private final HolderLookup.Provider registries = RegistryAccess.BUILT_IN;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    /** @param folder where the data files go, or null to keep them in memory only */
    public DimensionDataStorage(Path folder) { this.folder = folder; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null) {
            CompoundTag saved = read(name);
            d = saved != null ? factory.deserializer().apply(saved, registries) : factory.constructor().get();
            cache.put(name, d);
        }
        return (T) d;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null) {
            CompoundTag saved = read(name);
            if (saved == null) return null;
            d = factory.deserializer().apply(saved, registries);
            cache.put(name, d);
        }
        return (T) d;
    }

    /** Writes every dirty SavedData (to the folder, if any) and clears its dirty mark. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            SavedData d = e.getValue();
            if (!d.isDirty()) continue;
            CompoundTag t = d.save(new CompoundTag(), registries);
            if (folder != null) {
                try {
                    Files.createDirectories(folder);
                    NbtIo.write(t, file(e.getKey()));
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }
            d.setDirty(false);
        }
    }

    private Path file(String name) { return folder.resolve(name + ".dat"); }

    private CompoundTag read(String name) {
        if (folder == null) return null;
        try {
            return NbtIo.read(file(name));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
