/*
 * Runs a recurring escort event for the whole server. A tick handler counts seconds while players
 * are online, then aparecer places a tagged, persistent villager at a random point from
 * rescates.json and announces it to everyone. A right-click makes a player its guide, and every
 * half second the villager's brain is aimed at that player. Reaching spawn pays the guide through
 * recompensar; death, a timeout or a cancel instead clears the shared static state (activo, guia,
 * nombre, nacio). Points are loaded lazily by cargar and edited through the /rescate admin
 * commands, and a load handler cancels any stored scientist that is not the active one.
 */
package com.welvatec.core.zonas;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.contenido.Avisos;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.economia.Registro;
import com.welvatec.core.hub.VocesNpc;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.social.Noticiero;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Suelo;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Evento de rescate del mundo:
 *  - cada 25 min (con jugadores conectados) aparece un científico atrapado en un punto predefinido al azar
 *  - lo escoltás vivo al Refugio y te da un Filtro de grado laboratorio, dinero y fichas
 *  - si nadie lo guía en 30 min (o nadie llega en 60), la señal se pierde
 */
public final class Rescate {

    /**
     * Block coordinates of a candidate spawn point; y is only a hint that lugar adjusts.
     */
    record Punto(int x, int y, int z) {}

    /**
     * Candidate points: filled once by cargar and changed only by the punto and quitar commands,
     * which write the list back to disk.
     */
    private static final List<Punto> PUNTOS = new ArrayList<>();
    /**
     * Set before reading, so a failed load is not retried; after an error the list keeps whatever
     * entries were read before the failure.
     */
    private static boolean cargado;
    /** True when rescates.json could not be read; guardar then leaves the file alone. */
    private static boolean fallo;
    private static final Random AZAR = new Random();
    /**
     * Seconds between spawns, counted only while someone is online: 25 × 60 = 1500.
     */
    static final int CADA_SEG = 25 * 60;
    private static final String[] NOMBRES = {
        "Dr. Salazar", "Dra. Méndez", "Dr. Ibáñez", "Dra. Cárdenas", "Dr. Valdivia",
        "Dra. Paredes", "Dr. Montoya", "Dra. Quispe", "Dr. Arriola", "Dra. Benítez"};
    private static final String[] AL_SEGUIR = {
        "¡Gracias! Pensé que nadie vendría. Sácame de aquí.",
        "Vamos, rápido. Conozco lo que hay en estos pasillos.",
        "Llévame al Refugio. Tengo algo que te va a servir.",
        "No me sueltes. Si me dejan solo, me alcanzan."};
    private static final String[] MIEDO = {
        "¡Zombis! ¡Cúbreme!", "¡Están cerca, están cerca!", "¡Dispara, por favor!", "¡No dejes que me toquen!"};

    // estado del evento actual
    private static UUID activo;
    /**
     * Escorting player's UUID; null means any player can claim the scientist with a right-click.
     */
    private static UUID guia;
    private static String nombre = "";
    /**
     * Wall-clock millis at spawn; the 30 and 60 minute deadlines are measured from here, even
     * while the chunk is unloaded.
     */
    private static long nacio;
    /**
     * Counts up toward CADA_SEG while no scientist exists; reset on spawn and on reward.
     */
    private static int segundos;
    /**
     * Limits the "don't leave me" line to one message each time the guide moves out of range.
     */
    private static boolean avisadoLejos;
    /**
     * Millis of the last fear line, used to space those lines at least 12 s apart.
     */
    private static long ultimoMiedo;

    private Rescate() {}

    private static Path archivo() { return Rangos.carpeta().resolve("rescates.json"); }

