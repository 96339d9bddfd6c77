/*
 * Runs a timed parkour course in the hub. An admin command builds a closed room of blocks from a
 * given position and facing, and saves the start pad, checkpoints, finish pad, bounding box and
 * exit point to a JSON file. Those positions live in static fields that the tick handler, the
 * finish logic and the commands all share; cargar fills them lazily, only while cfg is null. Every
 * fourth server tick each overworld player is checked: stepping on the start pad opens a Carrera
 * entry, later passes validate the run, advance checkpoints or handle falls, and reaching the
 * finish hands off to terminar for rewards and times.
 */
package com.welvatec.core.hub;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Titulos;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Parkour del hub: una sala cerrada con un recorrido de plataformas. Al pisar la plataforma verde
 * empieza el cronómetro; hay checkpoints de oro y la meta es de esmeralda.
 *
 * La primera vez que se completa paga $300 y 2 fichas; después, $50 por la primera vuelta del día.
 * Volar cancela la carrera y las perlas están bloqueadas.
 *
 * La sala la construye un admin con /parkour construir y sus posiciones se guardan en parkour.json.
 */
public final class Parkour {
    private Parkour() {}

    /**
     * Only index 0 of PREMIO and FICHAS is read, for the first-ever completion; the daily repeat
     * payout in terminar is a literal 50.
     */
    private static final long[] PREMIO = {300, 150, 75};
    private static final int[] FICHAS = {2, 0, 0};
    private static final long REPETIR = 50;
    private static final long LIMITE_MS = 15 * 60_000; // 15 minutos o fuera

    /**
     * Parsed contents of parkour.json, shared by every method. A null value means "not loaded
     * yet", so clearing it is how construir forces cargar to reread the file.
     */
    private static JsonObject cfg;
    private static final Set<BlockPos> INICIO = new HashSet<>();
    private static final Set<BlockPos> META = new HashSet<>();
    /**
     * Checkpoints are kept in build order, so a list index is the checkpoint number (index 0 is
     * shown as checkpoint 1), and CHECK.indexOf returns -1 for any block that is not one.
     */
    private static final java.util.List<BlockPos> CHECK = new java.util.ArrayList<>();
    /**
     * Whole-block bounds of the room shell, including floor and ceiling. A null value means no
     * parkour is built, and alTick then does nothing.
     */
    private static net.minecraft.world.phys.AABB caja;
    /**
     * Exit point: the origin block construir was run from, used by finishing, /parkour and
     * /parkour salir.
     */
    private static BlockPos salida;

    /**
     * Per-player run state: inicio is the start time in wall-clock ms, check is the highest
     * checkpoint index reached (-1 for none), and ultima is the position recorded on the previous
     * pass, used to detect jumps.
     */
    private static final class Carrera {
        long inicio;
        int check = -1;
        Vec3 ultima;
    }

    /**
     * Keyed by UUID and cleared on cancel, on finish, on a floor fall with no checkpoint, or when
     * the player is outside the overworld or spectating.
     */
    private static final Map<UUID, Carrera> CORRIENDO = new HashMap<>();

    private static java.nio.file.Path archivo() {
        // The file sits in the folder returned by Rangos.carpeta().
        return Rangos.carpeta().resolve("parkour.json");
    }

