/*
 * Builds one immutable mission from a chapter's JSON object through deJson, which fills absent
 * fields with defaults using txt and lista. Reward fields come from the nested "premio" object,
 * and the chapter name is supplied by the caller, not read from the JSON.
 */
package com.welvatec.core.misiones;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Club Z Core — una misión del lore, leída del JSON de su capítulo. Los campos
 * que faltan toman valores por defecto; "premio" agrupa items, comandos y
 * texto de la recompensa.
 */
public record Mision(String id, String capitulo,
                     String titulo, String descripcion, String lore,
                     String tipo, String objetivo, int cantidad, boolean consumir, boolean diaria,
                     List<String> requiere,
                     List<String> premioItems, List<String> premioComandos, String premioTexto,
                     String icono) {

    public static Mision deJson(String capitulo, JsonObject o) {
        // A missing "premio" becomes an empty object, so the three reward lookups fall back to
        // empty lists and "".
        JsonObject pr = o.has("premio") ? o.getAsJsonObject("premio") : new JsonObject();
        // Only "id" is mandatory. The title falls back to the id, the type to "matar", the
        // quantity to 1, consumir and diaria to false, and the icon to "minecraft:paper".
        return new Mision(
                o.get("id").getAsString(), capitulo,
                txt(o, "titulo", o.get("id").getAsString()),
                txt(o, "descripcion", ""),
                txt(o, "lore", ""),
                txt(o, "tipo", "matar"),
                txt(o, "objetivo", ""),
                o.has("cantidad") ? o.get("cantidad").getAsInt() : 1,
                o.has("consumir") && o.get("consumir").getAsBoolean(),
                o.has("diaria") && o.get("diaria").getAsBoolean(),
                lista(o, "requiere"),
                lista(pr, "items"),
                lista(pr, "comandos"),
                txt(pr, "texto", ""),
                txt(o, "icono", "minecraft:paper"));
    }

    private static String txt(JsonObject o, String k, String d) {
        // The value is read with getAsString, so a non-primitive value throws instead of using the
        // default.
        return o.has(k) ? o.get(k).getAsString() : d;
    }

    private static List<String> lista(JsonObject o, String k) {
        List<String> l = new ArrayList<>();
        if (o.has(k)) {
            // The value must be a JSON array or the cast throws, and each element must be readable
            // as a string.
            for (JsonElement e : (JsonArray) o.get(k)) {
                l.add(e.getAsString());
            }
        }
        // Returns a new list that is empty when the key is absent, never null.
        return l;
    }
}
