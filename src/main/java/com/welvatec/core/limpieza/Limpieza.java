/*
 * Removes dropped items, short-lived clutter such as arrows, and hostile mobs on a ten-minute
 * cycle driven by the server tick, with chat and action-bar warnings in the last minute. barrer
 * walks every level once and serves both the timer and /limpieza ahora. alrededor clears hostile
 * mobs in a square around one position; it runs at once on logout, and five seconds after a
 * player's death through the PENDIENTES queue. The static counters tick and minutos carry the
 * schedule, and the last-run fields feed /limpieza info.
 */
package com.welvatec.core.limpieza;

import com.welvatec.core.WelvaTecCore;
import com.mojang.brigadier.CommandDispatcher;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Borra periódicamente en todos los mundos los objetos tirados, las entidades de paso
 * y los monstruos lejanos o estancados. También limpia alrededor de un jugador
 * al morir o al salir del servidor.
 */
public final class Limpieza {
    private Limpieza() {}

    private static final int INTERVALO_MIN = 10;
    private static final int EDAD_ITEM = 1200;        // 60 s
    private static final int RADIO_MOB = 48;          // sólo se toca lo que no tiene jugadores en este radio
    /** Radio de la limpieza alrededor de un jugador muerto o que sale. */
    private static final int RADIO_MUERTE = 64;
    private static final int RETRASO_MUERTE = 100;    // 5 s
    private static final int ESTANCADO = 12000;       // 10 min
    private static final Set<String> TIPOS_PROTEGIDOS = Set.of(
        "minecraft:ender_dragon", "minecraft:wither", "minecraft:warden", "minecraft:elder_guardian");
    /** Entidades de paso (rastros y flechas) que se borran poco después de aparecer. */
    private static final Set<String> BASURA = Set.of(
        "zombieawareness:scent", "minecraft:arrow", "minecraft:spectral_arrow");

    /**
     * Age in ticks (10 s) after which barrer discards an entity of a BASURA type.
     */
    private static final int TEMP_BLANCA = 200;
    /** Etiquetas que protegen a un mob de la limpieza. */
    private static final Set<String> ETIQUETAS_PROTEGIDAS = Set.of(
        "welvatec_guardia", "welvatec_boss");

    /**
     * Minutes left before the next sweep; it drops once per minute only while players are online
     * and resets to INTERVALO_MIN after each sweep.
     */
    private static int minutos = INTERVALO_MIN;
    /**
     * Counts every server tick, even with nobody online, so delayed death cleanups still come due.
     */
    private static int tick;
    private static String ultima = "nunca";
    private static int ultimosItems, ultimosMobs;

    /**
     * Holds the position captured at death, the dead player's name to exclude, and the tick at or
     * after which the cleanup runs.
     */
    private record Pendiente(ServerLevel nivel, double x, double z, String excepto, int enTick) {}
    private static final List<Pendiente> PENDIENTES = new ArrayList<>();

