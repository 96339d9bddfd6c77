/*
 * Keeps all social data as one JSON object of named sections inside the overworld's saved data,
 * written as a single string tag and parsed back on load. Callers fetch live section objects with
 * sec, edit them in place and call sucio so the next world save writes them. The same class also
 * holds shared helpers for the day number, player names, and bank charges and credits through
 * Economia.
 */
package com.welvatec.core.social;

import com.welvatec.core.economia.Economia;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/** Almacén SavedData del sistema social, guardado como JSON por secciones. */
public final class Datos extends SavedData {
    /**
     * Root JSON object; each top-level key is a section such as "contratos" or "meta".
     */
    JsonObject j = new JsonObject();

    private static final Factory<Datos> FABRICA = new Factory<>(Datos::new, Datos::cargar, null);

    static Datos get() {
        // Loads the data stored under "clubzcore_social" or creates an empty one, and
        // computeIfAbsent hands back that same instance on later calls.
        return Economia.servidor().overworld().getDataStorage().computeIfAbsent(FABRICA, "clubzcore_social");
    }

    /** Sección JSON por nombre (se crea si falta). */
    static JsonObject sec(String nombre) {
        Datos d = get();
        if (!d.j.has(nombre)) d.j.add(nombre, new JsonObject());
        return d.j.getAsJsonObject(nombre);
    }

    static void sucio() { get().setDirty(); }

    private static Datos cargar(CompoundTag t, HolderLookup.Provider p) {
        Datos d = new Datos();
        // If the stored string fails to parse, the store keeps the empty root instead of failing
        // the load.
        try { d.j = JsonParser.parseString(t.getString("json")).getAsJsonObject(); } catch (Exception ignorada) {}
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag t, HolderLookup.Provider p) {
        t.putString("json", j.toString());
        return t;
    }

    // --- utilidades compartidas por los submódulos ---

    /** Día actual del servidor (hora y día de Perú). */
    static long hoy() {
        return LocalDate.now(ZoneId.of("America/Lima")).toEpochDay();
    }

    static String nick(UUID u) {
        MinecraftServer s = Economia.servidor();
        if (s == null) return "?";
        ServerPlayer p = s.getPlayerList().getPlayer(u);
        if (p != null) return p.getGameProfile().getName();
        // Offline players are looked up in the profile cache; with no cache or no entry, the first
        // 8 characters of the UUID are shown instead.
        return s.getProfileCache() == null ? u.toString().substring(0, 8)
                : s.getProfileCache().get(u).map(GameProfile::getName).orElse(u.toString().substring(0, 8));
    }

    /** Cobra del banco; false si no alcanza. Guarda el ledger. */
    static boolean cobrar(ServerPlayer p, long monto) {
        // The ledger is marked dirty only when the charge succeeded, so a refused charge changes
        // nothing.
        boolean ok = Economia.get().quitar(p.getUUID(), monto);
        if (ok) Economia.get().setDirty();
        return ok;
    }

    /** Paga al banco por UUID (funciona offline). */
    static void pagar(UUID u, long monto) {
        Economia.get().sumar(u, monto);
        Economia.get().setDirty();
    }

    /**
     * Groups thousands by the default locale, so 1500 gives "$1,500" in an English locale.
     */
    static String plata(long n) { return "$" + String.format("%,d", n); }

    private Datos() {}
}
