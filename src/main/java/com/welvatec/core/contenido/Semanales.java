/*
 * Runs the weekly challenges: five are drawn each ISO week, and every player gets the same five
 * because the draw is seeded from the week label. The draw is stored in a shared JSON file
 * together with per-player progress and claimed lists, and the whole player section is wiped when
 * the week rolls over. Gameplay code feeds progress through sumar by counter key. Players claim
 * rewards with /semanales cobrar, which checks the week, duplicates and progress before paying. A
 * server tick hook checks for rollover periodically and flushes dirty data to disk.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.economia.Economia;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Retos SEMANALES: 5 por semana, se renuevan cada lunes. Se eligen al azar pero de forma que
 * TODOS los jugadores tengan los mismos retos esa semana: la semilla es la propia semana.
 */
public final class Semanales {
    private Semanales() {}

    // id, texto, clave de contador, meta, fichas que da, dinero, grupo (0 fácil, 1 difícil, 2 oficio)
    record Reto(String id, String texto, String clave, int meta, int fichas, int dinero, int grupo) {}

    /**
     * Catalogue of every challenge keyed by id. Its insertion order matters because elegir
     * shuffles lists built in this order, so reordering or adding entries changes which challenges
     * a given week draws. A week already stored in the file keeps its ids.
     */
    static final Map<String, Reto> RETOS = new LinkedHashMap<>();
    static {
        // Grupo 0: fáciles (3 por semana).
        registrarReto("zombis_500", "Mata 500 zombis", "zombis", 500, 4, 2000, 0);
        // Several challenges can share a counter key, such as zombis here and in zombis_2000. One
        // sumar call then advances every current challenge that uses that key.
        registrarReto("misiones_8", "Completa 8 misiones de la historia o de oficio", "misiones", 8, 4, 2000, 0);
        registrarReto("diarias_5", "Completa 5 misiones diarias", "diarias", 5, 3, 1500, 0);
        registrarReto("mejoras_25", "Mejora 25 piezas de tu base con el martillo", "mejoras", 25, 4, 2500, 0);
        registrarReto("suministros_2", "Abre 2 cajas de suministros (airdrops)", "suministros", 2, 4, 2000, 0);
        registrarReto("expediciones_3", "Completa 3 expediciones", "expediciones", 3, 4, 2500, 0);
        registrarReto("puntos_2", "Captura 2 puntos de control con tu clan", "puntos", 2, 5, 3000, 0);
        // Grupo 1: más difíciles, más recompensa.
        registrarReto("zombis_2000", "Mata 2.000 zombis", "zombis", 2000, 10, 6000, 1);
        registrarReto("jefes_2", "Derrota 2 jefes (el golpe final)", "jefes", 2, 10, 6000, 1);
        registrarReto("asalto_1", "Gana un asalto de clan a un laboratorio", "asaltos", 1, 12, 8000, 1);
        registrarReto("lunas_1", "Sobrevive una Luna Roja matando zombis", "lunas", 1, 8, 5000, 1);
        registrarReto("guerra_1", "Gana una guerra de clanes", "guerras_ganadas", 1, 10, 7000, 1);
        // Grupo 2: por oficio.
        registrarReto("repartos_15", "Haz 15 repartos de Transportista", "repartos", 15, 5, 3000, 2);
        registrarReto("curas_10", "Cura 10 veces como Médico", "curas", 10, 5, 3000, 2);
        registrarReto("reparar_10", "Repara 10 veces como Ingeniero", "reparaciones", 10, 5, 3000, 2);
        registrarReto("fabricar_20", "Fabrica 20 cosas como Químico", "fabricados", 20, 5, 3000, 2);
        registrarReto("hackeos_5", "Hackea 5 cajeros", "hackeos", 5, 5, 3000, 2);
        registrarReto("arrestos_3", "Atrapa a 3 buscados como Policía", "arrestos", 3, 5, 3000, 2);
    }

    /**
     * A duplicate id replaces the earlier record but keeps its original position in the map.
     */
    private static void registrarReto(String id, String t, String c, int m, int f, int d, int g) {
        RETOS.put(id, new Reto(id, t, c, m, f, d, g));
    }

    /**
     * Single shared store for the whole feature. It holds the week label, the chosen ids and a
     * jugadores object keyed by UUID, each with prog and cobrados.
     */
    static final ArchivoJson archivo = new ArchivoJson("semanales.json");
    /**
     * Counts server ticks so alTick can act only every 400th tick.
     */
    private static int tick;

