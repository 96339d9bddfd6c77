/*
 * Stores the player's settings as pretty-printed JSON in the game directory, using Gson to map
 * each public field to a JSON key. cargar reads the file once at startup. Callers then change the
 * public fields directly, and guardar writes the whole object back. efectivo works out which
 * Perfil is in force from perfil and detectado.
 */
package com.welvatec.optimized.cliente;

import com.welvatec.optimized.CreateClubOptimized;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/** Ajustes guardados en createcluboptimized.json. Si hay un error, volver a valores seguros sin fallar. */
public final class Ajustes {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Path archivo() {
        return FMLPaths.GAMEDIR.get().resolve("createcluboptimized.json");
    }

    /** "auto" o el nombre de un perfil ("Medio", "Ultra"...). */
    public String perfil = "auto";
    /** Perfil detectado la última vez; se usa cuando el perfil está en "auto". */
    public String detectado = "";
    public String tarjeta = "";
    public boolean ajustesAplicados = false;
    public int fpsFondo = 30;
    public int fpsMinimizado = 5;

    public static Ajustes cargar() {
        Path f = archivo();
        try {
            if (Files.exists(f)) {
                Ajustes a = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), Ajustes.class);
                // Gson returns null for an empty file. In that case, and for a missing file or any
                // read or parse error, fresh defaults are returned so startup never fails.
                if (a != null) return a;
            }
        } catch (Exception e) {
            CreateClubOptimized.LOG.warn("No se pudo leer {}: {}", f, e.toString());
        }
        return new Ajustes();
    }

    public void guardar() {
        try {
            // Write failures are only logged, so a read-only game directory keeps the in-memory
            // settings for the session but loses them on restart.
            Files.writeString(archivo(), GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (Exception e) {
            CreateClubOptimized.LOG.warn("No se pudo guardar createcluboptimized.json: {}", e.toString());
        }
    }

    /** Perfil que rige ahora: el elegido a mano, o el detectado si vale "auto" o un valor inválido. */
    public Perfil efectivo() {
        // Example: perfil "auto" matches no profile, so detectado (say "ALTO") is tried next. If
        // both fail, as before any detection has been saved, MEDIO is used.
        Perfil p = Perfil.buscar(perfil);
        if (p == null) p = Perfil.buscar(detectado);
        return p != null ? p : Perfil.MEDIO;
    }
}