    /**
     * On the first call, seeds four default points and writes them if the file is missing;
     * otherwise reads {"puntos":[{"x","y","z"}]}. Any read or parse error is only logged, and a
     * file that could not be read is not written over.
     */
    private static void cargar() {
        if (cargado) return;
        cargado = true;
        PUNTOS.clear();
        try {
            if (!Files.exists(archivo())) {
                PUNTOS.addAll(List.of(
                    new Punto(-937, 58, 207), new Punto(-1145, 76, -22),
                    new Punto(-1420, 56, 822), new Punto(-131, 70, 1049)));
                guardar();
                return;
            }
            // An entry without x, y or z is logged and skipped, so later entries are still read.
            for (JsonElement e : JsonParser.parseString(Files.readString(archivo(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("puntos")) {
                try {
                    JsonObject o = e.getAsJsonObject();
                    PUNTOS.add(new Punto(o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt()));
                } catch (Exception ex) { WelvaTecCore.LOG.error("[Rescate] punto inválido en rescates.json: {}", e, ex); }
            }
        } catch (Exception ex) { fallo = true; WelvaTecCore.LOG.error("[Rescate] rescates.json", ex); }
    }

    /**
     * Rewrites the whole file from PUNTOS as pretty-printed JSON; a failed write is only logged,
     * so memory and disk can differ.
     */
    private static void guardar() {
        if (fallo) return;
        JsonArray a = new JsonArray();
        for (Punto p : PUNTOS) {
            JsonObject o = new JsonObject();
            o.addProperty("x", p.x());
            o.addProperty("y", p.y());
            o.addProperty("z", p.z());
            a.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("puntos", a);
        try {
            Files.writeString(archivo(), new GsonBuilder().setPrettyPrinting().create().toJson(r), StandardCharsets.UTF_8);
        } catch (Exception ex) { WelvaTecCore.LOG.error("[Rescate] guardar", ex); }
    }

    private static void todos(MinecraftServer s, Component c) {
        s.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(c));
    }

    /** El científico "habla" con el jugador, en cursiva y de su color. */
    private static Component dice(String linea) {
        // Each part sets bold explicitly, so the spoken line does not inherit the bold name
        // prefix.
        return Component.literal("✚ " + nombre + " » ").withStyle(x -> x.withColor(0x7DE3FF).withBold(true))
            .append(Component.literal(linea).withStyle(x -> x.withColor(0xE0F6FF).withBold(false).withItalic(true)));
    }

    /**
     * A block counts as open only with no collision shape and no fluid, so positions in water or
     * lava are rejected.
     */
    private static boolean libre(ServerLevel l, BlockPos p) {
        return l.getBlockState(p).getCollisionShape(l, p).isEmpty()
            && l.getFluidState(p).isEmpty();
    }

    /**
     * Scans y from pt.y-2 to pt.y+10 and returns the first spot with a sturdy top face below and
     * two free blocks for the villager's height. For example, y 58 scans 56..68. If nothing fits,
     * it falls back to Suelo.superficie for that column.
     */
    private static BlockPos lugar(ServerLevel l, Punto pt) {
        // La y del JSON es aproximada: bajamos o subimos hasta apoyarlo en un bloque sólido.
        for (int dy = -2; dy <= 10; dy++) {
            BlockPos p = new BlockPos(pt.x(), pt.y() + dy, pt.z());
            if (l.getBlockState(p.below()).isFaceSturdy(l, p.below(), Direction.UP)
                && libre(l, p) && libre(l, p.above())) return p;
        }
        return new BlockPos(pt.x(), Suelo.superficie(l, pt.x(), pt.z()), pt.z());
    }

    /** Spawnea al científico en un punto predefinido al azar y avisa a todos. */
    static boolean aparecer(MinecraftServer s) {
        // Loads points first, because the forzar command can reach this method before anything
        // else has.
        cargar();
        if (PUNTOS.isEmpty()) return false;
        // The previous scientist is removed first, so at most one exists at a time.
        quitar(s);
        ServerLevel ow = s.overworld();
        Punto pt = PUNTOS.get(AZAR.nextInt(PUNTOS.size()));
        // Block to chunk coordinates (>> 4) force-load the chunk, so lugar reads real blocks
        // rather than an unloaded area.
        ow.getChunk(pt.x() >> 4, pt.z() >> 4);
        BlockPos pos = lugar(ow, pt);

        Villager v = EntityType.VILLAGER.create(ow);
        // Returning here leaves the earlier event already cleared by quitar.
        if (v == null) return false;
        nombre = NOMBRES[AZAR.nextInt(NOMBRES.length)];
        v.setVillagerData(v.getVillagerData().setProfession(VillagerProfession.NITWIT));
        v.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, AZAR.nextFloat() * 360f, 0f);
        v.setCustomName(Component.literal("✚ " + nombre).withStyle(x -> x.withColor(0x7DE3FF)));
        v.setCustomNameVisible(true);
        v.setPersistenceRequired(); // que no desaparezca por despawn
        // welvatec_cientifico is the tag that the interact, death and load handlers filter on.
        v.addTag("welvatec_cientifico");
        v.addTag("welvatec_permitido");
        AttributeInstance vida = v.getAttribute(Attributes.MAX_HEALTH);
        if (vida != null) vida.setBaseValue(40); // más fuerte que un aldeano de a pie
        // Health is set after the max is raised, because health cannot exceed the max.
        v.setHealth(40f);
        // Duration -1 makes the glow permanent, with no particles or icon.
        v.addEffect(new MobEffectInstance(MobEffects.GLOWING, -1, 0, false, false));
        ow.addFreshEntity(v);

        // Event state is set only once the entity is in the world; the timers start here.
        activo = v.getUUID();
        guia = null;
        nacio = System.currentTimeMillis();
        segundos = 0;

        // The location text uses the zone's name when there is one, else a generic place, plus the
        // exact coordinates.
        Zonas.Zona z = Zonas.en(pos.getX(), pos.getZ());
        String donde = (z != null ? z.nombre() : "las ruinas")
            + " (" + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ")";
        JsonObject tarjeta = Avisos.aviso("minecraft:recovery_compass", "📡 SEÑAL DE AUXILIO",
            nombre + " quedó atrapado en " + donde + ". Llévalo vivo al Refugio: "
                + "te dará un Filtro de grado laboratorio.", 0x7DE3FF, null, null, 14);
        s.getPlayerList().getPlayers().forEach(p -> {
            Avisos.enviar(p, tarjeta);
            p.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.MASTER, 0.6f, 0.6f);
            VocesNpc.radio(p, "auxilio");
        });
        WelvaTecCore.LOG.info("[Rescate] {} en {}", nombre, pos);
        // The result tells the forzar command whether a scientist was placed.
        return true;
    }

    /**
     * Returns the villager only when it is loaded in the overworld and alive. A null result also
     * covers an unloaded chunk, which alTick handles apart from death.
     */
    private static Villager vivo(MinecraftServer s) {
        if (activo == null) return null;
        Entity e = s.overworld().getEntity(activo);
        return e instanceof Villager v && v.isAlive() ? v : null;
    }

    /**
     * Discards the villager if it is loaded and clears activo and guia. If its chunk is unloaded,
     * the stored entity is cancelled by alCargar when it loads again, since it no longer matches
     * activo.
     */
    private static void quitar(MinecraftServer s) {
        Villager v = vivo(s);
        if (v != null) v.discard();
        activo = null;
        guia = null;
    }

    /** Llegó al Refugio: recompensa y fuera. */
    private static void recompensar(MinecraftServer s, Villager v) {
        // Rewards the guide if online; otherwise the nearest player within 16 blocks gets it.
        ServerPlayer p = guia == null ? null : s.getPlayerList().getPlayer(guia);
        // Sin guía conectado, se le da a quien esté cerca.
        if (p == null) p = (ServerPlayer) v.level().getNearestPlayer(v, 16);
        ServerLevel lvl = (ServerLevel) v.level();
        lvl.sendParticles(ParticleTypes.HAPPY_VILLAGER, v.getX(), v.getY() + 1, v.getZ(), 30, 0.6, 0.8, 0.6, 0);
        lvl.playSound(null, v.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 1f, 1.2f);
        // With nobody found, the particles and sound still play and the scientist is removed with
        // no reward.
        if (p != null) {
            ItemStack f = new ItemStack(Registro.FILTRO_LAB.get());
            // With a full inventory, the filter is dropped at the player instead.
            if (!p.getInventory().add(f)) p.drop(f, false);
            Economia.get().sumar(p.getUUID(), 400L);
            // Marks the economy data as changed after adding money.
            Economia.get().setDirty();
            Secciones.darFichas(p, 3);
            p.sendSystemMessage(dice("Lo logramos. Toma este filtro: es lo único que aguanta "
                + "la radiación de los laboratorios."));
            p.sendSystemMessage(Msg.ok("Rescate completado: +1 Filtro de grado laboratorio, "
                + "+$400 y +3 fichas."));
            String quien = p.getGameProfile().getName();
            todos(s, Component.literal("✚ " + quien + " rescató a " + nombre + " y lo trajo al Refugio.")
                .withStyle(x -> x.withColor(0x7DFF9C)));
            Noticiero.titular("✚ " + quien + " rescató a " + nombre + ".");
        }
        // Cleanup runs whether or not anyone was paid; segundos restarts the 25-minute countdown.
        v.discard();
        activo = null;
        guia = null;
        segundos = 0;
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        if (s.getTickCount() % 10 != 0 || Economia.servidor() == null) return;
        boolean segundo = s.getTickCount() % 20 == 0;

        // Aún no hay científico: contamos hacia el próximo.
        if (activo == null) {
            // Advances only on whole seconds with players online, reaching 1500 after 25 minutes.
            // If aparecer finds no points, segundos is already 0, so the wait repeats in full.
            if (segundo && !s.getPlayerList().getPlayers().isEmpty() && ++segundos >= CADA_SEG) {
                segundos = 0;
                aparecer(s);
            }
            return;
        }

        long ahora = System.currentTimeMillis();
        Villager v = vivo(s);
        if (v == null) {
            // No está cargado: si pasó el plazo, la señal se da por perdida.
            if ((ahora - nacio > 30 * 60_000L && guia == null) || ahora - nacio > 60 * 60_000L) {
                activo = null;
                guia = null;
                todos(s, Component.literal("📡 La señal de auxilio de " + nombre + " se perdió.")
                    .withStyle(x -> x.withColor(0x7F9A87)));
            }
            return;
        }

        // ¿Llegó al Refugio?
        if (Zonas.esSpawn(v.getX(), v.getZ())) {
            recompensar(s, v);
            return;
        }
        // Si nadie lo escoltó a tiempo, se pierde la señal y el evento se consume.
        if ((guia == null && ahora - nacio > 30 * 60_000L) || ahora - nacio > 60 * 60_000L) {
            todos(s, Component.literal("📡 La señal de auxilio de " + nombre
                + " se perdió. Nadie llegó a tiempo.").withStyle(x -> x.withColor(0x7F9A87)));
            quitar(s);
            return;
        }
        // With no guide, the villager keeps its own AI.
        if (guia == null) return;

        ServerPlayer g = s.getPlayerList().getPlayer(guia);
        // A guide who logged off or is in another dimension releases the scientist.
        if (g == null || g.level() != v.level()) {
            guia = null; // se desconectó o cambió de mundo: queda libre para otro
            return;
        }
        double d = g.distanceTo(v);
        // Beyond 48 blocks the villager stops following; the warning goes out once until the guide
        // returns within range.
        if (d > 48) {
            if (!avisadoLejos) g.sendSystemMessage(dice("¡No me dejes aquí! Vuelve por mí."));
            avisadoLejos = true;
            return;
        }
        avisadoLejos = false;
        // Lo sigue: mira a su guía y camina en esa dirección.
        v.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(g, true));
        if (d > 2.5) {
            v.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                new WalkTarget(g, d > 8 ? 0.85f : 0.65f, 2));
        }
        // Le teme a los zombis: si hay uno cerca, lo dice (una vez cada 12 s).
        if (segundo && ahora - ultimoMiedo > 12_000L && !v.level().getEntitiesOfClass(Mob.class,
            v.getBoundingBox().inflate(8), m -> m instanceof Enemy).isEmpty()) {
            ultimoMiedo = ahora;
            g.sendSystemMessage(dice(MIEDO[AZAR.nextInt(MIEDO.length)]));
        }
    }

    /**
     * Click derecho sobre el científico: quien lo toca pasa a ser su guía. Se cancela
     * el interact para que no se abra el comercio de aldeanos.
     */
    @SubscribeEvent
    public static void alInteractuar(PlayerInteractEvent.EntityInteract e) {
        // The tag check comes first, so clicks on other entities are left alone.
        if (!e.getTarget().getTags().contains("welvatec_cientifico")) return;
        // Cancelamos SIEMPRE (en cliente y servidor) para que el click derecho NO
        // abra el comercio de aldeanos encima de nuestro diálogo.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        // Guide changes happen only on the server and for the main hand, since the event fires
        // once per hand.
        if (e.getLevel().isClientSide() || e.getHand() != InteractionHand.MAIN_HAND
            || !(e.getEntity() instanceof ServerPlayer p)) return;
        // A leftover tagged villager that is not the active one is only blocked from trading.
        if (!e.getTarget().getUUID().equals(activo)) return;

        if (p.getUUID().equals(guia)) {
            p.sendSystemMessage(dice("Estoy detrás de ti. Al Refugio."));
            return;
        }
        // Otro jugador lo toma de guía: avisamos al anterior.
        ServerPlayer antes = guia == null ? null : p.server.getPlayerList().getPlayer(guia);
        if (antes != null) antes.sendSystemMessage(
            Msg.error(p.getGameProfile().getName() + " se llevó a " + nombre + "."));
        guia = p.getUUID();
        p.sendSystemMessage(dice(AL_SEGUIR[AZAR.nextInt(AL_SEGUIR.length)]));
        p.sendSystemMessage(Msg.gris("Te sigue. Llévalo vivo al Refugio (zona segura del spawn). "
            + "Si te alejas más de 48 bloques, se queda."));
    }

    /** Si muere, se avisa a todos y se dispara la reacción de fallo. */
    @SubscribeEvent
    public static void alMorir(LivingDeathEvent e) {
        if (!e.getEntity().getTags().contains("welvatec_cientifico")) return;
        // The death of a tagged villager that is not the active one is ignored.
        if (!e.getEntity().getUUID().equals(activo)) return;
        MinecraftServer s = e.getEntity().getServer();
        // The state is cleared before the null check, so the event ends even when no server is
        // reachable.
        activo = null;
        guia = null;
        if (s == null) return;
        todos(s, Component.literal("☠ " + nombre + " murió antes de llegar al Refugio.")
            .withStyle(x -> x.withColor(0xFF7A6B)));
        // Runs the server command "cerebro reaccion fallo" from the server's own source with its
        // output suppressed.
        s.getCommands().performPrefixedCommand(s.createCommandSourceStack().withSuppressedOutput(),
            "cerebro reaccion fallo");
    }

    /**
     * Blindaje anti-fantasma: cualquier entidad con tag welvatec_cientifico cargada del disco
     * que NO sea el rescate activo se cancela al entrar al mundo. Así el científico siempre es UNO.
     */
    @SubscribeEvent
    public static void alCargar(EntityJoinLevelEvent e) {
        // Only entities read from disk are filtered, so the one just added by aparecer passes.
        // activo is a static field that is not saved, so after a restart it is null and every
        // stored scientist is cancelled.
        if (e.getLevel().isClientSide() || !e.loadedFromDisk()) return;
        if (!e.getEntity().getTags().contains("welvatec_cientifico")) return;
        if (!e.getEntity().getUUID().equals(activo)) e.setCanceled(true);
    }

    /**
     * Registers /rescate for permission level 2 with the punto, quitar, lista, forzar, cancelar
     * and estado subcommands.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("rescate").requires(s -> s.hasPermission(2))
            .then(Commands.literal("punto").executes(c -> {
                cargar();
                var pos = c.getSource().getPosition();
                // Coordinates are floored, so negative values round down: -0.5 becomes -1, not 0.
                PUNTOS.add(new Punto((int) Math.floor(pos.x), (int) Math.floor(pos.y), (int) Math.floor(pos.z)));
                guardar();
                c.getSource().sendSuccess(() -> Msg.ok("Punto de rescate agregado (" + PUNTOS.size() + " en total)."), true);
                return 1;
            }))
            .then(Commands.literal("quitar").executes(c -> {
                cargar();
                var pos = c.getSource().getPosition();
                Punto cerca = null;
                // Keeps the last point in list order within 15 blocks (squared distance < 225),
                // not necessarily the nearest.
                for (Punto p : PUNTOS) if (pos.distanceToSqr(p.x(), p.y(), p.z()) < 15 * 15) cerca = p;
                if (cerca == null) {
                    c.getSource().sendFailure(Msg.error("No hay un punto de rescate a menos de 15 bloques."));
                    return 0;
                }
                PUNTOS.remove(cerca);
                guardar();
                c.getSource().sendSuccess(() -> Msg.ok("Punto de rescate quitado."), true);
                return 1;
            }))
            .then(Commands.literal("lista").executes(c -> {
                cargar();
                for (Punto p : PUNTOS)
                    c.getSource().sendSuccess(() -> Msg.gris("Rescate en " + p.x() + " " + p.y() + " " + p.z()), false);
                if (PUNTOS.isEmpty()) c.getSource().sendSuccess(
                    () -> Msg.gris("No hay puntos. Usa /rescate punto donde quieras que aparezca el científico."), false);
                return 1;
            }))
            .then(Commands.literal("forzar").executes(c -> {
                // Goes through aparecer, so any running event is replaced.
                boolean ok = aparecer(c.getSource().getServer());
                c.getSource().sendSuccess(() -> ok ? Msg.ok("Científico colocado.")
                    : Msg.error("No hay puntos de rescate."), true);
                return ok ? 1 : 0;
            }))
            .then(Commands.literal("cancelar").executes(c -> {
                quitar(c.getSource().getServer());
                c.getSource().sendSuccess(() -> Msg.ok("Rescate cancelado."), true);
                return 1;
            }))
            .then(Commands.literal("estado").executes(c -> {
                Villager v = vivo(c.getSource().getServer());
                // Minutes left use integer division: segundos 100 gives (1500-100)/60 = 23.
                String t = activo == null
                    ? "Sin científico. El próximo en " + (CADA_SEG - segundos) / 60 + " min."
                    : nombre + (v != null ? " en " + v.blockPosition().toShortString() : " (chunk sin cargar)")
                        + (guia != null ? " · lo guía alguien" : " · esperando");
                c.getSource().sendSuccess(() -> Msg.gris(t), false);
                return 1;
            })));
    }
}
