/*
 * Runs one-on-one gun duels, both friendly and ranked, and stores ranked ELO, win-loss records,
 * daily counters and the two arena points as world saved data. Entry points are the /duelo command
 * tree, the view's accion and estado, and the event handlers. A friendly challenge (retar, then
 * aceptar) or the ranked queue (cola, paired by emparejar on the one-second tick) leads to
 * empezar. empezar snapshots each player's inventory and return position before nuevaRonda wipes
 * and refits them. Death or timeout scores a round through ganaRonda, which ends the match in
 * terminar at the mode's target. terminar restores everything and settles ELO and rewards.
 * EN_CURSO, RETOS and COLA live only in RAM, so they are empty after a restart.
 */
package com.welvatec.core.duelos;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.asistente.Asistentes;
import com.welvatec.core.combate.PvpLogger;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.secciones.ComandosSecciones;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * /duelo: duelos PvP con armas de TaCZ. Durante el duelo se guarda el
 * inventario del jugador (se devuelve al terminar), se le da su kit
 * (arma + balas + armadura) y se lucha ronda a ronda usando
 * los puntos de la arena. Modos por arma: Revólver, Francotirador.
 *
 * Dos caminos: /duelo <jugador> para un duelo amistoso (acepta el otro)
 * y /duelo cola <modo> para RANKED vs un jugador de ELO parecido (el
 * margen de ELO aceptable se ensancha con el tiempo esperando).
 *  - ELO por modo con factor K alto en las primeras 10 partidas.
 *  - Récord victorias-derrotas y top del modo por ELO.
 *  - Recompensa: 2 fichas por ranked ganada, máximo 5 pagadas al día.
 *  - Como mucho 3 ranked con ELO al día por pareja.
 * La arena es global: 2 puntos fijados por un admin (los fija /duelo
 * arena en su posición); sin arena se pelea donde están.
 */
public final class Duelos extends SavedData {

    /**
     * Per-mode settings: arma and municion are item specs, balas is the ammo count handed out,
     * gana is the round score that wins the match, and segRonda is the fighting time per round in
     * seconds.
     */
    record Modo(String id, String nombre, String arma, String municion, int balas,
                int gana, int segRonda) {}

    /**
     * Insertion-ordered, so menus, error listings and the per-mode loops always show revolver
     * before francotirador. The keys are the mode ids used in the ELO and record keys.
     */
    static final Map<String, Modo> MODOS = new LinkedHashMap<>();
    static {
        // Revolver: 36 rounds of ammo, first to 3 rounds, 75 seconds per round.
        MODOS.put("revolver", new Modo("revolver", "Revólver",
                "tacz:modern_kinetic_gun[custom_data={GunId:\"tacz:rhino357\",GunFireMode:\"SEMI\"}]",
                "tacz:ammo[custom_data={AmmoId:\"tacz:357mag\"}]", 36, 3, 75));
        // Sniper: 20 rounds of ammo, first to 2 rounds, 120 seconds per round.
        MODOS.put("francotirador", new Modo("francotirador", "Francotirador",
                "tacz:modern_kinetic_gun[custom_data={GunId:\"tacz:kar98\",GunFireMode:\"SEMI\"}]",
                "tacz:ammo[custom_data={AmmoId:\"tacz:792x57\"}]", 20, 2, 120));
    }

    /** Rangos del ladder competitivo. */
    static final Object[][] RANGOS = {
            {0, "Hierro", 0x8A8A8A}, {950, "Bronce", 0xC27C3A}, {1100, "Plata", 0xC8C8C8},
            {1250, "Oro", 0xFFC267}, {1400, "Platino", 0x7FE0E0}, {1550, "Diamante", 0x4FC3F7},
            {1750, "Maestro", 0xD9B3FF}};

    /**
     * Keys are built as the UUID string, a pipe, then the mode id. estado later recovers the UUID
     * by cutting at the first pipe, so mode ids must not change once stored.
     */
    final Map<String, Integer> elo = new HashMap<>();                 // "uuid|modo" → ELO
    /**
     * Two-slot arrays read and incremented in place by terminar. Slot 0 counts wins and slot 1
     * counts losses; their sum selects the K factor.
     */
    final Map<String, int[]> record = new HashMap<>();                // "uuid|modo" → {ganados, perdidos}
    /**
     * Last known profile name per player. It is written only when a match ends and used to label
     * the leaderboard.
     */
    final Map<UUID, String> nombres = new HashMap<>();
    /**
     * The two UUIDs are stored in sorted order, so the pair shares one counter no matter who won.
     */
    final Map<String, Integer> hoyPar = new HashMap<>();              // "fecha|uuidA|uuidB|modo" → ranked jugadas hoy
    /**
     * Counts paid ranked wins per winner per day, for the reward cap in terminar.
     */
    final Map<String, Integer> hoyPagadas = new HashMap<>();          // "fecha|uuid" → ranked pagadas hoy
    /**
     * Each is {x, y, z} or null. Both must be set for the arena to be used; otherwise fights
     * happen where the players stand.
     */
    double[] arena1, arena2;
    /**
     * Shared by both points: every /duelo arena call overwrites it with the caller's current
     * dimension.
     */
    String arenaDim = "minecraft:overworld";

