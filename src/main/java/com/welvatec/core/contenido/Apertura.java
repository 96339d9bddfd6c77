/*
 * Runs a timed clan competition: other modules report player activity through contador, mision and
 * mejora, which turn it into points for the player's clan via sumar, plus one-off bonuses through
 * primero. A single JSON object, loaded lazily by cfg(), holds the state, start time, duration,
 * per-clan totals, recorded firsts, supply schedule and undelivered prizes. The sucio flag marks
 * that object for the periodic save in alTick. The tick handler moves the state from espera to
 * curso to cerrada, fires scheduled supply announcements and launches queued drops one at a time.
 * On close, terminar ranks the clans and pays every member, parking prizes for offline players
 * until alEntrar delivers them.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.clanes.Clan;
import com.welvatec.core.clanes.Clanes;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.social.Noticiero;
import com.welvatec.core.util.Msg;
import com.welvatec.core.zonas.Zonas;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Carrera de Clanes de la Temporada 3.
 *
 * <p>Durante los días de la apertura (hora de Lima) cada cosa que haga un
 * miembro suma a su clan y el ranking se ve con /carrera. También hay una
 * lista de primeros de la temporada —el primero en derrotar al primer jefe,
 * blindar la primera pieza, llegar al Origen…— que dan puntos extra.</p>
 *
 * <p>Los 3 clanes con más puntos al cerrar se reparten: 25/15/10 fichas,
 * 15k/8k/4k y el título «Fundador T3». El resto con 50+ pts se lleva 3 fichas
 * de consolación.</p>
 *
 * <p>Se administra con /carrera admin. El estado persiste en apertura.json y
 * se exporta a apertura_export.json.</p>
 */
public final class Apertura {

    /**
     * Every date in the config is read as a local time in this zone, and every now() comparison
     * uses it, so the race opens and closes by Lima wall-clock time whatever the server's own zone
     * is.
     */
    private static final ZoneId LIMA = ZoneId.of("America/Lima");
    /**
     * RGB colors passed to withColor for the race's amber and gold text.
     */
    private static final int AMBAR = 0xFFC267, ORO = 0xFFD27A;

    // Puntos por cada contador.
    private static final Map<String, Integer> POR_CONTADOR = Map.ofEntries(
            Map.entry("jefes", 40), Map.entry("logros", 15), Map.entry("lunas", 10),
            Map.entry("guerras_ganadas", 60), Map.entry("guerra_bajas", 3),
            Map.entry("misiones", 5), Map.entry("diarias", 2), Map.entry("asaltos", 80),
            Map.entry("puntos", 25), Map.entry("expediciones", 3), Map.entry("repartos", 2),
            Map.entry("reparaciones", 2), Map.entry("curas", 2), Map.entry("fabricados", 1),
            Map.entry("hackeos", 3), Map.entry("arrestos", 3));
    /**
     * Display labels for the keys of each clan's detalle object, used in ver; a key with no label
     * is printed as it is.
     */
    private static final Map<String, String> NOMBRE_MOTIVO = Map.ofEntries(
            Map.entry("zombis", "Zombis"), Map.entry("jefes", "Jefes"),
            Map.entry("logros", "Logros"), Map.entry("lunas", "Lunas Rojas"),
            Map.entry("misiones", "Misiones"), Map.entry("suministros", "Suministros"),
            Map.entry("base", "Base"), Map.entry("guerras_ganadas", "Guerras"),
            Map.entry("guerra_bajas", "Bajas en guerra"), Map.entry("primeros", "Primeros"),
            Map.entry("oficios", "Oficios"), Map.entry("asaltos", "Asaltos"),
            Map.entry("puntos", "Puntos de control"));
    // clave → {puntos, nombre de la gesta}
    private static final Map<String, Object[]> PRIMEROS = new LinkedHashMap<>();
    static {
        // The map is a LinkedHashMap, so ver lists the firsts in this insertion order. Element 0
        // is cast to int for the bonus, and element 1 is placed in the announcement after "fue el
        // primer clan en".
        PRIMEROS.put("jefe", new Object[]{100, "derrotar al primer jefe"});
        PRIMEROS.put("piedra", new Object[]{50, "levantar la primera pared de piedra"});
        PRIMEROS.put("metal", new Object[]{80, "blindar la primera pieza de metal"});
        PRIMEROS.put("blindado", new Object[]{150, "tener la primera pieza blindada"});
        PRIMEROS.put("suministro", new Object[]{50, "abrir el primer suministro"});
        PRIMEROS.put("luna", new Object[]{60, "sobrevivir la primera Luna Roja"});
        PRIMEROS.put("zona_roja", new Object[]{80, "llegar a la Zona Roja (capítulo 6)"});
        PRIMEROS.put("origen", new Object[]{150, "llegar al Origen (capítulo 8)"});
        PRIMEROS.put("guerra", new Object[]{100, "ganar la primera guerra"});
        PRIMEROS.put("logro", new Object[]{30, "conseguir el primer logro"});
    }
    // premios por puesto [1°, 2°, 3°]
    private static final int[] PREMIO_FICHAS = {25, 15, 10};
    /**
     * Paid to each member of the first three clans, indexed by rank minus one, alongside
     * PREMIO_FICHAS.
     */
    private static final int[] PREMIO_DINERO = {15000, 8000, 4000};
    /**
     * Clans ranked fourth or lower get PARTICIPACION_FICHAS per member only if they reach
     * PARTICIPACION_MIN points; for example, 72 points earns 3 chips and 49 earns nothing.
     */
    private static final int PARTICIPACION_FICHAS = 3, PARTICIPACION_MIN = 50;

