/*
 * Runs a night event in the overworld that starts at most once per game day, early in the night,
 * and ends as soon as it is no longer night. A tick handler makes the start and end decisions,
 * while a death handler counts Enemy kills per player into shared static maps, but only while the
 * activa flag is set. At the end, terminar ranks those counts, hands out tokens, a title and cash,
 * and reports to the achievement counters; empezar and terminar can also be forced through an
 * admin command.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.economia.Economia;
import com.welvatec.core.secciones.BolsaReal;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.social.Noticiero;
import com.welvatec.core.util.Msg;
import com.mojang.brigadier.CommandDispatcher;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Luna roja: al anochecer (los sábados siempre, el resto de noches con
 * probabilidad de 1 en 5) sale la luna roja hasta el amanecer. Se cuentan los
 * enemigos que mata cada jugador; al amanecer los 3 primeros ganan fichas, el
 * primero además un título, y quien cazó 25 o más cobra una paga.
 */
public final class LunaRoja {
    private LunaRoja() {}

    /**
     * Rolls the 1-in-5 chance used on nights that are not Saturday.
     */
    private static final Random AZAR = new Random();
    private static boolean activa;
    /**
     * Starts at -1 so the first game day, whose index is 0, can still qualify.
     */
    private static long ultimoDia = -1;
    private static final Map<UUID, Integer> BAJAS = new HashMap<>();
    /**
     * Names are stored at kill time so the final ranking can list players who are offline by dawn.
     */
    private static final Map<UUID, String> NOMBRES = new HashMap<>();

    public static boolean activa() { return activa; }

    /**
     * Each game day is 24000 ticks, so dayTime 50000 is day 2.
     */
    private static long dia(ServerLevel l) { return l.getDayTime() / 24000; }
    /**
     * Night is time of day 13000 to 22999; for example dayTime 37000 gives 13000, which is night.
     */
    private static boolean noche(ServerLevel l) {
        long t = l.getDayTime() % 24000;
        return t >= 13000 && t < 23000;
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        if (s.getTickCount() % 100 != 0) return; // cada 5 segundos
        ServerLevel l = s.overworld();
        // se decide al anochecer, una vez por día de juego
        if (!activa && noche(l) && dia(l) != ultimoDia && l.getDayTime() % 24000 < 13600) {
            // The start can only be decided in the first 600 ticks of the night. Checks every 100
            // ticks land in that window several times, so the day is recorded before the roll, and
            // a failed roll is not retried the same night.
            ultimoDia = dia(l);
            // Los sábados siempre; el resto de días con probabilidad.
            boolean sabado = LocalDate.now(ZoneId.of("America/Lima"))
                .getDayOfWeek() == DayOfWeek.SATURDAY;
            // Saturday comes from the real-world calendar in a fixed time zone, not from the game
            // day.
            if (sabado || AZAR.nextInt(5) == 0) empezar(s);
        } else if (activa && !noche(l)) {
            // This also ends, at the next check, a moon started by command while it was not night.
            terminar(s);
        }
        // The progress line goes to the action bar, shown above the hotbar rather than in chat.
        if (activa && s.getTickCount() % 1200 == 0)
            for (ServerPlayer p : s.getPlayerList().getPlayers())
                p.displayClientMessage(Component.literal("☾ Luna roja · llevas "
                    + BAJAS.getOrDefault(p.getUUID(), 0) + " zombis")
                    .withStyle(st -> st.withColor(0xFF5B4A)), true);
    }