    /**
     * Builds a new empty instance when nothing is stored and cargar when a tag exists.
     */
    private static final SavedData.Factory<Duelos> FABRICA =
            new SavedData.Factory<>(Duelos::new, Duelos::cargar, null);

    /**
     * Data lives in the overworld's data storage under a fixed name. computeIfAbsent loads or
     * creates it once and then returns the same instance, so all static helpers mutate one shared
     * object.
     */
    static Duelos get() {
        return Economia.servidor().overworld().getDataStorage()
                .computeIfAbsent(FABRICA, "clubzcore_duelos2");
    }

    /**
     * Rebuilds the maps from the tag written by save. getCompound yields an empty tag for a
     * missing key, so an older or partial file loads with empty maps instead of failing.
     */
    private static Duelos cargar(CompoundTag t, HolderLookup.Provider p) {
        Duelos d = new Duelos();
        CompoundTag e = t.getCompound("elo"), r = t.getCompound("record"),
                n = t.getCompound("nombres"), hp = t.getCompound("hoyPar"),
                pg = t.getCompound("hoyPagadas");
        for (String k : e.getAllKeys()) d.elo.put(k, e.getInt(k));
        for (String k : r.getAllKeys()) d.record.put(k, r.getIntArray(k));
        for (String k : n.getAllKeys()) d.nombres.put(UUID.fromString(k), n.getString(k));
        for (String k : hp.getAllKeys()) d.hoyPar.put(k, hp.getInt(k));
        for (String k : pg.getAllKeys()) d.hoyPagadas.put(k, pg.getInt(k));
        // Arena points are restored only if present, leaving arena1/arena2 null and the match in
        // place-fight mode otherwise.
        if (t.contains("a1")) d.arena1 = new double[]{t.getCompound("a1").getDouble("x"),
                t.getCompound("a1").getDouble("y"), t.getCompound("a1").getDouble("z")};
        if (t.contains("a2")) d.arena2 = new double[]{t.getCompound("a2").getDouble("x"),
                t.getCompound("a2").getDouble("y"), t.getCompound("a2").getDouble("z")};
        if (t.contains("dim")) d.arenaDim = t.getString("dim");
        return d;
    }

    /**
     * Serializes every map and the arena. Note that the daily counters are filtered here rather
     * than cleared in memory.
     */
    public CompoundTag save(CompoundTag t, HolderLookup.Provider p) {
        CompoundTag e = new CompoundTag(), r = new CompoundTag(), n = new CompoundTag(),
                hp = new CompoundTag(), pg = new CompoundTag();
        elo.forEach(e::putInt);
        record.forEach(r::putIntArray);
        nombres.forEach((k, v) -> n.putString(k.toString(), v));
        // Daily keys start with the ISO date, so the prefix test keeps only today's counters in
        // the file. Earlier days' entries are dropped at the next save and do not come back after
        // reload.
        String hoy = hoy();
        hoyPar.forEach((k, v) -> { if (k.startsWith(hoy)) hp.putInt(k, v); });
        hoyPagadas.forEach((k, v) -> { if (k.startsWith(hoy)) pg.putInt(k, v); });
        t.put("elo", e); t.put("record", r); t.put("nombres", n);
        t.put("hoyPar", hp); t.put("hoyPagadas", pg);
        // Writes a1 and a2 only for points that are set, matching the contains checks in cargar.
        for (int i = 0; i < 2; i++) {
            double[] a = i == 0 ? arena1 : arena2;
            if (a != null) {
                CompoundTag c = new CompoundTag();
                c.putDouble("x", a[0]); c.putDouble("y", a[1]); c.putDouble("z", a[2]);
                t.put(i == 0 ? "a1" : "a2", c);
            }
        }
        t.putString("dim", arenaDim);
        return t;
    }

    /**
     * Gives an ISO date such as 2000-01-31 in a fixed time zone, so the daily limits roll over at
     * that zone's midnight regardless of the server's clock zone.
     */
    private static String hoy() {
        return LocalDate.now(ZoneId.of("America/Lima")).toString();
    }

    /**
     * Unrated players start at 1000. The default is not stored, so a player without any ranked
     * result is absent from the elo map and from the leaderboard.
     */
    public static int elo(UUID u, String modo) {
        return get().elo.getOrDefault(u + "|" + modo, 1000);
    }

    /** El mejor ELO de sus modos. */
    public static int elo(UUID u) {
        // Starting from 1000 means the result is never below 1000, even if every mode's ELO has
        // dropped lower.
        int m = 1000;
        for (String k : MODOS.keySet()) m = Math.max(m, elo(u, k));
        return m;
    }

    /**
     * Relies on RANGOS being ascending: the loop keeps the last threshold not above e. For
     * example, 1300 passes 0, 950, 1100 and 1250 and gives Oro. Anything under 950, including
     * values below 0, stays at the first entry.
     */
    static Object[] rango(int e) {
        Object[] r = RANGOS[0];
        for (Object[] x : RANGOS) if (e >= (int) x[0]) r = x;
        return r;
    }

    // === ESTADO EN RAM ===================================================

