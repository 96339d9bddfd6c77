/*
 * Tracks attacks on bases as sessions keyed by a base string, writes each raid event as one JSON
 * object on a '[RAID] ' log line, and keeps closed sessions in a capped history file that /raids
 * reads. Entry points such as campo and the kjs methods feed golpe, which opens or extends a
 * session and warns the owner and online clan members on the first hit. alTick later closes
 * sessions idle for CIERRE_MS, emits a "fin" event and appends it to the history. A separate JSON
 * map of Clan Plus expiry times is loaded lazily and cached, and it decides whether a reader sees
 * exact times and attacker names. The shared static server field is null until a tick, command or
 * hook sets it, so lookups that need it fall back to UUID text before then.
 */
package com.welvatec.core.clanes;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.construccion.Motores;
import com.welvatec.core.contenido.Cine;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.util.Msg;
import com.welvatec.core.zonas.Zonas;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Raids: sesiones de ataque a bases, avisos en juego, historial (/raids) y Clan Plus.
 * Los eventos se emiten como líneas de consola prefijadas '[RAID] '.
 */
public final class Raids {
    private Raids() {}

    /**
     * Used both for the weekend check and for every time shown to players, so results do not
     * depend on the server clock's zone.
     */
    static final ZoneId LIMA = ZoneId.of("America/Lima");
    /**
     * 10 × 60,000 = 600,000 ms of inactivity before alTick closes a session.
     */
    static final long CIERRE_MS = 10 * 60_000L;

    /**
     * Set by alTick on every tick and by probar, dar, quitar and campo; stays null until one of
     * them runs.
     */
    private static MinecraftServer server;

    // ===================================================================== horario
    public static boolean abierto() {
        // ISO day numbers run from 1 (Monday) to 7 (Sunday), so 6 and 7 are Saturday and Sunday in
        // Lima time.
        int d = ZonedDateTime.now(LIMA).getDayOfWeek().getValue();
        return d == 6 || d == 7;
    }

    public static String textoHorario() {
        return "Los raids son sábados y domingos (hora de Perú).";
    }

    // ======================================================================== Clan Plus
    // Indexado por clan (o por jugador si no tiene clan); valor = ms en que vence.
    // Con Plus se ve QUIÉN te raideó y la HORA EXACTA; sin él, hora borrosa tipo "en la tarde".
    private static Path rutaPlus() {
        return Rangos.carpeta().resolve("clanplus.json");
    }

    /**
     * In-memory cache of the whole file; once loaded it is never re-read, and guardarPlus writes
     * this object back as it is.
     */
    private static JsonObject plusDatos;