    /**
     * Cached state, built on first use by cfg(); setting it to null makes the next cfg() reread
     * the file or rebuild the defaults.
     */
    private static JsonObject cfg;
    /**
     * Set whenever the state changes; alTick saves only while it is true, and at most every 600
     * ticks.
     */
    private static boolean sucio;
    /**
     * Server tick counter bumped by alTick; the handler's body runs on multiples of 20, and the
     * hourly ranking and the periodic save key off the same count.
     */
    private static int tick;
    /**
     * Players already told they are scoring without a clan, so the warning reaches each player
     * once; it is held only in memory and emptied by reiniciar.
     */
    private static final Set<UUID> AVISADOS_SIN_CLAN = new HashSet<>();
    /**
     * Planes still to launch: announcements add to it and each successful drop subtracts one.
     * Neither this nor proxSuministro is written to apertura.json.
     */
    private static int colaSuministros;
    /**
     * Wall-clock time in milliseconds before which lanzarUno is not called again.
     */
    private static long proxSuministro;
    /**
     * Picks the random drop coordinates in lanzarUno.
     */
    private static final Random RND = new Random();

    private Apertura() {}

    /**
     * Stored in the Rangos.carpeta() folder; exportar writes its export file to the same folder.
     */
    private static Path archivo() { return Rangos.carpeta().resolve("apertura.json"); }

