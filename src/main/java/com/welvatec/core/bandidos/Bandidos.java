/*
 * Spawns armed bandit groups near players in the overworld, and turns enemies killed by players
 * into corpse entities that hold the loot after a short delay. The server tick handler does three
 * jobs in turn. It first drains the pending-corpse queue, then despawns bandits that have no
 * player near them, then rolls a chance per player to place a group 36–52 blocks away, as long as
 * the number of distinct group ids stays under the cap. banda places each member with suelo, arma,
 * vestir and armar. The damage and drops events make bandits immune to each other and halve their
 * damage to players. They also send the drops plus botin into the corpse queue, which alTick later
 * turns into entities.
 */
package com.welvatec.core.bandidos;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.clanes.NivelesClan;
import com.welvatec.core.contenido.Progreso;
import com.welvatec.core.economia.Billete;
import com.welvatec.core.economia.Registro;
import com.welvatec.core.util.Msg;
import com.welvatec.core.zonas.Zonas;
import com.welvatec.core.zonas.ZonasAPI;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.Bolt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Bandidos.
 *
 * Bandas de 2-5 bandidos con armas TACZ que aparecen cerca de los jugadores,
 * más seguido en zonas de peligro, en ciudad y de noche.
 *
 * Solo se invocan cerca de un JUGADOR. Cap de 6 bandas vivas y cap de
 * cuerpos en el mundo.
 */
public final class Bandidos {
    private Bandidos() {}

