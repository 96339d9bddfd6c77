/*
 * Keeps the static rank state: the definitions loaded from rangos.json, and the server captured at
 * start, which the other methods read. recargar fills DEFS. de combines the definitions with
 * stored assignments to give a player's active ranks ordered by power, and the permission helpers
 * query that list. dar and quitar change assignments, then refresh the player's shown name and
 * rewrite the export file. A tick handler expires timed grants once a minute. Until the
 * server-started event sets server, refrescar and exportar do nothing and de sees no assignments.
 */
package com.welvatec.core.rangos;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.util.Msg;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * El motor: carga rangos.json, calcula los rangos activos de cada jugador
 * (manuales por tiempo + automáticos por condición), decide permisos por
 * el rango de mayor poder que tenga el valor, y vigila expiraciones cada minuto.
 */
public final class Rangos {

    /**
     * Pretty printing and disabled HTML escaping keep the export readable, with characters such as
     * < and & written as they are.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Insertion order follows the JSON file. Because the later sort is stable, it also decides the
     * order among ranks of equal power.
     */
    private static final Map<String, Rango> DEFS = new LinkedHashMap<>();
    private static MinecraftServer server;
    /**
     * Counts server ticks for the once-a-minute check in alTick.
     */
    private static int tick;

    private Rangos() {}

    public static Path carpeta() {
        return FMLPaths.CONFIGDIR.get().resolve("clubzcore");
    }

    public static String recargar() {
        Path f = carpeta().resolve("rangos.json");
        try {
            Files.createDirectories(carpeta());
            // The default file is written only when none exists, so an existing file is never
            // overwritten.
            if (!Files.exists(f)) Files.writeString(f, POR_DEFECTO, StandardCharsets.UTF_8);
            JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            // Clearing happens after parsing, so a file that is not valid JSON leaves the previous
            // definitions untouched.
            DEFS.clear();
            for (var e : o.entrySet())
                if (e.getValue().isJsonObject()) DEFS.put(e.getKey(), Rango.deJson(e.getKey(), e.getValue().getAsJsonObject()));
            WelvaTecCore.LOG.info("[Club Z Core] {} rangos cargados", DEFS.size());
            exportar();
            return null;
        } catch (Exception ex) {
            WelvaTecCore.LOG.error("[Club Z Core] error leyendo rangos.json", ex);
            // Returns the exception message for display instead of throwing.
            return ex.getMessage();
        }
    }

    public static Map<String, Rango> definiciones() { return DEFS; }

    // ── Rangos efectivos ───────────────────────────────────────────────────

    /** Rangos activos del jugador, del mayor poder al menor (el primero manda). */
    public static List<Rango> de(ServerPlayer p) { return de(p.getUUID(), p.hasPermissions(2)); }

    /**
     * A rank is active in three cases: its condition is siempre; its condition is op and the
     * player is op; or the player holds a grant that is permanent (0) or expires in the future.
     * Expired grants that alTick has not yet removed are already ignored here. Assigned ids with
     * no definition are never returned.
     */
    public static List<Rango> de(UUID id, boolean op) {
        List<Rango> out = new ArrayList<>();
        Map<String, Long> asig = server == null ? Map.of()
                : Asignaciones.de(server).rangos.getOrDefault(id, Map.of());
        long ahora = System.currentTimeMillis();
        for (Rango r : DEFS.values()) {
            boolean activo = r.condicion().equals("siempre") || (r.condicion().equals("op") && op);
            Long exp = asig.get(r.id());
            if (exp != null && (exp == 0 || exp > ahora)) activo = true;
            if (activo) out.add(r);
        }
        // Sorts highest power first. For example, a player holding ranks of power 1 and 1000 gets
        // the 1000 rank at index 0, which principal and valor rely on.
        out.sort(Comparator.comparingInt(Rango::poder).reversed());
        return out;
    }

    public static Rango principal(ServerPlayer p) {
        List<Rango> l = de(p);
        // Null when no rank is active, for example when no definitions are loaded.
        return l.isEmpty() ? null : l.get(0);
    }

