package com.welvatec.core.contenido;

import com.welvatec.core.bandidos.Bandido;
import com.welvatec.core.bandidos.Bandidos;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * ══════════════════════════════════════════════════════════════
 *   ARENA DE HORDAS — las oleadas no se acaban.
 *
 *   Entras, luchas con todo el plantel (zombis, infectados, los
 *   mutantes, y desde la oleada 5 bandidos), cada oleada más
 *   fuerte que la anterior. No hay "ganar": hay RECORDS. Cada
 *   partida queda en el ranking (los 10 mejores) y el ranking se
 *   RESETEA al cambiar la semana (hora Lima) — los podios de la
 *   semana se cobran entonces: oro, plata y bronce con
 *   $10.000 / $5.000 / $2.500, y el #1 (si está conectado) se
 *   lleva el título Rey de la Arena.
 *
 *   Los bichos de la arena no sueltan NADA.
 * ══════════════════════════════════════════════════════════════
 */
public final class ArenaHordas {
    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private ArenaHordas() {}

    /** Zombis rasos (oleadas bajas) y los que ya pegan de verdad. */
    static final String[] ZOMBIS = {
            "minecraft:zombie", "minecraft:husk", "minecraft:zombie_villager", "minecraft:drowned"};
    /**
     * From wave 4 each spawn has a one-in-three chance of drawing from this list instead of
     * ZOMBIS; any id missing from the entity registry falls back to a vanilla zombie when the wave
     * is built.
     */
    static final String[] FUERTES = {
            "spore:inf_human", "spore:inf_husk", "spore:knight", "spore:brute",
            "mutantszombies:zombie_brute", "undeadnights:elite_zombie", "spore:leaper", "spore:howler"};

    // ── estado ──
    static final Set<UUID> JUGADORES = new LinkedHashSet<>();   // anotados
    /**
     * Only players who were online when the match started and have not fallen; the match ends when
     * this empties while jugando is true.
     */
    static final Set<UUID> VIVOS = new LinkedHashSet<>();       // siguen de pie
    /**
     * Snapshot of JUGADORES taken at start; fallen players stay in it, so the ranking entry
     * credits the whole team, not just the last survivor.
     */
    static final Set<UUID> PARTICIPANTES = new LinkedHashSet<>();
    /**
     * UUIDs of every arena enemy currently counted, including bandits tagged near the centre; the
     * next wave only comes once this list is empty.
     */
    static final List<UUID> MOBS = new ArrayList<>();
    /**
     * At most one of these is true at a time: esperando during the lobby countdown, jugando from
     * empezar until terminar.
     */
    static boolean esperando, jugando;
    /**
     * Current wave number (0 before the first wave) and a tick countdown shared by the lobby and
     * the gaps between waves.
     */
    static int oleada, espera;
    /**
     * Created fresh in empezar and emptied in terminar; the tick handler uses it only while
     * jugando is true, after empezar has set it.
     */
    static ServerBossEvent barra;
    static final Random AZAR = new Random();

    /**
     * Every read and write of the arena centre, the ranking and the stored week goes through this
     * object, and changes are persisted by calling Archivo.guardar("arena").
     */
    static JsonObject cfg() { return Archivo.leer("arena"); }

    public static boolean activa() { return jugando || esperando; }
    /**
     * True only for a player still standing in a running match, not for those waiting in the
     * lobby.
     */
    public static boolean juega(ServerPlayer p) { return jugando && VIVOS.contains(p.getUUID()); }