    /**
     * Builds the week label from the ISO week-based year and week number in the America/Lima zone,
     * for example year followed by -S5 for week 5, with no zero padding. Because ISO weeks start
     * on Monday, the label changes at Monday midnight Lima time.
     */
    private static String semanaActual() {
        LocalDate hoy = LocalDate.now(ZoneId.of("America/Lima"));
        return hoy.get(IsoFields.WEEK_BASED_YEAR) + "-S" + hoy.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    // Elige 5 retos al azar pero de forma determinista por semana (usa la semana como semilla).
    private static List<Reto> elegir(String semana) {
        // Seed is the label's hash times 31 plus 7, computed as a long. The same label always
        // gives the same sequence of shuffles.
        Random rnd = new Random(semana.hashCode() * 31L + 7L);
        List<Reto> out = new ArrayList<>();
        // Indexed by group number. If a group had fewer entries than asked, the min on the subList
        // call would just take all of them.
        int[] cuantos = {3, 1, 1}; // 3 fáciles, 1 difícil, 1 oficio = 5 retos
        for (int g = 0; g < 3; g++) {
            List<Reto> l = new ArrayList<>();
            for (Reto x : RETOS.values()) if (x.grupo() == g) l.add(x);
            // The single Random is consumed in group order 0, 1, 2, so the hard and job picks
            // depend on the easy shuffle that came before them.
            Collections.shuffle(l, rnd);
            out.addAll(l.subList(0, Math.min(cuantos[g], l.size())));
        }
        return out;
    }

    /** Rota a la nueva semana si hace falta. */
    private static boolean revisarSemana() {
        // Returns true only when it actually rotated, which alTick uses to decide whether to
        // broadcast.
        String s = semanaActual();
        JsonObject o = archivo.get();
        // A file with no semana field, such as a fresh one, counts as a new week.
        if (o.has("semana") && o.get("semana").getAsString().equals(s)) return false;
        JsonObject n = new JsonObject();
        n.addProperty("semana", s);
        JsonArray ids = new JsonArray();
        for (Reto x : elegir(s)) ids.add(x.id());
        n.add("retos", ids);
        // Rotation discards every player's progress and claimed list, so unclaimed rewards from
        // the previous week are lost.
        n.add("jugadores", new JsonObject());
        // Saved immediately rather than through the dirty flag, so the new draw is on disk even if
        // no progress follows.
        archivo.reemplazar(n);
        archivo.guardar();
        return true;
    }

    /** Los retos de esta semana. */
    static List<Reto> actuales() {
        // Every read goes through the rollover check first, so any caller may trigger a rotation.
        revisarSemana();
        List<Reto> l = new ArrayList<>();
        for (var e : archivo.get().getAsJsonArray("retos")) {
            // Stored ids missing from RETOS are skipped, so the list can be shorter than five. The
            // all-claimed bonus compares against this filtered size.
            Reto x = RETOS.get(e.getAsString());
            if (x != null) l.add(x);
        }
        return l;
    }

    /**
     * Fetched from the current file root on every call, which matters because a rotation replaces
     * the root object.
     */
    static JsonObject datos(ServerPlayer p) { return ArchivoJson.obj(archivo.obj("jugadores"), p.getUUID().toString()); }

    /** Avanza un reto semanal. Cada forma de progreso avisa su clave. */
    public static void sumar(ServerPlayer p, String clave, int n) {
        for (Reto x : actuales()) {
            if (!x.clave().equals(clave)) continue;
            JsonObject o = datos(p);
            JsonObject prog = ArchivoJson.obj(o, "prog");
            int antes = ArchivoJson.num(prog, x.id());
            // Progress is capped at the goal. For example, with goal 500, a count of 498 plus 5
            // stores 500.
            int ahora = Math.min(x.meta(), antes + n);
            // Once a challenge sits at its goal, further calls change nothing, so the ready
            // message is sent at most once per challenge.
            if (ahora == antes) continue;
            prog.addProperty(x.id(), ahora);
            // Marks the file dirty instead of writing it. alTick flushes it within 400 ticks.
            archivo.sucio = true;
            if (antes < x.meta() && ahora >= x.meta()) p.sendSystemMessage(Msg.ok("Reto semanal listo: ")
                    .append(Msg.resaltado(x.texto())).append(Msg.gris(" "))
                    .append(Msg.boton("COBRAR", 0x5CFF8A, "/semanales cobrar " + x.id(), "Cobrar el reto")));
        }
    }

    /**
     * Returns 1 on success and 0 on any refusal, which becomes the command result.
     */
    static int cobrar(ServerPlayer p, String id) {
        Reto x = RETOS.get(id);
        // Rejects ids that are unknown and ids that are not in this week's draw.
        if (x == null || !actuales().contains(x)) { p.sendSystemMessage(Msg.error("Ese reto no es de esta semana.")); return 0; }
        JsonObject o = datos(p);
        // A player who has not claimed anything yet has no cobrados array. A detached one is built
        // here and attached on success.
        JsonArray cob = o.has("cobrados") ? o.getAsJsonArray("cobrados") : new JsonArray();
        for (var e : cob) if (e.getAsString().equals(id)) { p.sendSystemMessage(Msg.gris("Ya cobraste ese reto.")); return 0; }
        if (ArchivoJson.num(ArchivoJson.obj(o, "prog"), id) < x.meta()) {
            p.sendSystemMessage(Msg.error("Todavía no completas ese reto.")); return 0;
        }
        // The id is recorded as claimed before any reward is handed out.
        cob.add(id); o.add("cobrados", cob); archivo.sucio = true;
        Secciones.darFichas(p, x.fichas());
        Economia.get().sumar(p.getUUID(), x.dinero());
        p.sendSystemMessage(Msg.ok("Reto semanal cobrado: " + x.fichas() + " fichas + $" + x.dinero() + " + 120 XP del pase."));
        p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.PLAYERS, 0.6f, 1.1f);
        // Counts one weekly claim toward the separate progress tracker.
        Progreso.sumar(p, "semanal", 1);
        // Todos los retos de la semana: bono aparte.
        if (cob.size() == actuales().size()) {
            Secciones.darFichas(p, 5);
            p.sendSystemMessage(Msg.ok("¡Completaste todos los retos de la semana! Bono: 5 fichas."));
        }
        return 1;
    }