    private static void cargar() {
        // Returns at once after the first load, so a reload only happens after something sets cfg
        // back to null.
        if (cfg != null) return;
        // If reading or parsing fails, the exception is logged and cfg stays this empty object.
        // The missing "inicio" key then leaves caja null, which disables the course.
        cfg = new JsonObject();
        try {
            if (Files.exists(archivo()))
                cfg = JsonParser.parseString(Files.readString(archivo(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            WelvaTecCore.LOG.error("[Parkour] parkour.json", e);
        }
        // The sets are cleared before refilling, so a rebuild that follows cfg = null replaces the
        // old positions instead of adding to them.
        INICIO.clear();
        META.clear();
        CHECK.clear();
        caja = null;
        salida = null;
        if (!cfg.has("inicio")) return;
        for (JsonElement e : cfg.getAsJsonArray("inicio")) INICIO.add(pos(e));
        for (JsonElement e : cfg.getAsJsonArray("meta")) META.add(pos(e));
        for (JsonElement e : cfg.getAsJsonArray("checks")) CHECK.add(pos(e));
        BlockPos a = pos(cfg.getAsJsonArray("caja").get(0));
        BlockPos b = pos(cfg.getAsJsonArray("caja").get(1));
        // The AABB runs from the min block's lower corner to one past the max block's corner, so
        // it covers both end blocks fully. The "caja" array is written with the min first and the
        // max second.
        caja = new net.minecraft.world.phys.AABB(
                Vec3.atLowerCornerOf(a), Vec3.atLowerCornerOf(b).add(1, 1, 1));
        salida = pos(cfg.get("salida"));
    }

    private static void guardar() {
        try {
            Files.writeString(archivo(), new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(cfg),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            WelvaTecCore.LOG.error("[Parkour] guardar", e);
        }
    }

    /**
     * Reads a three-element [x, y, z] integer array, the same format that arr writes.
     */
    private static BlockPos pos(JsonElement e) {
        JsonArray a = e.getAsJsonArray();
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }

    private static JsonArray arr(BlockPos p) {
        JsonArray a = new JsonArray();
        a.add(p.getX());
        a.add(p.getY());
        a.add(p.getZ());
        return a;
    }

    /** ¿Está en mitad de una carrera? */
    public static boolean corriendo(ServerPlayer p) {
        return CORRIENDO.containsKey(p.getUUID());
    }

    // ---- Construcción frente al jugador ----

    private static int construir(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        return construir(src, p.serverLevel(), p.blockPosition(), p.getDirection());
    }

    /**
     * Rebuilds the whole course relative to origin o and facing f. Every placement goes through
     * posicion, so the same layout works for any of the four horizontal facings.
     */
    private static int construir(CommandSourceStack src, ServerLevel lvl, BlockPos o, Direction f) {
        // Coordenadas locales: u = hacia la derecha del frente, v = hacia el frente, y = altura.
        Direction lado = f.getClockWise();
        // Maps local (u, v) plus a height onto world space: v steps along f, u steps along the
        // clockwise side, and the height goes up from o.
        java.util.function.BiFunction<int[], Integer, BlockPos> posicion = (uvPar,
                alturaPar) -> o.relative(f, uvPar[1]).relative(lado, uvPar[0]).above(alturaPar);
        final net.minecraft.world.level.block.state.BlockState
                pared = net.minecraft.world.level.block.Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                luz = net.minecraft.world.level.block.Blocks.SEA_LANTERN.defaultBlockState(),
                suelo = net.minecraft.world.level.block.Blocks.BLACK_CONCRETE.defaultBlockState(),
                aire = net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        // 2 = solo avisar al cliente, sin actualizar a los bloques vecinos.
        final int flags = 2;
        // The room spans u from -8 to 8 (17 wide), v from 1 to 17 and height from -1 to 34. Every
        // cell is written, so anything already inside becomes air.
        final int ANCHO = 8, FONDO = 17, ALTO = 34;
        for (int v = 1; v <= FONDO; v++)
            for (int u = -ANCHO; u <= ANCHO; u++)
                for (int y = -1; y <= ALTO; y++) {
                    // A cell is shell when it lies on any outer face. The bottom face is the floor
                    // and every other face is wall.
                    boolean borde = v == 1 || v == FONDO || u == -ANCHO || u == ANCHO || y == -1 || y == ALTO;
                    // Lights go only on shell cells at heights 2, 7, 12 … 32 (y % 5 == 2), in the
                    // columns where |u| or v is a multiple of 4. The ceiling is excluded
                    // explicitly.
                    net.minecraft.world.level.block.state.BlockState b = !borde ? aire
                            : y == -1 ? suelo
                            : (y % 5 == 2 && (Math.abs(u) % 4 == 0 || v % 4 == 0) && y != ALTO ? luz :
                            pared);
                    lvl.setBlock(posicion.apply(new int[]{u, v}, y), b, flags);
                }
        // Entrada de 3x3 en la pared del frente.
        for (int u = -1; u <= 1; u++)
            for (int y = 0; y <= 2; y++)
                lvl.setBlock(posicion.apply(new int[]{u, 1}, y), aire, flags);
        // Plataforma de inicio: 3 por 3 pegada al frente.
        java.util.List<BlockPos> inicio = new java.util.ArrayList<>();
        // The start pad sits at height 0, one block above the floor just inside the entrance, so
        // the first platform is a single block higher than the pad.
        for (int u = -1; u <= 1; u++)
            for (int v = 2; v <= 4; v++) {
                BlockPos b = posicion.apply(new int[]{u, v}, 0);
                lvl.setBlock(b, net.minecraft.world.level.block.Blocks.LIME_CONCRETE.defaultBlockState(), flags);
                inicio.add(b);
            }
        // Recorrido rectangular por el interior de la sala; las plataformas avanzan por él y van subiendo.
        java.util.List<int[]> anillo = new java.util.ArrayList<>();
        // The path loop starts at (2, 3) and runs along v=3 to u=6, up u=6 to v=15, across v=15 to
        // u=-6, back down u=-6 to v=3, then returns to (1, 3). That gives 5+12+12+12+7 = 48 cells,
        // indexed modulo 48.
        int a0 = -6, a1 = 6, b0 = 3, b1 = 15;
        for (int u = 2; u <= a1; u++) anillo.add(new int[]{u, b0});
        for (int v = b0 + 1; v <= b1; v++) anillo.add(new int[]{a1, v});
        for (int u = a1 - 1; u >= a0; u--) anillo.add(new int[]{u, b1});
        for (int v = b1 - 1; v >= b0; v--) anillo.add(new int[]{a0, v});
        for (int u = a0 + 1; u < 2; u++) anillo.add(new int[]{u, b0});
        // Cada paso: {avance por el recorrido, subida}.
        int[][] patron = {{3, 1}, {3, 1}, {4, 0}, {2, 1}, {3, 1}, {3, 0}, {3, 1}, {2, 1}};
        net.minecraft.world.level.block.state.BlockState[] tipos = {
                net.minecraft.world.level.block.Blocks.SMOOTH_QUARTZ.defaultBlockState(),
                net.minecraft.world.level.block.Blocks.POLISHED_ANDESITE.defaultBlockState(),
                net.minecraft.world.level.block.Blocks.IRON_BLOCK.defaultBlockState(),
                net.minecraft.world.level.block.Blocks.QUARTZ_BRICKS.defaultBlockState()};
        java.util.List<BlockPos> checks = new java.util.ArrayList<>();
        // idx starts at -2, so the first step (+3) lands on ring cell 1 at height 1. One 8-step
        // pattern cycle advances 23 cells and climbs 6.
        int idx = -2, y = 0, n = 0;
        BlockPos ultimo = null;
        // Tracing the loop: after 32 steps y is 24, and steps 33 to 37 bring it to 28. That makes
        // 37 platforms at a final idx of 105, so the last platform is ring cell 105 % 48 = 9, at
        // (6, 8), height 28.
        while (y < 28) {
            int[] s = patron[n % patron.length];
            idx += s[0];
            y += s[1];
            int[] uv = anillo.get(idx % anillo.size());
            BlockPos b = posicion.apply(uv, y);
            n++;
            // Every eighth platform is gold, which here gives 4 checkpoints (n = 8, 16, 24, 32) at
            // heights 6, 12, 18 and 24. The other platforms cycle through tipos by n.
            boolean check = n % 8 == 0;
            lvl.setBlock(b, check ? net.minecraft.world.level.block.Blocks.GOLD_BLOCK.defaultBlockState()
                    : tipos[n % tipos.length], flags);
            if (check) checks.add(b);
            ultimo = b;
        }
        // Meta: 3x3 de esmeralda un nivel por encima de la última plataforma, con aire sobre el centro.
        int[] uvf = anillo.get((idx + 3) % anillo.size());
        // mu and mv move the finish centre one cell toward the middle of the ring. For example,
        // uvf is ring cell (105 + 3) % 48 = 12, which is (6, 11); then mu = -1 and mv = -1 because
        // 11 ≥ 9, so the centre is (5, 10) at height 29, next to the last platform.
        int mu = (int) Math.signum(-uvf[0]), mv = uvf[1] < (b0 + b1) / 2 ? 1 : -1;
        java.util.List<BlockPos> meta = new java.util.ArrayList<>();
        BlockPos centro = posicion.apply(new int[]{uvf[0] + mu, uvf[1] + mv}, y + 1);
        for (int du = -1; du <= 1; du++)
            for (int dv = -1; dv <= 1; dv++) {
                BlockPos b = centro.relative(lado, du).relative(f, dv);
                lvl.setBlock(b, net.minecraft.world.level.block.Blocks.EMERALD_BLOCK.defaultBlockState(), flags);
                meta.add(b);
            }
        lvl.setBlock(centro.above(1), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), flags);
        // These are the opposite corners of the shell. Their world x/z order depends on f, hence
        // the min/max below before storing.
        BlockPos c1 = posicion.apply(new int[]{-ANCHO, 1}, -1);
        BlockPos c2 = posicion.apply(new int[]{ANCHO, FONDO}, ALTO);
        // A fresh object replaces cfg, so any stored recordMs/recordNick is not carried over into
        // the rebuilt course's file.
        cfg = new JsonObject();
        JsonArray ji = new JsonArray();
        inicio.forEach(b -> ji.add(arr(b)));
        JsonArray jm = new JsonArray();
        meta.forEach(b -> jm.add(arr(b)));
        JsonArray jc = new JsonArray();
        checks.forEach(b -> jc.add(arr(b)));
        JsonArray jk = new JsonArray();
        jk.add(arr(new BlockPos(Math.min(c1.getX(), c2.getX()), Math.min(c1.getY(), c2.getY()), Math.min(c1.getZ(), c2.getZ()))));
        jk.add(arr(new BlockPos(Math.max(c1.getX(), c2.getX()), Math.max(c1.getY(), c2.getY()), Math.max(c1.getZ(), c2.getZ()))));
        cfg.add("inicio", ji);
        cfg.add("meta", jm);
        cfg.add("checks", jc);
        cfg.add("caja", jk);
        cfg.add("salida", arr(o));
        cfg.addProperty("saltos", n + 1);
        guardar();
        // Clearing cfg and calling cargar reloads from the written file, so the static sets and
        // caja match exactly what was saved.
        cfg = null;
        cargar();
        int saltos = n + 1, cps = checks.size();
        src.sendSuccess(() -> Msg.ok("Parkour construido: " + saltos + " saltos, "
                + cps + " checkpoints. Pisa la plataforma verde para probarlo."), true);
        return 1;
    }

    // ---- El cronómetro ----

    private static String tiempo(long ms) {
        // Formats minutes, seconds and truncated tenths. For example, 83 456 ms gives 1, 23 and 4,
        // so "1:23.4".
        return String.format(Locale.ROOT, "%d:%02d.%d", ms / 60000, ms / 1000 % 60, ms / 100 % 10);
    }

    private static void cancelar(ServerPlayer p, String por) {
        // The message is only sent if the player really had a run, so /parkour salir outside a run
        // stays silent.
        if (CORRIENDO.remove(p.getUUID()) != null)
            p.displayClientMessage(Component.literal("Parkour cancelado: " + por)
                    .withStyle(s -> s.withColor(0xFF7A6B)), true);
    }

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Runs every fourth tick. The teleport distance check and the once-per-second display both
        // depend on this spacing.
        if (e.getServer().getTickCount() % 4 != 0) return;
        cargar();
        if (caja == null) return;
        long ahora = System.currentTimeMillis();
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            // Leaving the overworld or switching to spectator drops the run without any message.
            if (p.level().dimension() != Level.OVERWORLD || p.isSpectator()) {
                CORRIENDO.remove(p.getUUID());
                continue;
            }
            Carrera c = CORRIENDO.get(p.getUUID());
            // Checks the block 0.2 below the feet, so this is the block the player stands on
            // rather than the one they are in.
            BlockPos bajo = BlockPos.containing(p.getX(), p.getY() - 0.2, p.getZ());
            if (c == null) {
                // A run only starts while grounded on a start pad block. Flight is switched off,
                // and mayfly is cleared for non-creative players.
                if (INICIO.contains(bajo) && p.onGround()) {
                    c = new Carrera();
                    c.inicio = ahora;
                    c.ultima = p.position();
                    CORRIENDO.put(p.getUUID(), c);
                    // Nada de volar ni de efectos de salto o velocidad.
                    p.getAbilities().flying = false;
                    if (!p.isCreative()) p.getAbilities().mayfly = false;
                    p.onUpdateAbilities();
                    p.removeEffect(net.minecraft.world.effect.MobEffects.JUMP);
                    p.removeEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SPEED);
                    Titulos.enviar(p, "racha", "", "PARKOUR", "¡ya corre el tiempo!", 0x7DFF5C, 1600);
                    p.playNotifySound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value(),
                            net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.4f);
                }
                continue;
            }
            // Salir de la sala cancela la carrera.
            if (!caja.contains(p.position())) {
                cancelar(p, "saliste de la sala");
                continue;
            }
            // Volar cancela la carrera.
            if (p.getAbilities().flying || p.isFallFlying()) {
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
                cancelar(p, "no se vuela");
                continue;
            }
            // Moverse más de 8 bloques entre comprobaciones cuenta como teletransporte.
            if (p.position().distanceTo(c.ultima) > 8) {
                cancelar(p, "teletransporte");
                continue;
            }
            // Los 15 minutos se acabaron = se cancela.
            if (ahora - c.inicio > LIMITE_MS) {
                cancelar(p, "se acabaron los 15 minutos");
                continue;
            }
            // Standing on the start pad before any checkpoint keeps resetting the clock, so timing
            // really begins when the player leaves the pad.
            if (INICIO.contains(bajo) && c.check < 0) c.inicio = ahora; // volviste al principio
            int k = CHECK.indexOf(bajo);
            // Checkpoints only move forward. A lower index or -1 is ignored, and landing on a
            // later checkpoint skips the ones in between.
            if (k > c.check) {
                c.check = k;
                Titulos.enviar(p, "racha", "", "CHECKPOINT " + (k + 1) + "/" + CHECK.size(),
                        tiempo(ahora - c.inicio), 0xFFD447, 1400);
                p.playNotifySound(net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.2f);
            }
            // Más de 3 bloques por debajo de su checkpoint: vuelve a él. Sin checkpoint y en el
            // suelo de la sala: la carrera termina.
            double piso = c.check >= 0 ? CHECK.get(c.check).getY() : caja.minY + 1;
            // With a checkpoint, dropping more than 3 below its block Y sends the player to the
            // top centre of that block, with motion and fall distance cleared. The run continues.
            if (c.check >= 0 && p.getY() < piso - 3) {
                BlockPos cp = CHECK.get(c.check);
                p.teleportTo(cp.getX() + 0.5, cp.getY() + 1, cp.getZ() + 0.5);
                p.setDeltaMovement(Vec3.ZERO);
                p.fallDistance = 0;
                p.displayClientMessage(Component.literal("Caíste: vuelves al checkpoint " + (c.check + 1))
                        .withStyle(s -> s.withColor(0xFFC267)), true);
            } else if (c.check < 0 && p.onGround() && p.getY() < caja.minY + 1.5 && !INICIO.contains(bajo)) {
                p.fallDistance = 0;
                p.displayClientMessage(Component.literal("Caíste: empieza otra vez desde la plataforma verde")
                        .withStyle(s -> s.withColor(0xFFC267)), true);
                CORRIENDO.remove(p.getUUID());
                continue;
            }
            // Recorded here, after any return to a checkpoint, so the next distance check measures
            // from where this pass left the player.
            c.ultima = p.position();
            // Because this code only runs on ticks divisible by 4, a tick divisible by 20 comes
            // every fifth pass, so the timer updates once per second.
            if (p.server.getTickCount() % 20 == 0)
                p.displayClientMessage(Component.literal("⏱ " + tiempo(ahora - c.inicio)
                        + "  ·  checkpoint " + (c.check + 1) + "/" + CHECK.size())
                        .withStyle(s -> s.withColor(0x7DFF5C)), true);
            // The finish is checked last, so a pass that cancelled or reset above never reaches
            // it.
            if (META.contains(bajo)) terminar(p, ahora - c.inicio);
        }
    }

    /**
     * Pays rewards, stores best and record times, then sends the player to the exit.
     */
    private static void terminar(ServerPlayer p, long ms) {
        CORRIENDO.remove(p.getUUID());
        CompoundTag d = p.getPersistentData();
        long hoy = Economia.hoy();
        // Resets the daily finish counter when the stored day differs from Economia.hoy(). After
        // this, n is the number of finishes earlier today.
        if (d.getLong("welvatec_pk_dia") != hoy) {
            d.putLong("welvatec_pk_dia", hoy);
            d.putInt("welvatec_pk_n", 0);
        }
        int n = d.getInt("welvatec_pk_n");
        d.putInt("welvatec_pk_n", n + 1);
        String premio = "";
        long dinero = 0;
        int fichas = 0;
        // Primera vez que lo completa: premio completo.
        if (!d.getBoolean("welvatec_pk_hecho") && !d.contains("welvatec_pk_mejor")) {
            d.putBoolean("welvatec_pk_hecho", true);
            dinero = PREMIO[0];
            fichas = FICHAS[0];
        } else if (n == 0) {
            // Primera vuelta del día.
            dinero = 50;
        }
        if (dinero > 0) {
            Economia.get().sumar(p.getUUID(), dinero);
            Economia.get().setDirty();
            if (fichas > 0) Secciones.darFichas(p, fichas);
            premio = "+$" + dinero + (fichas > 0 ? " y " + fichas + " fichas" : "");
        }
        // The previous best is read before it is updated, so the chat message below can still
        // report a new personal best.
        long mejor = d.contains("welvatec_pk_mejor") ? d.getLong("welvatec_pk_mejor") : Long.MAX_VALUE;
        if (ms < mejor) d.putLong("welvatec_pk_mejor", ms);
        Titulos.enviar(p, "racha", "", "¡META!", tiempo(ms) + (premio.isEmpty() ? "" : " · " + premio),
                0x50FF8A, 3000);
        p.playNotifySound(net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
        p.sendSystemMessage(Msg.ok("Parkour en " + tiempo(ms)
                + (premio.isEmpty() ? " (premios de hoy ya cobrados)" : ": " + premio + " al banco")
                + (ms < mejor ? " · ¡tu mejor tiempo!" : "")));
        // The server record lives in cfg, which is written to disk and announced to every online
        // player only when it is beaten.
        long record = cfg.has("recordMs") ? cfg.get("recordMs").getAsLong() : Long.MAX_VALUE;
        if (ms < record) {
            cfg.addProperty("recordMs", ms);
            cfg.addProperty("recordNick", p.getGameProfile().getName());
            guardar();
            net.minecraft.network.chat.MutableComponent msg = Msg.resaltado(p.getGameProfile().getName()
                    + " rompió el récord del parkour: " + tiempo(ms) + "!");
            p.server.getPlayerList().getPlayers().forEach(o -> o.sendSystemMessage(msg));
        }
        if (salida != null) p.teleportTo(salida.getX() + 0.5, salida.getY(), salida.getZ() + 0.5);
    }

    @SubscribeEvent
    public static void alUsar(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem e) {
        // Only affects players with an active run. For them, ender pearl and chorus fruit use is
        // cancelled.
        if (!(e.getEntity() instanceof ServerPlayer p) || !corriendo(p)) return;
        if (e.getItemStack().is(net.minecraft.world.item.Items.ENDER_PEARL)
                || e.getItemStack().is(net.minecraft.world.item.Items.CHORUS_FRUIT)) {
            e.setCanceled(true);
            p.displayClientMessage(Component.literal("Nada de perlas en el parkour")
                    .withStyle(s -> s.withColor(0xFF7A6B)), true);
        }
    }

    // ---- Comandos ----

    public static void registrar(com.mojang.brigadier.CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("parkour")
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Loads the config in case no tick has run yet. An unset salida means nothing
                    // has been built.
                    cargar();
                    if (salida == null) {
                        c.getSource().sendFailure(Msg.error("Todavía no hay parkour."));
                        return 0;
                    }
                    CompoundTag dd = p.getPersistentData();
                    String mio = dd.contains("welvatec_pk_mejor") ? tiempo(dd.getLong("welvatec_pk_mejor")) : "sin tiempo";
                    String rec = cfg.has("recordMs")
                            ? tiempo(cfg.get("recordMs").getAsLong()) + " (" + cfg.get("recordNick").getAsString() + ")"
                            : "nadie";
                    p.sendSystemMessage(com.welvatec.core.util.Msg.ok("PARKOUR · tu mejor tiempo: " + mio
                            + " · récord: " + rec));
                    // The current exit is copied into a local so the destination lambda uses the
                    // value from when the command ran.
                    BlockPos s2 = salida;
                    com.welvatec.core.comandos.Teleportes.viajar(p,
                            () -> new com.welvatec.core.datos.Ubicacion(Level.OVERWORLD,
                                    s2.getX() + 0.5, s2.getY(), s2.getZ() + 0.5, p.getYRot(), 0),
                            "el parkour");
                    return 1;
                })
                .then(Commands.literal("salir").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    cancelar(p, "saliste");
                    // Teleports to the exit even when no run was active.
                    if (salida != null) p.teleportTo(salida.getX() + 0.5, salida.getY(), salida.getZ() + 0.5);
                    return 1;
                }))
                .then(Commands.literal("construir").requires(s -> s.hasPermission(2))
                        .executes(c -> construir(c.getSource()))
                        // Construir en una posición y orientación dadas.
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .then(Commands.argument("mira", StringArgumentType.word())
                                        .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                                                new String[]{"norte", "sur", "este", "oeste"}, b))
                                        .executes(c -> {
                                            String m = StringArgumentType.getString(c, "mira");
                                            // Any word other than the four suggested ones falls
                                            // through to WEST.
                                            Direction dir = switch (m) {
                                                case "norte" -> Direction.NORTH;
                                                case "sur" -> Direction.SOUTH;
                                                case "este" -> Direction.EAST;
                                                default -> Direction.WEST;
                                            };
                                            return construir(c.getSource(), c.getSource().getLevel(),
                                                    BlockPosArgument.getLoadedBlockPos(c, "pos"), dir);
                                        })))));
    }
}
