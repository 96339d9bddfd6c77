/*
 * Wraps one JSON file in the Rangos folder, loaded lazily on the first get() and written back on
 * demand. sucio marks that the in-memory object differs from disk, so guardarSiSucio can skip
 * needless writes.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.WelvaTecCore;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Archivo JSON de la carpeta de Rangos, cargado al primer uso.
 */
final class ArchivoJson {
    private final String nombre;
    private JsonObject o;
    boolean sucio;

    ArchivoJson(String nombre) {
        this.nombre = nombre;
    }

    /**
     * The name is used as given, so it must include its extension, unlike Archivo.ruta, which
     * appends ".json".
     */
    Path ruta() {
        return com.welvatec.core.rangos.Rangos.carpeta().resolve(nombre);
    }

    JsonObject get() {
        // After the first load the same object is returned, so edits made through obj stay in
        // memory until saved.
        if (o != null) return o;
        try {
            if (Files.exists(ruta()))
                o = JsonParser.parseString(Files.readString(ruta(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
        } catch (Exception e) {
            WelvaTecCore.LOG.error("[Club Z Core] " + nombre, e);
            try {
                Files.copy(ruta(), ruta().resolveSibling(nombre + ".danado-" + System.currentTimeMillis()));
            } catch (Exception ignored) {}
        }
        // A missing or broken file becomes an empty object marked dirty, so the next
        // guardarSiSucio creates it; a broken file is first copied aside.
        if (o == null) {
            o = new JsonObject();
            sucio = true;
        }
        return o;
    }

    void reemplazar(JsonObject nuevo) {
        o = nuevo;
        sucio = true;
    }

    JsonObject obj(String k) {
        // Replaces an absent or non-object value with an empty object, so callers always get
        // something to write into.
        if (!get().has(k) || !get().get(k).isJsonObject()) get().add(k, new JsonObject());
        return get().getAsJsonObject(k);
    }

    static JsonObject obj(JsonObject padre, String k) {
        if (!padre.has(k) || !padre.get(k).isJsonObject()) padre.add(k, new JsonObject());
        return padre.getAsJsonObject(k);
    }

    static int num(JsonObject o, String k) {
        // Absent keys read as 0.
        return o.has(k) ? o.get(k).getAsInt() : 0;
    }

    void guardar() {
        sucio = false;
        try {
            // Written pretty-printed with HTML escaping off, so characters such as < and > appear
            // literally.
            Files.writeString(ruta(), new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
                    .create().toJson(get()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            WelvaTecCore.LOG.error("[Club Z Core] " + nombre, e);
        }
    }

    void guardarSiSucio() {
        if (sucio) guardar();
    }
}
