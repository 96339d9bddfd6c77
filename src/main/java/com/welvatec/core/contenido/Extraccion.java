/*
 * Runs a paid, timed extraction for each player: a command starts it and charges the fee, a
 * ten-tick server loop moves it through its phases, and death, logout or abandoning ends it. Each
 * player's state lives in a Run stored in RUNS, and only terminar removes it. empezar picks a loot
 * point and creates the run. The tick loop calls llegar when the player gets within 40 blocks of
 * that point; llegar places barrels and bandits. Opening a barrel calls abrirSalida, and holding
 * position at the exit for 20 seconds calls exito, which pays and then closes the run.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.bandidos.Bandidos;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.hub.VocesNpc;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.util.Msg;
import com.welvatec.core.zonas.Zonas;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * La run de extracción:
 *  1. Pagas $250 y se marca un botín en una zona lejana.
 *  2. Una barra muestra la distancia y el rumbo al botín.
 *  3. Al llegar aparecen barriles con botín y una banda de bandidos.
 *  4. Al abrir un barril se marca una salida (anunciada a todo el server);
 *     hay que aguantar ahí unos segundos para extraer.
 * Morir, salir o quedarse sin tiempo hace fallar la run.
 */

public final class Extraccion {
    private Extraccion() {}
    /**
     * COSTO is taken from the bank when a run starts, and PREMIO is added only on a successful
     * extraction.
     */
    static final long COSTO = 250, PREMIO = 600;
    /**
     * The cooldown between starts is measured in wall-clock milliseconds, so it keeps running
     * while the player is offline.
     */
    static final long ESPERA_MS = 30 * 60_000L;
    /**
     * The tick loop adds 10 to Run.ticks every 10 server ticks; 30000 ticks at 20 per second is
     * 1500 s, or 25 minutes.
     */
    static final long LIMITE_TICKS = 30000L;   // 25 min para llegar y extraer

    static final ResourceKey<LootTable> BOTIN = ResourceKey.create(Registries.LOOT_TABLE,
            ResourceLocation.parse("welvatec:chests/airdrop_grande"));

    /**
     * Phases normally go IR, then SAQUEO, then EXTRAER; llegar jumps straight to EXTRAER if no
     * barrel could be placed.
     */
    enum Fase { IR, SAQUEO, EXTRAER }
    /**
     * One run's mutable state, changed only from the tick loop and the event handlers.
     */
    static final class Run {
        UUID jugador;
        Fase fase = Fase.IR;
        BlockPos botin, salida;
        String zona;
        final List<BlockPos> barriles = new ArrayList<>();
        /**
         * ticks is the total run time in server ticks; cuenta is how long the player has stayed
         * inside the exit radius, and it resets to 0 when they step out.
         */
        int ticks, cuenta;
        ServerBossEvent barra;
    }
    /**
     * Having an entry here is what marks a player as being in a run; every failure or success path
     * removes it through terminar.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();
    /**
     * The last start time for each player, kept only in memory, so it is empty again after a
     * restart.
     */
    private static final Map<UUID, Long> ULTIMA = new HashMap<>();
    private static final Random AZAR = new Random();

