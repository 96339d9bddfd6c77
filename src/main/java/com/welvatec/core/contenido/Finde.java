/*
 * Runs one timed event per weekend day, using the Lima clock, and pays its rewards. The tick
 * handler polls about once a second. It announces the day's event 30 and 5 minutes before its
 * start hour and starts it inside a ten-minute window. iniciar resets the shared static state and
 * shows a boss bar, and terminar pays rewards from that state and clears it. sumar and alMorir
 * feed progress in from outside while an event runs. The /finde command shows the schedule and
 * lets operators start or end an event.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.economia.Economia;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Titulos;
import com.welvatec.core.zonas.Jefes;
import com.welvatec.core.zonas.Zonas;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Fin de semana automático: un evento especial por día.
 *   Sábado (22:00):  alternan la Noche de Furia y la Lluvia de Suministros.
 *   Domingo (19:00): alternan La Cacería y la aparición del Segador Carmesí.
 * La alternancia depende de la paridad de la semana.
 */
public final class Finde {

    /**
     * Every day and hour decision goes through this zone, so the schedule does not depend on the
     * host's default zone.
     */
    private static final ZoneId LIMA = ZoneId.of("America/Lima");

    /**
     * The keys here are the event ids. The admin command accepts only these keys, and DESC is
     * looked up with the same ids, so both maps must keep matching keys.
     */
    private static final Map<String, String> NOMBRE = Map.of(
            "furia",      "Noche de Furia",
            "suministros","Lluvia de Suministros",
            "caceria",    "La Cacería",
            "segador",    "El Segador Suelto");
    private static final Map<String, String> DESC = Map.of(
            "furia",       "Cae la noche por 30 minutos y las hordas salen con todo. Los que no mueran ganan 4 fichas.",
            "suministros", "6 aviones de suministros grandes cruzan el mapa. Cada caja suma para tu clan.",
            "caceria",     "30 minutos para matar la mayor cantidad de zombis. Top 3: 12, 8 y 5 fichas + dinero.",
            "segador",     "El Segador Carmesí aparece en el Recinto. Quien lo mate gana 20 fichas extra.");

    /**
     * Non-null only between iniciar and terminar. terminar sets it back to null before paying
     * rewards.
     */
    private static String activo;            // null = ninguno corriendo
    /**
     * Epoch milliseconds at which the running event ends. The admin "terminar" command sets it to
     * 0 so the next poll ends the event.
     */
    private static long fin;
    /**
     * Per-player zombie tally, filled only while La Cacería runs and cleared by iniciar.
     */
    private static final Map<UUID, Integer> KILLS = new HashMap<>();
    /**
     * Players who died during the Noche de Furia, any death counting even after respawn.
     */
    private static final Set<UUID> MUERTOS = new HashSet<>();
    /**
     * Players online when the event started. Only these can be paid as Furia survivors, so anyone
     * who joins later gets nothing.
     */
    private static final Set<UUID> VIVOS_AL_EMPEZAR = new HashSet<>();
    private static ServerBossEvent barra;
    /**
     * Mob spawned for the Segador event. It is nulled when it is killed or the event ends, so
     * terminar knows whether it still has to discard it.
     */
    private static Mob segador;
    /**
     * Date, event id and minutes-to-start joined into one string, so each warning goes out once
     * even though the handler runs every second.
     */
    private static String avisado = "";
    /**
     * Date plus id of the last event started automatically, so an event that ends early is not
     * restarted while still inside its start window.
     */
    private static String hecho = "";
    private static int tick;

    private Finde() {}

    /**
     * True on Saturday and Sunday in Lima time, whatever the host zone.
     */
    public static boolean esFinde() {
        DayOfWeek d = ZonedDateTime.now(LIMA).getDayOfWeek();
        return d == DayOfWeek.SATURDAY || d == DayOfWeek.SUNDAY;
    }

