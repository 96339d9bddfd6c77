/*
 * Builds the JSON state for the player's own profile screen and handles its button presses. estado
 * gathers rank, play statistics, duel ELO, per-region body health, owned engines, home names and a
 * fixed list of shortcut commands into one object. Body health and engine data come from optional
 * sources that fall back to empty arrays. accion gets the client's choice back as an index into
 * COMANDOS or a home name, and runs the matching command as the player.
 */
package com.welvatec.core.secciones;

import com.welvatec.core.duelos.Duelos;
import com.welvatec.core.rangos.Rango;
import com.welvatec.core.rangos.Rangos;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

/** Perfil del jugador: cuerpo por región, motores, estadísticas, rango y casas. */
final class Perfil {
    private Perfil() {}

    /**
     * Each row holds a label, the command text run without a leading slash, and a description.
     * Only the label and description reach the client, and accion maps a row's position back to
     * its command, so reordering rows changes what a given button runs.
     */
    private static final String[][] COMANDOS = {
            {"Ir al spawn", "spawn", "Te lleva al spawn"},
            {"Volver", "back", "Vuelve a donde moriste o te teletransportaste"},
            {"AFK", "afk", "Te marca ausente"},
            {"Mi clan", "clan", "Miembros e invitaciones"},
            {"Mi Motor", "motor", "Info del motor de este lugar"},
            {"Aceptar tpa", "tpaccept", "Acepta una solicitud de viaje"},
            {"Rechazar tpa", "tpdeny", "Rechaza una solicitud de viaje"},
            {"Vincular Discord", "vincular", "Te da el código para Discord"},
            {"Mi nivel Discord", "nivel", "Tu nivel en Discord"},
            {"Mis fichas", "fichas", "Cuántas fichas tienes"},
            {"Etapas", "etapa", "Qué tecnologías desbloqueaste"},
            {"Esconder/llamar asistente", "asistente", "Tu dron"}
    };