    /**
     * Both maps are cleared so kills and names from an earlier moon cannot carry over.
     */
    static void empezar(MinecraftServer s) {
        if (activa) return;
        activa = true;
        BAJAS.clear();
        NOMBRES.clear();
        for (ServerPlayer p : s.getPlayerList().getPlayers())
            p.playNotifySound(SoundEvents.WITHER_SPAWN, SoundSource.MASTER, 0.5f, 0.6f);
        for (ServerPlayer pl : s.getPlayerList().getPlayers())
            Cine.pantalla(pl, "☾ LUNA ROJA", "Esta noche los zombis son más fuertes",
                0xFF3B2E, 4500, 0.4f, 0);
        s.getPlayerList().broadcastSystemMessage(Msg.gris("☾ ").append(
            Component.literal("Salió la luna roja.").withStyle(st -> st.withColor(0xFF3B2E).withBold(true)))
            .append(Msg.gris(" Hasta el amanecer todo el mapa es zona de peligro. Los 3 que más zombis maten ganan fichas.")), false);
        Noticiero.titular("☾ Anoche salió la luna roja.");
        BolsaReal.evento("ARMAS", 6, "La luna roja dispara la demanda de munición");
    }

    static void terminar(MinecraftServer s) {
        if (!activa) return;
        activa = false;
        // Sorted by kill count, highest first; ties keep the HashMap's unspecified order.
        List<Map.Entry<UUID, Integer>> top = new ArrayList<>(BAJAS.entrySet());
        top.sort((a, b) -> b.getValue() - a.getValue());
        // Tokens for places 1, 2 and 3 in order.
        int[] fichas = {6, 4, 2};
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < top.size(); i++) {
            var en = top.get(i);
            ServerPlayer p = s.getPlayerList().getPlayer(en.getKey());
            // Top-three players who are offline are still named in the ranking but get no tokens
            // or title.
            if (i < 3 && p != null) {
                Secciones.darFichas(p, fichas[i]);
                if (i == 0) Secciones.darTitulo(p, "luna_roja");
            }
            // Builds text such as "1. Ana (40) · 2. Luis (31)" from the stored names.
            if (i < 3) res.append(i == 0 ? "" : " · ").append(i + 1).append(". ")
                .append(NOMBRES.get(en.getKey())).append(" (").append(en.getValue()).append(")");
            // paga por una caza de 25 o más
            if (en.getValue() >= 25 && p != null) {
                // The pay is 2 per kill, so 30 kills pays 60, and each such hunt adds 1 to the
                // "lunas" achievement counter.
                Economia.get().sumar(p.getUUID(), 2L * en.getValue());
                Logros.sumar(p, "lunas", 1);
            }
        }
        s.getPlayerList().broadcastSystemMessage(Msg.gris("☀ Amaneció. Terminó la luna roja. "
            + (res.isEmpty() ? "Nadie cazó zombis esta vez." : "Top: " + res)), false);
        // Only the kill counts are cleared; names stay until the next empezar.
        BAJAS.clear();
    }

    /**
     * Any Enemy killed by a player counts, not just zombies, and kills before the start or after
     * the end are ignored.
     */
    @SubscribeEvent
    public static void alMatar(LivingDeathEvent e) {
        if (!activa) return;
        if (e.getSource().getEntity() instanceof ServerPlayer p
                && e.getEntity() instanceof net.minecraft.world.entity.monster.Enemy) {
            BAJAS.merge(p.getUUID(), 1, Integer::sum);
            NOMBRES.put(p.getUUID(), p.getGameProfile().getName());
        }
    }

    // ---- /lunaroja (admins) -------------------------------------------------

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // Requires permission level 2. The status line reports how many players have kills
        // recorded, which is 0 again once a moon has ended.
        d.register(Commands.literal("lunaroja").requires(s -> s.hasPermission(2))
            .then(Commands.literal("iniciar").executes(c -> { empezar(c.getSource().getServer()); return 1; }))
            .then(Commands.literal("parar").executes(c -> { terminar(c.getSource().getServer()); return 1; }))
            .then(Commands.literal("estado").executes(c -> {
                c.getSource().sendSystemMessage(Msg.gris("Luna roja: " + (activa ? "ACTIVA · " + BAJAS.size() + " cazadores" : "no")));
                return 1;
            })));
    }
}