    /**
     * Builds the /semanales listing from the same per-player data that cobrar checks.
     */
    private static MutableComponent ver(ServerPlayer p) {
        revisarSemana();
        JsonObject o = datos(p);
        JsonObject prog = ArchivoJson.obj(o, "prog");
        JsonArray cob = o.has("cobrados") ? o.getAsJsonArray("cobrados") : new JsonArray();
        MutableComponent c = Component.literal("━━━ Retos de la semana ━━━\n")
                .withStyle(s -> s.withColor(0xFFC267));
        for (Reto x : actuales()) {
            boolean cobrado = false;
            for (var e : cob) if (e.getAsString().equals(x.id())) cobrado = true;
            int v = ArchivoJson.num(prog, x.id());
            int color = cobrado ? 0x6C7A70 : 0xD6E8DA;
            String tag = x.grupo() == 1 ? "[DIFÍCIL] " : x.grupo() == 2 ? "[OFICIO] " : "";
            // Marker meanings: a check mark for claimed, a star for goal reached but unclaimed,
            // and a bullet for in progress. Claimed lines are dimmed by the color chosen above.
            c.append(Component.literal((cobrado ? "✔ " : (v >= x.meta() ? "★ " : "• ")) + tag + x.texto())
                    .withStyle(s -> s.withColor(color)))
             .append(Msg.gris("  " + v + "/" + x.meta() + " · " + x.fichas() + " fichas + $" + x.dinero() + "  "));
            // The claim button appears only for reached and unclaimed challenges, which matches
            // the conditions cobrar accepts.
            if (!cobrado && v >= x.meta()) c.append(Msg.boton("COBRAR", 0x5CFF8A, "/semanales cobrar " + x.id(), "Cobrar"));
            c.append(Component.literal("\n"));
        }
        c.append(Msg.gris("Completa los 5 y ganas 5 fichas extra. Se renuevan cada lunes."));
        return c;
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // At 20 ticks per second, 400 ticks is every 20 seconds.
        if (++tick % 400 != 0) return;
        MinecraftServer s = e.getServer();
        if (revisarSemana()) s.getPlayerList().broadcastSystemMessage(
                Component.literal("📅 Nuevos retos de la semana. ")
                        .withStyle(st -> st.withColor(0xFFC267).withBold(true))
                        .append(Msg.boton("VER", 0xFFC267, "/semanales", "Ver los retos")), false);
        // Writes any progress or claims marked dirty since the last flush.
        archivo.guardarSiSucio();
    }

    @SubscribeEvent
    public static void alEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        int listos = 0;
        revisarSemana();
        JsonObject o = datos(p);
        JsonObject prog = ArchivoJson.obj(o, "prog");
        JsonArray cob = o.has("cobrados") ? o.getAsJsonArray("cobrados") : new JsonArray();
        // Counts reached but unclaimed challenges by searching the cobrados JSON text for the
        // quoted id.
        for (Reto x : actuales())
            if (ArchivoJson.num(prog, x.id()) >= x.meta() && !cob.toString().contains("\"" + x.id() + "\"")) listos++;
        p.sendSystemMessage(Msg.gris("📅 Retos semanales: " + (listos > 0 ? listos + " listos para cobrar " : ""))
                .append(Msg.boton("VER", 0xFFC267, "/semanales", "Ver los retos")));
    }

    /**
     * The claim subcommand takes a single-word id. Both paths need a player source, because
     * getPlayerOrException fails for the console.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("semanales")
                .executes(c -> { c.getSource().sendSystemMessage(ver(c.getSource().getPlayerOrException())); return 1; })
                .then(Commands.literal("cobrar").then(Commands.argument("id", StringArgumentType.word())
                        .executes(c -> cobrar(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "id")))))
        );
    }
}