    /** Valor de un permiso para un jugador: el del rango de mayor poder que lo tenga. */
    public static JsonElement valor(ServerPlayer p, String nodo) {
        // The first match wins because the list is ordered by power. A higher rank's value
        // therefore overrides lower ones, even when that value is false or smaller.
        for (Rango r : de(p)) {
            JsonElement v = r.permisos().get(nodo);
            if (v != null) return v;
        }
        return null;
    }

    public static boolean puede(ServerPlayer p, String nodo) {
        // Operators pass every node without any rank lookup.
        if (p.hasPermissions(2)) return true;
        JsonElement v = valor(p, nodo);
        // Only a JSON boolean true grants access. Strings, numbers and a missing node all count as
        // denied.
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean() && v.getAsBoolean();
    }

    /** Máximo numérico entre rangos. */
    public static int maximo(ServerPlayer p, String nodo, int defecto) {
        // The sentinel shows that no rank had a numeric value. For example, casas.max values of 1
        // and 20 give 20, and no values at all give defecto.
        int m = Integer.MIN_VALUE;
        for (Rango r : de(p)) {
            JsonElement v = r.permisos().get(nodo);
            if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) m = Math.max(m, v.getAsInt());
        }
        return m == Integer.MIN_VALUE ? defecto : m;
    }

    /** Mínimo numérico entre rangos. */
    public static int minimo(ServerPlayer p, String nodo, int defecto) {
        // For example, tpa.cooldown values of 30 and 10 give 10.
        int m = Integer.MAX_VALUE;
        for (Rango r : de(p)) {
            JsonElement v = r.permisos().get(nodo);
            if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) m = Math.min(m, v.getAsInt());
        }
        return m == Integer.MAX_VALUE ? defecto : m;
    }

    // ── Asignación ─────────────────────────────────────────────────────────

    public static void dar(UUID id, String nombre, String rango, long expira) {
        Asignaciones a = Asignaciones.de(server);
        // Granting the same rank again replaces its previous expiry, so a timed grant can become
        // permanent or be shortened.
        a.rangos.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(rango, expira);
        a.nombres.put(id, nombre);
        // Marking the data dirty makes the next world save write the change.
        a.setDirty();
        refrescar(id);
        exportar();
    }

    public static boolean quitar(UUID id, String rango) {
        Asignaciones a = Asignaciones.de(server);
        Map<String, Long> m = a.rangos.get(id);
        // True only when the player actually held that rank id.
        boolean ok = m != null && m.remove(rango) != null;
        if (ok) { a.setDirty(); refrescar(id); exportar(); }
        return ok;
    }

    private static void refrescar(UUID id) {
        // Only online players need their nametag and tab name rebuilt.
        if (server == null) return;
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null) { p.refreshDisplayName(); p.refreshTabListName(); }
    }

    /**
     * Escribe rangos_export.json (de forma atómica) con los rangos vigentes
     * de cada jugador, sus roles de Discord y todos los roles de rango.
     */
    public static void exportar() {
        if (server == null) return;
        try {
            Asignaciones a = Asignaciones.de(server);

            JsonObject o = new JsonObject();
            long ahora = System.currentTimeMillis();
            // Every stored player is listed, including those whose grants have all expired, with
            // only the grants still valid right now. Discord roles are collected only for defined
            // ranks that have a non-empty role.
            for (var e : a.rangos.entrySet()) {
                JsonArray rs = new JsonArray(), roles = new JsonArray();
                for (var r : e.getValue().entrySet()) {
                    if (r.getValue() == 0 || r.getValue() > ahora) {
                        rs.add(r.getKey());
                        Rango d = DEFS.get(r.getKey());
                        if (d != null && !d.discordRol().isEmpty()) roles.add(d.discordRol());
                    }
                }
                JsonObject j = new JsonObject();
                j.addProperty("nick", a.nombres.getOrDefault(e.getKey(), ""));
                j.add("rangos", rs);
                j.add("discord_roles", roles);
                o.add(e.getKey().toString(), j);
            }
            JsonArray todos = new JsonArray();
            // Lists the role of every defined rank, whatever the players hold.
            DEFS.values().forEach(d -> { if (!d.discordRol().isEmpty()) todos.add(d.discordRol()); });
            JsonObject raiz = new JsonObject();
            raiz.add("jugadores", o);
            raiz.add("roles_de_rango", todos);
            raiz.addProperty("actualizado", ahora);
            // The export is written to a temporary file and then moved over the target. Readers
            // therefore see either the old file or the new one, never a partial write. If the move
            // fails, the IOException is logged and the old export stays.
            Path tmp = carpeta().resolve("rangos_export.json.tmp");
            Files.writeString(tmp, GSON.toJson(raiz), StandardCharsets.UTF_8);
            Files.move(tmp, carpeta().resolve("rangos_export.json"),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            WelvaTecCore.LOG.warn("[Club Z Core] no se pudo exportar rangos: {}", ex.toString());
        }
    }

    // ── Eventos ────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void alIniciar(ServerStartedEvent e) { server = e.getServer(); recargar(); }

    /** Anuncio de entrada para quien tenga el permiso welvatec.anuncio_entrada. */
    @SubscribeEvent
    public static void alEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        // The stored nick is updated only for players who have grant entries, since names are
        // saved alongside grants.
        if (!(e.getEntity() instanceof ServerPlayer p) || server == null) return;
        // refresca su nombre guardado (por si cambió de nick)
        Asignaciones a = Asignaciones.de(server);
        if (a.rangos.containsKey(p.getUUID()) && !p.getGameProfile().getName().equals(a.nombres.get(p.getUUID()))) {
            a.nombres.put(p.getUUID(), p.getGameProfile().getName());
            a.setDirty();
        }
        // Only operators, or players whose ranks grant this node, trigger the announcement.
        if (!puede(p, "welvatec.anuncio_entrada")) return;
        Rango r = principal(p);
        // Without an active rank, the name is shown plain.
        var msg = Component.literal("❤ ")
                .withStyle(s -> s.withColor(0xFF3D3D))
                .append(Formato.aComponente(r == null ? "{name}" : r.formato(), p.getGameProfile().getName()))
                .append(Component.literal(" llegó al servidor")
                        .withStyle(s -> s.withColor(0xFFD166)));
        // Every online player, including the one joining, gets the message and a sound.
        server.getPlayerList().getPlayers().forEach(o -> {
            o.sendSystemMessage(msg);
            o.playNotifySound(SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 0.6f, 1.4f);
        });
    }

    /** Cada minuto: expira rangos vencidos con mensaje y refresca tab/nametag. */
    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // 1200 ticks is one minute at the standard 20 ticks per second. The counter keeps running
        // even before the server is set.
        if (++tick % 1200 != 0 || server == null) return;
        Asignaciones a = Asignaciones.de(server);
        long ahora = System.currentTimeMillis();
        boolean cambio = false;
        for (var en : a.rangos.entrySet()) {
            var it = en.getValue().entrySet().iterator();
            while (it.hasNext()) {
                var r = it.next();
                // Permanent grants (0) never expire. A timed grant expires once its deadline is at
                // or before now.
                if (r.getValue() != 0 && r.getValue() <= ahora) {
                    // Removing through the iterator allows changes during the scan. A player's map
                    // may be left empty, and save then omits that player.
                    it.remove(); cambio = true;
                    ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
                    Rango d = DEFS.get(r.getKey());
                    if (p != null) {
                        // Falls back to the raw id when the rank is no longer defined.
                        p.sendSystemMessage(Msg.error("Tu rango " + (d != null ? d.nombre() : r.getKey())
                                + " venció. ¡Gracias por apoyar a Club Z!"));
                        refrescar(p.getUUID());
                    }
                }
            }
        }
        // Saving and exporting happen once per pass, and only if something expired.
        if (cambio) { a.setDirty(); exportar(); }
    }

    /**
     * Written to disk only when rangos.json is missing. It defines a base rank that is always
     * active and a rank active only for operators.
     */
    private static final String POR_DEFECTO = """
            {
              "miembro": {
                "nombre": "Superviviente", "poder": 1, "condicion": "siempre",
                "formato": "&8[&7Superviviente&8] &7{name}&r", "color_chat": "gray",
                "permisos": { "casas.max": 1, "back": true, "tpa.cooldown": 30 }
              },
              "dueno": {
                "nombre": "Dueño", "poder": 1000, "condicion": "op",
                "formato": "&#8b0000&l[&#a00000&lDUEÑO&#8b0000&l] &#c00000{name}&r", "color_chat": "white",
                "permisos": { "casas.max": 20 }
              }
            }
            """;
}
