/*
 * Defines a fixed catalogue of achievements and unlocks them from per-player counters kept in the
 * player's attached progress map under "cnt:<key>", with each unlock stored there as a
 * "logro:<id>" flag. Counters rise through sumar (adds) or fijar (raises to a value), and both
 * then call revisar, which grants every achievement on that key whose goal is reached and not yet
 * held. Death events, logouts and a periodic server tick feed those counters, with Enemy kills
 * held in memory and flushed in batches of 20. The /logros command renders progress from the same
 * map.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.datos.DatosJugador;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Titulos;
import com.mojang.brigadier.CommandDispatcher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Logros persistentes. El progreso vive en los adjuntos del jugador como
 * contadores "cnt:<clave>" (cualquier sistema que quiera sumar a un logro
 * usa {@link #sumar}). Desbloquearse da puntos + dinero (+ a veces un título).
 * /logros muestra la lista. Los zombis se acumulan en memoria y se vuelcan a
 * los contadores por lotes.
 */
public final class Logros {
    /**
     * A record is one achievement: meta is the counter value that unlocks it, dinero 0 skips the
     * cash reward, and a null titulo means no title is granted.
     */
    public record Logro(String id, String nombre, String desc, String clave, int meta, long dinero, int puntos, String titulo) {}

    /**
     * Insertion order is kept, so revisar grants and lista shows achievements in the order they
     * are defined below.
     */
    public static final Map<String, Logro> TODOS = new LinkedHashMap<>();
    /**
     * Reusing an id replaces the earlier entry but keeps its original position in the map.
     */
    private static void def(String id, String nombre, String desc, String clave, int meta, long dinero, int puntos, String titulo) {
        TODOS.put(id, new Logro(id, nombre, desc, clave, meta, dinero, puntos, titulo));
    }
    static {
        // Several achievements share one counter key, so a single "zombis" counter drives all
        // three zombie tiers.
        def("zombis_100", "Limpieza", "Mata 100 zombis", "zombis", 100, 200, 5, null);
        def("zombis_1000", "Exterminador", "Mata 1.000 zombis", "zombis", 1000, 1500, 20, null);
        def("zombis_10000", "Fin de la plaga", "Mata 10.000 zombis", "zombis", 10000, 10000, 60, "imparable");
        def("jefe_1", "Cazador de jefes", "Derrota a un jefe", "jefes", 1, 500, 10, null);
        def("jefe_10", "Matagigantes", "Derrota 10 jefes", "jefes", 10, 3000, 30, null);
        def("pvp_10", "Peligroso", "Gana 10 peleas contra jugadores", "pvp", 10, 500, 10, null);
        def("luna_1", "Sobreviviente", "Caza 25+ zombis en una luna roja", "lunas", 1, 500, 10, null);
        def("luna_5", "Hijo de la luna", "Sobrevive a 5 lunas rojas cazando", "lunas", 5, 2500, 30, null);
        def("exp_1", "Explorador", "Completa una expedición", "expediciones", 1, 300, 10, null);
        def("exp_10", "Cartógrafo", "Completa 10 expediciones", "expediciones", 10, 2500, 30, "explorador");
        def("guerra_1", "Primera victoria", "Gana una guerra de clanes", "guerras_ganadas", 1, 1000, 20, null);
        def("guerra_5", "Señor de la guerra", "Gana 5 guerras de clanes", "guerras_ganadas", 5, 5000, 50, "conquistador");
        def("guerra_bajas_25", "Soldado", "Haz 25 bajas en guerras de clanes", "guerra_bajas", 25, 1500, 20, null);
        def("reparto_50", "Siempre a tiempo", "Entrega 50 repartos", "repartos", 50, 1000, 15, null);
        def("cura_50", "Ángel de la guarda", "Cura 50 veces a otros jugadores", "curas", 50, 1000, 15, null);
        def("reparar_100", "Manos de oro", "Haz 100 reparaciones", "reparaciones", 100, 1000, 15, null);
        def("arresto_25", "Ley y orden", "Haz 25 arrestos", "arrestos", 25, 1500, 20, null);
        def("fabricar_100", "Alquimista", "Fabrica 100 veces como químico", "fabricados", 100, 1000, 15, null);
        def("hackeo_25", "Sin rastro", "Hackea 25 cajeros", "hackeos", 25, 1500, 20, null);
        // The goal is 1 because alTick only ever sets "oficio_max" to 1, as a flag, once any trade
        // reaches level 5.
        def("oficio_5", "Maestro", "Llega a nivel 5 en un oficio", "oficio_max", 1, 2000, 25, "maestro_oficios");
        def("oficio_2", "Doble vida", "Ten 2 oficios a la vez", "oficios", 2, 500, 10, null);
        // No cash reward here, only points; the counter is set to 1 by alTick once the bank
        // balance reaches 100,000.
        def("rico", "Millonario", "Ten $100.000 en el banco", "rico", 1, 0, 25, null);
        // The "logros" counter is bumped by revisar on every other unlock, so this one unlocks at
        // the 15th achievement; it gives no points of its own.
        def("coleccion", "Leyenda de Club Z", "Consigue 15 logros", "logros", 15, 10000, 0, "leyenda_logros");
    }