    /** Evento de un día específico (y hora de inicio) según día de la semana y paridad de semana. */
    private static Object[] deHoy(ZonedDateTime t) {
        // Parity of the ISO week picks the event. Week 12 gives Saturday furia and Sunday caceria;
        // week 13 gives suministros and segador. The result is {id, start hour}, or null on
        // weekdays.
        boolean par = t.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) % 2 == 0;
        if (t.getDayOfWeek() == DayOfWeek.SATURDAY) return new Object[]{ par ? "furia" : "suministros", 22 };
        if (t.getDayOfWeek() == DayOfWeek.SUNDAY)   return new Object[]{ par ? "caceria" : "segador", 19 };
        return null;
    }

    /** Suma progreso del evento activo: la caza del Segador (los zombis de La Cacería se cuentan en alMorir). */
    public static void sumar(ServerPlayer p, String clave, int n) {
        // Nothing is counted outside an event, and clave must match the running event to have any
        // effect.
        if (activo == null) return;
        if (activo.equals("segador") && clave.equals("jefe_segador")) {
            Secciones.darFichas(p, 20);
            p.server.getPlayerList().broadcastSystemMessage(Component.literal("☠ ")
                    .withStyle(s -> s.withColor(0x5CFF8A))
                    .append(Msg.gris(p.getGameProfile().getName() + " cazó al Segador Suelto y se lleva 20 fichas extra.")), false);
            // The reference is cleared before terminar so that terminar neither discards the mob
            // nor announces that nobody hunted it.
            segador = null;
            terminar(p.server);
        }
    }

    @SubscribeEvent
    public static void alMorir(LivingDeathEvent evento) {
        // Deaths are recorded only while Furia is running.
        if (activo != null && activo.equals("furia") && evento.getEntity() instanceof ServerPlayer p)
            MUERTOS.add(p.getUUID());
        // La Cacería counts each zombie a player kills, one by one.
        if ("caceria".equals(activo) && evento.getEntity() instanceof net.minecraft.world.entity.monster.Enemy
                && evento.getSource().getEntity() instanceof ServerPlayer k)
            KILLS.merge(k.getUUID(), 1, Integer::sum);
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post evento) {
        // Works once per 20 ticks, about once a second at the normal tick rate.
        if (++tick % 20 != 0) return;
        MinecraftServer s = evento.getServer();
        ZonedDateTime t = ZonedDateTime.now(LIMA);

        // Pre-aviso y arranque del evento de hoy
        Object[] hoy = deHoy(t);
        if (hoy != null) {
            String id = (String) hoy[0];
            int hora = (Integer) hoy[1];
            // Minutes left to the start hour. At Saturday 21:30 this is 22*60 - (21*60+30) = 30,
            // which triggers the first warning; at 22:07 it is -7, still inside the start window.
            int minHasta = hora * 60 - (t.getHour() * 60 + t.getMinute());
            String clave = t.toLocalDate() + id;
            if ((minHasta == 30 || minHasta == 5) && !avisado.equals(clave + minHasta)) {
                avisado = clave + minHasta;
                s.getPlayerList().broadcastSystemMessage(Component.literal("🎉 Evento de fin de semana en " + minHasta + " min: ")
                        .withStyle(st -> st.withColor(0xFFC267).withBold(true))
                        .append(Component.literal(NOMBRE.get(id) + ". ").withStyle(st -> st.withColor(0xFFFFFF)))
                        .append(Msg.gris(DESC.get(id))), false);
            }
            // Starts within nine minutes after the hour, so a server that comes up a little late
            // still runs the event. If an admin event is already running, the automatic one is
            // retried each second while the window lasts.
            if (minHasta <= 0 && minHasta > -10 && activo == null && !hecho.equals(clave)) {
                hecho = clave;
                iniciar(s, id);
            }
        }

        if (activo == null) return;
        // Can go negative once the end time has passed; the displays clamp it at zero.
        long queda = fin - System.currentTimeMillis();

        // Barra para todos
        if (barra != null) {
            // Adding everyone each second lets players who join mid-event see the bar.
            for (ServerPlayer p : s.getPlayerList().getPlayers()) barra.addPlayer(p);
            String extra = "";
            if (activo.equals("caceria")) {
                // The leader is the highest tally; ties are resolved by HashMap iteration order.
                Map.Entry<UUID, Integer> lider = KILLS.entrySet().stream()
                        .max(Map.Entry.comparingByValue()).orElse(null);
                if (lider != null) {
                    ServerPlayer lp = s.getPlayerList().getPlayer(lider.getKey());
                    extra = " · líder: " + (lp == null ? "?" : lp.getGameProfile().getName()) + " (" + lider.getValue() + ")";
                }
            }
            // Shows minutes:seconds left, for example 754000 ms gives 12:34.
            barra.setName(Component.literal("🎉 " + NOMBRE.get(activo) + " · " + Math.max(0, queda / 60000) + ":"
                    + String.format("%02d", (Math.max(0, queda / 1000) % 60)) + extra));
            // Progress is the fraction of 45 minutes (2,700,000 ms) for the Segador, of 15 minutes
            // for suministros and of 30 minutes otherwise, clamped to 0..1.
            barra.setProgress(Math.max(0f, Math.min(1f, (float) queda / (activo.equals("segador") ? 2_700_000
                    : activo.equals("suministros") ? 900_000 : 1_800_000))));
        }

        // The Segador died without sumar being called, so the event ends early and no reward is
        // paid here.
        if (activo.equals("segador") && segador != null && !segador.isAlive() && queda > 0) {
            segador = null;
            terminar(s);
            return;
        }
        if (queda <= 0) terminar(s);
    }

    private static void iniciar(MinecraftServer s, String id) {
        // An admin start while another event runs ends that one first, paying its rewards.
        if (activo != null) terminar(s);
        activo = id;
        KILLS.clear(); MUERTOS.clear(); VIVOS_AL_EMPEZAR.clear();
        // Lasts 45 minutes for the Segador and 30 otherwise; suministros shortens this to 15
        // below.
        fin = System.currentTimeMillis() + (id.equals("segador") ? 45 : 30) * 60_000L;
        barra = new ServerBossEvent(Component.literal(NOMBRE.get(id)), BossEvent.BossBarColor.YELLOW,
                BossEvent.BossBarOverlay.PROGRESS);
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            Titulos.enviar(p, "titulo", "evento de fin de semana",
                    "🎉 " + NOMBRE.get(id).toUpperCase(), DESC.get(id), 0xFFC267, 7000);
            p.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.MASTER, 0.8f, 1f);
            VIVOS_AL_EMPEZAR.add(p.getUUID());
        }
        s.getPlayerList().broadcastSystemMessage(Component.literal("🎉 Empezó: " + NOMBRE.get(id) + ". ")
                .withStyle(st -> st.withColor(0xFFC267).withBold(true))
                .append(Msg.gris(DESC.get(id))), false);

        ServerLevel ow = s.overworld();
        switch (id) {
            case "furia" -> { // se hace de noche
                // Rounds the time down to the start of the current 24000-tick cycle and adds
                // 14000; for example 50300 becomes 48000 + 14000 = 62000.
                ow.setDayTime((ow.getDayTime() - (ow.getDayTime() % 24000)) + 14000);
            }
            case "suministros" -> {
                Apertura.anunciarSuministro(s, "Lluvia de Suministros", 6); // 6 aviones
                fin = System.currentTimeMillis() + 15 * 60_000L;
            }
            case "segador" -> {
                Zonas.Zona zona = Zonas.buscar("recinto");
                // Uses the "recinto" zone's position, or fixed coordinates if that zone is not
                // found.
                int x = zona == null ? -1410 : (int) zona.x(), z = zona == null ? 640 : (int) zona.z();
                // Loads the chunk (block >> 4 gives chunk coordinates) so the heightmap read next
                // reflects real terrain.
                ow.getChunk(x >> 4, z >> 4);
                int hy = ow.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                segador = Jefes.invocarPara(ow, "segador", new Vec3(x + 0.5, hy, z + 0.5), "finde");
                s.getPlayerList().broadcastSystemMessage(Msg.gris("☠ El Segador apareció en el Recinto, cerca de X " + x + " · Z " + z + "."), false);
            }
        }
    }

    private static void terminar(MinecraftServer s) {
        // Keeps the id locally and clears activo first, so later ticks and sumar treat the event
        // as over while rewards are paid.
        String id = activo;
        activo = null;
        if (barra != null) { barra.removeAllPlayers(); barra = null; }
        // With nothing running, only the bar is cleaned up.
        if (id == null) return;
        switch (id) {
            case "furia" -> { // sobrevivientes: +4 fichas
                int n = 0;
                for (ServerPlayer p : s.getPlayerList().getPlayers()) {
                    // A survivor must be online at both start and end and must not appear in
                    // MUERTOS.
                    if (VIVOS_AL_EMPEZAR.contains(p.getUUID()) && !MUERTOS.contains(p.getUUID())) {
                        Secciones.darFichas(p, 4);
                        Progreso.sumar(p, "finde", 1);
                        p.sendSystemMessage(Msg.ok("Sobreviviste a la Noche de Furia: +4 fichas."));
                        n++;
                    }
                }
                s.getPlayerList().broadcastSystemMessage(Msg.gris("🎉 Terminó la Noche de Furia: " + n + " sobrevivientes."), false);
            }
            case "caceria" -> {
                List<Map.Entry<UUID, Integer>> top = new ArrayList<>(KILLS.entrySet());
                // Sorts by tally, highest first.
                top.sort((a, b) -> b.getValue() - a.getValue());
                int[] fichas = {12, 8, 5};
                int[] dinero = {5000, 3000, 1500};
                StringBuilder sb = new StringBuilder();
                // Rank is the position in the sorted list. If the top hunter is offline, they are
                // skipped, yet the second still gets 8 fichas. Any online player with 20 or more
                // kills earns progress, even outside the top 3.
                for (int i = 0; i < top.size(); i++) {
                    ServerPlayer p = s.getPlayerList().getPlayer(top.get(i).getKey());
                    if (p == null) continue;
                    if (top.get(i).getValue() >= 20) Progreso.sumar(p, "finde", 1);
                    if (i < 3) {
                        Secciones.darFichas(p, fichas[i]);
                        Economia.get().sumar(p.getUUID(), dinero[i]);
                        sb.append(i == 0 ? "" : " · ").append(i + 1).append(". ").append(p.getGameProfile().getName())
                                .append(" (").append(top.get(i).getValue()).append(")");
                    }
                }
                s.getPlayerList().broadcastSystemMessage(Msg.gris("🎉 Terminó La Cacería: " + (sb.length() == 0 ? "nadie cazó" : sb)), false);
            }
            case "segador" -> {
                // Only a living Segador is discarded, which removes it without a death event.
                if (segador != null && segador.isAlive()) {
                    segador.discard();
                    s.getPlayerList().broadcastSystemMessage(Msg.gris("☠ El Segador volvió a las sombras. Nadie lo cazó."), false);
                }
                segador = null;
            }
            // Covers suministros, which only gets a closing message.
            default -> s.getPlayerList().broadcastSystemMessage(Msg.gris("🎉 Terminó: " + NOMBRE.get(id) + "."), false);
        }
    }

    /** Resumen en texto: lo que corre y lo programado, sin la cabecera. */
    static String resumen() {
        // Removes the header line from the plain text and adds a "§f" prefix.
        return "§f" + ver().getString().replace("━━━ 🎉 Fin de semana ━━━\n", "");
    }

    private static MutableComponent ver() {
        ZonedDateTime t = ZonedDateTime.now(LIMA);
        MutableComponent c = Component.literal("━━━ 🎉 Fin de semana ━━━\n")
                .withStyle(s -> s.withColor(0xFFC267));
        if (activo != null)
            c.append(Component.literal("EN CURSO: " + NOMBRE.get(activo) + "\n")
                    .withStyle(s -> s.withColor(0x5CFF8A)));
        // Checks today and the next seven days, which covers both weekend days and the same
        // weekday next week; on a Saturday it lists today, Sunday and the next Saturday.
        for (int i = 0; i < 8; i++) {
            ZonedDateTime d = t.plusDays(i);
            Object[] h = deHoy(d);
            if (h == null) continue;
            c.append(Msg.gris((d.getDayOfWeek() == DayOfWeek.SATURDAY ? "Sábado " : "Domingo ")
                    + d.getDayOfMonth() + " a las " + h[1] + ":00 · " + NOMBRE.get(h[0]) + ": " + DESC.get(h[0]) + "\n"));
        }
        c.append(Msg.gris("Todo el finde: XP del pase x1.5, oficios x1.5 y cofres más rápidos."));
        return c;
    }

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("finde").executes(c -> {
            c.getSource().sendSystemMessage(ver()); return 1;
        }).then(Commands.literal("admin").requires(s -> s.hasPermission(2))
            .then(Commands.literal("iniciar").then(Commands.argument("tipo", StringArgumentType.word()).executes(c -> {
                String id = StringArgumentType.getString(c, "tipo");
                // An unknown type is rejected and the command returns 0.
                if (!NOMBRE.containsKey(id)) { c.getSource().sendFailure(Msg.error("Tipos: furia, suministros, caceria, segador")); return 0; }
                iniciar(c.getSource().getServer(), id); return 1;
            })))
            .then(Commands.literal("terminar").executes(c -> { fin = 0; return 1; }))));
    }
}
