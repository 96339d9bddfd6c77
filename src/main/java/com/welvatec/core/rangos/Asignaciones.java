/*
 * Persists, per player UUID, the manual ranks granted with their expiry time and the last known
 * nick, as world saved data. de fetches the one shared instance from the overworld's data storage.
 * Callers change the public maps directly and must call setDirty so that save runs. cargar
 * rebuilds both maps from the jugadores list, and save writes them back in the same shape.
 */
package com.welvatec.core.rangos;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Qué tiene cada jugador y hasta cuándo. Se guarda en world/data/. */
public class Asignaciones extends SavedData {

    /** uuid → (id rango → expira-millis; 0 = permanente). */
    public final Map<UUID, Map<String, Long>> rangos = new HashMap<>();
    /** uuid → último nick conocido. */
    public final Map<UUID, String> nombres = new HashMap<>();

    /**
     * Builds an empty instance for a new world, or uses cargar to read the existing stored tag.
     */
    private static final Factory<Asignaciones> FABRICA =
            new Factory<>(Asignaciones::new, Asignaciones::cargar, null);

    /**
     * Every call on the same server returns the same stored instance, so changes made through it
     * are shared.
     */
    public static Asignaciones de(MinecraftServer servidor) {
        return servidor.overworld().getDataStorage().computeIfAbsent(FABRICA, "clubzcore_rangos");
    }

    private static Asignaciones cargar(CompoundTag etiqueta, HolderLookup.Provider provider) {
        Asignaciones asignaciones = new Asignaciones();
        ListTag lista = etiqueta.getList("jugadores", 10); // 10 = COMPOUND
        for (int i = 0; i < lista.size(); i++) {
            CompoundTag jugador = lista.getCompound(i);
            UUID id = jugador.getUUID("uuid");
            asignaciones.nombres.put(id, jugador.getString("nombre"));
            CompoundTag rangosTag = jugador.getCompound("rangos");
            // Insertion order keeps each player's ranks in the order they are read from the tag.
            Map<String, Long> mapa = new LinkedHashMap<>();
            for (String clave : rangosTag.getAllKeys()) mapa.put(clave, rangosTag.getLong(clave));
            asignaciones.rangos.put(id, mapa);
        }
        return asignaciones;
    }

    @Override
    public CompoundTag save(CompoundTag etiqueta, HolderLookup.Provider provider) {
        ListTag lista = new ListTag();
        for (var e : rangos.entrySet()) {
            // Players left with no ranks are dropped from the file, along with their saved nick.
            if (e.getValue().isEmpty()) continue;
            CompoundTag jugador = new CompoundTag();
            jugador.putUUID("uuid", e.getKey());
            // An empty nick is written when none is known, so the field is always present.
            jugador.putString("nombre", nombres.getOrDefault(e.getKey(), ""));
            CompoundTag rangosTag = new CompoundTag();
            e.getValue().forEach(rangosTag::putLong);
            jugador.put("rangos", rangosTag);
            lista.add(jugador);
        }
        etiqueta.put("jugadores", lista);
        return etiqueta;
    }
}