    /** Una partida en curso. */
    static final class Partida {
        /**
         * a is always the player sent to puntoA and b to puntoB; scores puntosA/puntosB follow the
         * same order.
         */
        final ServerPlayer a, b;
        final Modo modo;
        final boolean ranked;
        /**
         * ronda counts rounds started, for the countdown title.
         */
        int puntosA, puntosB, ronda;
        /**
         * Wall-clock milliseconds. empieza is when hits become allowed and finRonda is when the
         * round times out.
         */
        long empieza, finRonda;
        /**
         * Set once by terminar. ganaRonda and terminar both check it, so a late death or timeout
         * cannot score or settle a finished match twice.
         */
        boolean terminada;
        /**
         * Per-player copies of every inventory slot and return position, captured in empezar and
         * consumed in terminar.
         */
        final Map<UUID, List<ItemStack>> inventarios = new HashMap<>();
        final Map<UUID, double[]> volver = new HashMap<>();       // {x,y,z,yaw,pitch} de donde vienen
        final Map<UUID, ServerLevel> volverNivel = new HashMap<>();
        final double[] puntoA, puntoB;
        final ServerLevel nivel;

        Partida(ServerPlayer a, ServerPlayer b, Modo modo, boolean ranked,
                ServerLevel nivel, double[] pa, double[] pb) {
            this.a = a; this.b = b; this.modo = modo; this.ranked = ranked;
            this.nivel = nivel; this.puntoA = pa; this.puntoB = pb;
        }

        /**
         * Compares by reference, so any player who is not a is treated as a.
         */
        ServerPlayer otro(ServerPlayer p) { return p == a ? b : a; }
    }

    /**
     * Both duelists' UUIDs point to the same Partida, so one lookup answers whether either side is
     * fighting.
     */
    private static final Map<UUID, Partida> EN_CURSO = new HashMap<>();
    /**
     * Keyed by the challenged player, so a newer challenge to the same player replaces the older
     * one. The millisecond stamp is checked for the 60-second expiry in aceptar.
     */
    private static final Map<UUID, Object[]> RETOS = new HashMap<>(); // retado → {retador, modo, ms}
    /**
     * Linked order makes emparejar try earlier joiners first.
     */
    private static final Map<UUID, Object[]> COLA = new LinkedHashMap<>(); // uuid → {modo, ms}

    public static boolean enDuelo(ServerPlayer p) { return EN_CURSO.containsKey(p.getUUID()); }

    /**
     * Returns null when the player may start a duel; otherwise an error message prefixed with "!",
     * the convention responder uses to style errors.
     */
    private static String puede(ServerPlayer p) {
        if (enDuelo(p)) return "!Ya estás en un duelo.";
        if (PvpLogger.enCombate(p)) return "!No puedes en pleno combate.";
        return null;
    }

    // === INVITACIONES ====================================================