    private static JsonObject plus() {
        if (plusDatos != null) return plusDatos;
        try {
            // A missing file, or a read or parse error (which is logged), leaves the cache null,
            // so the line below puts an empty object in its place.
            if (Files.exists(rutaPlus())) plusDatos = JsonParser.parseString(Files.readString(rutaPlus(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            WelvaTecCore.LOG.error("[Raids] clanplus.json", e);
        }
        if (plusDatos == null) plusDatos = new JsonObject();
        return plusDatos;
    }

    private static void guardarPlus() {
        try {
            // Rewrites the whole map, pretty-printed, on every call.
            Files.writeString(rutaPlus(), new GsonBuilder().setPrettyPrinting().create().toJson(plus()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            WelvaTecCore.LOG.error("[Raids] clanplus.json", e);
        }
    }

    /**
     * A player in a clan is keyed by the clan id, so one grant covers every member. A player
     * without a clan is keyed by their own UUID. Joining or leaving a clan therefore moves the
     * lookup to a different key.
     */
    static String clavePlus(UUID jugador) {
        if (server == null) return jugador.toString();
        return Clanes.get().dePlayer(jugador).map(c -> c.id.toString()).orElse(jugador.toString());
    }

    public static boolean tienePlus(UUID jugador) {
        String k = clavePlus(jugador);
        // Values are expiry times in epoch ms. Expired entries stay in the map but count as no
        // Plus.
        return plus().has(k) && plus().get(k).getAsLong() > System.currentTimeMillis();
    }

    // ======================================================================== sesiones
    // Una sesión = golpes a una misma base; se cierra tras CIERRE_MS sin golpes.
    static final class Atacante {
        /**
         * Per-attacker figures within one session: clan is the attacker's clan tag at their first
         * hit, or null; primero and ultimo are the epoch ms of their first and last hit.
         */
        String nick;
        String clan;
        long primero;
        long ultimo;
        int golpes;
    }

    static final class Sesion {
        /**
         * Same string as the SESIONES key; dim and coordinates come from the hit that opened the
         * session.
         */
        String base;
        String dim;
        UUID dueno;
        int x, y, z;
        long inicio;
        long ultimo;
        /**
         * Insertion order keeps attackers in first-hit order, which atacantesJson and the /raids
         * listing show as they are.
         */
        final Map<UUID, Atacante> atacantes = new LinkedHashMap<>();
        int golpes;
        /**
         * rotos counts only hits flagged rompio; motor is set only by motorDestruido.
         */
        int rotos;
        boolean motor;
    }

    /**
     * Open sessions live only in this static map, so they are not kept across a server restart.
     */
    private static final Map<String, Sesion> SESIONES = new HashMap<>();

    private static String nick(UUID u) {
        // With no server, and in the fallbacks below, a nick is the first 8 characters of the UUID
        // text.
        if (server == null) return u.toString().substring(0, 8);
        ServerPlayer p = server.getPlayerList().getPlayer(u);
        if (p != null) return p.getGameProfile().getName();
        try {
            // Players who are not online are looked up in the server's profile cache.
            return server.getProfileCache().get(u).map(g -> g.getName()).orElse(u.toString().substring(0, 8));
        } catch (Exception e) {
            return u.toString().substring(0, 8);
        }
    }

    private static String zona(int x, int z) {
        try {
            // Adds 0.5 so the zone lookup uses the block's centre rather than its corner.
            Zonas.Zona zn = Zonas.en(x + 0.5, z + 0.5);
            return zn == null ? "zona salvaje" : zn.nombre();
        } catch (Throwable e) {
            return "zona salvaje";
        }
    }

    /** Datos comunes de todo evento: tipo, hora, dueño, posición, zona, Plus y clan del dueño. */
    private static JsonObject base(String tipo, UUID dueno, int x, int y, int z) {
        JsonObject o = new JsonObject();
        o.addProperty("tipo", tipo);
        o.addProperty("t", System.currentTimeMillis());
        o.addProperty("dueno", nick(dueno));
        o.addProperty("dueno_uuid", dueno.toString());
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("z", z);
        o.addProperty("zona", zona(x, z));
        // Reflects the owner's Plus at the moment of emission, not when the session opened.
        o.addProperty("plus", tienePlus(dueno));
        if (server != null) {
            Clanes.get().dePlayer(dueno).ifPresent(c -> {
                JsonObject cl = new JsonObject();
                cl.addProperty("id", c.id.toString());
                cl.addProperty("tag", c.tag);
                cl.addProperty("nombre", c.nombre);
                JsonArray miembros = new JsonArray();
                // Member names are resolved when the event is emitted.
                for (UUID m : c.miembros) miembros.add(nick(m));
                cl.add("miembros", miembros);
                o.add("clan", cl);
            });
        }
        return o;
    }

    private static void emitir(JsonObject o) {
        // The object's toString is compact JSON, so each event stays on one log line.
        WelvaTecCore.LOG.info("[RAID] {}", o);
    }

    private static JsonArray atacantesJson(Sesion s) {
        JsonArray a = new JsonArray();
        for (Atacante at : s.atacantes.values()) {
            JsonObject j = new JsonObject();
            j.addProperty("nick", at.nick);
            if (at.clan != null) j.addProperty("clan", at.clan);
            j.addProperty("primero", at.primero);
            j.addProperty("ultimo", at.ultimo);
            j.addProperty("golpes", at.golpes);
            a.add(j);
        }
        return a;
    }

    /** Registra un golpe a una base; el primero abre la sesión y avisa al dueño y a su clan. */
    public static void golpe(String base, String dim, UUID dueno, int x, int y, int z, ServerPlayer atacante, boolean rompio) {
        // Golpes propios o del mismo clan no cuentan.
        if (atacante != null && (atacante.getUUID().equals(dueno) || Clanes.mismoClan(atacante.getUUID(), dueno))) return;
        long ahora = System.currentTimeMillis();
        // Sessions are found by base string alone; a later hit with other coordinates joins the
        // same session and keeps the first hit's position.
        Sesion s = SESIONES.get(base);
        boolean nueva = s == null;
        if (nueva) {
            s = new Sesion();
            s.base = base;
            s.dim = dim;
            s.dueno = dueno;
            s.x = x;
            s.y = y;
            s.z = z;
            s.inicio = ahora;
            SESIONES.put(base, s);
        }
        // Every counted hit refreshes ultimo, which pushes back the inactivity close in alTick.
        s.ultimo = ahora;
        s.golpes++;
        if (rompio) s.rotos++;
        // A hit with no attacker still counts toward golpes and rotos but adds no attacker entry.
        if (atacante != null) {
            // The nick and clan tag are captured only when the attacker first appears in this
            // session.
            Atacante at = s.atacantes.computeIfAbsent(atacante.getUUID(), u -> {
                Atacante n = new Atacante();
                n.nick = atacante.getGameProfile().getName();
                n.clan = Clanes.get().dePlayer(atacante.getUUID()).map(c -> c.tag).orElse(null);
                n.primero = ahora;
                return n;
            });
            at.ultimo = ahora;
            at.golpes++;
        }
        // Only the opening hit raises alerts. Later hits stay silent until the session has been
        // idle 10 minutes and closed; the next hit then opens a fresh session and alerts again.
        if (nueva) {
            JsonObject o = base("inicio", dueno, x, y, z);
            o.add("atacantes", atacantesJson(s));
            emitir(o);
            if (server != null) {
                Optional<Clan> cc = Clanes.get().dePlayer(dueno);
                for (ServerPlayer pl : server.getPlayerList().getPlayers()) {
                    // Only the owner and online members of the owner's clan get the screen alert,
                    // the same filter avisarEnJuego uses.
                    if (!pl.getUUID().equals(dueno) && !cc.map(cl -> cl.miembros.contains(pl.getUUID())).orElse(false)) continue;
                    Cine.pantalla(pl, "🚨 ¡RAID!", "Están atacando tu base · " + zona(x, z), 0xFF7A6B, 3500, 0.6F, 0);
                }
            }
            // The upsell text is appended only when the owner lacks Plus.
            avisarEnJuego(dueno, Component.literal("🚨 ¡TE ESTÁN RAIDEANDO LA BASE! ")
                .withStyle(st -> st.withColor(0xFF7A6B).withBold(true))
                .append(Msg.gris("(" + zona(x, z) + ")" + (tienePlus(dueno) ? "" : " · Con Clan Plus sabrías quién es."))));
        }
    }

    public static void motorDestruido(String dim, UUID dueno, int x, int y, int z, ServerPlayer atacante) {
        // Same key format as kjsGolpe, so hits reported there and the final destruction share one
        // session.
        String base = dim + "|" + x + "|" + y + "|" + z;
        // If no session is open, this hit opens one, so "inicio" is emitted before
        // "motor_destruido". If the attacker is the owner or a clanmate, golpe ignores the hit, no
        // session may exist, and the event below goes out without an attacker list.
        golpe(base, dim, dueno, x, y, z, atacante, true);
        Sesion s = SESIONES.get(base);
        if (s != null) s.motor = true;
        JsonObject o = base("motor_destruido", dueno, x, y, z);
        if (s != null) o.add("atacantes", atacantesJson(s));
        emitir(o);
    }

    /** Manda el mensaje al dueño y a los miembros conectados de su clan. */
    private static void avisarEnJuego(UUID dueno, Component m) {
        if (server == null) return;
        Optional<Clan> c = Clanes.get().dePlayer(dueno);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.getUUID().equals(dueno) && !c.map(cl -> cl.miembros.contains(p.getUUID())).orElse(false)) continue;
            p.sendSystemMessage(m);
        }
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Refreshed every tick so later lookups always have a server.
        server = e.getServer();
        // 400 ticks at 20 ticks per second.
        if (server.getTickCount() % 400 != 0) return; // cada 20 s: cierre de sesiones por inactividad
        if (SESIONES.isEmpty()) return;
        long ahora = System.currentTimeMillis();
        var it = SESIONES.values().iterator();
        while (it.hasNext()) {
            Sesion s = it.next();
            // Example: with a last hit at 12:00:00, the session closes at the first check at or
            // after 12:10:00, so between 10 minutes and about 10 minutes 20 seconds after the last
            // hit.
            if (ahora - s.ultimo < CIERRE_MS) continue;
            // Removing through the iterator avoids a concurrent-modification error while looping
            // over the map.
            it.remove();
            JsonObject o = base("fin", s.dueno, s.x, s.y, s.z);
            o.addProperty("inicio", s.inicio);
            o.addProperty("ultimo", s.ultimo);
            o.addProperty("golpes", s.golpes);
            o.addProperty("rotos", s.rotos);
            o.addProperty("motor", s.motor);
            o.add("atacantes", atacantesJson(s));
            emitir(o);
            // The stored record holds every field; viewer-specific hiding happens in verRaids.
            guardarHistorial(o);
        }
    }

    // ============================================================== historial (/raids)
    // 'raids_historial.json': los últimos 300 raids cerrados. Cada uno es COMPLETO (quiénes,
    // cuándo, qué se rompió); lo que cambia según quién mira (la hora si tiene Plus) se
    // resuelve al leer, no al guardar.
    private static Path rutaHistorial() {
        return Rangos.carpeta().resolve("raids_historial.json");
    }

    private static JsonArray historial() {
        // A missing file gives an empty array; read or parse errors are logged and also give an
        // empty array, so the next save starts from that.
        try { return Files.exists(rutaHistorial()) ? JsonParser.parseString(Files.readString(rutaHistorial(), StandardCharsets.UTF_8)).getAsJsonArray() : new JsonArray(); }
        catch (Exception e) { WelvaTecCore.LOG.error("[Raids] historial", e); return new JsonArray(); }
    }

    private static void guardarHistorial(JsonObject o) {
        JsonArray h = historial();
        // With 300 stored plus this one, there are 301 entries, and one oldest entry at index 0 is
        // dropped.
        h.add(o);
        while (h.size() > 300) h.remove(0);
        try {
            // Compact JSON, rewritten in full on every closed session.
            Files.writeString(rutaHistorial(), h.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            WelvaTecCore.LOG.error("[Raids] historial", e);
        }
    }

    /**
     * The Peru Spanish locale gives Spanish day abbreviations.
     */
    private static final DateTimeFormatter EXACTA = DateTimeFormatter.ofPattern("EEE dd/MM HH:mm:ss", new Locale("es", "PE"));
    private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("EEE dd/MM", new Locale("es", "PE"));

    private static String hora(long t, boolean exacta) {
        ZonedDateTime z = Instant.ofEpochMilli(t).atZone(LIMA);
        if (exacta) return z.format(EXACTA);
        // Hours 0 to 11 give "en la mañana", 12 to 18 "en la tarde", 19 to 23 "en la noche"; for
        // example 14:30 is "en la tarde" and 03:00 is "en la mañana".
        String franja = z.getHour() < 12 ? "en la mañana" : (z.getHour() < 19 ? "en la tarde" : "en la noche");
        return z.format(DIA) + " " + franja;
    }

    // ============================================================== registro (/raids)
    // Últimos raids a tus bases; con Clan Plus, hora exacta y quién golpeó.
    private static int verRaids(ServerPlayer p) {
        // The viewer's own Plus decides the detail level, whatever the owner's status was when the
        // record was stored.
        boolean plus = tienePlus(p.getUUID());
        // Mis bases = las mías (solo) o las de mi clan.
        Optional<Clan> c = Clanes.get().dePlayer(p.getUUID());
        Set<String> mios = new HashSet<>();
        // The viewer's own UUID is always included, and with a clan every member's UUID is added
        // too.
        mios.add(p.getUUID().toString());
        c.ifPresent(cl -> cl.miembros.forEach(u -> mios.add(u.toString())));

        JsonArray h = historial();
        List<JsonObject> lista = new ArrayList<>();
        // Walks from the newest entry backwards and stops once 6 matching raids are collected.
        for (int i = h.size() - 1; i >= 0 && lista.size() < 6; i--) {
            JsonObject o = h.get(i).getAsJsonObject();
            // Records made by base() always carry dueno_uuid, so every history entry can be
            // matched.
            if (!mios.contains(o.get("dueno_uuid").getAsString())) continue;
            lista.add(o);
        }

        p.sendSystemMessage(Component.literal("🚨 Raids a tu base" + (plus ? " · Clan Plus ✔" : ""))
            .withStyle(st -> st.withColor(0xFF7A6B).withBold(true)));
        if (lista.isEmpty()) p.sendSystemMessage(Msg.gris("Nadie te raideó todavía."));
        for (JsonObject o : lista) {
            // The raid's time is its session start, exact with Plus and otherwise only day plus
            // part of the day.
            String linea = "• " + hora(o.get("inicio").getAsLong(), plus)
                + " · " + o.get("zona").getAsString()
                + " · " + o.get("rotos").getAsInt() + " rotos"
                + (o.get("motor").getAsBoolean() ? " · MOTOR DESTRUIDO" : "");
            p.sendSystemMessage(Msg.gris(linea));
            if (plus) {
                // QUIÉN golpeó, del primero al último, con cuántas veces.
                for (JsonElement a : o.getAsJsonArray("atacantes")) {
                    JsonObject at = a.getAsJsonObject();
                    p.sendSystemMessage(Component.literal("   ⚔ " + at.get("nick").getAsString()
                        + (at.has("clan") ? " [" + at.get("clan").getAsString() + "]" : "")
                        + " · " + hora(at.get("primero").getAsLong(), true) + " → "
                        + hora(at.get("ultimo").getAsLong(), true).substring(10) + " · " + at.get("golpes").getAsInt() + " golpes")
                        .withStyle(st -> st.withColor(0xFFC267)));
                }
            }
        }
        if (!plus) p.sendSystemMessage(Msg.gris("Con Clan Plus (USD 4) ves quién te raideó y la hora exacta, aquí y en Discord."));
        // Adds the today note only when abierto is true at the moment of viewing.
        p.sendSystemMessage(Msg.gris(textoHorario() + (abierto() ? " HOY SE PUEDE RAIDEAR." : "")));
        return 1;
    }

    /**
     * Exposes abierto unchanged to outside callers.
     */
    public static boolean kjsAbierto() {
        return abierto();
    }

    // ===========================================================================
    // COMANDOS.
    // ===========================================================================
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // getPlayerOrException makes /raids fail for non-player sources such as the console.
        d.register(Commands.literal("raids")
            .executes(c -> verRaids(c.getSource().getPlayerOrException()))
            // Aviso de PRUEBA: exige nivel 2.
            .then(Commands.literal("probar").requires(s -> s.hasPermission(2))
                .executes(c -> probar(c.getSource()))));

        // The requirement on the root literal gates dar, quitar and ver alike.
        d.register(Commands.literal("clanplus").requires(s -> s.hasPermission(2))
            .then(Commands.literal("dar")
                .then(Commands.argument("jugador", StringArgumentType.word())
                    .executes(c -> dar(c.getSource(), StringArgumentType.getString(c, "jugador"), 120))
                    .then(Commands.argument("dias", IntegerArgumentType.integer(1, 3650))
                        .executes(c -> dar(c.getSource(), StringArgumentType.getString(c, "jugador"),
                            IntegerArgumentType.getInteger(c, "dias"))))))
            .then(Commands.literal("quitar")
                .then(Commands.argument("jugador", StringArgumentType.word())
                    .executes(c -> quitar(c.getSource(), StringArgumentType.getString(c, "jugador")))))
            .then(Commands.literal("ver").executes(c -> {
                for (var en : plus().entrySet()) {
                    String k = en.getKey();
                    // Keys that are clan ids show the clan tag; any other key is shown as a player
                    // name.
                    String nom = Clanes.get().clanes.containsKey(safeUuid(k)) ? "[" + Clanes.get().clanes.get(safeUuid(k)).tag + "]" : nick(safeUuid(k));
                    // The expiry is always shown in the exact format.
                    c.getSource().sendSuccess(() -> Msg.gris(nom + " hasta " + hora(en.getValue().getAsLong(), true)), false);
                }
                return 1;
            })));
    }

    private static UUID safeUuid(String s) {
        // Never throws, so listing a map with an unparsable key does not abort.
        try { return UUID.fromString(s); } catch (Exception e) { return new UUID(0, 0); }
    }

    private static UUID uuidDe(CommandSourceStack src, String nick) {
        return uuidDeNick(src.getServer(), nick);
    }

    /** Resuelve el UUID de un nick: jugadores conectados, luego usercache.json, luego el ProfileCache. */
    public static UUID uuidDeNick(MinecraftServer srv, String nick) {
        // Returns null for a missing server or an empty nick.
        if (srv == null || nick == null || nick.isBlank()) return null;
        // 1) Online.
        for (ServerPlayer p : srv.getPlayerList().getPlayers())
            if (p.getGameProfile().getName().equalsIgnoreCase(nick)) return p.getUUID();
        // 2) Offline: usercache.json con el nick tecleado.
        try {
            Path uc = srv.getServerDirectory().resolve("usercache.json");
            // Name match ignores case and the first match wins. Read or parse errors are swallowed
            // and the search falls through to step 3.
            if (Files.exists(uc)) for (JsonElement el : JsonParser.parseString(Files.readString(uc, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject o = el.getAsJsonObject();
                if (o.get("name").getAsString().equalsIgnoreCase(nick)) return UUID.fromString(o.get("uuid").getAsString());
            }
        } catch (Exception ignored) {}
        // 3) ProfileCache.
        try { var g = srv.getProfileCache().get(nick); return g.isPresent() ? g.get().getId() : null; }
        catch (Exception e) { return null; }
    }

    public static String kjsUuidDeNick(String nick) {
        // Uses the shared static server, so it returns null before that field has been set.
        UUID u = uuidDeNick(server, nick);
        return u == null ? null : u.toString();
    }

    private static int probar(CommandSourceStack src) throws CommandSyntaxException {
        // Only a player can run the test, because the fake event is built for their own UUID and
        // position.
        ServerPlayer p = src.getPlayerOrException();
        server = src.getServer();
        // Nothing goes into SESIONES or the history; the event is only emitted, marked with
        // "prueba".
        JsonObject o = base("inicio", p.getUUID(), p.getBlockX(), p.getBlockY(), p.getBlockZ());
        o.addProperty("prueba", true);
        JsonArray a = new JsonArray();
        JsonObject j = new JsonObject();
        j.addProperty("nick", "PRUEBA");
        j.addProperty("primero", System.currentTimeMillis());
        j.addProperty("ultimo", System.currentTimeMillis());
        j.addProperty("golpes", 1);
        a.add(j);
        o.add("atacantes", a);
        emitir(o);
        src.sendSuccess(() -> Msg.ok("Aviso de raid de PRUEBA enviado a Discord (canal de raids, canal de tu clan y MD)."), false);
        return 1;
    }

    /** Suma días de Clan Plus al clan del jugador (o a él si no tiene clan), desde ahora o desde el vencimiento vigente. */
    private static int dar(CommandSourceStack src, String nick, int dias) {
        server = src.getServer();
        UUID u = uuidDe(src, nick);
        if (u == null) {
            src.sendFailure(Msg.error("No conozco a " + nick + " (tiene que haber entrado al menos una vez)."));
            return 0;
        }
        String k = clavePlus(u);
        // Extends from the current expiry if it is still in the future, otherwise from now.
        // Example: with 3 days left and dias = 120, Plus ends 123 days from now; an expired or
        // absent entry ends 120 days from now.
        long base = Math.max(System.currentTimeMillis(), plus().has(k) ? plus().get(k).getAsLong() : 0L);
        // The long literal keeps the product in long arithmetic: 3650 × 86,400,000 =
        // 315,360,000,000, which exceeds the int range.
        plus().addProperty(k, base + dias * 86400000L);
        guardarPlus();
        // Names the clan tag when the player has a clan, otherwise the nick as it was typed.
        String quien = Clanes.get().dePlayer(u).map(c -> "el clan [" + c.tag + "]").orElse(nick);
        src.sendSuccess(() -> Msg.ok("Clan Plus activado para " + quien + " por " + dias + " días."), true);
        avisarEnJuego(u, Component.literal("⭐ CLAN PLUS ACTIVADO ")
            .withStyle(st -> st.withColor(0xFFC267).withBold(true))
            .append(Msg.gris("Ahora ves quién raidea tu base y a qué hora exacta (/raids y Discord).")));
        JsonObject o = new JsonObject();
        o.addProperty("tipo", "plus");
        o.addProperty("t", System.currentTimeMillis());
        // Records the typed nick, not a resolved profile name.
        o.addProperty("dueno", nick);
        o.addProperty("quien", quien);
        o.addProperty("dias", dias);
        emitir(o);
        return 1;
    }

    private static int quitar(CommandSourceStack src, String nick) {
        server = src.getServer();
        UUID u = uuidDe(src, nick);
        // Removes the entry under the player's current key, so a grant made under another clan or
        // personal key is not found and the command reports failure.
        if (u != null && plus().remove(clavePlus(u)) != null) {
            guardarPlus();
            src.sendSuccess(() -> Msg.ok("Clan Plus quitado."), true);
            return 1;
        }
        src.sendFailure(Msg.error("No tenía Clan Plus."));
        return 0;
    }

    // ===================================================================== hooks ajenos
    /**
     * Golpe a un bloque con dueño, causado por un jugador o por un proyectil suyo. Si el bloque
     * pertenece a un motor, cuenta para la base de ese motor; si no, para el propio bloque.
     */
    public static void campo(ServerLevel l, BlockPos pos, UUID dueno, Entity causa) {
        // Blocks without an owner are ignored.
        if (dueno == null) return;
        // Counts direct hits by a player and projectiles owned by a player; any other cause
        // returns without recording.
        ServerPlayer sp = causa instanceof ServerPlayer p ? p
            : causa instanceof Projectile pr && pr.getOwner() instanceof ServerPlayer p2 ? p2 : null;
        if (sp == null) return;
        server = l.getServer();
        Motores.Motor m = Motores.motorEn(l, pos, true);
        // Hits on motor blocks use the motor's key and position, so every block of one base feeds
        // a single session; other blocks get a "c:" key with their own position and form one
        // session per block.
        if (m != null) golpe(m.clave(), m.dim(), dueno, m.x(), m.y(), m.z(), sp, false);
        else golpe("c:" + pos.toShortString(), l.dimension().location().toString(), dueno, pos.getX(), pos.getY(), pos.getZ(), sp, false);
    }

    public static void kjsGolpe(ServerPlayer atacante, String dim, int mx, int my, int mz, String dueno, boolean rompio) {
        // An owner string that is not a UUID drops the hit silently.
        UUID d = u(dueno);
        if (d != null) golpe(dim + "|" + mx + "|" + my + "|" + mz, dim, d, mx, my, mz, atacante, rompio);
    }

    public static void kjsMotorDestruido(ServerPlayer atacante, String dim, int x, int y, int z, String dueno) {
        UUID d = u(dueno);
        if (d != null) motorDestruido(dim, d, x, y, z, atacante);
    }

    /**
     * tipo becomes the event type, and the event carries only this snapshot, with no session.
     */
    public static void kjsCombustible(String tipo, int x, int y, int z, String dueno, double horas) {
        UUID d = u(dueno);
        if (d == null) return;
        JsonObject o = base(tipo, d, x, y, z);
        // Rounds to one decimal: 2.349 × 10 = 23.49, rounded to 23, divided by 10 gives 2.3.
        o.addProperty("horas", Math.round(horas * 10) / 10.0);
        emitir(o);
    }

    /**
     * The event is built around the old owner, with the new owner's name, clan tag if any, and the
     * piece count added.
     */
    public static void kjsReclamada(ServerPlayer nuevo, int x, int y, int z, String duenoViejo, int piezas) {
        UUID d = u(duenoViejo);
        if (d == null) return;
        JsonObject o = base("reclamada", d, x, y, z);
        o.addProperty("nuevo", nuevo.getGameProfile().getName());
        Clanes.get().dePlayer(nuevo.getUUID()).ifPresent(c -> o.addProperty("nuevo_clan", c.tag));
        o.addProperty("piezas", piezas);
        emitir(o);
    }

    /**
     * Returns null on any parse failure so callers can skip the event.
     */
    private static UUID u(String s) { try { return UUID.fromString(s); } catch (Exception e) { return null; } }
}
