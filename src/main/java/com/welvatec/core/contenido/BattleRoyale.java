/*
 * Runs a weekly last-player-standing event in the overworld through a three-state machine (NADA,
 * INSCRIPCION, JUEGO) kept in static fields. The server tick handler opens sign-up on Fridays at
 * 21:00 Lima time and counts 6000 ticks. It then calls empezar, which stores each entrant's
 * inventory in persistent data under INV, places loot barrels and drops players inside a circle
 * set by /br centro. During play the same handler shrinks the circle, hurts anyone outside it and
 * draws flames. Death or logout goes through eliminar, which calls ganar once one or no players
 * remain. The respawn and login hooks call devolver whenever a player still holds an INV tag but
 * is not playing.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.economia.Economia;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * BATTLE ROYALE semanal (viernes 21:00 Lima; /br centro y /br abrir para probar ya).
 * Cada inscrito entra SIN nada (las cosas se guardan y devuelven), barriles con botín
 * (loot tables) dentro del borde, borde que cierra con daño.
 * Premios $/fichas/carta legendaria/título para el último en pie. Morir = eliminado.
 */
public final class BattleRoyale {
    private BattleRoyale() {}

    /**
     * Key in the player's persistent data that holds the saved inventory as a ListTag. While it
     * exists, items are still owed back to that player.
     */
    static final String INV = "welvatec_br_inv";
    static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>[] BOTIN =
            tablas("welvatec:chests/casa", "welvatec:chests/laboratorio", "welvatec:chests/airdrop");