    public static String retar(ServerPlayer de, ServerPlayer a, String modo) {
        // An unknown mode silently falls back to revolver, unlike cola, which rejects it.
        if (de == a) return "!No puedes retarte a ti mismo.";
        Modo m = MODOS.getOrDefault(modo, MODOS.get("revolver"));
        String e = puede(de); if (e == null) e = puede(a);
        if (e != null) return e;
        Duelos d = get();
        // The 30-block same-level check applies only when the arena is not fully set, because
        // place fights happen where the two players stand.
        if ((d.arena1 == null || d.arena2 == null) && (de.level() != a.level()
                || de.distanceToSqr(a) > 30 * 30))
            return "!Tienen que estar a menos de 30 bloques.";
        // Only the challenger's id, mode and time are stored. Busy status is checked again when
        // the challenge is accepted.
        RETOS.put(a.getUUID(), new Object[]{de.getUUID(), m.id(), System.currentTimeMillis()});
        a.sendSystemMessage(Msg.resaltado(de.getGameProfile().getName()
                + " te reta a un duelo amistoso de " + m.nombre() + ". ").append(
                Msg.boton("ACEPTAR", 0x5CFF8A, "/duelo aceptar "
                        + de.getGameProfile().getName(), "Aceptar el duelo")));
        a.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.MASTER, 0.7f, 1.2f);
        return "Reto enviado a " + a.getGameProfile().getName() + ".";
    }

    public static void aceptar(ServerPlayer yo, ServerPlayer de) {
        // Removed before validating, so an expired or mismatched attempt also discards the pending
        // challenge.
        Object[] r = RETOS.remove(yo.getUUID());
        // A challenge older than 60 seconds, or one from a different player, counts as expired.
        if (r == null || !r[0].equals(de.getUUID()) || System.currentTimeMillis() - (long) r[2] > 60_000) {
            yo.sendSystemMessage(Msg.error("Ese reto ya venció.")); return;
        }
        String e = puede(de); if (e == null) e = puede(yo);
        // Errors from puede start with "!", so the first character is dropped before styling.
        if (e != null) { yo.sendSystemMessage(Msg.error(e.substring(1))); return; }
        // The challenger is passed first, so the challenger becomes side a and starts on arena
        // point 1.
        empezar(de, yo, MODOS.get((String) r[1]), false);
    }

    // === COLA RANKED =====================================================

    public static String cola(ServerPlayer p, String modo) {
        Modo m = MODOS.get(modo);
        if (m == null) return "!Modos: " + String.join(", ", MODOS.keySet()) + ".";
        String e = puede(p); if (e != null) return e;
        // Re-queuing overwrites the entry and resets the wait time that widens the ELO window.
        COLA.put(p.getUUID(), new Object[]{m.id(), System.currentTimeMillis()});
        return "Buscando rival de " + m.nombre() + " (ELO " + elo(p.getUUID(), m.id()) + ")...";
    }

    public static String salir(ServerPlayer p) {
        // Leaving the queue takes priority; only a player not queued is treated as surrendering an
        // active match.
        if (COLA.remove(p.getUUID()) != null) return "Saliste de la cola.";
        Partida pt = EN_CURSO.get(p.getUUID());
        // Surrender gives the win to the opponent, with full ELO and reward handling if the match
        // is ranked.
        if (pt != null) { terminar(pt, pt.otro(p), "se rindió"); return "Te rendiste."; }
        return "!No estás en ninguna cola ni duelo.";
    }

    /** Empareja por ELO parecido en el mismo modo. El margen de ELO
     *  se ensancha dando 10 puntos por cada segundo esperando, para que
     *  nadie se quede colgado si no hay rival cercano. */
    private static void emparejar(MinecraftServer srv) {
        // Checks every pair in queue order, and at most one match is started per call, i.e. per
        // second.
        if (COLA.size() < 2) return;
        long ahora = System.currentTimeMillis();
        List<UUID> ids = new ArrayList<>(COLA.keySet());
        for (int i = 0; i < ids.size(); i++)
            for (int j = i + 1; j < ids.size(); j++) {
                // Entries may already be removed earlier in this pass, hence the null checks. Only
                // players queued for the same mode are compared.
                Object[] x = COLA.get(ids.get(i)), y = COLA.get(ids.get(j));
                if (x == null || y == null || !x[0].equals(y[0])) continue;
                String modo = (String) x[0];
                int dif = Math.abs(elo(ids.get(i), modo) - elo(ids.get(j), modo));
                // Uses the shorter of the two waits. For example, an ELO gap of 200 with waits of
                // 6 and 20 seconds gives a window of 150 + 10 × 6 = 210, so they are paired.
                long espera = Math.min(ahora - (long) x[1], ahora - (long) y[1]);
                if (dif <= 150 + 10 * (espera / 1000)) {
                    ServerPlayer a = srv.getPlayerList().getPlayer(ids.get(i));
                    ServerPlayer b = srv.getPlayerList().getPlayer(ids.get(j));
                    if (a != null && b != null && lejos(a, b)) continue;
                    // Both leave the queue before the online and busy checks, so a pair that fails
                    // those checks is dropped from the queue, not retried.
                    COLA.remove(ids.get(i)); COLA.remove(ids.get(j));
                    if (a == null || b == null || puede(a) != null || puede(b) != null) continue;
                    empezar(a, b, MODOS.get(modo), true);
                    return;
                }
            }
    }

    // === PARTIDA =========================================================

    private static void empezar(ServerPlayer a, ServerPlayer b, Modo m, boolean ranked) {
        // The arena is used only if both points are set and the stored dimension resolves to a
        // loaded level. Otherwise each side starts at its own current position inside a's level.
        Duelos d = get();
        ServerLevel arena = Economia.servidor().getLevel(ResourceKey.create(
                Registries.DIMENSION, ResourceLocation.parse(d.arenaDim)));
        boolean hay = d.arena1 != null && d.arena2 != null && arena != null;
        if (lejos(a, b)) {
            for (ServerPlayer p : new ServerPlayer[]{a, b})
                p.sendSystemMessage(Msg.error("Tienen que estar a menos de 30 bloques."));
            return;
        }
        double[] pa = hay ? d.arena1 : new double[]{a.getX(), a.getY(), a.getZ()};
        double[] pb = hay ? d.arena2 : new double[]{b.getX(), b.getY(), b.getZ()};
        Partida pt = new Partida(a, b, m, ranked, hay ? arena : a.serverLevel(), pa, pb);
        // This must run before nuevaRonda, which clears inventories. The snapshot copies each
        // slot's stack so the originals survive the kit swaps.
        for (ServerPlayer p : new ServerPlayer[]{a, b}) {
            EN_CURSO.put(p.getUUID(), pt);
            COLA.remove(p.getUUID());
            // Stores position plus yaw and pitch so terminar can put the player back facing the
            // same way.
            pt.volver.put(p.getUUID(), new double[]{p.getX(), p.getY(), p.getZ(),
                    p.getYRot(), p.getXRot()});
            pt.volverNivel.put(p.getUUID(), p.serverLevel());
            List<ItemStack> inv = new ArrayList<>();
            for (int i = 0; i < p.getInventory().getContainerSize(); i++)
                inv.add(p.getInventory().getItem(i).copy());
            pt.inventarios.put(p.getUUID(), inv);
        }
        for (ServerPlayer p : new ServerPlayer[]{a, b})
            p.sendSystemMessage(Msg.resaltado("Duelo " + (ranked ? "RANKED" : "amistoso")
                    + " de " + m.nombre() + " contra " + pt.otro(p).getGameProfile().getName()
                    + " · gana el primero a " + m.gana() + " rondas."));
        WelvaTecCore.LOG.info("[Duelos] {} vs {} ({}, {})", a.getGameProfile().getName(),
                b.getGameProfile().getName(), m.id(), ranked ? "ranked" : "amistoso");
        nuevaRonda(pt);
    }

    private static boolean lejos(ServerPlayer a, ServerPlayer b) {
        Duelos d = get();
        boolean hay = d.arena1 != null && d.arena2 != null && Economia.servidor().getLevel(
                ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(d.arenaDim))) != null;
        return !hay && (a.level() != b.level() || a.distanceToSqr(b) > 30 * 30);
    }

    /** Cada ronda: equipo completo limpio, a los puntos, 3 segundos
     *  de "alístense" antes de que se pueda pegar. */
    private static void nuevaRonda(Partida pt) {
        // Every round fully resets both players. Because the inventory is cleared here, ammo and
        // items used in one round are never carried into the next.
        pt.ronda++;
        for (ServerPlayer p : new ServerPlayer[]{pt.a, pt.b}) {
            p.getInventory().clearContent();
            darKit(p, pt.modo);
            p.setHealth(p.getMaxHealth());
            p.getFoodData().setFoodLevel(20);
            p.removeAllEffects();
            p.clearFire();
            double[] s = (p == pt.a) ? pt.puntoA : pt.puntoB;
            double[] o = (p == pt.a) ? pt.puntoB : pt.puntoA;
            // Turns each player toward the other's spawn point. With the opponent straight along
            // +x, atan2 gives 0° and the yaw becomes -90, which in Minecraft faces +x.
            float yaw = (float) (Math.atan2(o[2] - s[2], o[0] - s[0]) * 180 / Math.PI) - 90;
            p.teleportTo(pt.nivel, s[0], s[1], s[2], yaw, 0);
        }
        // Starting three seconds in the future is what makes alDanar cancel hits during the
        // countdown. The round length counts from that moment.
        pt.empieza = System.currentTimeMillis() + 3000;
        pt.finRonda = pt.empieza + pt.modo.segRonda() * 1000L;
    }

    private static void darKit(ServerPlayer p, Modo m) {
        // Each entry is an item spec, a space, then a count. The split at the last space keeps the
        // spec intact even if it contains spaces.
        for (String s : new String[]{m.arma() + " 1", m.municion() + " " + m.balas(),
                "minecraft:iron_helmet 1", "minecraft:iron_chestplate 1",
                "minecraft:iron_leggings 1", "minecraft:iron_boots 1",
                "minecraft:cooked_beef 8"}) {
            int k = s.lastIndexOf(' ');
            ItemStack st = Secciones.item(p, s.substring(0, k), Integer.parseInt(s.substring(k + 1)));
            // A spec that resolves to an empty stack is skipped, so the kit simply lacks that
            // item.
            if (st.isEmpty()) continue;
            EquipmentSlot eq = p.getEquipmentSlotForItem(st);
            // Armor goes into its slot only when that slot is empty. Everything else is added in
            // pieces no larger than the max stack size, so 36 ammo with a smaller stack limit
            // becomes several stacks.
            if (eq.isArmor() && p.getItemBySlot(eq).isEmpty()) p.setItemSlot(eq, st);
            else while (!st.isEmpty()) p.getInventory().add(st.split(st.getMaxStackSize()));
        }
    }

    /**
     * The como text is appended to the score subtitle, for example "por tiempo"; an empty string
     * adds nothing.
     */
    private static void ganaRonda(Partida pt, ServerPlayer ganador, String como) {
        if (pt.terminada) return;
        if (ganador == pt.a) pt.puntosA++; else pt.puntosB++;
        String marcador = pt.a.getGameProfile().getName() + " " + pt.puntosA + " - "
                + pt.puntosB + " " + pt.b.getGameProfile().getName();
        for (ServerPlayer p : new ServerPlayer[]{pt.a, pt.b}) {
            p.connection.send(new ClientboundSetTitleTextPacket(Component.literal(p == ganador
                    ? "Ronda ganada" : "Ronda perdida").withStyle(s -> s.withColor(
                    p == ganador ? 0x5CFF8A : 0xFF7A6B))));
            p.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(marcador
                    + (como.isEmpty() ? "" : " · " + como)).withStyle(s -> s.withColor(0xD6E8DA))));
        }
        // The scorer of the deciding round is the match winner, since only their score just rose
        // to the target.
        if (pt.puntosA >= pt.modo.gana() || pt.puntosB >= pt.modo.gana())
            terminar(pt, ganador, "");
        else nuevaRonda(pt);
    }

    /**
     * Ends the match for either side, whether by a won match, a surrender or a disconnect. It
     * restores both players before touching saved data.
     */
    private static void terminar(Partida pt, ServerPlayer ganador, String motivo) {
        if (pt.terminada) return;
        pt.terminada = true;
        ServerPlayer perdedor = pt.otro(ganador);
        for (ServerPlayer p : new ServerPlayer[]{pt.a, pt.b}) {
            // Removing both UUIDs first means any later damage, death or tick for these players no
            // longer sees the match.
            EN_CURSO.remove(p.getUUID());
            p.setHealth(p.getMaxHealth());
            p.clearFire();
            p.removeAllEffects();
            List<ItemStack> inv = pt.inventarios.get(p.getUUID());
            p.getInventory().clearContent();
            // Clears the kit, then puts each snapshotted stack back at its original slot index.
            if (inv != null) for (int i = 0; i < inv.size(); i++) p.getInventory().setItem(i, inv.get(i));
            double[] v = pt.volver.get(p.getUUID());
            ServerLevel lvl = pt.volverNivel.get(p.getUUID());
            // A disconnected player is not moved back; their inventory is still restored.
            if (v != null && lvl != null && !p.hasDisconnected())
                p.teleportTo(lvl, v[0], v[1], v[2], (float) v[3], (float) v[4]);
        }
        String extra = "";
        Duelos d = get();
        d.nombres.put(ganador.getUUID(), ganador.getGameProfile().getName());
        d.nombres.put(perdedor.getUUID(), perdedor.getGameProfile().getName());
        if (pt.ranked) {
            String m = pt.modo.id();
            String kg = ganador.getUUID() + "|" + m, kp = perdedor.getUUID() + "|" + m;
            // Sorting the UUIDs makes the pair key the same whichever of the two wins. The counter
            // is incremented before the limit check, so the fourth ranked match of the day between
            // them is the first without ELO.
            String par = hoy() + "|" + (ganador.getUUID().compareTo(perdedor.getUUID()) < 0
                    ? ganador.getUUID() + "|" + perdedor.getUUID()
                    : perdedor.getUUID() + "|" + ganador.getUUID()) + "|" + m;
            int jugadas = d.hoyPar.merge(par, 1, Integer::sum);
            if (jugadas <= 3) {
                int ea = elo(ganador.getUUID(), m), eb = elo(perdedor.getUUID(), m);
                int[] rg = d.record.computeIfAbsent(kg, k -> new int[2]);
                int[] rp = d.record.computeIfAbsent(kp, k -> new int[2]);
                // A player with fewer than 10 recorded ranked results uses K 40 instead of 24. The
                // K is chosen separately for each side from their own record.
                int kG = rg[0] + rg[1] < 10 ? 40 : 24;   // rodaje: sube/baja rápido
                int kP = rp[0] + rp[1] < 10 ? 40 : 24;
                // esp is the winner's expected score. Equal 1000 ELOs give esp 0.5, so new players
                // move +20 and -20. A winner at 1200 against 1000 gives esp about 0.76, so with K
                // 24 they gain round(24 × 0.24) = 6.
                double esp = 1.0 / (1.0 + Math.pow(10, (eb - ea) / 400.0));
                int sube = (int) Math.round(kG * (1 - esp));
                int baja = (int) Math.round(kP * (1 - esp));
                d.elo.put(kg, ea + sube);
                // The loser's ELO never drops below 100. There is no upper bound on the winner's.
                d.elo.put(kp, Math.max(100, eb - baja));
                // The record is bumped only when ELO counts. Matches past the daily pair limit
                // leave win-loss and K unchanged.
                rg[0]++; rp[1]++;
                extra = " (+" + sube + " / -" + baja + " ELO)";
                String kd = hoy() + "|" + ganador.getUUID();
                // The winner's daily paid count is incremented on every ELO-counted ranked win;
                // only the first five of the day award the 2 tokens.
                if (d.hoyPagadas.merge(kd, 1, Integer::sum) <= 5) {
                    Secciones.darFichas(ganador, 2);
                    extra += " · +2 fichas";
                }
            } else extra = " (sin ELO: ya jugaron 3 ranked hoy)";
        }
        // Names are always refreshed, so the data is marked dirty even for friendly matches.
        d.setDirty();
        // The score shows the winner's points first, in the same order as the names.
        MutableComponent msg = Msg.resaltado("Duelo de " + pt.modo.nombre() + ": "
                + ganador.getGameProfile().getName() + " venció a "
                + perdedor.getGameProfile().getName() + " "
                + (ganador == pt.a ? pt.puntosA + "-" + pt.puntosB : pt.puntosB + "-" + pt.puntosA)
                + extra + (motivo.isEmpty() ? "" : " · " + motivo));
        Economia.servidor().getPlayerList().getPlayers().forEach(o -> o.sendSystemMessage(msg));
        ganador.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.MASTER, 0.7f, 1f);
        Asistentes.feliz(ganador);
    }

    // === EVENTOS =========================================================

    /** Jugador detrás del daño: el que pega directo o el dueño del proyectil. */
    private static ServerPlayer atacante(Entity e) {
        // Handles direct hits and projectiles whose owner is a player. Any other source yields
        // null, and alDanar leaves that damage alone unless the victim is in countdown.
        if (e instanceof ServerPlayer p) return p;
        if (e instanceof Projectile pr
                && pr.getOwner() instanceof ServerPlayer p) return p;
        return null;
    }

    @SubscribeEvent
    public static void alDanar(LivingIncomingDamageEvent e) {
        // pv is the victim's match and pa the attacker's; each is null when that side is not
        // dueling.
        ServerPlayer v = e.getEntity() instanceof ServerPlayer s ? s : null;
        ServerPlayer at = atacante(e.getSource().getEntity());
        Partida pv = v == null ? null : EN_CURSO.get(v.getUUID());
        Partida pa = at == null ? null : EN_CURSO.get(at.getUUID());
        // During a duelist's countdown every incoming hit is cancelled, including damage from
        // non-player sources.
        if (pv != null && System.currentTimeMillis() < pv.empieza) {
            e.setCanceled(true); return;            // cuenta regresiva: nadie se pega
        }
        // A duelist can only be hurt by a player in the same match. Non-player damage (at null)
        // still goes through, and so does self-inflicted damage.
        if (pv != null && at != null && pv != pa) {
            e.setCanceled(true);                    // a un duelista solo le pega su rival
        } else if (pa != null && v != null && pv != pa) {
            e.setCanceled(true);                    // un duelista no pega a jugadores de fuera
        }
    }

    @SubscribeEvent
    public static void alMorir(LivingDeathEvent e) {
        // Only players in an active match are affected; other deaths go through normally.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Partida pt = EN_CURSO.get(p.getUUID());
        if (pt == null) return;
        // Cancelling the death and healing keeps the player alive and inventory intact. The next
        // round teleports and refits them, or terminar restores them.
        e.setCanceled(true);
        p.setHealth(p.getMaxHealth());
        ganaRonda(pt, pt.otro(p), "");
    }

    @SubscribeEvent
    public static void alSalir(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Leaving also drops queue entries, so emparejar never pairs a player who went offline.
        COLA.remove(p.getUUID());
        Partida pt = EN_CURSO.get(p.getUUID());
        // The player who stays is always credited with the win, ranked ELO included.
        if (pt != null) terminar(pt, pt.otro(p), "se desconectó");
    }

    /** Cada segundo: emparejar cola, contador pre-ronda, barra de
     *  tiempo y límite de ronda por tiempo. */
    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // The server tick runs at 20 per second, so this work runs about once a second.
        if (e.getServer().getTickCount() % 20 != 0) return;
        emparejar(e.getServer());
        long ahora = System.currentTimeMillis();
        // Copied into a set because each match appears twice in EN_CURSO and because ganaRonda may
        // end a match and remove its entries during the loop.
        for (Partida pt : new HashSet<>(EN_CURSO.values())) {
            // Rounds up: 2500 ms before start gives 3. Integer division also yields 0 for up to
            // about two seconds after the start, so the fight title can be sent on two successive
            // checks.
            long s = (pt.empieza - ahora + 999) / 1000;
            if (s >= 0 && s <= 3) for (ServerPlayer p : new ServerPlayer[]{pt.a, pt.b}) {
                p.connection.send(new ClientboundSetTitleTextPacket(Component.literal(
                        s == 0 ? "¡PELEA!" : "Ronda " + pt.ronda + " · " + s)
                        .withStyle(st -> st.withColor(s == 0 ? 0xFF7A6B : 0xFFC267))));
                p.playNotifySound(SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.MASTER,
                        0.8f, s == 0 ? 2f : 1f);
            }
            if (ahora > pt.empieza) {
                // Truncated and clamped to 0 for the action bar, so the display reads 0 just
                // before the timeout fires.
                long queda = (pt.finRonda - ahora) / 1000;
                for (ServerPlayer p : new ServerPlayer[]{pt.a, pt.b})
                    p.displayClientMessage(Component.literal(pt.modo.nombre() + " · "
                            + pt.puntosA + "-" + pt.puntosB + " · " + Math.max(0, queda) + " s")
                            .withStyle(st -> st.withColor(0xFFC267)), true);
                if (ahora > pt.finRonda) {       // tiempo: gana el de más vida
                    // On timeout, the higher health fraction takes the round. A tie goes to side
                    // a.
                    float va = pt.a.getHealth() / pt.a.getMaxHealth();
                    float vb = pt.b.getHealth() / pt.b.getMaxHealth();
                    ganaRonda(pt, va >= vb ? pt.a : pt.b, "por tiempo");
                }
            }
        }
        // Players who are offline but still queued are skipped; they receive no bar.
        for (UUID u : COLA.keySet()) {     // la cola se vive en la barra
            ServerPlayer p = e.getServer().getPlayerList().getPlayer(u);
            if (p != null)
                p.displayClientMessage(Component.literal("Buscando rival de "
                        + MODOS.get((String) COLA.get(u)[0]).nombre() + "... (/duelo salir)")
                        .withStyle(st -> st.withColor(0x7F9A87)), true);
        }
    }

    // === VISTA ===========================================================

    public static JsonObject estado(ServerPlayer p) {
        Duelos d = get();
        JsonObject v = new JsonObject();
        v.addProperty("tipo", "duelos");
        v.addProperty("titulo", "Duelos ranked");
        // Empty string when not queued, otherwise the queued mode id.
        v.addProperty("enCola", COLA.containsKey(p.getUUID()) ? (String) COLA.get(p.getUUID())[0] : "");
        v.addProperty("arena", d.arena1 != null && d.arena2 != null);
        JsonArray modos = new JsonArray();
        for (Modo m : MODOS.values()) {
            JsonObject j = new JsonObject();
            j.addProperty("id", m.id());
            j.addProperty("nombre", m.nombre());
            j.addProperty("gana", m.gana());
            int e = elo(p.getUUID(), m.id());
            Object[] r = rango(e);
            j.addProperty("elo", e);
            j.addProperty("rango", (String) r[1]);
            j.addProperty("color", (int) r[2]);
            // victorias-derrotas del modo
            int[] rec = d.record.getOrDefault(p.getUUID() + "|" + m.id(), new int[2]);
            j.addProperty("vd", rec[0] + "-" + rec[1]);
            JsonArray top = new JsonArray();
            // Filters by the key's mode suffix and sorts descending by ELO. Only players with a
            // stored ELO for that mode appear, so a board with fewer than 8 rated players is
            // shorter.
            d.elo.entrySet().stream()
                    .filter(en -> en.getKey().endsWith("|" + m.id()))
                    .sorted((x, y) -> y.getValue() - x.getValue())
                    .limit(8).forEach(en -> {
                UUID u = UUID.fromString(en.getKey().substring(0, en.getKey().indexOf('|')));
                JsonObject t = new JsonObject();
                // Shows ? for a UUID whose name was never recorded.
                t.addProperty("nick", d.nombres.getOrDefault(u, "?"));
                t.addProperty("elo", en.getValue());
                t.addProperty("rango", (String) rango(en.getValue())[1]);
                top.add(t);
            });
            j.add("top", top);
            modos.add(j);
        }
        v.add("modos", modos);
        JsonArray js = new JsonArray();
        for (ServerPlayer o : p.server.getPlayerList().getPlayers()) {
            if (o == p) continue;
            JsonObject j = new JsonObject();
            j.addProperty("nick", o.getGameProfile().getName());
            js.add(j);
        }
        v.add("jugadores", js);
        return v;
    }

    /**
     * Actions from the view: a[2] names the action and a[3]/a[4] are its arguments. A missing
     * argument or unknown action returns an empty string rather than an error.
     */
    public static String accion(ServerPlayer p, String[] a) {
        return switch (a[2]) {
            case "cola" -> a.length > 3 ? Duelos.cola(p, a[3]) : "";
            case "salir" -> Duelos.salir(p);
            case "retar" -> {
                if (a.length < 5) yield "";
                ServerPlayer o = p.server.getPlayerList().getPlayerByName(a[3]);
                // Looks the opponent up by exact online name; a[4] is the mode, with unknown modes
                // falling back to revolver inside retar.
                yield o == null ? "!Ya no está conectado." : retar(p, o, a[4]);
            }
            default -> "";
        };
    }

    /**
     * Bare /duelo opens the view. The literal subcommands are declared before the player argument,
     * so words like cola or salir are matched as commands rather than player names.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> dsp) {
        dsp.register(Commands.literal("duelo")
                .executes(c -> { ComandosSecciones.abrirVista(c.getSource().getPlayerOrException(), "duelos"); return 1; })
                .then(Commands.literal("aceptar")
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .executes(c -> { aceptar(c.getSource().getPlayerOrException(),
                                        EntityArgument.getPlayer(c, "jugador")); return 1; })))
                .then(Commands.literal("cola")
                        .then(Commands.argument("modo", StringArgumentType.word())
                                .executes(c -> responder(c.getSource().getPlayerOrException(),
                                        cola(c.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(c, "modo"))))))
                .then(Commands.literal("salir")
                        .executes(c -> responder(c.getSource().getPlayerOrException(),
                                salir(c.getSource().getPlayerOrException()))))
                .then(Commands.literal("arena")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.argument("lado", StringArgumentType.word())
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    Duelos d = get();
                                    double[] pos = {p.getX(), p.getY(), p.getZ()};
                                    // Any side value other than "1" sets point 2, so the second
                                    // point needs no exact keyword.
                                    if (StringArgumentType.getString(c, "lado").equals("1")) d.arena1 = pos;
                                    else d.arena2 = pos;
                                    // The dimension is shared by both points, so setting them in
                                    // different dimensions leaves only the last one's dimension
                                    // stored.
                                    d.arenaDim = p.level().dimension().location().toString();
                                    d.setDirty();
                                    p.sendSystemMessage(Msg.ok("Punto "
                                            + StringArgumentType.getString(c, "lado")
                                            + " de la arena guardado aquí."));
                                    return 1;
                                })))
                .then(Commands.argument("jugador", EntityArgument.player())
                        .executes(c -> responder(c.getSource().getPlayerOrException(), retar(
                                c.getSource().getPlayerOrException(),
                                EntityArgument.getPlayer(c, "jugador"), "revolver")))
                        .then(Commands.argument("modo", StringArgumentType.word())
                                .executes(c -> responder(c.getSource().getPlayerOrException(), retar(
                                        c.getSource().getPlayerOrException(),
                                        EntityArgument.getPlayer(c, "jugador"),
                                        StringArgumentType.getString(c, "modo")))))));
    }

    /**
     * The "!" prefix selects error styling and is stripped; any other text is shown as success.
     * The command result is always 1.
     */
    private static int responder(ServerPlayer p, String r) {
        p.sendSystemMessage(r.startsWith("!") ? Msg.error(r.substring(1)) : Msg.ok(r));
        return 1;
    }
}