    private static String tipo(Entity e) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
    }

    /**
     * Only living mobs that implement Enemy qualify, and never protected types, named mobs,
     * riders, mounts or tagged mobs. With estancadoTambien the test is staleness: at least 12000
     * ticks old and no target, whatever the persistence flag. Without it, any mob not flagged
     * persistent qualifies.
     */
    private static boolean borrable(Entity e, boolean estancadoTambien) {
        if (!(e instanceof Mob m) || !(e instanceof Enemy) || !e.isAlive()) return false;
        if (TIPOS_PROTEGIDOS.contains(tipo(e)) || e.hasCustomName() || e.isPassenger() || e.isVehicle()) return false;
        for (String t : e.getTags()) if (ETIQUETAS_PROTEGIDAS.contains(t)) return false;
        if (estancadoTambien) return e.tickCount >= ESTANCADO && m.getTarget() == null;
        return !m.isPersistenceRequired();
    }

    /**
     * excepto drops the named player so that someone who dies or leaves doesn't protect the mobs
     * around themselves; dead players and spectators never count.
     */
    private static List<ServerPlayer> jugadores(ServerLevel nivel, String excepto) {
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : nivel.players())
            if (p.isAlive() && !p.isSpectator() && (excepto == null || !p.getGameProfile().getName().equals(excepto)))
                l.add(p);
        return l;
    }

    private static boolean cerca(Entity e, List<ServerPlayer> ps, int dist) {
        // Only horizontal distance is checked, compared squared as a double: with 48 the limit is
        // 2304, so a mob 30 blocks east and 30 north (1800) counts as near whatever the height
        // gap.
        double d2 = (double) dist * dist;
        for (ServerPlayer p : ps) {
            double dx = e.getX() - p.getX(), dz = e.getZ() - p.getZ();
            if (dx * dx + dz * dz <= d2) return true;
        }
        return false;
    }

    /** Barrido global. Devuelve {objetos, mobs}. */
    public static int[] barrer(MinecraftServer server) {
        int items = 0, mobs = 0;
        for (ServerLevel nivel : server.getAllLevels()) {
            List<ServerPlayer> ps = jugadores(nivel, null);
            List<Entity> todas = new ArrayList<>();
            // The entities are copied to a list first so that discard() calls don't change the
            // collection being walked.
            nivel.getAllEntities().forEach(todas::add);
            for (Entity e : todas) {
                if (!e.isAlive()) continue;
                if (e instanceof ItemEntity it) {
                    if (it.getAge() >= EDAD_ITEM) { e.discard(); items++; }
                    continue;
                }
                if (BASURA.contains(tipo(e))) {                   // entidad de paso → fuera casi de inmediato
                    if (e.tickCount > TEMP_BLANCA) { e.discard(); items++; }
                    continue;
                }
                // mob normal: sólo se borra si no hay jugadores cerca
                // mob estancado (muy viejo y sin objetivo): se borra aunque haya jugadores cerca
                if (borrable(e, false) && !cerca(e, ps, RADIO_MOB) || borrable(e, true)) {
                    e.discard();
                    mobs++;
                }
            }
        }
        ultimosItems = items; ultimosMobs = mobs;
        // Time of day with whole seconds, for example 14:05:09, which /limpieza info shows.
        ultima = LocalTime.now(ZoneId.of("America/Lima")).withNano(0).toString();
        WelvaTecCore.LOG.info("[Limpieza] objetos={} monstruos={}", items, mobs);
        return new int[] {items, mobs};
    }

    /** Limpieza localizada alrededor de un jugador que murió o salió. */
    private static int alrededor(ServerLevel nivel, double x, double z, String excepto) {
        List<ServerPlayer> otros = jugadores(nivel, excepto);
        // A 128-block square centred on the position over the full build height; items aren't
        // touched here.
        AABB caja = new AABB(x - RADIO_MUERTE, nivel.getMinBuildHeight(), z - RADIO_MUERTE,
            x + RADIO_MUERTE, nivel.getMaxBuildHeight(), z + RADIO_MUERTE);
        int n = 0;
        for (Entity e : nivel.getEntities((Entity) null, caja, e -> true)) {
            if (borrable(e, false) && !cerca(e, otros, RADIO_MOB)) { e.discard(); n++; }
        }
        return n;
    }

    private static void aTodos(MinecraftServer s, String msg, boolean barra) {
        for (ServerPlayer p : s.getPlayerList().getPlayers())
            p.displayClientMessage(Component.literal(msg), barra);
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        tick++;
        if (!PENDIENTES.isEmpty()) {
            // Each entry runs once when its tick arrives and is removed whether or not it deleted
            // anything.
            PENDIENTES.removeIf(p -> {
                if (tick < p.enTick()) return false;
                int n = alrededor(p.nivel(), p.x(), p.z(), p.excepto());
                if (n > 0) WelvaTecCore.LOG.info("[Limpieza] muerte de {}: {} monstruos borrados", p.excepto(), n);
                return true;
            });
        }
        // With nobody online the countdown stops, though tick keeps advancing.
        if (s.getPlayerCount() == 0) return;

        // 1200 ticks is one minute at 20 ticks per second. When minutos falls from 1 to 0 on this
        // tick, the sweep runs and minutos resets, so the countdown check below no longer matches.
        if (tick % 1200 == 0) {   // cada minuto
            minutos--;
            if (minutos == 1) aTodos(s,
                "§6§l🧹 ʟɪᴍᴘɪᴇᴢᴀ §8» §eᴇɴ §f60 ꜱᴇɢᴜɴᴅᴏꜱ §eꜱᴇ ʙᴏʀʀᴀʀᴀɴ ʟᴏꜱ ᴏʙᴊᴇᴛᴏꜱ ᴅᴇʟ ꜱᴜᴇʟᴏ ʏ ʟᴏꜱ ᴢᴏᴍʙɪꜱ ʟᴇᴊᴀɴᴏꜱ.", false);
            if (minutos <= 0) {
                minutos = INTERVALO_MIN;
                int[] r = barrer(s);
                aTodos(s, "§a§l🧹 ʟɪᴍᴘɪᴇᴢᴀ §8» §7ꜱᴇ ʙᴏʀʀᴀʀᴏɴ §f" + r[0] + "§7 ᴏʙᴊᴇᴛᴏꜱ ʏ §f" + r[1] + "§7 ᴢᴏᴍʙɪꜱ ʟᴇᴊᴀɴᴏꜱ.", false);
            }
        }
        // cuenta regresiva en la barra en el último minuto
        if (minutos == 1 && tick % 20 == 0) {
            // Seconds left in the last minute: at tick % 1200 of 1000 this gives 60 - 50 = 10, and
            // at 1180 it gives 1, and only values up to 10 reach the action bar.
            int seg = 60 - (tick % 1200) / 20;
            if (seg <= 10) aTodos(s, "§6🧹 ʟɪᴍᴘɪᴇᴢᴀ ᴇɴ §f" + seg + "§6...", true);
        }
    }

    @SubscribeEvent
    public static void alMorir(LivingDeathEvent e) {
        // The position at death is saved here, and alTick runs the cleanup 100 ticks (5 s) later.
        if (e.getEntity() instanceof ServerPlayer p)
            PENDIENTES.add(new Pendiente(p.serverLevel(), p.getX(), p.getZ(), p.getGameProfile().getName(),
                tick + RETRASO_MUERTE));
    }

    /** Al salir un jugador, se limpian los monstruos de su alrededor. */
    @SubscribeEvent
    public static void alSalir(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // The name exclusion keeps the leaving player from counting as a nearby player.
            int n = alrededor(p.serverLevel(), p.getX(), p.getZ(), p.getGameProfile().getName());
            if (n > 0) WelvaTecCore.LOG.info("[Limpieza] salida de {}: {} monstruos borrados", p.getGameProfile().getName(), n);
        }
    }

    // ================= COMANDOS =================
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("limpieza").requires(c -> c.hasPermission(2))
            .then(Commands.literal("ahora").executes(c -> {
                int[] r = barrer(c.getSource().getServer());
                // A manual sweep restarts the ten-minute countdown, so a scheduled sweep doesn't
                // follow right after it.
                minutos = INTERVALO_MIN;
                c.getSource().sendSuccess(() -> Component.literal(
                    "§aʟɪᴍᴘɪᴇᴢᴀ §8» §7ʙᴏʀʀᴀᴅᴏꜱ §f" + r[0] + "§7 ᴏʙᴊᴇᴛᴏꜱ ʏ §f" + r[1] + "§7 ᴍᴏɴꜱᴛʀᴜᴏꜱ."), true);
                return 1;
            }))
            .then(Commands.literal("info").executes(c -> {
                c.getSource().sendSuccess(() -> Component.literal(
                    "§eʟɪᴍᴘɪᴇᴢᴀ §8» §7ᴘʀᴏxɪᴍᴀ ᴇɴ §f" + minutos + "§7 ᴍɪɴ · ᴜʟᴛɪᴍᴀ §f" + ultima
                    + "§7: " + ultimosItems + " ᴏʙᴊᴇᴛᴏꜱ, " + ultimosMobs + " ᴍᴏɴꜱᴛʀᴜᴏꜱ."), false);
                return 1;
            })));
    }
}