    /**
     * Returns the cached state or loads it; a read or parse failure is logged, the unreadable file
     * is copied aside, and it is then treated like a missing file.
     */
    private static JsonObject cfg() {
        if (cfg != null) return cfg;
        try {
            if (Files.exists(archivo()))
                cfg = JsonParser.parseString(Files.readString(archivo(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            WelvaTecCore.LOG.error("[Club Z Core] apertura.json", e);
            try {
                Files.copy(archivo(), archivo().resolveSibling("apertura.json.danado-" + System.currentTimeMillis()));
            } catch (Exception ignored) {}
        }
        // With no usable file, a default config starts in espera with a fixed start time and 7
        // days, marked dirty so it gets written out.
        if (cfg == null) {
            cfg = new JsonObject();
            cfg.addProperty("inicio", "2026-12-01T20:00"); // hora de Lima
            cfg.addProperty("dias", 7);
            cfg.addProperty("estado", "espera");
            sucio = true;
        }
        // Fills any missing section, even in a loaded file, so later getAsJsonObject calls on
        // these keys never get null.
        for (String k : new String[]{"clanes", "zombis", "primeros", "pendientes"})
            if (!cfg.has(k)) cfg.add(k, new JsonObject());
        // Default schedule in minutes after the start: 5 planes at 30, then 3 each at 2·1440+60 =
        // 2940, 5820 and 8700, named for days 3, 5 and 7.
        if (!cfg.has("suministros")) {
            JsonArray s = new JsonArray();
            s.add(suministro(30, 5, "Suministro Fundacional"));
            for (int dia : new int[]{2, 4, 6})
                s.add(suministro(dia * 1440 + 60, 3, "Suministro del día " + (dia + 1)));
            cfg.add("suministros", s);
        }
        return cfg;
    }

    /**
     * One scheduled drop: minute offset from inicio, plane count, display name, and a hecho flag
     * that alTick sets once the drop has been announced.
     */
    private static JsonObject suministro(int min, int n, String nombre) {
        JsonObject o = new JsonObject();
        o.addProperty("min", min);
        o.addProperty("n", n);
        o.addProperty("nombre", nombre);
        o.addProperty("hecho", false);
        return o;
    }

    /**
     * Writes the whole state pretty-printed, then refreshes the export. The flag is cleared first,
     * and a failure in either write is only logged.
     */
    private static void guardar() {
        sucio = false;
        try {
            Files.writeString(archivo(), new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
                    .create().toJson(cfg()), StandardCharsets.UTF_8);
            exportar();
        } catch (Exception e) { WelvaTecCore.LOG.error("[Club Z Core] apertura.json", e); }
    }

    /** Exporta estado, fechas, top y primeros a apertura_export.json. */
    private static void exportar() throws Exception {
        // Built fresh on each save from the live state, with the ten best clans from top(10), so
        // it matches what was just written to apertura.json.
        JsonObject o = new JsonObject();
        o.addProperty("estado", estado());
        o.addProperty("inicio", inicio().toString());
        o.addProperty("fin", fin().toString());
        JsonArray top = new JsonArray();
        for (JsonObject c : top(10)) top.add(c);
        o.add("top", top);
        o.add("primeros", cfg().getAsJsonObject("primeros"));
        Files.writeString(Rangos.carpeta().resolve("apertura_export.json"),
                new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(o),
                StandardCharsets.UTF_8);
    }

    // --- estado y fechas ----------------------------------------------------

    private static String estado() { return cfg().get("estado").getAsString(); }
    /**
     * True only in the curso state. Every scoring hook checks it first, so nothing counts during
     * espera or after cerrada.
     */
    public static boolean enCurso() { return "curso".equals(estado()); }

    /**
     * A start string that LocalDateTime cannot parse yields a time one year from now. Because it
     * is recomputed on each call, a race in espera with a bad date never reaches its start.
     */
    private static ZonedDateTime inicio() {
        try {
            return LocalDateTime.parse(cfg().get("inicio").getAsString()).atZone(LIMA);
        } catch (Exception e) {
            return ZonedDateTime.now(LIMA).plusYears(1); // fecha inválida: no empieza
        }
    }

    /**
     * The end is the start plus dias whole days, so any change to inicio moves the end too.
     */
    private static ZonedDateTime fin() {
        return inicio().plusDays(cfg().get("dias").getAsInt());
    }

    /**
     * Formats the time left until hasta, dropping seconds and leading zero units: 1 day 3 h 5 min
     * gives "1 d 3 h 5 min", 7 minutes gives "7 min", and a past time gives "0 min".
     */
    private static String falta(ZonedDateTime hasta) {
        Duration d = Duration.between(ZonedDateTime.now(LIMA), hasta);
        if (d.isNegative()) return "0 min";
        long dias = d.toDays(), h = d.toHoursPart(), m = d.toMinutesPart();
        return (dias > 0 ? dias + " d " : "") + (h > 0 || dias > 0 ? h + " h " : "") + m + " min";
    }

    // --- puntuación ---------------------------------------------------------

    private static JsonObject clanJson(Clan c) {
        // Creates a clan's entry with zero points and an empty detalle on first use, then
        // refreshes tag and nombre on every call so rankings show the clan's current labels; it
        // does not set sucio.
        JsonObject todos = cfg().getAsJsonObject("clanes");
        String k = c.id.toString();
        if (!todos.has(k)) {
            JsonObject o = new JsonObject();
            o.addProperty("puntos", 0);
            o.add("detalle", new JsonObject());
            todos.add(k, o);
        }
        JsonObject o = todos.getAsJsonObject(k);
        o.addProperty("tag", c.tag);
        o.addProperty("nombre", c.nombre);
        return o;
    }

    /**
     * Ranks clans by points, highest first. Each entry is a deep copy with its clan id added as
     * "id", so callers can read it without touching stored state. The stable sort keeps tied
     * scores in stored order, and an n larger than the list returns every clan.
     */
    private static List<JsonObject> top(int n) {
        List<JsonObject> l = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : cfg().getAsJsonObject("clanes").entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject().deepCopy();
            o.addProperty("id", e.getKey());
            l.add(o);
        }
        l.sort((a, b) -> b.get("puntos").getAsInt() - a.get("puntos").getAsInt());
        return l.subList(0, Math.min(n, l.size()));
    }

    /**
     * Any exception from the clan registry becomes "no clan", so the scoring hooks treat that
     * player as clanless.
     */
    private static Optional<Clan> clanDe(ServerPlayer p) {
        try { return Clanes.get().dePlayer(p.getUUID()); }
        catch (Exception e) { return Optional.empty(); }
    }

    /**
     * Adds pts to both the clan's total and its per-motive entry in detalle; for example, 80 for
     * asaltos raises puntos and detalle.asaltos by 80. Returns the credited clan, or null when the
     * race is not running, pts is zero or negative, or the player has no clan; in that last case
     * the player is warned once.
     */
    private static Clan sumar(ServerPlayer p, String motivo, int pts) {
        if (!enCurso() || pts <= 0) return null;
        Optional<Clan> oc = clanDe(p);
        if (oc.isEmpty()) {
            if (AVISADOS_SIN_CLAN.add(p.getUUID()))
                p.sendSystemMessage(Msg.gris("🏁 Estás sumando para la Carrera de Clanes, pero no tienes clan. ")
                        .append(Msg.boton("VER CARRERA", AMBAR, "/carrera", "Ver la carrera"))
                        .append(Msg.gris(" (crea uno con /clan o desde el Discord)")));
            return null;
        }
        JsonObject o = clanJson(oc.get());
        o.addProperty("puntos", o.get("puntos").getAsInt() + pts);
        JsonObject det = o.getAsJsonObject("detalle");
        det.addProperty(motivo, (det.has(motivo) ? det.get(motivo).getAsInt() : 0) + pts);
        sucio = true;
        return oc.get();
    }

    // --- hooks desde el resto de módulos ------------------------------------

    /** Un contador del jugador subió n. Aquí se reparten los puntos. */
    public static void contador(ServerPlayer p, String clave, int n) {
        if (!enCurso()) return;
        // Zombie kills are tallied per clan in the zombis section, and only completed tens score.
        // With 8 stored and 5 new, the tally becomes 13 and the clan gets 13/10 − 8/10 = 1 point.
        if (clave.equals("zombis")) {
            // cada 10 zombis = 1 punto, pero se acumula en el clan, no en el miembro
            Optional<Clan> oc = clanDe(p);
            // sumar rejects a clanless player, so this call only triggers the one-time warning.
            if (oc.isEmpty()) { sumar(p, "zombis", 1); return; } // avisa una vez
            JsonObject z = cfg().getAsJsonObject("zombis");
            String k = oc.get().id.toString();
            int antes = z.has(k) ? z.get(k).getAsInt() : 0;
            int ahora = antes + n;
            z.addProperty(k, ahora);
            // When no new ten is completed the difference is 0, and sumar returns without
            // crediting anything.
            sumar(p, "zombis", ahora / 10 - antes / 10);
            return;
        }
        // Counters not in the table score nothing and claim no first.
        Integer pts = POR_CONTADOR.get(clave);
        if (pts == null) return;
        // Several counters share a detail bucket: diarias count under misiones and the trade
        // counters under oficios, while the point value still comes from each counter's own entry.
        String motivo = switch (clave) {
            case "diarias" -> "misiones";
            case "expediciones", "repartos", "reparaciones", "curas", "fabricados",
                 "hackeos", "arrestos" -> "oficios";
            default -> clave;
        };
        sumar(p, motivo, pts * n);
        // The first report of one of these counters claims the matching one-time bonus for the
        // player's clan; once it is taken, primero ignores later calls.
        switch (clave) {
            case "jefes" -> primero(p, "jefe");
            case "lunas" -> primero(p, "luna");
            case "guerras_ganadas" -> primero(p, "guerra");
            case "logros" -> primero(p, "logro");
        }
    }

    /** Misión completada. Las del capítulo 6 dan el primero de la Zona
     *  Roja (y las del 8, el del Origen). */
    public static void mision(ServerPlayer p, String id, boolean diaria) {
        if (!enCurso()) return;
        // Any mission whose id starts with c6_ or c8_ can claim the chapter's first; after the
        // first claim, primero ignores the rest.
        if (id.startsWith("c6_")) primero(p, "zona_roja");
        if (id.startsWith("c8_")) primero(p, "origen");
    }

    /** Una pieza de la base subió de nivel. */
    public static void mejora(ServerPlayer p, int nivel) {
        if (!enCurso()) return;
        // Upgrade points: level 2 gives 1, level 3 gives 2, and level 4 or higher gives 4. Other
        // levels give 0, which sumar ignores.
        sumar(p, "base", nivel == 2 ? 1 : nivel == 3 ? 2 : nivel >= 4 ? 4 : 0);
        // Only the exact levels 2, 3 and 4 claim a first, so a level 5 upgrade scores but claims
        // none.
        if (nivel == 2) primero(p, "piedra");
        if (nivel == 3) primero(p, "metal");
        if (nivel == 4) primero(p, "blindado");
    }

    /**
     * Records a season first for the player's clan the first time it is reached. It then awards
     * the bonus, broadcasts it to everyone online, posts it to Noticiero and passes the id to
     * Cronica.primero.
     */
    private static void primero(ServerPlayer p, String id) {
        JsonObject pr = cfg().getAsJsonObject("primeros");
        // Returns if the first is already taken or the id is not in PRIMEROS, so each first is
        // paid at most once.
        if (pr.has(id) || !PRIMEROS.containsKey(id)) return;
        Optional<Clan> oc = clanDe(p);
        if (oc.isEmpty()) return; // sin clan no se anota el primero
        Object[] def = PRIMEROS.get(id);
        int pts = (int) def[0];
        Clan c = oc.get();
        JsonObject o = new JsonObject();
        o.addProperty("tag", c.tag);
        o.addProperty("nick", p.getGameProfile().getName());
        // Stores the clan tag and the player name; ver reads the tag back for the firsts list, and
        // exportar copies the whole section.
        pr.add(id, o);
        sumar(p, "primeros", pts);
        String txt = "[" + c.tag + "] fue el primer clan en " + def[1] + " ("
                + p.getGameProfile().getName() + ") · +" + pts + " pts";
        // Each online player gets the message and a level-up sound.
        for (ServerPlayer x : p.server.getPlayerList().getPlayers()) {
            x.sendSystemMessage(Component.literal("🏁 PRIMEROS · ")
                    .withStyle(s -> s.withColor(ORO).withBold(true))
                    .append(Msg.gris(txt)));
            x.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.MASTER, 0.6f, 1.4f);
        }
        Noticiero.titular("🏁 " + txt);
        Cronica.primero(p.server, id);
    }

    /** Un suministro se abrió (normal o grande). */
    private static void abrioSuministro(ServerPlayer p, boolean grande) {
        if (!enCurso()) return;
        // A large crate is worth 30 points and a normal one 15; clan members are told only when
        // sumar actually credited a clan.
        Clan c = sumar(p, "suministros", grande ? 30 : 15);
        if (c != null) Clanes.avisar(c, Msg.gris("🏁 " + p.getGameProfile().getName()
                + " abrió un suministro: +" + (grande ? 30 : 15) + " pts para el clan"));
        // Also tries the suministro first and passes one suministros step to Progreso.sumar.
        primero(p, "suministro");
        Progreso.sumar(p, "suministros", 1);
    }

    // --- tiempo: inicio, anuncios, suministros del calendario ----------------

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // The handler's work runs once every 20 ticks, which is once a second at Minecraft's 20
        // ticks per second.
        if (++tick % 20 != 0) return;
        MinecraftServer s = e.getServer();
        ZonedDateTime ahora = ZonedDateTime.now(LIMA);
        String est = estado();

        // espera becomes curso once now is at or past inicio, so a start set in the past opens at
        // the next check.
        if (est.equals("espera") && !ahora.isBefore(inicio())) {
            empezar(s);
        } else if (est.equals("curso")) {
            // At or after fin the race closes; otherwise due supplies are checked.
            if (!ahora.isBefore(fin())) {
                terminar(s);
            } else {
                // Whole minutes since the start decide which scheduled drops are due. Each drop is
                // announced once because hecho stays true afterwards, and after a long pause
                // several overdue drops fire in the same pass.
                long min = Duration.between(inicio(), ahora).toMinutes();
                for (JsonElement el : cfg().getAsJsonArray("suministros")) {
                    JsonObject su = el.getAsJsonObject();
                    if (!su.get("hecho").getAsBoolean() && min >= su.get("min").getAsInt()) {
                        su.addProperty("hecho", true);
                        sucio = true;
                        anunciarSuministro(s, su.get("nombre").getAsString(), su.get("n").getAsInt());
                    }
                }
                // 72000 ticks is one hour at 20 ticks per second. It is a multiple of 20, so the
                // gated body still reaches it.
                if (tick % (72000) == 0) anunciarTop(s); // 1/h
            }
        }
        // Launches queued planes in any state, once the wait in proxSuministro has passed.
        if (colaSuministros > 0 && System.currentTimeMillis() >= proxSuministro)
            lanzarUno(s);
        // Saves at most every 600 ticks (30 s) while there are unsaved changes.
        if (sucio && tick % 600 == 0) guardar();
    }