    static JsonObject estado(ServerPlayer p) {
        JsonObject v = new JsonObject();
        v.addProperty("tipo", "perfil");
        v.addProperty("titulo", "Mi perfil");
        v.addProperty("nick", p.getGameProfile().getName());
        Rango r = Rangos.principal(p);
        v.addProperty("rango", r == null ? "Miembro" : r.nombre());
        // Play time is counted in ticks, 1200 per minute at 20 per second, and integer division
        // drops the remainder: 73,500 ticks gives 61.
        v.addProperty("minutos", p.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) / 1200);
        v.addProperty("muertes", p.getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS)));
        v.addProperty("bajas", p.getStats().getValue(Stats.CUSTOM.get(Stats.MOB_KILLS)));
        v.addProperty("pvp", p.getStats().getValue(Stats.CUSTOM.get(Stats.PLAYER_KILLS)));
        v.addProperty("elo", Duelos.elo(p.getUUID()));
        v.add("cuerpo", cuerpo(p));
        v.add("motores", motores(p));
        JsonArray casas = new JsonArray();
        // Only home names are sent; accion later checks a returned name against this same map.
        com.welvatec.core.datos.Adjuntos.de(p).casas.forEach((n, u) -> {
            JsonObject j = new JsonObject();
            j.addProperty("nombre", n);
            casas.add(j);
        });
        v.add("casas", casas);
        JsonArray cs = new JsonArray();
        for (String[] c : COMANDOS) {
            JsonObject j = new JsonObject();
            j.addProperty("texto", c[0]);
            j.addProperty("desc", c[2]);
            cs.add(j);
        }
        v.add("comandos", cs);
        return v;
    }

    /** Vida por región del cuerpo — vía LSO o First Aid (reflexivo). */
    private static JsonArray cuerpo(ServerPlayer p) {
        var arr = new JsonArray();
        // The LSO source wins when active; the reflective lookup below runs only otherwise.
        if (com.welvatec.core.compat.Lso.activo()) {
            for (var x : com.welvatec.core.compat.Lso.cuerpo(p)) {
                var j = new JsonObject();
                // El torso se envía como BODY.
                j.addProperty("parte", x.nombre().equals("CHEST") ? "BODY" : x.nombre());
                // Health keeps one decimal: 7.46 becomes 74.6, rounds to 75, then gives 7.5; the
                // maximum is rounded to a whole number.
                j.addProperty("vida", Math.round(x.vida() * 10) / 10.0);
                j.addProperty("max", Math.round(x.max()));
                arr.add(j);
            }
            return arr;
        }
        // Members are looked up by name at run time: the model must be iterable, and each part
        // must expose currentHealth, part and getMaxHealth.
        try {
            var cls = Class.forName("ichttt.mods.firstaid.common.util.CommonUtils");
            Object modelo = cls.getMethod("getDamageModel", Player.class).invoke(null, p);
            if (modelo instanceof Iterable<?> it) {
                for (Object parte : it) {
                    var c = parte.getClass();
                    float vida = c.getField("currentHealth").getFloat(parte);
                    int max = (int) c.getMethod("getMaxHealth").invoke(parte);
                    String nombre = c.getField("part").get(parte).toString();
                    var j = new JsonObject();
                    j.addProperty("parte", nombre);
                    j.addProperty("vida", Math.round(vida * 10) / 10.0);
                    j.addProperty("max", max);
                    arr.add(j);
                }
            }
        } catch (Throwable ignorada) {
            // Sin First Aid: la ficha va sin datos del cuerpo.
        }
        // Any failure, from a missing class to a missing member or a failed cast, lands in the
        // catch; parts added before the failure stay in the array.
        return arr;
    }

    /**
     * Reads a JSON string under welvatec_motores from the compound returned by kjs$getPersistentData,
     * called by reflection on the server. An empty string or any exception yields an empty or
     * partly filled array.
     */
    private static JsonArray motores(ServerPlayer p) {
        var arr = new JsonArray();
        try {
            var data = (net.minecraft.nbt.CompoundTag)
                    p.server.getClass().getMethod("kjs$getPersistentData").invoke(p.server);
            String s = data.getString("welvatec_motores");
            if (s.isEmpty()) return arr;
            for (var e : com.google.gson.JsonParser.parseString(s)
                    .getAsJsonObject().getAsJsonArray("motores")) {
                JsonObject m = e.getAsJsonObject();
                // Owners are matched by comparing dueno with the player's UUID in string form.
                if (!m.get("dueno").getAsString().equals(p.getUUID().toString())) continue;
                var j = new JsonObject();
                j.addProperty("pos", m.get("x").getAsInt() + " "
                        + m.get("y").getAsInt() + " " + m.get("z").getAsInt());
                // A missing fuel field counts as zero; horas is fuel divided by 0.5 with one
                // decimal, so fuel 3.2 gives 6.4.
                double fuel = m.has("fuel") ? m.get("fuel").getAsDouble() : 0;
                j.addProperty("horas", Math.round(fuel / 0.5 * 10) / 10.0);
                arr.add(j);
            }
        } catch (Throwable ignorada) {}
        return arr;
    }

    /**
     * args[2] picks the action and args[3] its argument. Fewer than four elements, an unknown
     * action or a rejected argument return an empty string, while a command that ran returns null.
     */
    static String accion(ServerPlayer p, String[] args) {
        if (args.length < 4) return "";
        if (args[2].equals("cmd")) {
            int i = Integer.parseInt(args[3]);
            if (i < 0 || i >= COMANDOS.length) return "";
            p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), COMANDOS[i][1]);
            return null;
        }
        if (args[2].equals("casa")) {
            // Only a name found among the player's own homes is appended to the home command, so
            // arbitrary client text never becomes part of it.
            if (!com.welvatec.core.datos.Adjuntos.de(p).casas.containsKey(args[3])) return "";
            p.server.getCommands().performPrefixedCommand(
                    p.createCommandSourceStack(), "home " + args[3]);
            return null;
        }
        return "";
    }
}
