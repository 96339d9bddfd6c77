/*
 * Holds one rank definition parsed from a JSON object, fills in defaults for missing fields, and
 * reports whether its condition makes it automatic.
 */
package com.welvatec.core.rangos;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** Una definición de rango de rangos.json. */
public record Rango(String id, String nombre, int poder, String condicion, String formato,
                    String colorChat, String discordRol, Map<String, JsonElement> permisos) {

    /**
     * Missing fields fall back as follows: the name to the id, power to 0, condition to empty,
     * format to a bare {name}, chat color to white and role to empty. Permission values stay raw
     * JSON, so callers can read them as booleans or numbers.
     */
    public static Rango deJson(String id, JsonObject o) {
        Map<String, JsonElement> p = new LinkedHashMap<>();
        if (o.has("permisos"))
            for (var e : o.getAsJsonObject("permisos").entrySet()) p.put(e.getKey(), e.getValue());
        return new Rango(id,
                o.has("nombre") ? o.get("nombre").getAsString() : id,
                o.has("poder") ? o.get("poder").getAsInt() : 0,
                o.has("condicion") ? o.get("condicion").getAsString() : "",
                o.has("formato") ? o.get("formato").getAsString() : "{name}",
                o.has("color_chat") ? o.get("color_chat").getAsString() : "white",
                o.has("discord_rol") ? o.get("discord_rol").getAsString() : "",
                p);
    }

    /** Automáticos siempre están; manuales solo si el dueño se los dio. */
    public boolean automatico() { return condicion.equals("siempre") || condicion.equals("op"); }

    public String getId() { return id; }
    public String getName() { return nombre; }
    public int getPower() { return poder; }
}