    // ════════════════════════════════════════════════════════
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // Bare "/arena" shows info; entrar, salir and ranking are open to all, while construir and
        // fijar need permission level 2.
        d.register(Commands.literal("arena")
                .executes(c -> { info(c.getSource().getPlayerOrException()); return 1; })
                .then(Commands.literal("entrar").executes(c -> entrar(c.getSource().getPlayerOrException())))
                .then(Commands.literal("salir").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Works both in the lobby and mid-match, and caer handles each case, so
                    // leaving during the countdown just drops the sign-up.
                    if (VIVOS.contains(p.getUUID()) || JUGADORES.contains(p.getUUID()))
                        caer(p, "Saliste de la arena.");
                    return 1;
                }))
                .then(Commands.literal("ranking").executes(c -> { ranking(c.getSource()); return 1; }))
                .then(Commands.literal("construir").requires(s -> s.hasPermission(2)).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Rebuilding under a live match would move the centre that the wave spawner
                    // and the distance checks read every tick.
                    if (jugando || esperando) {
                        p.sendSystemMessage(Msg.error("Hay una partida en curso."));
                        return 0;
                    }
                    // Sobre el suelo, en el punto donde se para.
                    BlockPos b = p.blockPosition();
                    // Taken only to report in the message how long the build took.
                    long t0 = System.currentTimeMillis();
                    ArenaConstruir.construir(p.serverLevel(), b);
                    // Centres on the block (+0.5 on x and z) so the spawn ring and the player land
                    // mid-block; y stays at the block's floor.
                    cfg().addProperty("x", b.getX() + 0.5);
                    cfg().addProperty("y", (double) b.getY());
                    cfg().addProperty("z", b.getZ() + 0.5);
                    Archivo.guardar("arena");
                    p.teleportTo(b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
                    p.sendSystemMessage(Msg.ok("⚔ Coliseo construido en "
                            + (System.currentTimeMillis() - t0) + " ms y fijado como arena. Prueba con /arena entrar."));
                    return 1;
                }))
                .then(Commands.literal("fijar").requires(s -> s.hasPermission(2)).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Unlike construir, this keeps the player's exact coordinates without
                    // block-centring.
                    cfg().addProperty("x", p.getX());
                    cfg().addProperty("y", p.getY());
                    cfg().addProperty("z", p.getZ());
                    Archivo.guardar("arena");
                    p.sendSystemMessage(Msg.ok("Centro de la arena fijado aquí (los bichos salen en un anillo de 12 bloques)."));
                    return 1;
                })));
    }

    static void info(ServerPlayer p) {
        p.sendSystemMessage(Msg.resaltado("⚔ ARENA DE HORDAS")
                .append(Msg.gris(" · oleadas sin fin. ¿Hasta cuál llegas? No pierdes nada al caer.")));
        p.sendSystemMessage(Msg.boton("Entrar", 0x5CFF8A, "/arena entrar", "Entrar a la arena")
                .append(Component.literal("  "))
                .append(Msg.boton("Ranking", 0xFFC267, "/arena ranking", "Récords de la semana")));
    }

    static int entrar(ServerPlayer p) {
        // Without a stored centre the teleport and every spawn would have no coordinates, so entry
        // is refused.
        if (!cfg().has("x")) { p.sendSystemMessage(Msg.error("La arena todavía no está lista.")); return 0; }
        if (jugando) {
            p.sendSystemMessage(Msg.error("Hay una partida en curso (oleada " + oleada + "). Espera a que termine."));
            return 0;
        }
        // Players in a battle royale are refused silently, with no message from here.
        if (BattleRoyale.juega(p)) return 0;
        JUGADORES.add(p.getUUID());
        // Only the first entrant opens the lobby and broadcasts; later entrants join the existing
        // countdown without resetting it.
        if (!esperando) {
            esperando = true;
            espera = 300; // 15s
            p.server.getPlayerList().broadcastSystemMessage(
                    Component.literal("⚔ " + p.getGameProfile().getName()
                            + " entra a la Arena de Hordas en 15 s. ").withStyle(ChatFormatting.GOLD)
                            .append(Msg.boton("Sumarme", 0x5CFF8A, "/arena entrar", "Entrar con él")), false);
        }
        p.teleportTo(p.server.overworld(), cfg().get("x").getAsDouble(),
                cfg().get("y").getAsDouble(), cfg().get("z").getAsDouble(), p.getYRot(), 0);
        // Shows the remaining lobby time, for example espera 140 gives "7 s".
        p.sendSystemMessage(Msg.ok("⚔ Estás en la arena. Empieza en " + espera / 20 + " s."));
        return 1;
    }

    /** Arranca la partida: fija a todos, saca el bossbar y suelta la 1ª oleada tras unos segundos. */
    static void empezar(MinecraftServer s) {
        // The flags flip before the loop, so the next tick already takes the match branch of
        // alTick.
        esperando = false;
        jugando = true;
        oleada = 0;
        VIVOS.clear();
        PARTICIPANTES.clear();
        PARTICIPANTES.addAll(JUGADORES);
        barra = new ServerBossEvent(Component.literal("Arena"),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
        // Offline sign-ups stay in PARTICIPANTES for the ranking but never enter VIVOS or the boss
        // bar.
        for (UUID u : JUGADORES) {
            ServerPlayer p = s.getPlayerList().getPlayer(u);
            if (p != null) {
                VIVOS.add(u);
                barra.addPlayer(p);
                Cine.orbita(p, new Vec3(cfg().get("x").getAsDouble(), cfg().get("y").getAsDouble(),
                        cfg().get("z").getAsDouble()), 13.0, 9.0, 4500,
                        "⚔ ARENA DE HORDAS", "¿Hasta qué oleada llegas?",
                        0xFFC267, false,
                        () -> Cine.pantalla(p, "⚔ ¡PREPÁRATE!", "",
                                0xFF7A6B, 3500, 0f, 3));
            }
        }
        // Nadie quedó para jugar: no dejar la arena ocupada.
        if (VIVOS.isEmpty()) { terminar(s); return; }
        // In the match, alTick takes 10 off every 10 ticks, so 170 spawns wave 1 after 170 ticks,
        // about 8.5 s; since oleada is still 0, no clear reward is paid.
        espera = 170; // ~8.5s hasta la primera oleada
    }

    /** Reparte un anillo de bichos a 12 bloques del centro. Crecen las vidas y el número. */
    static void oleada(ServerLevel l) {
        // The wave number rises before spawning, so the counts and health below already use the
        // new wave.
        oleada++;
        double cx = cfg().get("x").getAsDouble(), cy = cfg().get("y").getAsDouble(), cz = cfg().get("z").getAsDouble();
        // For example, wave 3 with 2 survivors gives 3 + 6 + 2 = 11 enemies; the total is capped
        // at 40.
        int n = Math.min(40, 3 + oleada * 2 + VIVOS.size());
        for (int i = 0; i < n; i++) {
            // A partir de la oleada 4 entran los pegones.
            String id = oleada >= 4 && AZAR.nextInt(3) == 0
                    ? FUERTES[AZAR.nextInt(FUERTES.length)] : ZOMBIS[AZAR.nextInt(ZOMBIS.length)];
            EntityType<?> t = BuiltInRegistries.ENTITY_TYPE
                    .getOptional(ResourceLocation.parse(id)).orElse(EntityType.ZOMBIE);
            net.minecraft.world.entity.Entity e = t.create(l);
            if (e instanceof Mob m) {
                double a = AZAR.nextDouble() * Math.PI * 2;
                // A random angle places each mob on a 12-block circle around the centre at the
                // centre's height.
                m.moveTo(cx + Math.cos(a) * 12, cy, cz + Math.sin(a) * 12, AZAR.nextFloat() * 360, 0);
                m.finalizeSpawn(l, l.getCurrentDifficultyAt(m.blockPosition()), MobSpawnType.EVENT, null);
                // Escalar vida con la oleada.
                AttributeInstance hp = m.getAttribute(Attributes.MAX_HEALTH);
                if (hp != null) {
                    // Base health grows 6% per wave, so wave 10 multiplies it by 1.6; setHealth
                    // then fills the new maximum, since otherwise the mob would keep its old
                    // health.
                    hp.setBaseValue(hp.getBaseValue() * (1.0 + oleada * 0.06));
                    m.setHealth(m.getMaxHealth());
                }
                // The tag is what alSoltar checks to cancel drops, and persistence keeps the mob
                // from despawning before it counts as cleared.
                m.addTag("welvatec_arena");
                m.setPersistenceRequired();
                l.addFreshEntity(m);
                MOBS.add(m.getUUID());
            } else if (e != null) e.discard();
        }
        // A partir de la oleada 5 se suma una banda de bandidos por la periferia.
        if (oleada >= 5) {
            double a = AZAR.nextDouble() * Math.PI * 2;
            // Band size is 1 + oleada/5, capped at 5: wave 5 gives 2 and wave 20 or later gives 5.
            Bandidos.banda(l, cx + Math.cos(a) * 11, cz + Math.sin(a) * 11, Math.min(5, 1 + oleada / 5));
            // Every untagged bandit within 20 blocks of the centre block is tagged and counted,
            // which catches the new band members so they must be killed before the next wave.
            for (Bandido b : l.getEntitiesOfClass(Bandido.class,
                    new net.minecraft.world.phys.AABB(BlockPos.containing(cx, cy, cz)).inflate(20))) {
                if (!b.getTags().contains("welvatec_arena")) {
                    b.addTag("welvatec_arena");
                    MOBS.add(b.getUUID());
                }
            }
        }
        for (UUID u : VIVOS) {
            ServerPlayer p = l.getServer().getPlayerList().getPlayer(u);
            if (p != null) {
                p.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 0.8f, 1f);
                // The subtitle names bandits only on multiples of 5, although bandits join every
                // wave from 5 on.
                Cine.pantalla(p, "⚔ OLEADA " + oleada,
                        oleada >= 5 && oleada % 5 == 0 ? "¡Llegan bandidos!" : n + " enemigos",
                        0xFF7A6B, 2500, 0.7f, 0);
            }
        }
    }

    /** Un jugador cae: vuelve al refugio, SIN drop. Si no quedan vivos, termina la partida. */
    static void caer(ServerPlayer p, String motivo) {
        // jugaba tells a fallen fighter apart from someone leaving the lobby; only the former
        // hears the wave reached.
        boolean jugaba = VIVOS.remove(p.getUUID());
        JUGADORES.remove(p.getUUID());
        if (barra != null) barra.removePlayer(p);
        // Restoring health and clearing fire and effects before the refuge teleport means a fall
        // costs nothing.
        p.setHealth(p.getMaxHealth());
        p.clearFire();
        p.removeAllEffects();
        Archivo.alRefugio(p);
        p.sendSystemMessage(Msg.gris("⚔ " + motivo + (jugaba ? " Llegaste a la oleada " + oleada + "." : "")));
        // The match ends only when a fall leaves nobody standing during play; lobby exits never
        // end it here.
        if (jugando && VIVOS.isEmpty()) terminar(p.server);
    }

    static void terminar(MinecraftServer s) {
        ServerLevel l = s.overworld();
        // Players die in the wave they could not clear, so falling in wave 6 records 5, and
        // falling in wave 1 records 0.
        int rec = Math.max(0, oleada - 1); // la oleada en que cayeron se perdió
        // Enemies are discarded rather than killed, so no drop event fires for them.
        for (UUID u : MOBS) {
            net.minecraft.world.entity.Entity e = l.getEntity(u);
            if (e != null) e.discard();
        }
        MOBS.clear();
        if (barra != null) barra.removeAllPlayers();
        List<String> nombres = new ArrayList<>();
        JsonArray uuids = new JsonArray();
        for (UUID u : PARTICIPANTES) {
            nombres.add(nombreDe(s, u));
            uuids.add(u.toString());
        }
        jugando = false;
        // A zero score stores nothing but still clears the sign-ups so the next lobby starts
        // empty.
        if (rec <= 0 || nombres.isEmpty()) { JUGADORES.clear(); PARTICIPANTES.clear(); return; }
        // Reset semanal antes de guardar.
        semana(s);
        JsonArray top = cfg().has("top") ? cfg().getAsJsonArray("top") : new JsonArray();
        JsonObject r = new JsonObject();
        r.addProperty("oleada", rec);
        r.addProperty("nombres", String.join(", ", nombres));
        r.add("uuids", uuids);
        top.add(r);
        List<JsonObject> l2 = new ArrayList<>();
        for (JsonElement x : top) l2.add(x.getAsJsonObject());
        // Sorts by wave, highest first; List.sort is stable, so on a tie the new entry, appended
        // last, stays behind older ones.
        l2.sort((a, b) -> b.get("oleada").getAsInt() - a.get("oleada").getAsInt());
        JsonArray nuevo = new JsonArray();
        // Only the best 10 survive the rewrite; a score below all ten is dropped.
        for (int i = 0; i < Math.min(10, l2.size()); i++) nuevo.add(l2.get(i));
        cfg().add("top", nuevo);
        Archivo.guardar("arena");
        // Identity check: announced only when the new entry itself ends up first, so tying the
        // current record is not announced.
        if (l2.get(0) == r) // récord de la semana
            Archivo.anunciar(s, Component.literal("⚔ ¡Récord de la arena! "
                    + r.get("nombres").getAsString() + " llegó a la oleada " + rec + ".").withStyle(ChatFormatting.GOLD),
                    "⚔ Nuevo récord semanal de la Arena de Hordas: " + r.get("nombres").getAsString()
                            + ", oleada " + rec + ".");
        JUGADORES.clear();
        PARTICIPANTES.clear();
    }

    static String nombreDe(MinecraftServer s, UUID u) {
        ServerPlayer p = s.getPlayerList().getPlayer(u);
        // Offline participants show as the first 8 characters of their UUID.
        return p != null ? p.getGameProfile().getName() : u.toString().substring(0, 8);
    }

    // ── Ciclo semanal: al cambiar la semana (hora Lima) se cobran los podios y se limpia ──
    static void semana(MinecraftServer s) {
        ZonedDateTime t = ZonedDateTime.now(ZoneId.of("America/Lima"));
        // Week key is the ISO week-based year times 100 plus the ISO week number, so two keys differ
        // whenever the week changes.
        int sem = t.get(java.time.temporal.IsoFields.WEEK_BASED_YEAR) * 100 + t.get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR);
        // With no stored week this equals the current one, so the first call only records the week
        // and pays nothing.
        int ant = cfg().has("semana") ? cfg().get("semana").getAsInt() : sem;
        if (ant != sem && cfg().has("top")) {
            long[] premios = {10000, 5000, 2500};
            JsonArray top = cfg().getAsJsonArray("top");
            // Each of the first three entries pays its prize to every UUID in it, so a team of
            // three on top gets 10000 each.
            for (int i = 0; i < Math.min(3, top.size()); i++) {
                JsonObject r = top.get(i).getAsJsonObject();
                for (JsonElement u : r.getAsJsonArray("uuids")) {
                    UUID id = UUID.fromString(u.getAsString());
                    Economia.get().sumar(id, premios[i]);
                    ServerPlayer p = s.getPlayerList().getPlayer(id);
                    // Only top-entry members online at that moment get the title; errors from
                    // granting it are swallowed so payouts continue.
                    if (i == 0 && p != null) try { Secciones.darTitulo(p, "rey_arena"); } catch (Throwable ignored) {}
                }
            }
            if (top.size() > 0)
                Archivo.anunciar(s, Component.literal("⚔ Terminó la semana de la arena. Campeones: "
                                + top.get(0).getAsJsonObject().get("nombres").getAsString()).withStyle(ChatFormatting.GOLD),
                        null);
            // The table is emptied after paying, so the same podium cannot be paid twice.
            cfg().add("top", new JsonArray());
        }
        // Written and saved on every call, including the hourly check, so the stored week always
        // matches now.
        cfg().addProperty("semana", sem);
        Archivo.guardar("arena");
    }

    static void ranking(CommandSourceStack src) {
        // Runs the weekly check first so a stale table is paid and cleared before it is listed.
        semana(src.getServer());
        src.sendSystemMessage(Msg.resaltado("⚔ RÉCORDS DE LA SEMANA · premios el lunes: $10k / $5k / $2.5k"));
        JsonArray top = cfg().has("top") ? cfg().getAsJsonArray("top") : new JsonArray();
        if (top.isEmpty()) src.sendSystemMessage(Msg.gris("Nadie todavía. ¡Sé el primero! /arena entrar"));
        for (int i = 0; i < top.size(); i++) {
            JsonObject r = top.get(i).getAsJsonObject();
            src.sendSystemMessage(Msg.gris((i + 1) + ". oleada " + r.get("oleada").getAsInt()
                    + " · " + r.get("nombres").getAsString()));
        }
    }

    // ════════════════════════════════════════════════════════
    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        // 72000 ticks is one hour at 20 ticks per second.
        if (s.getTickCount() % 72000 == 0) semana(s); // cada ~1h revisa si cambió la semana

        // Lobby countdown runs every tick; reaching zero starts the match.
        if (esperando && --espera <= 0) empezar(s);
        if (!jugando) return;
        ServerLevel l = s.overworld();
        // Everything below runs every 10 ticks, which is why espera drops by 10 at a time.
        if (s.getTickCount() % 10 != 0) return;
        // Limpiar muertos/desaparecidos.
        MOBS.removeIf(u -> { net.minecraft.world.entity.Entity x = l.getEntity(u); return x == null || !x.isAlive(); });
        double cx = cfg().get("x").getAsDouble(), cy = cfg().get("y").getAsDouble(), cz = cfg().get("z").getAsDouble();
        for (UUID u : new ArrayList<>(VIVOS)) {
            ServerPlayer p = s.getPlayerList().getPlayer(u);
            // A missing player is dropped from VIVOS without caer or the end check here; alSalir
            // normally handles logouts.
            if (p == null) { VIVOS.remove(u); continue; }
            // Players in a camera sequence are exempt from the leash check.
            if (Cine.enToma(p)) continue;
            // 900 is 30 squared: moving more than 30 blocks from the centre counts as a fall.
            if (p.distanceToSqr(cx, cy, cz) > 900) caer(p, "Te fuiste de la arena.");
        }
        // caer may have ended the match just now, and the boss bar is already emptied.
        if (!jugando) return;
        // Los bichos que se alejen se pegan al centro y van contra los que queden cerca.
        for (UUID u : MOBS) {
            if (l.getEntity(u) instanceof Mob m) {
                // Enemies beyond 28 blocks are pulled back to the centre so nobody can hide from a
                // wave.
                if (m.distanceToSqr(cx, cy, cz) > 28 * 28) m.teleportTo(cx, cy, cz);
                if (m.getTarget() == null && !VIVOS.isEmpty()) {
                    // Idle enemies all target the first survivor in sign-up order.
                    ServerPlayer p = s.getPlayerList().getPlayer(VIVOS.iterator().next());
                    if (p != null) m.setTarget(p);
                }
            }
        }
        // Siguiente oleada cuando se acaban los bichos.
        if (MOBS.isEmpty()) {
            // espera is 60 only on the first empty check after a wave spawns, so the reward is
            // paid once per clear: wave 4 pays $60 to each online survivor.
            if (espera == 60 && oleada > 0) { // recién limpiaron: premio por oleada
                for (UUID u : VIVOS) {
                    ServerPlayer p = s.getPlayerList().getPlayer(u);
                    if (p == null) continue;
                    Economia.get().sumar(u, 15L * oleada);
                    p.sendSystemMessage(Msg.ok("⚔ Oleada " + oleada + " superada · +$" + (15 * oleada)
                            + ". La siguiente en 3 s."));
                    if (oleada % 5 == 0) // cada 5 oleadas una carta al azar
                        try { Album.darAzar(p, oleada >= 15 ? 2 : oleada >= 10 ? 1 : 0); } catch (Throwable ig) {}
                }
            }
            espera -= 10;
            barra.setName(Component.literal("⚔ Oleada " + (oleada + 1) + " en " + Math.max(0, espera / 20)
                    + " s · " + VIVOS.size() + " vivos"));
            // From 60, six 10-tick steps take it to zero, which gives the 3 s gap announced to
            // players.
            if (espera <= 0) { oleada(l); espera = 60; }
        } else {
            barra.setName(Component.literal("⚔ Oleada " + oleada + " · quedan " + MOBS.size()
                    + " · " + VIVOS.size() + " vivos"));
            // Fill is remaining enemies over the wave formula recomputed with the current survivor
            // count, capped at 1.
            barra.setProgress(Math.min(1f, (float) MOBS.size() / Math.max(1, Math.min(40, 3 + oleada * 2 + VIVOS.size()))));
        }
    }

    /** Sin muerte real: un golpe mortal te tira. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void alDano(LivingDamageEvent.Pre e) {
        // LOWEST priority means this sees the damage after other listeners have changed it.
        if (!(e.getEntity() instanceof ServerPlayer p) || !VIVOS.contains(p.getUUID())) return;
        if (e.getNewDamage() >= p.getHealth()) {
            // Zeroing the hit stops the death, so there is no death screen or item loss.
            e.setNewDamage(0f);
            caer(p, "Caíste en la arena.");
        }
    }

    /** Sin loot: los bichos de la arena no sueltan nada. */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public static void alSoltar(LivingDropsEvent e) {
        // HIGHEST priority cancels drops before other listeners see them.
        if (e.getEntity().getTags().contains("welvatec_arena")) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void alSalir(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // The player is offline, so only the sets change here, with no heal or refuge teleport.
        if (VIVOS.contains(p.getUUID()) || JUGADORES.contains(p.getUUID())) {
            VIVOS.remove(p.getUUID());
            JUGADORES.remove(p.getUUID());
            // The last fighter logging out ends the match and records the score.
            if (jugando && VIVOS.isEmpty()) terminar(p.server);
        }
    }
}