    /**
     * This register must be attached to the mod bus through registrar before BANDIDO.get() or
     * CUERPO.get() can be called.
     */
    public static final DeferredRegister<EntityType<?>> ENTIDADES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "clubzcore");

    /** El bandido. */
    public static final DeferredHolder<EntityType<?>, EntityType<Bandido>> BANDIDO =
            ENTIDADES.register("bandido", () -> EntityType.Builder.of(Bandido::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(10)
                    .build("bandido"));

    /** Cuerpo de un mob muerto que guarda su botín. */
    public static final DeferredHolder<EntityType<?>, EntityType<Cuerpo>> CUERPO =
            ENTIDADES.register("cuerpo", () -> EntityType.Builder.of(Cuerpo::new, MobCategory.MISC)
                    .sized(1.2F, 0.45F).clientTrackingRange(6).updateInterval(10)
                    .build("cuerpo"));

    /**
     * banda draws each bandit's skin with AZAR.nextInt(6), which gives 0..5, the same count as
     * this constant.
     */
    public static final int PIELES = 6;

    /** Los bandidos no se dañan entre sí; a los jugadores les pegan a media potencia. */
    static final float DANO_A_JUGADOR = 0.5F;

    /** Caps: bandas vivas en el overworld y cuerpos puestos (los viejos desaparecen). */
    static final int MAX_BANDAS = 6;
    /**
     * When alTick adds a corpse past this count, it discards the oldest tracked one. Only corpses
     * created in this run are tracked in CUERPOS.
     */
    static final int MAX_CUERPOS = 80;

    /**
     * One unseeded random source is shared by every spawn, gear and loot roll, so results differ
     * between runs.
     */
    static final RandomSource AZAR = RandomSource.create();

    /** Armas TACZ por nivel de zona (0..3). */
    static final String[][] ARMAS = {
            {"tacz:glock_17", "tacz:m1911", "tacz:cz75", "tacz:p320", "tacz:m9a4", "tacz:uzi"},
            {"tacz:uzi", "tacz:hk_mp5a5", "tacz:ump45", "tacz:glock_17", "tacz:m1014",
                    "tacz:vector45", "tacz:sks_tactical"},
            {"tacz:ak47", "tacz:m4a1", "tacz:m16a4", "tacz:aug", "tacz:m1014", "tacz:ump45",
                    "tacz:type_81", "tacz:sks_tactical"},
            {"tacz:hk416d", "tacz:scar_l", "tacz:g36k", "tacz:rpk", "tacz:mk14",
                    "tacz:fn_fal", "tacz:ak47", "tacz:aa12"}
    };

    /** Provisiones sueltas que pueden salir en el botín del bandido. */
    static final String[] EXTRAS = {
            "legendarysurvivaloverhaul:bandage", "legendarysurvivaloverhaul:plaster",
            "minecraft:bread", "minecraft:cooked_porkchop", "minecraft:gunpowder",
            "minecraft:iron_ingot", "minecraft:cooked_beef", "minecraft:torch",
            "marbledsfirstaid:bandages", "minecraft:string"
    };

    /** Cuerpos puestos, del más viejo al más nuevo, para aplicar el cap. */
    private static final ArrayDeque<Cuerpo> CUERPOS = new ArrayDeque<>();

    /** Mensajito "hay bandidos" por jugador, espaciado (~1.5 min). */
    private static final Map<UUID, Long> AVISADOS = new HashMap<>();

    /**
     * Returns true at most once per 90 000 ms of wall-clock time for each player UUID. For
     * example, after a warning at time t, a call at t+60 s returns false, and a call at t+90 s
     * returns true and restarts the window.
     */
    static boolean avisar(ServerPlayer p) {
        long ahora = System.currentTimeMillis();
        Long u = AVISADOS.get(p.getUUID());
        if (u != null && ahora - u < 90_000L) return false;
        AVISADOS.put(p.getUUID(), ahora);
        return true;
    }

    /**
     * Los cuerpos aparecen 18 ticks DESPUÉS de la muerte. Cola con tiempo de mundo.
     */
    private record Pendiente(ServerLevel l, double x, double y, double z, float yaw,
                             String tipo, int piel, String nombre, List<ItemStack> items,
                             int min, long cuando) {}

    /**
     * alSoltar fills this queue and alTick drains it. Each entry is compared against the game time
     * of its own level.
     */
    private static final List<Pendiente> PENDIENTES = new ArrayList<>();

    /**
     * Must receive the mod event bus. Besides the entity types, it registers the attribute set
     * that a living entity type needs before BANDIDO can be created.
     */
    public static void registrar(IEventBus modBus) {
        ENTIDADES.register(modBus);
        modBus.addListener((EntityAttributeCreationEvent e) ->
                e.put(BANDIDO.get(), Bandido.atributos().build()));
    }

    // ─────────────────────────── generación ───────────────────────────

    /** Nivel 0..3 del peligro en el punto. */
    static int nivelDe(double x, double z) {
        // The result is clamped so it can index ARMAS directly; for example 5 becomes 3 and -1
        // becomes 0. Any failure inside ZonasAPI falls back to level 0.
        try {
            return Math.max(0, Math.min(3, ZonasAPI.nivel(x, z)));
        } catch (Throwable t) { return 0; }
    }

    /**
     * Makes up to 12 random draws from the tier's list. A draw is skipped when it has no gun index
     * or uses a manual bolt. If all 12 fail it returns EMPTY, and banda treats that as a signal to
     * stop placing.
     */
    static ItemStack arma(ServerLevel l, int nivel) {
        String[] lista = ARMAS[Math.max(0, Math.min(3, nivel))];
        for (int i = 0; i < 12; i++) {
            ResourceLocation id = ResourceLocation.parse(lista[AZAR.nextInt(lista.length)]);
            Optional<CommonGunIndex> idx = TimelessAPI.getCommonGunIndex(id);
            if (idx.isEmpty()) continue;
            // Se descartan las armas de cerrojo manual.
            if (idx.get().getGunData().getBolt() == Bolt.MANUAL_ACTION) continue;
            List<FireMode> modos = idx.get().getGunData().getFireModeSet();
            // Fire mode preference is AUTO, then SEMI, then the first mode listed.
            FireMode fm = modos.contains(FireMode.AUTO) ? FireMode.AUTO
                    : modos.contains(FireMode.SEMI) ? FireMode.SEMI : modos.get(0);
            // The gun is built with a full magazine plus a chambered round, so botin's
            // partial-ammo roll starts from that full count.
            ItemStack s = GunItemBuilder.create().setId(id).setFireMode(fm)
                    .setAmmoInBarrel(true).setAmmoCount(idx.get().getGunData().getAmmoAmount())
                    .build(l.registryAccess());
            if (!s.isEmpty()) return s;
        }
        return ItemStack.EMPTY;
    }

    /** Armadura al azar por pieza: cuero, cota o hierro según el nivel. */
    static void vestir(Bandido b, int nivel) {
        // Rows are the tiers leather, chainmail and iron. Columns follow the same order as slots.
        Item[][] piezas = {
                {Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS},
                {Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS},
                {Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS}
        };
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        // Each slot is filled with this probability: 0.30, 0.45, 0.60 and 0.75 for levels 0 to 3.
        float prob = 0.30F + 0.15F * nivel;
        for (int i = 0; i < 4; i++) {
            if (AZAR.nextFloat() > prob) continue; // pieza vacía
            // The tier is uniform over 0..min(2, nivel). Level 0 gives leather only, level 1 gives
            // leather or chainmail, and levels 2 and 3 choose evenly among all three.
            int t = Math.min(2, AZAR.nextInt(1 + Math.min(2, nivel)));
            b.setItemSlot(slots[i], new ItemStack(piezas[t][i]));
        }
    }

    /**
     * Planta una banda de `n` en `(x,z)`. Devuelve cuántos puestos.
     * Nunca en suelo protegido ni en el agua.
     */
    public static int banda(ServerLevel l, double x, double z, int n) {
        // The danger level is read once at the centre, so every member of the group shares one
        // weapon and armour tier.
        int nivel = nivelDe(x, z);
        // This shared UUID is what alTick and the estado command count as one group.
        UUID id = UUID.randomUUID();
        int puestos = 0;
        for (int i = 0; i < n; i++) {
            // Each axis offset is nextInt(7)-3, which gives -3..+3, so members land in a 7×7 area.
            // A spot that fails suelo just skips that member, so fewer than n can be placed.
            BlockPos p = suelo(l, x + AZAR.nextInt(7) - 3.0, z + AZAR.nextInt(7) - 3.0);
            if (p == null) continue;
            Bandido b = BANDIDO.get().create(l);
            if (b == null) continue;
            // Centres the bandit on the block and gives it a random facing.
            b.moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, AZAR.nextFloat() * 360, 0);
            ItemStack a = arma(l, nivel);
            // Returns before the created bandit is added, so it is dropped. Members placed earlier
            // in the loop stay in the world.
            if (a.isEmpty()) return puestos; // sin armas TACZ disponibles: se corta
            vestir(b, nivel);
            // The last argument, i % 3, cycles 0, 1, 2 across the members of the group.
            b.armar(a, AZAR.nextInt(6), id, i % 3);
            l.addFreshEntity(b);
            puestos++;
        }
        return puestos;
    }

    /** Suelo sólido, seco, con lugar libre arriba y fuera de refugio protegido. */
    static BlockPos suelo(ServerLevel l, double x, double z) {
        // floor keeps negative coordinates correct: -0.5 becomes block -1, whereas a plain cast
        // would give 0.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // No carga chunks solo para esto.
        if (!l.hasChunkAt(new BlockPos(bx, 64, bz))) return null;
        // This heightmap returns the first Y above the top motion-blocking non-leaf block. So p is
        // the standing space and p.below() is the ground.
        int y = l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        BlockPos p = new BlockPos(bx, y, bz);
        // Rejects ground holding any fluid, which includes waterlogged blocks.
        if (!l.getFluidState(p.below()).isEmpty()) return null;
        if (!l.getBlockState(p.below()).isFaceSturdy(l, p.below(), Direction.UP)) return null;
        // Requires two free blocks, at p and above it, to fit the 1.8-block-tall entity.
        if (!l.getBlockState(p).getCollisionShape(l, p).isEmpty()) return null;
        if (!l.getBlockState(p.above()).getCollisionShape(l, p.above()).isEmpty()) return null;
        if (Zonas.esRefugioProtegido(bx + 0.5, bz + 0.5)) return null;
        return p;
    }

    /**
     * Scans every entity in the level, so its cost grows with the entity count. It is used by the
     * tick handler and the commands.
     */
    static List<Bandido> todos(ServerLevel l) {
        List<Bandido> r = new ArrayList<>();
        for (Entity e : l.getAllEntities()) {
            if (e instanceof Bandido b && b.isAlive()) r.add(b);
        }
        return r;
    }

    // ─────────────────────────── tick ───────────────────────────

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Server tick count. The two schedules below are keyed off it.
        int t = e.getServer().getTickCount();
        ServerLevel ow = e.getServer().overworld();
        // Aparición diferida de cuerpos.
        if (!PENDIENTES.isEmpty()) {
            long ahora = ow.getGameTime();
            Iterator<Pendiente> it = PENDIENTES.iterator();
            while (it.hasNext()) {
                Pendiente p = it.next();
                // Compared with the corpse's own level time, because a death can happen outside
                // the overworld.
                if (p.l().getGameTime() < p.cuando()) continue;
                // The entry is removed before creation, so a failed create is dropped and never
                // retried.
                it.remove();
                Cuerpo c = CUERPO.get().create(p.l());
                if (c == null) continue;
                c.moveTo(p.x(), p.y(), p.z(), p.yaw(), 0);
                c.llenar(p.tipo(), p.piel(), p.nombre(), p.items(), p.min());
                p.l().addFreshEntity(c);
                CUERPOS.addLast(c);
                // Trims the oldest tracked corpses until the count is back at MAX_CUERPOS.
                while (CUERPOS.size() > MAX_CUERPOS) {
                    Cuerpo v = CUERPOS.pollFirst();
                    if (v != null) v.discard(); // el más viejo se va
                }
            }
            // Drops corpses that were removed elsewhere, so the cap counts only live ones. This
            // runs only on ticks that had pending entries.
            CUERPOS.removeIf(Entity::isRemoved);
        }
        // Every 200 ticks, which is 10 s at 20 TPS.
        if (t % 200 == 0) despawn(ow);
        // Spawning runs on ticks 300, 900, 1500 and so on. Each of these leaves a remainder of 100
        // when divided by 200, so it never shares a tick with despawn.
        if (t % 600 != 300) return;

        // Cap global de bandas vivas.
        List<Bandido> vivos = todos(ow);
        // Bandits whose banda is null are not counted toward the cap.
        Set<UUID> bandas = new HashSet<>();
        for (Bandido b : vivos) if (b.banda != null) bandas.add(b.banda);
        if (bandas.size() >= MAX_BANDAS) return;

        boolean noche = ow.isNight();
        int nuevas = 0;
        for (ServerPlayer p : ow.players()) {
            // Skips creative and spectator players, and players standing in the spawn area.
            if (p.isCreative() || p.isSpectator() || Zonas.esSpawn(p.getX(), p.getZ())) continue;
            // Gracia de 3 minutos (3600 ticks) para el jugador recién entrado.
            if (p.tickCount < 3600) continue;
            // No spawnear con un bandido ya existente cerca.
            boolean cerca = false;
            // Compares squared distance against 8100, which is 90 blocks. vivos is taken once
            // before the loop, so groups spawned in this pass do not block later players.
            for (Bandido b : vivos) if (b.distanceToSqr(p) < 90 * 90) { cerca = true; break; }
            if (cerca) continue;
            // The base chance per roll is 0.035. It rises to 0.09 in danger zones and 0.06 in
            // cities, and night multiplies it by 1.5; for example, a danger zone at night gives
            // 0.135.
            float prob = 0.035F;
            try {
                if (ZonasAPI.esPeligro(p.getX(), p.getZ())) prob = 0.09F;
                else if (ZonasAPI.esCiudad(p.getX(), p.getZ())) prob = 0.06F;
            } catch (Throwable ignored) {}
            if (noche) prob *= 1.5F;
            if (AZAR.nextFloat() > prob) continue;
            // Emboscada a 36-52 bloques del jugador.
            double ang = AZAR.nextDouble() * Math.PI * 2;
            // nextInt(17) gives 0..16, so the distance is 36..52 blocks.
            double dist = 36 + AZAR.nextInt(17);
            double x = p.getX() + Math.cos(ang) * dist;
            double z = p.getZ() + Math.sin(ang) * dist;
            // Base size is 2..4, plus one where the target point is level 2 or higher, for at most
            // 5.
            int n = 2 + AZAR.nextInt(3) + (nivelDe(x, z) >= 2 ? 1 : 0);
            int k = banda(ow, x, z, n);
            // Logs only when at least one member was actually placed.
            if (k > 0) WelvaTecCore.LOG.info("[BANDIDOS] banda de {} cerca de {} ({} {})",
                    k, p.getGameProfile().getName(), (int) x, (int) z);
            // Se corta al llegar al cap de bandas.
            if (k > 0 && bandas.size() + (++nuevas) >= MAX_BANDAS) return;
        }
    }

    /** Cada 10 s: el bandido sin ningún JUGADOR a 96 bloques durante 6 chequeos
     *  seguidos (~1 min) desaparece. Cualquier jugador cerca resetea la cuenta. */
    static void despawn(ServerLevel l) {
        // The counter lives in the entity's persistent data, so it survives saving and reloading.
        for (Bandido b : todos(l)) {
            Player cerca = l.getNearestPlayer(b, 96);
            int lejos = b.getPersistentData().getInt("welvatec_lejos");
            if (cerca == null) {
                // The sixth check in a row without a player within 96 blocks discards the bandit;
                // at 10 s per check that is about one minute. continue skips writing the counter
                // back.
                if (++lejos >= 6) { b.discard(); continue; } // ~1 min
            } else lejos = 0;
            b.getPersistentData().putInt("welvatec_lejos", lejos);
        }
    }

    // ─────────────────────────── combate ───────────────────────────

    @SubscribeEvent
    public static void alDano(LivingIncomingDamageEvent e) {
        // The responsible entity, which is the shooter when the damage comes from a projectile.
        Entity src = e.getSource().getEntity();
        if (!(src instanceof Bandido)) return;
        // Bandidos entre sí: INMUNES. A jugadores: media potencia.
        if (e.getEntity() instanceof Bandido) {
            // Cancelling drops the whole hit, not just its amount.
            e.setCanceled(true);
            return;
        }
        // For example, 8 damage becomes 4.
        if (e.getEntity() instanceof Player) e.setAmount(e.getAmount() * DANO_A_JUGADOR);
    }

    /**
     * Al morir un enemigo a manos de un jugador: se cancelan sus drops al piso
     * y se programa un CUERPO que los guarda.
     * Bandido: además su botín propio. Resto: sus drops, tal cual.
     */
    @SubscribeEvent
    public static void alSoltar(LivingDropsEvent e) {
        LivingEntity m = e.getEntity();
        // Client-side deaths are ignored.
        if (!(m.level() instanceof ServerLevel l)) return;
        // SOLO enemigos de menos de 100 de vida máxima, matados POR UN JUGADOR.
        if (!(m instanceof Enemy) || m.getMaxHealth() >= 100) return;
        // The kill must be credited to a player, otherwise normal drops happen.
        Entity k = e.getSource().getEntity();
        if (!(k instanceof Player)) return;

        List<ItemStack> items = new ArrayList<>();
        // Copies are taken because the original drop entities are thrown away once the event is
        // cancelled.
        for (ItemEntity ie : e.getDrops()) items.add(ie.getItem().copy());
        String nombre = m.getName().getString();
        // Defaults for other enemies are skin 0 and min 4. Bandits use their own skin and min 8.
        int piel = 0, min = 4;
        if (m instanceof Bandido b) {
            piel = b.piel();
            min = 8;
            nombre = "un bandido";
            items.addAll(botin(l, b));
            // Failures in the progress counter are swallowed so they cannot block the drops.
            if (k instanceof ServerPlayer sp) { try { Progreso.sumar(sp, "bandidos", 1); } catch (Throwable ignored) {} }
        }
        // When nothing would drop, the event is left uncancelled and no corpse is queued.
        if (items.isEmpty()) return; // nada que mostrar

        // Bono de botín del clan: puede duplicar un item al azar.
        float bono = NivelesClan.bonoBotin(k.getUUID());
        // bono acts as a probability; for example, 0.2 gives a 20% chance to append a copy of one
        // random stack.
        if (bono > 0 && AZAR.nextFloat() < bono) items.add(items.get(AZAR.nextInt(items.size())).copy());

        // Cancels only on this path, which guarantees the corpse receives every item.
        e.setCanceled(true); // los items van al cuerpo, no al piso
        // The corpse appears 18 game ticks later. The entity type is stored as its registry key
        // string.
        PENDIENTES.add(new Pendiente(l, m.getX(), m.getY(), m.getZ(), m.getYRot(),
                BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString(),
                piel, nombre, items, min, l.getGameTime() + 18));
    }

    /** Botín del bandido: a veces su arma con carga parcial, munición,
     *  armadura gastada, billetes y provisiones. */
    static List<ItemStack> botin(ServerLevel l, Bandido b) {
        List<ItemStack> r = new ArrayList<>();
        ItemStack arma = b.getMainHandItem();
        // Null when the main-hand item is not a gun, which skips both gun rolls.
        IGun g = IGun.getIGunOrNull(arma);
        if (g != null) {
            if (AZAR.nextFloat() < 0.18F) {
                ItemStack c = arma.copy();
                // Keeps 0..half of the current rounds. For example, 30 rounds leads to
                // nextInt(16), which is 0..15. The max(1) keeps the bound positive.
                g.setCurrentAmmoCount(c, AZAR.nextInt(Math.max(1, g.getCurrentAmmoCount(c) / 2 + 1)));
                r.add(c);
            }
            // 70% chance of 6..24 rounds of the gun's own ammo type.
            if (AZAR.nextFloat() < 0.70F)
                TimelessAPI.getCommonGunIndex(g.getGunId(arma)).ifPresent(i -> r.add(
                        AmmoItemBuilder.create()
                                .setId(i.getGunData().getAmmoId()).setCount(6 + AZAR.nextInt(19)).build()));
        }
        for (EquipmentSlot s : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack a = b.getItemBySlot(s);
            // Each worn piece has an independent 25% chance to drop.
            if (a.isEmpty() || AZAR.nextFloat() >= 0.25F) continue;
            ItemStack c = a.copy();
            // Damage is set to max/3 plus a random amount below max/3. For example, a max of 240
            // gives 80..159, so the piece keeps roughly a third to two thirds of its life.
            if (c.isDamageableItem()) c.setDamageValue(
                    c.getMaxDamage() / 3 + AZAR.nextInt(Math.max(1, c.getMaxDamage() / 3)));
            r.add(c);
        }
        // 60% chance of 1..3 bill stacks. Each stack has a value from the list and holds 1..3
        // bills, and values missing from BILLETES are skipped.
        if (AZAR.nextFloat() < 0.60F) {
            int[] valores = {5, 10, 20, 50};
            int n = 1 + AZAR.nextInt(3);
            for (int i = 0; i < n; i++) {
                DeferredItem<Billete> it = Registro.BILLETES.get(valores[AZAR.nextInt(valores.length)]);
                if (it != null) r.add(new ItemStack(it.get(), 1 + AZAR.nextInt(3)));
            }
        }
        int n = 1 + AZAR.nextInt(3);
        for (int i = 0; i < n; i++) {
            // An unregistered id resolves to AIR, which the next line filters out, so extras from
            // absent mods simply do not appear.
            Item it = BuiltInRegistries.ITEM.get(ResourceLocation.parse(EXTRAS[AZAR.nextInt(EXTRAS.length)]));
            if (it != Items.AIR) r.add(new ItemStack(it, 1 + AZAR.nextInt(3)));
        }
        return r;
    }

    // ─────────────────────────── comandos ───────────────────────────

    public static void registrarComandos(CommandDispatcher<CommandSourceStack> d) {
        // Every subcommand needs permission level 2. banda defaults to 3 members and accepts 1..8.
        d.register(Commands.literal("bandidos").requires(s -> s.hasPermission(2))
                .then(Commands.literal("banda")
                        .executes(c -> invocar(c.getSource(), 3))
                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 8))
                                .executes(c -> invocar(c.getSource(), IntegerArgumentType.getInteger(c, "n")))))
                .then(Commands.literal("limpiar").executes(c -> {
                    int n = 0;
                    // limpiar covers every dimension, whereas estado looks only at the overworld.
                    for (ServerLevel l : c.getSource().getServer().getAllLevels())
                        for (Bandido b : todos(l)) { b.discard(); n++; }
                    // A final copy of the count so the lambda can capture it.
                    int fn = n;
                    c.getSource().sendSuccess(() -> Msg.ok(fn + " bandidos quitados."), true);
                    return 1;
                }))
                .then(Commands.literal("estado").executes(c -> {
                    // estado reports the overworld's live bandits, its distinct group ids, and the
                    // tracked corpse count across all levels.
                    List<Bandido> v = todos(c.getSource().getServer().overworld());
                    Set<UUID> b = new HashSet<>();
                    for (Bandido x : v) if (x.banda != null) b.add(x.banda);
                    c.getSource().sendSuccess(() -> Msg.ok(v.size() + " bandidos en " + b.size()
                            + " bandas · " + CUERPOS.size() + " cuerpos"), false);
                    return 1;
                })));
    }

    /**
     * Throws when the source is not a player, which Brigadier reports as a command error.
     */
    private static int invocar(CommandSourceStack src, int n) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // Flattens the look vector to the horizontal plane, then scales it to 14 blocks. Looking
        // straight up or down normalizes to a zero vector, so the group lands on the player's own
        // column.
        Vec3 v = p.getLookAngle().multiply(1, 0, 1).normalize().scale(14);
        // Uses the player's current level, unlike the timed spawner, which only uses the
        // overworld.
        int k = banda(p.serverLevel(), p.getX() + v.x, p.getZ() + v.z, n);
        // Reports the number actually placed, which can be lower than n.
        src.sendSuccess(() -> Msg.ok(k + " bandidos aparecieron a 14 bloques delante tuyo."), false);
        return 1;
    }
}