    private Logros() {}

    /**
     * Missing keys read as 0, so a counter that was never touched counts as no progress.
     */
    public static int contador(ServerPlayer p, String clave) {
        return Adjuntos.de(p).progreso.getOrDefault("cnt:" + clave, 0);
    }

    /**
     * Any positive flag value counts as unlocked; revisar always stores 1.
     */
    public static boolean tiene(ServerPlayer p, String id) {
        return Adjuntos.de(p).progreso.getOrDefault("logro:" + id, 0) > 0;
    }

    /**
     * Sums the point value of every held achievement, for example zombis_100 (5) plus jefe_1 (10)
     * gives 15.
     */
    public static int puntos(ServerPlayer p) {
        int n = 0;
        for (Logro l : TODOS.values()) if (tiene(p, l.id())) n += l.puntos();
        return n;
    }

    public static int cuantos(ServerPlayer p) {
        int n = 0;
        for (Logro l : TODOS.values()) if (tiene(p, l.id())) n++;
        return n;
    }

    /** Suma progreso a una clave y desbloquea los logros cuyo umbral se cruzó. */
    public static void sumar(ServerPlayer p, String clave, int n) {
        // A missing counter starts at n. The data is saved before revisar, which re-reads the
        // counter through contador, and the same key and amount are then passed on to
        // Progreso.sumar.
        DatosJugador d = Adjuntos.de(p);
        d.progreso.merge("cnt:" + clave, n, Integer::sum);
        Adjuntos.guardar(p, d);
        revisar(p, clave);
        Progreso.sumar(p, clave, n);
    }

    /** Fija un contador a un máximo (para valores que se calculan, no se suman). */
    public static void fijar(ServerPlayer p, String clave, int v) {
        // Used for values computed elsewhere; the counter only ever rises, so with "oficios" at 2
        // a call with 1 returns without saving or checking.
        DatosJugador d = Adjuntos.de(p);
        if (d.progreso.getOrDefault("cnt:" + clave, 0) >= v) return;
        d.progreso.put("cnt:" + clave, v);
        Adjuntos.guardar(p, d);
        revisar(p, clave);
    }

    /**
     * One call can unlock several tiers: a zombis counter jumping from 80 to 1000 grants
     * zombis_100 and then zombis_1000 in the same loop.
     */
    private static void revisar(ServerPlayer p, String clave) {
        int v = contador(p, clave);
        for (Logro l : TODOS.values()) {
            if (!l.clave().equals(clave) || v < l.meta() || tiene(p, l.id())) continue;
            DatosJugador d = Adjuntos.de(p);
            // The flag is stored and saved before any reward is handed out, so the tiene check
            // keeps it from being granted twice.
            d.progreso.put("logro:" + l.id(), 1);
            Adjuntos.guardar(p, d);
            if (l.dinero() > 0) Economia.get().sumar(p.getUUID(), l.dinero());
            if (l.titulo() != null) Secciones.darTitulo(p, l.titulo());
            // The toast shows the cash with digit grouping, for example 1500 as "+$1,500" in an
            // English locale, plus a note when a title comes with it.
            Titulos.enviar(p, "titulo", "logro desbloqueado", "🏅 " + l.nombre(),
                l.desc() + (l.dinero() > 0 ? " · +$" + String.format("%,d", l.dinero()) : "")
                    + (l.titulo() != null ? " · título nuevo" : ""), 0xFFD27A, 4500);
            p.playNotifySound(net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.1f);
            p.server.getPlayerList().broadcastSystemMessage(
                Msg.gris("🏅 ").append(Component.literal(p.getGameProfile().getName())
                        .withStyle(s -> s.withColor(0xFFFFFF)))
                    .append(Msg.gris(" consiguió el logro "))
                    .append(Component.literal(l.nombre()).withStyle(s -> s.withColor(0xFFD27A))), false);
            // This recursive sumar reaches revisar with the "logros" key, so unlocking coleccion
            // itself is never counted toward the collection.
            if (!clave.equals("logros")) sumar(p, "logros", 1); // meta de coleccionista
        }
    }