    /**
     * Builds loot-table keys by parsing each id as a ResourceLocation. The raw array needs the
     * unchecked suppression because generic arrays cannot be created directly.
     */
    @SuppressWarnings("unchecked")
    static net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>[] tablas(String... ids) {
        var r = new net.minecraft.resources.ResourceKey[ids.length];
        for (int i = 0; i < ids.length; i++) r[i] = net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.LOOT_TABLE,
                net.minecraft.resources.ResourceLocation.parse(ids[i]));
        return r;
    }

    enum Estado { NADA, INSCRIPCION, JUEGO }
    static Estado estado = Estado.NADA;
    static final Set<UUID> INSCRITOS = new LinkedHashSet<>();
    static final Set<UUID> VIVOS = new LinkedHashSet<>();
    static final java.util.List<BlockPos> BARRILES = new ArrayList<>();
    /**
     * Counter shared by both phases. During sign-up it rises to 6000, which is 5 minutes at 20
     * ticks per second. During play it restarts at 0 and drives the grace period and the border
     * closing.
     */
    static int ticks;
    /**
     * radio is the current border radius in blocks. radioIni is the configured start value, used
     * by the shrink formula and the boss-bar fraction.
     */
    static double radio, radioIni;
    static net.minecraft.server.level.ServerBossEvent barra;
    /**
     * Holds year*100 plus the ISO week of the last automatic opening, so the Friday window fires
     * at most once per week. Being static, it resets when the server restarts.
     */
    static int ultimaSemana = -1;
    static final Random AZAR = new Random();

    /**
     * Read again on every call. centro writes into the returned object and then calls
     * Archivo.guardar with the same name.
     */
    static JsonObject cfg() { return Archivo.leer("battleroyale"); }

    /** ¿este jugador está en un battle royale activo? */
    public static boolean juega(ServerPlayer p) {
        // False for players who have been eliminated and for players who only signed up, so the
        // restore hooks treat them as outside the event.
        return estado == Estado.JUEGO && VIVOS.contains(p.getUUID());
    }

    public static void registrar(com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> d) {
        d.register(Commands.literal("br")
                .executes(c -> { info(c.getSource().getPlayerOrException()); return 1; })
                .then(Commands.literal("unirse").executes(c -> unirse(c.getSource().getPlayerOrException())))
                .then(Commands.literal("salir").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Leaving is only possible during sign-up. Removal returns false for players
                    // who never signed up, so they get no message.
                    if (estado == Estado.INSCRIPCION && INSCRITOS.remove(p.getUUID()))
                        p.sendSystemMessage(Msg.ok("Saliste de la inscripción."));
                    return 1;
                }))
                .then(Commands.literal("centro").requires(s -> s.hasPermission(2))
                        .executes(c -> centro(c.getSource().getPlayerOrException(), 180))
                        .then(Commands.argument("radio", IntegerArgumentType.integer(60, 600))
                                .executes(c -> centro(c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "radio")))))
                .then(Commands.literal("abrir").requires(s -> s.hasPermission(2))
                        .executes(c -> { abrir(c.getSource().getServer()); return 1; }))
                .then(Commands.literal("empezar").requires(s -> s.hasPermission(2))
                        .executes(c -> { if (estado == Estado.INSCRIPCION) ticks = 6000; return 1; }))
                .then(Commands.literal("cancelar").requires(s -> s.hasPermission(2))
                        .executes(c -> { cancelar(c.getSource().getServer()); return 1; })));
    }

    static void info(ServerPlayer p) {
        p.sendSystemMessage(Msg.resaltado("🪂 BATTLE ROYALE").append(Msg.gris(
                " · viernes 21:00 (Lima). Entras sin nada, el borde se cierra, gana el último vivo.")));
        p.sendSystemMessage(Msg.gris("Tus cosas se guardan y las recuperas al salir. "
                + "Premio: $5,000, 10 fichas, carta legendaria y título."));
        if (estado == Estado.INSCRIPCION)
            p.sendSystemMessage(Msg.boton("Unirme", 0x5CFF8A, "/br unirse", "Inscribirme"));
    }

    /**
     * Stores only the player's block X and Z plus the radius (default 180; the command bounds it
     * to 60–600). The game always runs in the overworld, whatever dimension the player was in.
     */
    static int centro(ServerPlayer p, int r) {
        JsonObject o = cfg();
        o.addProperty("x", p.getBlockX());
        o.addProperty("z", p.getBlockZ());
        o.addProperty("radio", r);
        Archivo.guardar("battleroyale");
        p.sendSystemMessage(Msg.ok("Centro del battle royale aquí, radio " + r
                + ". Usa un lugar lejos de bases, con el terreno ya generado."));
        return 1;
    }

    /** Abre la INSCRIPCIÓN. No empieza: el auto-arranque descuenta 5 min. */
    static void abrir(MinecraftServer s) {
        // Does nothing if an event is already running or no center has been saved.
        if (estado != Estado.NADA || !cfg().has("x")) return;
        estado = Estado.INSCRIPCION;
        INSCRITOS.clear();
        ticks = 0;
        Archivo.anunciar(s, Component.literal("🪂 ¡BATTLE ROYALE! Inscripción abierta 5 minutos: ")
                .withStyle(ChatFormatting.GOLD)
                .append(Msg.boton("Unirme", 0x5CFF8A, "/br unirse", "Entrar al battle royale")),
                "🪂 Se abrió la inscripción del Battle Royale semanal (5 min). Entra al server y usa /br unirse.");
    }

    static int unirse(ServerPlayer p) {
        if (estado != Estado.INSCRIPCION) {
            p.sendSystemMessage(Msg.error("No hay inscripción abierta. Es los viernes a las 21:00."));
            return 0;
        }
        // empezar would overwrite a leftover INV tag and lose those items, so entry is blocked
        // until devolver has cleared it.
        if (p.getPersistentData().contains(INV)) {
            p.sendSystemMessage(Msg.error("Todavía tienes cosas guardadas de otro evento. Reaparece primero."));
            return 0;
        }
        INSCRITOS.add(p.getUUID());
        // Seconds left are (6000 - ticks) / 20. For example, at ticks 3600 this shows 120 s.
        p.sendSystemMessage(Msg.ok("🪂 Inscrito. Empieza en " + Math.max(0, (6000 - ticks) / 20)
                + " s. Tus cosas se guardan al empezar."));
        return 1;
    }

    static void cancelar(MinecraftServer s) {
        // Iterates over a copy because devolver removes from VIVOS. Only online players are
        // restored here; offline ones keep their INV tag and get their items back through
        // alEntrar.
        for (UUID u : new ArrayList<>(VIVOS)) {
            ServerPlayer p = s.getPlayerList().getPlayer(u);
            if (p != null) devolver(p, true);
        }
        limpiar(s);
        Archivo.anunciar(s, Msg.gris("🪂 El battle royale se canceló."), null);
    }

    /**
     * Touches only recorded positions that are loaded and still hold a barrel. The contents are
     * cleared before the block becomes air, so no loot is left behind.
     */
    static void limpiar(MinecraftServer s) {
        ServerLevel l = s.overworld();
        for (BlockPos b : BARRILES)
            if (l.isLoaded(b) && l.getBlockState(b).is(net.minecraft.world.level.block.Blocks.BARREL)) {
                if (l.getBlockEntity(b) instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity be) be.clearContent();
                l.setBlock(b, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            }
        BARRILES.clear();
        VIVOS.clear();
        INSCRITOS.clear();
        // The boss bar is only emptied here; empezar creates a fresh one for every game.
        if (barra != null) barra.removeAllPlayers();
        estado = Estado.NADA;
    }

    /**
     * Loads the chunk first so the heightmap is valid. The result is the first block above the
     * highest motion-blocking, non-leaf block, which is where something can stand.
     */
    static BlockPos suelo(ServerLevel l, int x, int z) {
        l.getChunk(x >> 4, z >> 4);
        return new BlockPos(x, l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    static void empezar(MinecraftServer s) {
        java.util.List<ServerPlayer> js = new ArrayList<>();
        for (UUID u : INSCRITOS) {
            ServerPlayer p = s.getPlayerList().getPlayer(u);
            if (p != null && p.isAlive()) js.add(p);
        }
        // Counts only entrants who are online and alive. With fewer than two, the event ends
        // before any inventory is touched.
        if (js.size() < 2) {
            Archivo.anunciar(s, Msg.gris("🪂 No se juntaron 2 jugadores: battle royale cancelado."), null);
            limpiar(s);
            return;
        }
        ServerLevel l = s.overworld();
        int cx = cfg().get("x").getAsInt(), cz = cfg().get("z").getAsInt();
        radio = radioIni = cfg().get("radio").getAsInt();
        // 1) BOTÍN: hasta 30 barriles con loot al azar
        for (int i = 0; i < 30; i++) {
            double a = AZAR.nextDouble() * Math.PI * 2;
            double r = Math.sqrt(AZAR.nextDouble()) * radio * 0.85;
            BlockPos b = suelo(l, (int) (cx + Math.cos(a) * r), (int) (cz + Math.sin(a) * r));
            if (l.getBlockState(b).canBeReplaced() && l.getFluidState(b.below()).isEmpty()) {
                l.setBlock(b, net.minecraft.world.level.block.Blocks.BARREL.defaultBlockState(), 3);
                if (l.getBlockEntity(b) instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity be)
                    be.setLootTable(BOTIN[AZAR.nextInt(BOTIN.length)], AZAR.nextLong());
                BARRILES.add(b);
            }
        }
        // 2) jugadores: inventario guardado, cosas frescas, caída al azar dentro del borde
        barra = new net.minecraft.server.level.ServerBossEvent(Component.literal("Battle Royale"),
                net.minecraft.world.BossEvent.BossBarColor.RED,
                net.minecraft.world.BossEvent.BossBarOverlay.NOTCHED_10);
        VIVOS.clear();
        for (ServerPlayer p : js) {
            // The inventory is saved to persistent data before it is cleared. Swapping these steps
            // would lose the player's items.
            net.minecraft.nbt.ListTag inv = new net.minecraft.nbt.ListTag();
            p.getInventory().save(inv);
            p.getPersistentData().put(INV, inv);
            p.getInventory().clearContent();
            p.removeAllEffects();
            p.setHealth(p.getMaxHealth());
            p.getFoodData().setFoodLevel(20);
            double a = AZAR.nextDouble() * Math.PI * 2;
            // Drop distance is 30% to 80% of the radius. With radius 180 that is 54 to 144 blocks
            // from the center.
            double r = (0.3 + AZAR.nextDouble() * 0.5) * radio;
            BlockPos b = suelo(l, (int) (cx + Math.cos(a) * r), (int) (cz + Math.sin(a) * r));
            // Lands the player one block above the ground position, centered on the block, looking
            // level.
            p.teleportTo(l, b.getX() + 0.5, b.getY() + 1, b.getZ() + 0.5, p.getYRot(), 0);
            p.getInventory().add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BREAD, 4));
            VIVOS.add(p.getUUID());
            barra.addPlayer(p);
            p.sendSystemMessage(Msg.ok("🪂 ¡A pelear! 1 minuto de gracia y el borde empieza a cerrarse. Busca barriles."));
            int njs = js.size();
            Cine.aerea(p, new Vec3(cx, 0, cz), 5500, "🪂 BATTLE ROYALE", njs + " jugadores · gana el último vivo",
                    0xFFC267, () -> Cine.pantalla(p, "¡A PELEAR!", "1 minuto de gracia", 0xFFC267, 4000, 0, 3));
        }
        // The state changes and the counter resets only after everyone is placed, so the 1200-tick
        // grace is counted from this moment.
        estado = Estado.JUEGO;
        ticks = 0;
        Archivo.anunciar(s, Component.literal("🪂 Empezó el battle royale con " + js.size()
                + " jugadores.").withStyle(ChatFormatting.GOLD), null);
    }

    /** Devuelve las cosas guardadas; con alRefugio además lo manda al refugio. */
    static void devolver(ServerPlayer p, boolean alRefugio) {
        // Removal from VIVOS and the bar happens even when nothing is stored, so this also works
        // as a plain exit.
        VIVOS.remove(p.getUUID());
        if (barra != null) barra.removePlayer(p);
        if (!p.getPersistentData().contains(INV)) return;
        p.getInventory().clearContent();
        // Type 10 is the NBT compound tag; each entry is one slot saved by Inventory.save.
        p.getInventory().load(p.getPersistentData().getList(INV, 10));
        // Removing the tag stops the respawn and login hooks from restoring the same items a
        // second time.
        p.getPersistentData().remove(INV);
        if (alRefugio) Archivo.alRefugio(p);
        p.sendSystemMessage(Msg.ok("Recuperaste tus cosas."));
    }

    static void eliminar(MinecraftServer s, UUID u, String nombre) {
        // The remove result guards against counting a player twice, for example a death followed
        // by a logout.
        if (!VIVOS.remove(u)) return;
        s.getPlayerList().broadcastSystemMessage(Component.literal("🪂 " + nombre + " quedó eliminado · quedan "
                + VIVOS.size()).withStyle(ChatFormatting.GRAY), false);
        if (VIVOS.size() <= 1) ganar(s);
    }

    static void ganar(MinecraftServer s) {
        // With zero players left, or an offline survivor, no prize is given and only limpiar runs.
        UUID u = VIVOS.isEmpty() ? null : VIVOS.iterator().next();
        ServerPlayer w = u == null ? null : s.getPlayerList().getPlayer(u);
        if (w != null) {
            // Removing the winner right away makes juega false for them. If they disconnect before
            // the orbit callback runs devolver, the INV tag stays and alEntrar restores it on
            // their next login.
            VIVOS.remove(w.getUUID());
            if (barra != null) barra.removePlayer(w);
            Cine.orbita(w, w.position(), 7, 4, 5500, "🏆 CAMPEÓN", "Ganaste el Battle Royale",
                    0xFFC267, true, () -> { if (!w.hasDisconnected()) devolver(w, true); });
            Economia.get().sumar(w.getUUID(), 5000);
            Secciones.darFichas(w, 10);
            // The title and card grants are wrapped so that a failure there cannot stop the sound,
            // the announcement or limpiar.
            try { com.welvatec.core.secciones.Secciones.darTitulo(w, "campeon_br"); } catch (Throwable ignored) {}
            try { Album.darAzar(w, 3); } catch (Throwable ignored) {}
            w.playNotifySound(net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
            Archivo.anunciar(s, Component.literal("🏆 " + w.getGameProfile().getName()
                    + " GANÓ EL BATTLE ROYALE.").withStyle(st -> st.withColor(0xFFC267).withBold(true)),
                    "🏆 " + w.getGameProfile().getName() + " ganó el Battle Royale de esta semana.");
        }
        limpiar(s);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void alTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        // Checks the clock only once per second, and only while no event exists.
        if (s.getTickCount() % 20 == 0 && estado == Estado.NADA) {
            java.time.ZonedDateTime t = java.time.ZonedDateTime.now(ZoneId.of("America/Lima"));
            // Week 7 of a year gives that year times 100 plus 7, which is unique per week across
            // years.
            int semana = t.getYear() * 100 + t.get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR);
            // The five-minute window still catches the opening if a single check is missed.
            if (t.getDayOfWeek() == java.time.DayOfWeek.FRIDAY && t.getHour() == 21
                    && t.getMinute() < 5 && semana != ultimaSemana && cfg().has("x")) {
                ultimaSemana = semana;
                abrir(s);  // 5 min de inscripción
            }
        }
        if (estado == Estado.INSCRIPCION) {
            ticks++;
            // 3600 ticks leaves 2400, which is 120 s; 5400 leaves 30 s.
            if (ticks == 3600 || ticks == 5400)  // quedan 2 min / quedan 30 s
                s.getPlayerList().broadcastSystemMessage(Component.literal("🪂 Battle royale en "
                        + (6000 - ticks) / 20 + " s · inscritos " + INSCRITOS.size() + " ")
                        .withStyle(ChatFormatting.GOLD)
                        .append(Msg.boton("Unirme", 0x5CFF8A, "/br unirse", "Entrar")), false);
            if (ticks >= 6000) empezar(s);
            return;
        }
        if (estado != Estado.JUEGO) return;
        ticks++;
        ServerLevel l = s.overworld();
        int cx = cfg().get("x").getAsInt(), cz = cfg().get("z").getAsInt();
        // borde: 1 minuto de gracia, luego cierra hasta 12 m en 10 minutos
        if (ticks > 1200) radio = Math.max(12, radioIni - (radioIni - 12) * Math.min(1, (ticks - 1200) / 12000.0));
        if (ticks == 1200)
            for (UUID u : VIVOS) {
                ServerPlayer p = s.getPlayerList().getPlayer(u);
                if (p != null) Cine.pantalla(p, "⚠ EL BORDE SE CIERRA", "Muévete hacia el centro", 0xFF7A6B, 3000, 0.4f, 0);
            }
        // Everything below runs once per second, so standing outside costs 2 health per second.
        if (ticks % 20 != 0) return;
        barra.setName(Component.literal("🪂 Vivos " + VIVOS.size() + " · borde " + (int) radio + " m"
                + (ticks < 1200 ? " · gracia " + (1200 - ticks) / 20 + " s" : "")));
        barra.setProgress((float) (radio / radioIni));
        for (UUID u : new ArrayList<>(VIVOS)) {
            ServerPlayer p = s.getPlayerList().getPlayer(u);
            // An online lookup that fails means the player left without alSalir removing them, so
            // they are eliminated under a generic name.
            if (p == null) { eliminar(s, u, "alguien"); continue; }
            // Players in a camera shot are skipped, so they take no border damage and see no
            // flames.
            if (Cine.enToma(p)) continue;
            double d = Math.hypot(p.getX() - cx, p.getZ() - cz);
            if (d > radio) {
                p.hurt(p.damageSources().magic(), 2.0f);
                p.displayClientMessage(Msg.error("⚠ Estás fuera del borde: vuelve al centro ("
                        + (int) (d - radio) + " m)"), true);
            }
            // pared de llamas en el borde (solo lo ve él)
            double ang0 = Math.atan2(p.getZ() - cz, p.getX() - cx);
            for (int k = -6; k <= 6; k++) {
                // A step of 3/radius radians spaces the 13 flames about 3 blocks apart along the
                // border arc. Below radius 20 the step is fixed at 3/20, so they sit closer
                // together.
                double a = ang0 + k * (3.0 / Math.max(20, radio));
                // Passing the player as target sends the particles to that player only.
                l.sendParticles(p, net.minecraft.core.particles.ParticleTypes.FLAME, true,
                        cx + Math.cos(a) * radio, p.getY() + 1, cz + Math.sin(a) * radio, 2, 0, 0.6, 0, 0);
            }
        }
    }

    /** Al morir durante el juego, el jugador queda eliminado. */
    @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void alMorir(net.neoforged.neoforge.event.entity.living.LivingDeathEvent e) {
        // LOWEST priority lets other handlers cancel the death first; a cancelled death never
        // eliminates anyone.
        if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer p)) return;
        if (estado == Estado.JUEGO && VIVOS.contains(p.getUUID()))
            eliminar(p.server, p.getUUID(), p.getGameProfile().getName());
    }

    /** Al clonarse el jugador (reaparecer), sus cosas guardadas pasan al nuevo jugador. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void alClonar(net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone e) {
        if (e.getOriginal().getPersistentData().contains(INV))
            e.getEntity().getPersistentData().put(INV, e.getOriginal().getPersistentData().get(INV).copy());
    }

    /** Al reaparecer fuera del evento: recupera sus cosas y va al refugio. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void alReaparecer(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent e) {
        // Eliminated players respawn with their stored items and are sent to the refuge. A player
        // who is still playing keeps the event inventory.
        if (e.getEntity() instanceof ServerPlayer p
                && p.getPersistentData().contains(INV) && !juega(p)) devolver(p, true);
    }

    /** Entrar al server sin estar en el evento con cosas guardadas = devolverlas. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void alEntrar(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        // The isAlive check leaves a player who logs in dead to the respawn hook.
        if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().contains(INV)
                && !juega(p) && p.isAlive()) devolver(p, true);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void alSalir(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        // Logging out during play counts as elimination. The UUID is also dropped from sign-up in
        // every state.
        if (estado == Estado.JUEGO && VIVOS.contains(e.getEntity().getUUID()))
            eliminar(e.getEntity().getServer(), e.getEntity().getUUID(),
                    e.getEntity().getGameProfile().getName());
        INSCRITOS.remove(e.getEntity().getUUID());
    }
}
