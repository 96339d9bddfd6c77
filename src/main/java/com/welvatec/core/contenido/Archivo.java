/*
 * Shared helpers. JSON files under the Rangos folder are loaded into a name-keyed cache on first
 * read and written back from that cache. Per-player integer progress lives in the DatosJugador
 * attached to each player and is saved on every change. The class also broadcasts announcements,
 * teleports players to the overworld spawn and names the zone at a position.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.datos.DatosJugador;
import com.welvatec.core.zonas.Zonas;
import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Utilidades de archivo compartidas.
 */
public final class Archivo {
    private Archivo() {}

    /**
     * Objects returned by leer stay in this map and are edited in place; guardar writes whatever
     * the cached object holds.
     */
    private static final java.util.Map<String, JsonObject> CACHE = new java.util.HashMap<>();
    static java.nio.file.Path ruta(String nombre) {
        return com.welvatec.core.rangos.Rangos.carpeta().resolve(nombre + ".json");
    }
    public static JsonObject leer(String nombre) {
        // A missing or unreadable file yields an empty object, which is cached as well, so a later
        // guardar creates the file; an unreadable file is first copied aside.
        return CACHE.computeIfAbsent(nombre, n -> {
            try {
                java.nio.file.Path p = ruta(n);
                if (java.nio.file.Files.exists(p))
                    return com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(
                            p, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                com.welvatec.core.WelvaTecCore.LOG.warn("[Archivo] {}: {}", n, e.toString());
                try {
                    java.nio.file.Files.copy(ruta(n), ruta(n).resolveSibling(n + ".json.danado-" + System.currentTimeMillis()));
                } catch (Exception ignored) {}
            }
            return new JsonObject();
        });
    }

    /** Suelta un archivo de la caché (para releer cambios). */
    public static void olvidar(String nombre) {
        CACHE.remove(nombre);
    }
    /**
     * Does nothing for a name that was never read or was dropped with olvidar.
     */
    public static void guardar(String nombre) {
        JsonObject o = CACHE.get(nombre);
        if (o == null) return;
        try {
            java.nio.file.Files.writeString(ruta(nombre), new com.google.gson.GsonBuilder()
                    .setPrettyPrinting().create().toJson(o), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            com.welvatec.core.WelvaTecCore.LOG.warn("[Archivo] guardar {}: {}", nombre, e.toString());
        }
    }
    /** Avisa a todos y deja en el log el texto para Discord, si lo hay. */
    public static void anunciar(MinecraftServer s, Component c, String discord) {
        s.getPlayerList().broadcastSystemMessage(c, false);
        // With a null discord text it only broadcasts; non-null text is also logged with the
        // "[DISCORD-ANUNCIO]" marker.
        if (discord != null) com.welvatec.core.WelvaTecCore.LOG.info("[DISCORD-ANUNCIO] {}", discord);
    }
    /** Manda al jugador al punto de aparición del mundo principal. */
    public static void alRefugio(ServerPlayer p) {
        ServerLevel ow = p.server.overworld();
        BlockPos sp = ow.getSharedSpawnPos();
        // Adds 0.5 to X and Z to land in the centre of the spawn block, and keeps the player's
        // current facing.
        p.teleportTo(ow, sp.getX() + 0.5, sp.getY(), sp.getZ() + 0.5, p.getYRot(), p.getXRot());
    }
    public static int dato(ServerPlayer p, String clave) {
        // Absent keys read as 0, which callers treat as not yet done.
        return com.welvatec.core.datos.Adjuntos.de(p).progreso.getOrDefault(clave, 0);
    }
    public static void fijarDato(ServerPlayer p, String clave, int v) {
        DatosJugador d = com.welvatec.core.datos.Adjuntos.de(p);
        d.progreso.put(clave, v);
        // Saved back after every single change.
        com.welvatec.core.datos.Adjuntos.guardar(p, d);
    }
    public static String zonaDe(double x, double z) {
        Zonas.Zona zn = Zonas.en(x, z);
        // Positions outside every zone are named "zona salvaje".
        return zn != null ? zn.nombre() : "zona salvaje";
    }
}