    public static void registrar(CommandDispatcher<CommandSourceStack> despachador) {
        // Bare /extraccion only shows information; empezar and abandonar are the subcommands that
        // change state.
        despachador.register(Commands.literal("extraccion")
                .executes(c -> { info(c.getSource().getPlayerOrException()); return 1; })
                .then(Commands.literal("empezar")
                        .executes(c -> empezar(c.getSource().getPlayerOrException())))
                .then(Commands.literal("abandonar")
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            Run r = RUNS.get(p.getUUID());
                            if (r == null) { p.sendSystemMessage(Msg.error("No estás en una extracción.")); return 0; }
                            // Abandoning counts as a failure with a reason, so the player gets the
                            // failure message and radio line.
                            terminar(p.server.overworld(), r, false, "La abandonaste.");
                            return 1;
                        })));
    }

    static void info(ServerPlayer p) {
        p.sendSystemMessage(Msg.resaltado("🎒 EXTRACCIÓN").append(Msg.gris(
                " · ve a buscar un botín grande, sobrevive a los bandidos y llega vivo a la salida.")));
        p.sendSystemMessage(Msg.gris("Cuesta " + Economia()
                + ". Si mueres, pierdes. Todo el server se entera de dónde vas a salir."));
        p.sendSystemMessage(Msg.boton("Empezar", 0x5CFF8A, "/extraccion empezar",
                "Pagar $250 y marcar el botín"));
    }
    /**
     * Builds the price text from COSTO, giving "$250".
     */
    private static String Economia() { return "$" + COSTO; }

    /**
     * Checks run in this order: already in a run, wrong dimension, cooldown, then placement; the
     * fee is charged only after all of them pass, so a failed check costs nothing.
     */
    static int empezar(ServerPlayer p) {
        if (RUNS.containsKey(p.getUUID())) { p.sendSystemMessage(Msg.error("Ya estás en una extracción.")); return 0; }
        if (p.level() != p.server.overworld()) {
            p.sendSystemMessage(Msg.error("Solo en el mundo normal.")); return 0;
        }
        // Remaining minutes round up: with 10.5 minutes elapsed, 19.5 minutes remain, and
        // 1,170,000 ms / 60,000 = 19, plus 1, shows 20.
        long ult = ULTIMA.getOrDefault(p.getUUID(), 0L), ahora = System.currentTimeMillis();
        if (ahora - ult < ESPERA_MS) {
            p.sendSystemMessage(Msg.error("Espera " + ((ESPERA_MS - (ahora - ult)) / 60_000 + 1) + " min para otra extracción."));
            return 0;
        }
        // botín en una ciudad, zona de peligro o laboratorio, entre 150 y 1200 bloques
        java.util.List<Zonas.Zona> cand = new java.util.ArrayList<>();
        for (Zonas.Zona z : Zonas.todas()) {
            // Only zones of type ciudad, peligro or laboratorio whose centre lies 150 to 1200
            // blocks away horizontally are candidates.
            if (!z.tipo().equals("ciudad") && !z.tipo().equals("peligro") && !z.tipo().equals("laboratorio")) continue;
            double d = Math.hypot(z.x() - p.getX(), z.z() - p.getZ());
            if (d >= 150 && d <= 1200) cand.add(z);
        }
        double bx, bz; String nombre;
        if (!cand.isEmpty()) {
            Zonas.Zona z = cand.get(AZAR.nextInt(cand.size()));
            // The point is a random angle and a distance of up to 60% of the zone radius, so it
            // always falls inside the inner part of the zone.
            double ang = AZAR.nextDouble() * Math.PI * 2, rad = AZAR.nextDouble() * z.r() * 0.6;
            bx = z.x() + Math.cos(ang) * rad; bz = z.z() + Math.sin(ang) * rad;
            nombre = z.nombre();
        } else {
            double ang = AZAR.nextDouble() * Math.PI * 2, rad = 350;
            bx = p.getX() + Math.cos(ang) * rad; bz = p.getZ() + Math.sin(ang) * rad;
            nombre = Archivo.zonaDe(bx, bz);
        }
        // A point inside spawn rejects the attempt before any money is taken; the player has to
        // run the command again.
        if (Zonas.esSpawn(bx, bz)) {
            p.sendSystemMessage(Msg.error("No se encontró un buen lugar. Prueba otra vez.")); return 0;
        }
        // quitar returning false means the payment failed, and the run is not created.
        if (!Economia.get().quitar(p.getUUID(), COSTO)) {
            p.sendSystemMessage(Msg.error("Necesitas " + Economia() + " en el banco.")); return 0;
        }

        Run r = new Run();
        r.jugador = p.getUUID();
        // Y 64 is only provisional; llegar replaces it with the real ground height once the area
        // is reached.
        r.botin = new BlockPos((int) bx, 64, (int) bz);
        r.zona = nombre;
        r.barra = new ServerBossEvent(Component.literal("Extracción"), BossEvent.BossBarColor.YELLOW,
                BossEvent.BossBarOverlay.PROGRESS);
        r.barra.addPlayer(p);
        RUNS.put(p.getUUID(), r);
        // The cooldown is stamped only when a run actually starts.
        ULTIMA.put(p.getUUID(), ahora);

        p.sendSystemMessage(Msg.ok("🎒 Botín marcado en " + nombre + ". Sigue la barra de arriba. Tienes 25 minutos."));
        int dist = (int) Math.hypot(bx - p.getX(), bz - p.getZ());
        Cine.aerea(p, new net.minecraft.world.phys.Vec3(bx, p.getY(), bz), 6000,
                "🎒 EXTRACCIÓN", "Objetivo: " + nombre + " · " + dist + " m al " + rumbo(bx - p.getX(), bz - p.getZ()),
                0xFFC267);
        p.playNotifySound(SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 1f, 1.4f);
        VocesNpc.radio(p, "inicio");
        return 1;
    }

    /**
     * Maps a horizontal offset to one of eight compass words, with +z as south: for dx=1, dz=0,
     * atan2(-1,0) is -90°, -90/45 rounds to -2, and floorMod(-2,8)=6 gives "este".
     */
    static String rumbo(double dx, double dz) {
        String[] c = {"sur", "suroeste", "oeste", "noroeste", "norte", "noreste", "este", "sureste"};
        double ang = Math.toDegrees(Math.atan2(-dx, dz));
        return c[Math.floorMod(Math.round(ang / 45), 8)];
    }
    static BlockPos suelo(ServerLevel l, int x, int z) {
        // The chunk is fetched first so the heightmap reads real terrain; the result is the first
        // free block above the top motion-blocking, non-leaf block.
        l.getChunk(x >> 4, z >> 4);
        return new BlockPos(x, l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Everything below runs every 10 server ticks, which is why each step adds 10 to ticks and
        // cuenta.
        if (RUNS.isEmpty() || e.getServer().getTickCount() % 10 != 0) return;
        ServerLevel l = e.getServer().overworld();
        // The loop iterates over a copy because terminar, llegar and exito can remove runs from
        // RUNS while it runs.
        for (Run r : new ArrayList<>(RUNS.values())) {
            ServerPlayer p = e.getServer().getPlayerList().getPlayer(r.jugador);
            // A player who can no longer be found ends the run silently, with a null reason.
            if (p == null) { terminar(l, r, false, null); continue; }
            r.ticks += 10;
            if (r.ticks > LIMITE_TICKS) { terminar(l, r, false, "Se acabó el tiempo."); continue; }
            // While a camera shot is playing, the bar and phase logic pause, but the time limit is
            // still counted.
            if (Cine.enToma(p)) continue;

            BlockPos obj = r.fase == Fase.EXTRAER ? r.salida : r.botin;
            double dx = obj.getX() + 0.5 - p.getX(), dz = obj.getZ() + 0.5 - p.getZ();
            double dist = Math.hypot(dx, dz);
            // Whole minutes left: at ticks=6000, (30000-6000)/1200 = 20.
            int min = (int) ((LIMITE_TICKS - r.ticks) / 1200);

            switch (r.fase) {
                case IR -> {
                    r.barra.setName(Component.literal("🎒 Botín en " + r.zona + " · " + (int) dist
                            + " m al " + rumbo(dx, dz) + " · " + min + " min"));
                    // The bar fills as the player approaches: at 600 m, 1 - 600/1200 gives 0.5;
                    // beyond 1200 m it is clamped to 0.
                    r.barra.setProgress((float) Math.max(0, Math.min(1, 1 - dist / 1200)));
                    // llegó: genera el botín + bandidos
                    if (dist < 40) llegar(l, r, p);
                }
                case SAQUEO -> {
                    r.barra.setName(Component.literal("📦 Abre un barril del botín (" + (int) dist
                            + " m) · " + min + " min"));
                    // ¿abrió alguno? (se vació su tabla de loot)
                    for (BlockPos b : r.barriles) {
                        // A barrel whose loot table is null has had its loot generated, which
                        // happens when it is opened, so the first such barrel opens the exit.
                        if (l.getBlockEntity(b) instanceof BarrelBlockEntity be && be.getLootTable() == null) {
                            abrirSalida(l, r, p);
                            break;
                        }
                    }
                }
                case EXTRAER -> {
                    r.barra.setColor(BossEvent.BossBarColor.GREEN);
                    // helicóptero flotando de vez en cuando + marcador de salida
                    BlockPos s = r.salida;
                    // ticks only moves in steps of 10, so this fires every 200 ticks, or about
                    // every 10 s.
                    if (r.ticks % 200 == 0)
                        Cine.heli(l, "ext_" + r.jugador, s.getX() + .5, s.getY(), s.getZ() + .5, "flota", 1);
                    // Once per second, a column of 12 particles spaced 1.5 blocks apart, about 18
                    // blocks tall, marks the exit.
                    if (e.getServer().getTickCount() % 20 == 0)
                        for (int k = 0; k < 12; k++)
                            l.sendParticles(ParticleTypes.END_ROD, s.getX() + .5, s.getY() + k * 1.5,
                                    s.getZ() + .5, 1, .1, .2, .1, 0);
                    // Standing within 4 blocks builds up cuenta; reaching 400 ticks (20 s) calls
                    // exito.
                    if (dist < 4) {
                        if (r.cuenta == 0) VocesNpc.radio(p, "llegando");
                        r.cuenta += 10;
                        // Seconds left: with cuenta at 130, (400-130)/20 = 13.
                        int faltan = Math.max(0, (400 - r.cuenta) / 20);
                        r.barra.setName(Component.literal("🚁 EXTRAYENDO... " + faltan + " s (no te alejes)"));
                        r.barra.setProgress(Math.min(1f, r.cuenta / 400f));
                        if (r.cuenta >= 400) exito(l, r, p);
                    } else {
                        if (r.cuenta > 0) {
                            p.displayClientMessage(Msg.error("Te alejaste de la extracción: la cuenta se reinicia."), true);
                            VocesNpc.radio(p, "alejado");
                        }
                        // Stepping outside 4 blocks resets the count completely; the warning only
                        // appears if the count had already started.
                        r.cuenta = 0;
                        r.barra.setName(Component.literal("🚁 Extracción · " + (int) dist
                                + " m al " + rumbo(dx, dz) + " · " + min + " min"));
                        // On the way to the exit the bar fills over the last 250 blocks, so at 100
                        // m it shows 0.6.
                        r.barra.setProgress((float) Math.max(0, Math.min(1, 1 - dist / 250)));
                    }
                }
            }
        }
    }

    static void llegar(ServerLevel l, Run r, ServerPlayer p) {
        // The loot point is snapped to the ground, and barrels and bandits are placed around that
        // corrected position.
        BlockPos c = suelo(l, r.botin.getX(), r.botin.getZ());
        r.botin = c;
        // hasta 3 barriles con tabla de airdrop grande
        for (int i = 0; i < 3; i++) {
            // Each barrel goes at a random offset of -3 to 3 on both axes from the centre, placed
            // on the ground.
            BlockPos b = suelo(l, c.getX() + AZAR.nextInt(7) - 3, c.getZ() + AZAR.nextInt(7) - 3);
            // Spots that cannot be replaced are skipped, including one already holding a barrel
            // from an earlier pass, so up to 3 barrels at distinct positions are placed.
            if (!l.getBlockState(b).canBeReplaced()) continue;
            l.setBlock(b, Blocks.BARREL.defaultBlockState(), 3);
            if (l.getBlockEntity(b) instanceof BarrelBlockEntity be) be.setLootTable(BOTIN, AZAR.nextLong());
            r.barriles.add(b);
        }
        // With no barrel placed there is nothing to loot, so the exit opens immediately.
        if (r.barriles.isEmpty()) { abrirSalida(l, r, p); return; }
        // banda moderada cuidándolo
        double ang = AZAR.nextDouble() * Math.PI * 2;
        // A band of 3 or 4 bandits spawns 14 blocks from the loot in a random direction.
        Bandidos.banda(l, c.getX() + Math.cos(ang) * 14, c.getZ() + Math.sin(ang) * 14, 3 + AZAR.nextInt(2));
        r.fase = Fase.SAQUEO;
        l.playSound(null, c, SoundEvents.PILLAGER_CELEBRATE, SoundSource.HOSTILE, 2f, 0.8f);
        p.sendSystemMessage(Msg.ok("📦 Encontraste el botín. Cuidado: hay bandidos cuidándolo."));
        Cine.orbita(p, Vec3.atCenterOf(c), 9, 5, 4500, "📦 BOTÍN ENCONTRADO", "Hay bandidos cuidándolo",
                0xFFC267, false);
        Archivo.anunciar(p.server, Component.literal("🎒 " + p.getGameProfile().getName()
                + " encontró un botín en " + r.zona + ".").withStyle(s -> s.withColor(0xFFC267)), null);
    }

    /** Elige una salida a 120-200 bloques del jugador y la marca. */
    static void abrirSalida(ServerLevel l, Run r, ServerPlayer p) {
        // The exit is placed 120 to 199 blocks from the player's current position; nextInt(80)
        // gives 0 to 79.
        double ang = AZAR.nextDouble() * Math.PI * 2, rad = 120 + AZAR.nextInt(80);
        int x = (int) (p.getX() + Math.cos(ang) * rad), z = (int) (p.getZ() + Math.sin(ang) * rad);
        // If the point falls in spawn, it is mirrored to the opposite side of the player, and that
        // point is used as is.
        if (Zonas.esSpawn(x, z)) { x = (int) (p.getX() - Math.cos(ang) * rad); z = (int) (p.getZ() - Math.sin(ang) * rad); }
        r.salida = suelo(l, x, z);
        r.fase = Fase.EXTRAER;
        p.sendSystemMessage(Msg.ok("🚁 Salida marcada. Llega y aguanta 20 s ahí. Todos saben que vas para allá."));
        VocesNpc.radio(p, "salida");
        Cine.heli(l, "ext_" + r.jugador, r.salida.getX() + .5, r.salida.getY(), r.salida.getZ() + .5, "llega", 9000);
        Cine.aerea(p, Vec3.atCenterOf(r.salida), 5500, "🚁 EXTRACCIÓN EN CAMINO",
                "Llega a la salida y aguanta 20 s", 0x5CFF8A);
        // anuncio global: la gente puede ir a quitártelo
        String zonaS = Archivo.zonaDe(x, z);
        // The broadcast coordinates are truncated to multiples of 50 by integer division: x=137
        // shows 100, and x=-137 shows -100.
        Archivo.anunciar(p.server, Component.literal("🚁 " + p.getGameProfile().getName()
                + " va a extraer un botín cerca de " + zonaS + " (" + (x / 50) * 50 + ", " + (z / 50) * 50
                + "). ¡Intercéptalo!").withStyle(s -> s.withColor(0xFF7A6B)),
                "🚁 " + p.getGameProfile().getName() + " está extrayendo un botín cerca de " + zonaS + ".");
    }

    /**
     * Pays the reward, records progress and the counter, then ends the run as a success before the
     * closing camera shot.
     */
    static void exito(ServerLevel l, Run r, ServerPlayer p) {
        Economia.get().sumar(p.getUUID(), PREMIO);
        Progreso.sumar(p, "extracciones", 1);
        int total = Archivo.dato(p, "cnt:extracciones") + 1;
        Archivo.fijarDato(p, "cnt:extracciones", total);
        // The title at 5 or more extractions and the album card each ignore any error they throw,
        // so a failure there does not stop the payout or the end of the run.
        if (total >= 5) try { Secciones.darTitulo(p, "extractor"); } catch (Throwable ignorado) {}
        try { Album.darAzar(p, 1); } catch (Throwable ignorado) {}   // carta del álbum por la hazaña
        // terminar removes the run first; the exit position is captured in a local so the camera
        // callback can still use it.
        terminar(l, r, true, null);
        // al terminar la toma vuelve al refugio y el helicóptero se va
        final BlockPos sal = r.salida;
        Cine.orbita(p, p.position(), 7, 4, 5000, "✅ EXTRACCIÓN EXITOSA", "+$" + PREMIO + " y una carta",
                0x5CFF8A, true, () -> {
                    // When the shot ends, the player is sent to the refuge if still connected, and
                    // the helicopter leaves.
                    if (!p.hasDisconnected()) Archivo.alRefugio(p);
                    Cine.heli(l, "ext_" + r.jugador, sal.getX() + .5, sal.getY(), sal.getZ() + .5, "seva", 7000);
                });
        p.sendSystemMessage(Msg.ok("✅ ¡EXTRACCIÓN EXITOSA! +$" + PREMIO + " y una carta. "
                + "Extracciones: " + total));
        p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1f, 1f);
        VocesNpc.radio(p, "exito");
        Archivo.anunciar(p.server, Component.literal("✅ " + p.getGameProfile().getName()
                + " logró extraer su botín.").withStyle(s -> s.withColor(0x5CFF8A)),
                "✅ " + p.getGameProfile().getName() + " logró extraer su botín.");
    }

    /**
     * Closes a run on every path and can be called with the player offline; ok=true skips the
     * failure helicopter and failure message.
     */
    static void terminar(ServerLevel l, Run r, boolean ok, String motivo) {
        // Removing the entry first means later death or logout events find no run and do not end
        // it again.
        RUNS.remove(r.jugador);
        r.barra.removeAllPlayers();
        for (BlockPos b : r.barriles) {
            // The chunk is fetched first so barrels far from the player are also removed.
            l.getChunk(b);
            if (l.isLoaded(b) && l.getBlockState(b).is(Blocks.BARREL)) {
                // The barrel's pending loot table is dropped and it is emptied before it is
                // replaced with air, so its items are not spilled.
                if (l.getBlockEntity(b) instanceof BarrelBlockEntity be) { be.setLootTable(null); be.clearContent(); }
                l.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        // On failure the helicopter only leaves if an exit was ever set; on success exito sends it
        // away after the camera shot.
        if (!ok && r.salida != null)
            Cine.heli(l, "ext_" + r.jugador, r.salida.getX(), r.salida.getY(), r.salida.getZ(), "seva", 6000);
        ServerPlayer p = l.getServer().getPlayerList().getPlayer(r.jugador);
        // A null reason, as for logout or a missing player, ends the run with no message.
        if (!ok && p != null && motivo != null) {
            p.sendSystemMessage(Msg.error("❌ Extracción fallida. " + motivo));
            VocesNpc.radio(p, "fallo");
        }
    }

    @SubscribeEvent
    public static void alMorir(LivingDeathEvent e) {
        // Any server player's death while in a run ends it with a reason.
        if (e.getEntity() instanceof ServerPlayer p && RUNS.containsKey(p.getUUID()))
            terminar(p.server.overworld(), RUNS.get(p.getUUID()), false, "Moriste.");
    }

    @SubscribeEvent
    public static void alSalir(PlayerEvent.PlayerLoggedOutEvent e) {
        Run r = RUNS.get(e.getEntity().getUUID());
        // Logging out ends the run silently, without the failure message.
        if (r != null && e.getEntity() instanceof ServerPlayer p)
            terminar(p.server.overworld(), r, false, null);
    }
}