    // ---- recolección (zombis se agregan por lote) ---------------------------

    private static final Map<UUID, Integer> PEND = new HashMap<>();

    /**
     * Only kills made by a player count. Killing another player adds to "pvp" and stops there.
     * Every other Enemy kill is pending in PEND, tagged bosses are also counted as "jefes" right
     * away, and at the 20th pending kill the entry is removed and 20 is added to "zombis" at once,
     * so that counter lags by up to 19.
     */
    @SubscribeEvent
    public static void alMatar(LivingDeathEvent e) {
        if (!(e.getSource().getEntity() instanceof ServerPlayer p)) return;
        if (e.getEntity() instanceof ServerPlayer v && v != p) { sumar(p, "pvp", 1); return; }
        if (!(e.getEntity() instanceof net.minecraft.world.entity.monster.Enemy)) return;
        if (e.getEntity().getTags().contains("welvatec_jefe")) sumar(p, "jefes", 1);
        int c = PEND.merge(p.getUUID(), 1, Integer::sum);
        if (c >= 20) { PEND.remove(p.getUUID()); sumar(p, "zombis", c); }
    }

    /**
     * Flushes whatever is still pending for a player who leaves, so a partial batch of fewer than
     * 20 is not left behind in PEND.
     */
    @SubscribeEvent
    public static void alSalir(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        Integer c = PEND.remove(e.getEntity().getUUID());
        if (c != null && e.getEntity() instanceof ServerPlayer p) sumar(p, "zombis", c);
    }

    /**
     * Recomputes the trade count, the level-5 trade flag and the "rico" flag for every online
     * player through fijar, which can only raise them.
     */
    @SubscribeEvent
    public static void alTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        if (e.getServer().getTickCount() % 1200 != 600) return; // cada minuto
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            java.util.List<String> of = com.welvatec.core.oficios.Oficios.oficiosDe(p);
            fijar(p, "oficios", of.size());
            for (String oficio : of)
                if (com.welvatec.core.oficios.Oficios.nivel(p, oficio) >= 5) fijar(p, "oficio_max", 1);
            if (com.welvatec.core.economia.Economia.get().saldo(p.getUUID()) >= 100_000) fijar(p, "rico", 1);
        }
    }

    /**
     * Builds the whole listing as one chat component, with a header giving unlocked count, total
     * and points.
     */
    private static MutableComponent lista(ServerPlayer p) {
        MutableComponent c = Component.literal("━━━ Logros de " + p.getGameProfile().getName()
            + " · " + cuantos(p) + "/" + TODOS.size() + " · " + puntos(p) + " pts ━━━\n")
            .withStyle(s -> s.withColor(0xFFD27A));
        for (Logro l : TODOS.values()) {
            boolean ok = tiene(p, l.id());
            // Progress is capped at the goal, so 37 zombie kills toward 100 reads "(37/100)";
            // unlocked entries show no count at all.
            int v = Math.min(contador(p, l.clave()), l.meta());
            c.append(Component.literal((ok ? "🏅 " : "▫ ") + l.nombre())
                .withStyle(s -> s.withColor(ok ? 0xFFD27A : 0x9AAE9F)))
                .append(Msg.gris(" · " + l.desc() + (ok ? "" : " (" + v + "/" + l.meta() + ")")
                    + (l.titulo() != null ? " · título" : "") + "\n"));
        }
        return c;
    }

    /**
     * Without an argument the caller's own list is shown, and getPlayerOrException fails when the
     * source is not a player; with a player argument anyone can view that player's list.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("logros")
            .executes(c -> { c.getSource().sendSystemMessage(lista(c.getSource().getPlayerOrException())); return 1; })
            .then(Commands.argument("jugador", EntityArgument.player())
                .executes(c -> { c.getSource().sendSystemMessage(lista(EntityArgument.getPlayer(c, "jugador"))); return 1; })));
    }
}