    /** Anuncio en grande con bocina; los aviones quedan en cola para el /airdrop. */
    static void anunciarSuministro(MinecraftServer s, String nombre, int n) {
        // Every online player gets a title and a horn before the chat broadcast.
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            com.welvatec.core.util.Titulos.enviar(p, "titulo", "evento de apertura",
                    "✈ " + nombre.toUpperCase(), n + " aviones de suministros van a cruzar el mapa",
                    AMBAR, 6000);
            p.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.MASTER, 0.7f, 1.2f);
        }
        s.getPlayerList().broadcastSystemMessage(Component.literal("✈ " + nombre + ": ")
                .withStyle(st -> st.withColor(AMBAR).withBold(true))
                .append(Msg.gris(n + " aviones van a soltar cajas grandes por el mapa en los próximos minutos. "
                        + "Cada caja abierta suma 30 pts a tu clan.")), false);
        // cola: los aviones se lanzan de a uno, espaciados
        colaSuministros += n;
        // The first queued plane waits 60 s. A new announcement while planes are still queued
        // resets that wait and adds its n to the remaining count.
        proxSuministro = System.currentTimeMillis() + 60_000L;
    }

    /**
     * Tries up to 30 random columns for one large airdrop and dispatches at most one command per
     * call.
     */
    private static void lanzarUno(MinecraftServer s) {
        ServerLevel l = s.overworld();
        for (int i = 0; i < 30; i++) {
            // x falls in −1480..−1 and z in −200..1219, since nextInt excludes its bound.
            int x = -1480 + RND.nextInt(1480), z = -200 + RND.nextInt(1420);
            // Spawn columns, and then ocean, river and beach biomes, are skipped in favor of a new
            // sample.
            if (Zonas.esSpawn(x + 0.5, z + 0.5)) continue;
            int y = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z);
            // The biome is sampled at surface height, but never below y 64.
            var bioma = l.getBiome(new net.minecraft.core.BlockPos(x, Math.max(y, 64), z));
            if (bioma.is(net.minecraft.tags.BiomeTags.IS_OCEAN)
                    || bioma.is(net.minecraft.tags.BiomeTags.IS_RIVER)
                    || bioma.is(net.minecraft.tags.BiomeTags.IS_BEACH)) continue;
            int r;
            try {
                // Runs the airdrop command as the server with output suppressed. A positive result
                // counts as a launch, and any exception is treated as 0.
                r = s.getCommands().getDispatcher().execute("airdrop lanzar " + x + " " + z + " grande",
                        s.createCommandSourceStack().withSuppressedOutput());
            } catch (Exception ex) { r = 0; }
            // A launch removes one plane and waits 150 s before the next; a failed launch keeps
            // the queue and retries in 20 s.
            if (r > 0) {
                colaSuministros--;
                proxSuministro = System.currentTimeMillis() + 150_000L;
            } else {
                proxSuministro = System.currentTimeMillis() + 20_000L; // reintenta pronto
            }
            // Returns after the first acceptable column, whatever the command's result.
            return;
        }
        // All 30 samples were rejected, so the next try comes in 5 s.
        proxSuministro = System.currentTimeMillis() + 5_000L;
    }

    // --- empezar, ir cantando y terminar ------------------------------------

    private static void empezar(MinecraftServer s) {
        // Switches to curso and saves right away, then announces the start to every player, has
        // the chrisia command speak and posts a headline.
        cfg().addProperty("estado", "curso");
        guardar();
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            com.welvatec.core.util.Titulos.enviar(p, "titulo", "evento de apertura",
                    "🏁 CARRERA DE CLANES", "7 días: todo lo que hagas suma para tu clan", ORO, 8000);
            p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                    SoundSource.MASTER, 1f, 0.9f);
        }
        s.getPlayerList().broadcastSystemMessage(Component.literal(
                "🏁 Empezó la Carrera de Clanes. ")
                .withStyle(st -> st.withColor(ORO).withBold(true))
                .append(Msg.gris("Durante 7 días, zombis, jefes, misiones, logros, suministros y mejorar tu base "
                        + "suman puntos a tu clan. Los 3 mejores ganan fichas, dinero y el título Fundador T3. "))
                .append(Msg.boton("VER", AMBAR, "/carrera", "Ver la carrera")), false);
        // A failing chrisia command is ignored so the headline is still posted.
        try {
            s.getCommands().getDispatcher().execute("chrisia decir Bienvenidos al mundo real, sujetos. "
                    + "Que empiece la carrera. Los estaré observando.",
                    s.createCommandSourceStack().withSuppressedOutput());
        } catch (Exception ignored) {}
        Noticiero.titular("🏁 Empezó la Carrera de Clanes de la Temporada 3");
    }

    /**
     * Hourly chat line with the time left and up to three leaders; nothing is sent while no clan
     * has an entry.
     */
    private static void anunciarTop(MinecraftServer s) {
        List<JsonObject> t = top(3);
        if (t.isEmpty()) return;
        net.minecraft.network.chat.MutableComponent m = Component.literal(
                "🏁 Carrera de Clanes · faltan " + falta(fin()) + ": ")
                .withStyle(st -> st.withColor(AMBAR));
        for (int i = 0; i < t.size(); i++)
            m.append(Msg.gris((i == 0 ? "" : " · ") + (i + 1) + ". [" + t.get(i).get("tag").getAsString()
                    + "] " + t.get(i).get("puntos").getAsInt()));
        s.getPlayerList().broadcastSystemMessage(m, false);
    }

    /**
     * Closes the race and pays prizes by position in the full ranking; estado is set first, so
     * alTick no longer treats the race as running.
     */
    private static void terminar(MinecraftServer s) {
        cfg().addProperty("estado", "cerrada");
        List<JsonObject> t = top(Integer.MAX_VALUE);
        StringBuilder txt = new StringBuilder();
        for (int i = 0; i < t.size(); i++) {
            JsonObject o = t.get(i);
            Clan c;
            // Resolves the ranked id to a live clan. A clan that is no longer found, or a failed
            // lookup, gets no prize and no place in the podium text.
            try { c = Clanes.get().todos().stream()
                    .filter(x -> x.id.toString().equals(o.get("id").getAsString())).findFirst().orElse(null); }
            catch (Exception e) { c = null; }
            if (c == null) continue;
            // For example, index 0 gets 25 chips, 15000 and the title; index 3 with 72 points gets
            // 3 chips only; index 5 with 30 points gets nothing, and its members are skipped.
            int fichas = i < 3 ? PREMIO_FICHAS[i]
                    : (o.get("puntos").getAsInt() >= PARTICIPACION_MIN ? PARTICIPACION_FICHAS : 0);
            int dinero = i < 3 ? PREMIO_DINERO[i] : 0;
            String titulo = i < 3 ? "fundador_t3" : "";
            if (i < 3) txt.append(i == 0 ? "" : " · ").append(i + 1).append(". [").append(c.tag).append("]");
            if (fichas == 0 && dinero == 0) continue;
            // Every member receives the full clan prize, not a share of it.
            for (UUID u : c.miembros) premiar(s, u, fichas, dinero, titulo, i + 1);
        }
        // One save stores the cerrada state and any prizes parked for offline members.
        guardar();
        // The podium text lists up to three tags, as in "1. [AAA] · 2. [BBB]", or reads "sin
        // clanes" when no clan was resolved.
        String res = txt.length() == 0 ? "sin clanes" : txt.toString();
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            com.welvatec.core.util.Titulos.enviar(p, "titulo", "terminó la carrera de clanes",
                    "🏆 " + res, "¡Gracias por jugar la primera semana!", ORO, 9000);
            p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.MASTER, 1f, 0.8f);
        }
        s.getPlayerList().broadcastSystemMessage(Component.literal("🏆 Terminó la Carrera de Clanes: ")
                .withStyle(st -> st.withColor(ORO).withBold(true)).append(Msg.gris(res)), false);
        Noticiero.titular("🏆 Carrera de Clanes: " + res);
    }

    /**
     * Money goes straight to Economia for online and offline members alike. Chips and the title go
     * to an online player at once, or are stored under the UUID in pendientes for the next login,
     * replacing any earlier pending entry. The stored dinero only feeds the message, since it has
     * already been paid.
     */
    private static void premiar(MinecraftServer s, UUID u, int fichas, int dinero, String titulo, int puesto) {
        if (dinero > 0) Economia.get().sumar(u, dinero);
        ServerPlayer p = s.getPlayerList().getPlayer(u);
        if (p != null) { entregar(p, fichas, titulo, puesto, dinero); return; }
        JsonObject o = new JsonObject();
        o.addProperty("fichas", fichas);
        o.addProperty("titulo", titulo);
        o.addProperty("puesto", puesto);
        o.addProperty("dinero", dinero);
        cfg().getAsJsonObject("pendientes").add(u.toString(), o);
    }

    /**
     * Grants chips and the title through Secciones and tells the player what they received; money
     * is only mentioned here, never paid.
     */
    private static void entregar(ServerPlayer p, int fichas, String titulo, int puesto, int dinero) {
        if (fichas > 0) Secciones.darFichas(p, fichas);
        if (!titulo.isEmpty()) Secciones.darTitulo(p, titulo);
        p.sendSystemMessage(Msg.ok("🏁 Premio de la Carrera de Clanes (puesto " + puesto + " de tu clan): ")
                .append(Msg.gris((fichas > 0 ? fichas + " fichas" : "")
                        + (dinero > 0 ? " · $" + dinero : "")
                        + (titulo.isEmpty() ? "" : " · título Fundador T3"))));
    }

    @SubscribeEvent
    public static void alEntrar(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        // Delivers a parked prize on login; the entry is removed and the state marked dirty before
        // delivery, so the prize is handed out once.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        JsonObject pend = cfg().getAsJsonObject("pendientes");
        String k = p.getUUID().toString();
        if (pend.has(k)) {
            JsonObject o = pend.getAsJsonObject(k);
            pend.remove(k);
            sucio = true;
            entregar(p, o.get("fichas").getAsInt(), o.get("titulo").getAsString(),
                    o.get("puesto").getAsInt(), o.get("dinero").getAsInt());
        }
        // While the race runs, also reminds the player how much time is left.
        if (enCurso()) p.sendSystemMessage(Msg.gris("🏁 Carrera de Clanes en curso · faltan " + falta(fin()) + " ")
                .append(Msg.boton("VER", AMBAR, "/carrera", "Ver la carrera")));
    }

    // --- lo que ve el jugador -----------------------------------------------

    /** Estado y top 3, en pocas líneas. */
    static String resumen() {
        // Plain string with § color codes: a status line, then up to three ranked clans.
        String est = estado();
        String s;
        switch (est) {
            case "espera" -> s = "§7Empieza en §f" + falta(inicio()) + "§7 (1 al 8 de diciembre).";
            case "curso" -> s = "§aEN CURSO §7· faltan §f" + falta(fin());
            default -> s = "§7Terminada.";
        }
        StringBuilder sb = new StringBuilder(s);
        List<JsonObject> t = top(3);
        for (int i = 0; i < t.size(); i++)
            sb.append("\n§f").append(i + 1).append(". [").append(t.get(i).get("tag").getAsString())
                    .append("] §7").append(t.get(i).get("puntos").getAsInt()).append(" pts");
        if (t.isEmpty()) sb.append("\n§7Todavía ningún clan suma puntos.");
        return sb.toString();
    }

    /** El texto completo de /carrera, sin el botón. */
    static String textoCompleto(ServerPlayer p) {
        // Flattens the component from ver to plain text, removes any literal "[ VER ]" and
        // prefixes a white color code.
        return "§f" + ver(p).getString().replace("[ VER ]", "");
    }

    /**
     * Builds the full /carrera view: a header with status and time, the top ten, the viewer's clan
     * breakdown, the firsts list, then the fixed points and prizes text.
     */
    private static net.minecraft.network.chat.MutableComponent ver(ServerPlayer p) {
        String est = estado();
        String s;
        switch (est) {
            case "espera" -> s = " · empieza en " + falta(inicio());
            case "curso" -> s = " · faltan " + falta(fin());
            default -> s = " · TERMINADA";
        }
        String cab = s;
        var c = Component.literal("━━━ 🏁 Carrera de Clanes" + cab + " ━━━\n")
                .withStyle(s1 -> s1.withColor(AMBAR));
        List<JsonObject> t = top(10);
        if (t.isEmpty()) c.append(Msg.gris("Todavía ningún clan suma puntos.\n"));
        for (int i = 0; i < t.size(); i++) {
            int pos = i + 1;
            JsonObject o = t.get(i);
            // Positions 1 to 3 are shown in gold and the rest in a second fixed color.
            c.append(Component.literal(pos + ". [" + o.get("tag").getAsString() + "] "
                            + o.get("nombre").getAsString())
                            .withStyle(s1 -> s1.withColor(pos <= 3 ? ORO : 0xD6E8DA)))
                    .append(Msg.gris(" · " + o.get("puntos").getAsInt() + " pts\n"));
        }
        // p is null when a non-player source runs the command, which leaves out the personal
        // section.
        if (p != null) {
            Optional<Clan> oc = clanDe(p);
            if (oc.isEmpty())
                c.append(Msg.gris("No tienes clan: lo que hagas no suma. Crea uno con /clan o desde el Discord.\n"));
            else {
                // clanJson creates a zero-point entry for a clan that has none yet, so viewing the
                // race as a member adds the clan to later rankings at 0 pts.
                JsonObject o = clanJson(oc.get());
                StringBuilder sb = new StringBuilder("Tu clan: " + o.get("puntos").getAsInt() + " pts");
                // Shows each motive's total with its label, in the order detalle first received
                // them.
                for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("detalle").entrySet())
                    sb.append(" · ").append(NOMBRE_MOTIVO.getOrDefault(en.getKey(), en.getKey()))
                            .append(" ").append(en.getValue().getAsInt());
                c.append(Msg.gris(sb + "\n"));
            }
        }
        JsonObject pr = cfg().getAsJsonObject("primeros");
        StringBuilder sb = new StringBuilder("Primeros: ");
        for (Map.Entry<String, Object[]> en : PRIMEROS.entrySet()) {
            // A taken first shows the clan tag; otherwise it shows "libre".
            String quien = pr.has(en.getKey())
                    ? "[" + pr.getAsJsonObject(en.getKey()).get("tag").getAsString() + "]" : "libre";
            sb.append("\n  ").append(en.getValue()[1]).append(" (+").append(en.getValue()[0])
                    .append("): ").append(quien);
        }
        c.append(Msg.gris(sb.toString()));
        // Fixed text; it is not built from POR_CONTADOR or the prize arrays.
        c.append(Msg.gris("\nPuntos: 10 zombis 1 · jefe 40 · misión 5 (diaria 2) · logro 15 · Luna Roja 10 · "
                + "suministro 15 (grande 30) · asalto 80 · punto capturado 25 · mejorar pieza 1-4 · oficios 1-3 · guerra 60"));
        c.append(Msg.gris("\nPremios: 1° 25 fichas + $15.000 · 2° 15 + $8.000 · 3° 10 + $4.000 "
                + "(cada miembro, con título Fundador T3) · resto con 50+ pts: 3 fichas"));
        return c;
    }

    /**
     * Registers /carrera. The bare command shows ver to the caller, while suministro and admin
     * need permission level 2.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("carrera")
                .executes(c -> { c.getSource().sendSystemMessage(ver(c.getSource().getPlayer())); return 1; })
                // --- directores -----------------------------------------
                .then(Commands.literal("suministro").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("jugador", EntityArgument.player())
                        .then(Commands.argument("grande", IntegerArgumentType.integer(0, 1))
                        .executes(c -> {
                            // /carrera suministro <jugador> <0|1> credits a crate opening to the
                            // named player, with 1 meaning a large crate.
                            abrioSuministro(EntityArgument.getPlayer(c, "jugador"),
                                    IntegerArgumentType.getInteger(c, "grande") == 1);
                            return 1;
                        }))))
                .then(Commands.literal("admin").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("empezar").executes(c -> {
                            // admin empezar starts the race now: inicio becomes the current Lima
                            // minute and every scheduled drop is re-armed before empezar, so the
                            // schedule counts from this moment.
                            cfg().addProperty("inicio", LocalDateTime.now(LIMA).withSecond(0).withNano(0).toString());
                            for (JsonElement el : cfg().getAsJsonArray("suministros"))
                                el.getAsJsonObject().addProperty("hecho", false);
                            empezar(c.getSource().getServer());
                            c.getSource().sendSuccess(() -> Msg.ok("Carrera empezada ahora (termina en "
                                    + falta(fin()) + ")."), true);
                            return 1;
                        }))
                        .then(Commands.literal("terminar").executes(c -> {
                            // terminar works only while the race is running, and terminar itself
                            // sets cerrada, so prizes cannot be paid twice this way.
                            if (!enCurso()) {
                                c.getSource().sendFailure(Msg.error("La carrera no está en curso."));
                                return 0;
                            }
                            terminar(c.getSource().getServer());
                            return 1;
                        }))
                        .then(Commands.literal("reiniciar").executes(c -> {
                            // borra puntos, primeros y pendientes; conserva la fecha
                            String ini = cfg().get("inicio").getAsString();
                            // Dropping the cache and deleting the file makes cfg() rebuild the
                            // defaults: espera, 7 days, empty sections and a fresh schedule. Only
                            // the start string is carried over.
                            cfg = null;
                            try { Files.deleteIfExists(archivo()); } catch (Exception ignored) {}
                            cfg().addProperty("inicio", ini);
                            // The in-memory state is cleared too: the sent warnings and the launch
                            // queue.
                            AVISADOS_SIN_CLAN.clear();
                            colaSuministros = 0;
                            guardar();
                            c.getSource().sendSuccess(() -> Msg.ok("Carrera reiniciada: puntos y primeros "
                                    + "en cero, en espera hasta " + ini + "."), true);
                            return 1;
                        }))
                        .then(Commands.literal("inicio")
                        .then(Commands.argument("fecha", com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                        .executes(c -> {
                            // Accepts a space between date and time by turning it into T; the text
                            // must parse as a LocalDateTime before it is stored.
                            String f = com.mojang.brigadier.arguments.StringArgumentType
                                    .getString(c, "fecha").trim().replace(' ', 'T');
                            try { LocalDateTime.parse(f); }
                            catch (Exception e) {
                                c.getSource().sendFailure(Msg.error("Formato AAAA-MM-DDTHH:MM (hora de Lima)"));
                                return 0;
                            }
                            cfg().addProperty("inicio", f);
                            // A running race keeps its state with the new start, which also moves
                            // fin; any other state, including cerrada, goes back to espera.
                            if (!enCurso()) cfg().addProperty("estado", "espera");
                            guardar();
                            c.getSource().sendSuccess(() -> Msg.ok("La carrera empieza " + f
                                    + " (en " + falta(inicio()) + ")."), true);
                            return 1;
                        })))
                        .then(Commands.literal("suministro")
                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 10))
                        .executes(c -> {
                            // Announces n extra planes (1 to 10) outside the schedule; they join
                            // the launch queue.
                            anunciarSuministro(c.getSource().getServer(), "Suministro especial",
                                    IntegerArgumentType.getInteger(c, "n"));
                            return 1;
                        })))));
    }
}
