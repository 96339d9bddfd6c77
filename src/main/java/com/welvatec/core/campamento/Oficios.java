/*
 * Gives hired workers their jobs, one AI goal per job, and each goal only acts while the worker's
 * `oficio()` equals its job constant. Shared static helpers find nearby item containers, count
 * stacks and decide whether a block may be touched given refuges, engines and clan land.
 * `CampoGoal` is a template for field jobs. Its `canUse` picks either a work block from the
 * subclass's `buscar` or, when the backpack is full, a chest to unload into. Its `tick` walks
 * there and calls `trabajar` every tick until it returns true. `Mina` holds a miner's staircase
 * and gallery progress and saves and loads it as NBT.
 */
package com.welvatec.core.campamento;

import com.welvatec.core.bandidos.Bandido;
import com.welvatec.core.clanes.ClanesAPI;
import com.welvatec.core.clanes.Territorios;
import com.welvatec.core.compat.Lso;
import com.welvatec.core.construccion.Motores;
import com.welvatec.core.contenido.Avisos;
import com.welvatec.core.util.Msg;
import com.welvatec.core.zonas.Zonas;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAmmo;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.builder.AmmoItemBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

/** Oficios de los trabajadores. Cada oficio es un objetivo de IA que solo actúa si se lo damos. */
public final class Oficios {
    /**
     * Only static helpers and nested goal classes live here, so the class is never instantiated.
     */
    private Oficios() {}

    /**
     * Job ids double as indices into `NOMBRES` and `ICONOS`, so the order of the constants and of
     * both arrays must stay the same.
     */
    public static final int SOLDADO = 0, ALMACENERO = 1, MEDICO = 2, GRANJERO = 3, LENADOR = 4, VIGIA = 5,
            MINERO = 6, ARMERO = 7;
    /**
     * Display names indexed by job constant, for example `NOMBRES[MINERO]` is "Minero".
     */
    public static final String[] NOMBRES = {
            "Soldado", "Almacenero", "Médico", "Granjero", "Leñador", "Vigía", "Minero", "Armero"};
    /**
     * Icons in the same index order as `NOMBRES`.
     */
    public static final String[] ICONOS = {"\u2605", "\u25A3", "\u271A", "\u273F", "\u2663", "\u25C9", "\u26CF",
            "\u2692"};

    /**
     * An empty stack returns false before any registry lookup, so air never reaches the name test.
     */
    static boolean esMedicina(ItemStack st) {
        if (st.isEmpty()) return false;
        // Only the registry path is tested, not the namespace, so a healing item from any mod
        // matches if its path contains one of the words. For example "enchanted_golden_apple"
        // matches through "golden_apple".
        String id = BuiltInRegistries.ITEM.getKey(st.getItem()).getPath();
        // Solo lo que cura, reconocido por el nombre del ítem.
        return id.contains("bandage") || id.contains("plaster") || id.contains("medkit")
                || id.contains("first_aid") || id.contains("splint") || id.contains("morphine")
                || id.contains("medic") || id.contains("venda") || id.contains("golden_apple");
    }

    /** ALMACENERO: recorre los cofres alrededor de su centro, junta lo que quede tirado y ordena:
     * las balas y la comida al depósito del puesto, y lo demás al cofre que ya tenga más de lo
     * mismo. Lleva el ítem en la mano. */
    static class AlmaceneroGoal extends Goal {
        /**
         * The storekeeper plans one trip per activation, either a loose item or a source chest in
         * phase 0, then a destination in phase 1. `terminar` wipes the plan so the goal ends and
         * plans again later.
         */
        final Contratado contratado;
        /**
         * Countdown, in `canUse` calls, until the next (costly) planning scan.
         */
        int espera;
        /**
         * `hacia` null during phase 1 means the destination is still to be chosen by
         * `mejorDestino`. `base` freezes the centre used at planning time so later chest scans
         * cover the same area even if the worker moves.
         */
        BlockPos desde, hacia, base;
        /**
         * Loose item being fetched; while set it takes priority over `desde` as the phase-0
         * target.
         */
        ItemEntity suelo;
        /**
         * `atasco` counts ticks spent on the current leg and is reset when a leg starts;
         * `canContinueToUse` gives up at 400.
         */
        int fase, atasco; // 0: a recoger/sacar, 1: a guardar

        /**
         * MOVE and LOOK flags keep this goal from running alongside other goals that claim
         * movement or head control.
         */
        AlmaceneroGoal(Contratado contratado) {
            this.contratado = contratado;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /** Centro de la ronda: el punto de guardia, si tiene esa orden; si no, el puesto, salvo que
         * el dueño ande a menos de 64 bloques. */
        BlockPos centro() {
            // A guard order takes the guard point. Otherwise the result is null, so the goal stays
            // idle, when the owner is online within 64 blocks or when the worker has no post.
            if (contratado.orden == 1 && contratado.guardia != null) return contratado.guardia;
            Player d = contratado.duenoOnline();
            return (d != null && d.distanceToSqr(contratado) <= 64 * 64d) ? null : contratado.puesto;
        }

        /**
         * Cheap checks come first. The worker must be within 48 blocks of the centre, and the
         * countdown only ticks once those pass. It is reloaded to 60–99 calls before `planear`
         * runs, whatever the plan's outcome, which limits chunk scans to one every few seconds.
         */
        @Override
        public boolean canUse() {
            if (contratado.oficio() != ALMACENERO || contratado.herido() || contratado.getTarget() != null
                    || centro() == null) return false;
            if (centro().distSqr(contratado.blockPosition()) > 48 * 48d) return false;
            if (--espera > 0) return false;
            espera = 60 + contratado.getRandom().nextInt(40);
            return planear();
        }

        /**
         * Picks the first job by priority: loose items, then ammo or food for the post's deposit,
         * then merging a stack into the chest that already holds more of it. It returns true with
         * `suelo`/`desde`/`hacia` set, or false with nothing to do.
         */
        boolean planear() {
            ServerLevel l = (ServerLevel) contratado.level();
            BlockPos c = centro();
            if (c == null) return false;
            base = c;
            // Items are searched in the same horizontal radius as chests, 6 blocks up and down.
            // Items still under a pickup delay are skipped.
            List<ItemEntity> tiradas = l.getEntitiesOfClass(ItemEntity.class,
                    new AABB(c).inflate(RADIO_ALMACEN, 6, RADIO_ALMACEN),
                    e -> e.isAlive() && !e.hasPickUpDelay());
            List<BlockPos> cofres = cofres(l, c);
            // Without any container nearby nothing is planned, not even picking up loose items,
            // since a carried item would have nowhere to go.
            if (cofres.isEmpty()) return false;
            if (!tiradas.isEmpty()) {
                // Takes the first entity the query returns, not the nearest one.
                suelo = tiradas.get(0);
                hacia = null;
                fase = 0;
                atasco = 0;
                return true;
            }
            // The deposit route needs more than 2 empty slots in the post's deposit.
            if (contratado.puesto != null && l.getBlockEntity(contratado.puesto) instanceof PuestoBE be
                    && libres(be.deposito) > 2) {
                for (BlockPos p : cofres) {
                    IItemHandler h = manejador(l, p);
                    if (h == null) continue;
                    for (int s = 0; s < h.getSlots(); s++) {
                        ItemStack st = h.getStackInSlot(s);
                        if (st.isEmpty()) continue;
                        // Counts exact item and components in the deposit. For example, with 130
                        // bread already there, bread in chests is left alone; with 40 rounds of an
                        // ammo type, that ammo is fetched.
                        if ((IAmmo.getIAmmoOrNull(st) != null || st.has(net.minecraft.core.component.DataComponents.FOOD))
                                && cuantos(be.deposito, st) < 128) {
                            desde = p;
                            hacia = contratado.puesto;
                            suelo = null;
                            fase = 0;
                            atasco = 0;
                            return true;
                        }
                    }
                }
            }
            // Cajas: cada cosa al cofre que ya tiene más de ella.
            for (BlockPos a : cofres) {
                // Consolidation pass. `cuantos` totals the whole chest, not one slot, so a stack
                // moves only toward a chest holding strictly more. With 10 cobblestone in A and 40
                // in B, A's stack goes to B, while equal amounts never move, which avoids
                // back-and-forth trips.
                IItemHandler ha = manejador(l, a);
                if (ha == null) continue;
                for (int s = 0; s < ha.getSlots(); s++) {
                    ItemStack st = ha.getStackInSlot(s);
                    if (st.isEmpty()) continue;
                    int aqui = cuantos(ha, st);
                    BlockPos mejor = null;
                    int max = aqui;
                    for (BlockPos b : cofres) {
                        if (b.equals(a)) continue;
                        IItemHandler hb = manejador(l, b);
                        if (hb == null) continue;
                        int alla = cuantos(hb, st);
                        // A simulated insert of a single unit checks that the target has room
                        // without changing it.
                        if (alla > max && ItemHandlerHelper
                                .insertItemStacked(hb, st.copyWithCount(1), true).isEmpty()) {
                            max = alla;
                            mejor = b;
                        }
                    }
                    // The first candidate found wins, so chests nearer the centre are emptied
                    // first.
                    if (mejor != null) {
                        desde = a;
                        hacia = mejor;
                        suelo = null;
                        fase = 0;
                        atasco = 0;
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * The last clause keeps the goal alive only while there is a source (phase 0) or a load to
         * place (phase 1). `terminar` clears both, which ends the goal.
         */
        @Override
        public boolean canContinueToUse() {
            return contratado.oficio() == ALMACENERO && !contratado.herido()
                    && contratado.getTarget() == null && atasco < 400
                    && (fase == 1 || suelo != null || desde != null);
        }

        /**
         * The held item is copied aside and the main hand emptied, after `guardarBalas`, so the
         * hand can show the carried item. `terminar` puts the saved item back.
         */
        @Override
        public void start() {
            contratado.manoGuardada = contratado.getMainHandItem().copy();
            if (!contratado.manoGuardada.isEmpty()) {
                contratado.guardarBalas();
                contratado.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            }
        }

        /**
         * One leg per phase: walk to the target, act once in reach, then either switch phase or
         * finish.
         */
        @Override
        public void tick() {
            ServerLevel l = (ServerLevel) contratado.level();
            atasco++;
            // A loose item's position is read every tick because the item can move. Phase 1 uses
            // `hacia`.
            BlockPos meta = fase == 0 ? (suelo != null ? suelo.blockPosition() : desde) : hacia;
            // After a ground pickup `hacia` is null, so the destination is chosen here from what
            // is actually carried.
            if (fase == 1 && meta == null) meta = mejorDestino(l);
            if (meta == null) {
                terminar();
                return;
            }
            contratado.getLookControl().setLookAt(meta.getX() + .5, meta.getY() + .5, meta.getZ() + .5);
            double d = contratado.position().distanceToSqr(meta.getX() + .5, meta.getY() + .5, meta.getZ() + .5);
            // Reach is 2.6 blocks from the block centre (6.76 squared).
            if (d > 2.6 * 2.6) {
                // The path is re-issued when navigation is idle or every 20 ticks, so a drifting
                // item is followed.
                if (contratado.getNavigation().isDone() || atasco % 20 == 0)
                    contratado.getNavigation().moveTo(meta.getX() + .5, meta.getY(), meta.getZ() + .5, 0.9);
                return;
            }
            contratado.getNavigation().stop();
            if (fase == 0) {
                if (suelo != null) {
                    // The item was picked up by someone else or despawned.
                    if (!suelo.isAlive()) {
                        terminar();
                        return;
                    }
                    // The whole stack is copied into `carga` before the entity is discarded, so
                    // nothing is lost between the two steps.
                    contratado.carga = suelo.getItem().copy();
                    suelo.discard();
                    contratado.playSound(SoundEvents.ITEM_PICKUP, 0.6f, 1.2f);
                } else {
                    IItemHandler h = manejador(l, desde);
                    if (h == null) {
                        terminar();
                        return;
                    }
                    // `sacar` relies on `hacia` from the plan to decide which slot qualifies. An
                    // empty result, because the chest changed since planning, ends the trip below.
                    contratado.carga = sacar(l, h);
                    abrir(l, desde);
                }
                if (contratado.carga.isEmpty()) {
                    terminar();
                    return;
                }
                // Only one unit is shown in the hand; `carga` holds the real stack.
                contratado.setItemSlot(EquipmentSlot.MAINHAND, contratado.carga.copyWithCount(1));
                contratado.swing(InteractionHand.MAIN_HAND);
                fase = 1;
                // `atasco` restarts for the delivery leg, so the 300 and 400 tick limits count
                // from the pickup.
                atasco = 0;
                // Chest trips already have a destination from the plan. Ground pickups have none,
                // so it is cleared and chosen next tick.
                if (suelo != null) hacia = null; // recalcular destino desde aquí
                return;
            }
            // guardar
            IItemHandler h = (hacia != null && hacia.equals(contratado.puesto)
                    && l.getBlockEntity(contratado.puesto) instanceof PuestoBE be)
                    ? new InvWrapper(be.deposito) : manejador(l, meta);
            // When the destination is the post, the insert goes straight into its deposit
            // container wrapped as an item handler, because `cofres` never lists the post.
            // Otherwise the handler comes from the block at `meta`.
            if (h != null) {
                // The remainder that did not fit is kept as the new load.
                contratado.carga = ItemHandlerHelper.insertItemStacked(h, contratado.carga, false);
                abrir(l, meta);
            }
            contratado.swing(InteractionHand.MAIN_HAND);
            if (!contratado.carga.isEmpty()) {
                // Leftovers try the nearest other chest that accepts at least one unit, as long as
                // fewer than 300 ticks of this leg have passed. After that, or with no such chest,
                // the load is dropped at the worker's feet.
                BlockPos otro = cualquiera(l, meta);
                if (otro != null && atasco < 300) {
                    hacia = otro;
                    return;
                }
                contratado.spawnAtLocation(contratado.carga);
                contratado.carga = ItemStack.EMPTY;
            }
            // Reached after a full delivery or after dropping the rest.
            terminar();
        }

        /** Qué saca del cofre: para el depósito, la munición y la comida; para las cajas, lo que el
         * destino tenga en más cantidad. */
        ItemStack sacar(ServerLevel l, IItemHandler h) {
            // Both branches take the first qualifying slot and extract up to a full stack from it.
            // For the deposit any ammo or food qualifies while the deposit holds fewer than 128
            // of it. For chest
            // merging a stack qualifies only if the destination holds more of it than this chest
            // does.
            boolean deposito = hacia != null && hacia.equals(contratado.puesto);
            IItemHandler destino = deposito ? null : manejador(l, hacia);
            Container dep = deposito && l.getBlockEntity(hacia) instanceof PuestoBE be ? be.deposito : null;
            // Empty is returned when no slot qualifies any more.
            for (int s = 0; s < h.getSlots(); s++) {
                ItemStack st = h.getStackInSlot(s);
                if (st.isEmpty()) continue;
                if (deposito) {
                    if ((IAmmo.getIAmmoOrNull(st) == null && !st.has(net.minecraft.core.component.DataComponents.FOOD))
                            || (dep != null && cuantos(dep, st) >= 128))
                        continue;
                } else if (destino == null || cuantos(destino, st) <= cuantos(h, st))
                    continue;
                return h.extractItem(s, st.getMaxStackSize(), false);
            }
            return ItemStack.EMPTY;
        }

        /** Qué cofre se queda con la carga: el de esa especie si hay y cabe; si no, cualquiera. */
        BlockPos mejorDestino(ServerLevel l) {
            // `max` starts at 0, so only a chest already holding at least one of the load counts
            // as its home. Otherwise the first chest with room is used, and the choice is stored
            // in `hacia` for the following ticks.
            BlockPos mejor = null;
            int max = 0;
            for (BlockPos b : cofres(l, base)) {
                IItemHandler h = manejador(l, b);
                if (h == null) continue;
                int c = cuantos(h, contratado.carga);
                if (c > max && ItemHandlerHelper.insertItemStacked(h, contratado.carga.copyWithCount(1), true)
                        .isEmpty()) {
                    max = c;
                    mejor = b;
                }
            }
            if (mejor == null) mejor = cualquiera(l, null);
            hacia = mejor;
            return mejor;
        }

        /**
         * Returns the nearest chest to `base` that takes one unit of the load, skipping `menos`. A
         * null `menos` excludes nothing.
         */
        BlockPos cualquiera(ServerLevel l, BlockPos menos) {
            for (BlockPos b : cofres(l, base)) {
                if (b.equals(menos)) continue;
                IItemHandler h = manejador(l, b);
                if (h != null && ItemHandlerHelper.insertItemStacked(h, contratado.carga.copyWithCount(1), true)
                        .isEmpty())
                    return b;
            }
            return null;
        }

        /**
         * Ends a trip in any state: drops a remaining load, clears the plan and phase, restores
         * the saved hand item and calls `leerArma`. Setting `espera` to 10 lets a new plan come
         * after about ten calls instead of the usual 60–99.
         */
        void terminar() {
            if (!contratado.carga.isEmpty()) {
                contratado.spawnAtLocation(contratado.carga);
                contratado.carga = ItemStack.EMPTY;
            }
            hacia = null;
            desde = null;
            suelo = null;
            fase = 0;
            contratado.setItemSlot(EquipmentSlot.MAINHAND, contratado.manoGuardada);
            contratado.manoGuardada = ItemStack.EMPTY;
            contratado.leerArma();
            espera = 10;
        }

        @Override
        public void stop() {
            // Cleanup runs only if something is pending, so an interruption mid-carry drops the
            // load and returns the worker's item to its hand.
            if (!contratado.carga.isEmpty() || !contratado.manoGuardada.isEmpty() || fase != 0) terminar();
            contratado.getNavigation().stop();
        }

        /**
         * Only visual and sound: a `ChestBlock` gets block event 1 with value 1 so clients open
         * the lid, and a server task 15 ticks later sends value 0 to close it. Other containers
         * only play the barrel sound.
         */
        void abrir(ServerLevel l, BlockPos p) {
            BlockState st = l.getBlockState(p);
            if (st.getBlock() instanceof ChestBlock) {
                // The `BlockState` is captured for the delayed task, so the close event uses the
                // block as it was when opened.
                l.blockEvent(p, st.getBlock(), 1, 1);
                l.getServer().tell(new net.minecraft.server.TickTask(l.getServer().getTickCount() + 15,
                        () -> l.blockEvent(p, st.getBlock(), 1, 0)));
                l.playSound(null, p, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.4f, 1.1f);
            } else l.playSound(null, p, SoundEvents.BARREL_OPEN, SoundSource.BLOCKS, 0.4f, 1.1f);
        }
    }

    /** Radio de la ronda del almacenero alrededor de su centro. */
    static final int RADIO_ALMACEN = 14;

    /**
     * The storekeeper's fixed radius; field jobs call the three-argument form with 24.
     */
    static List<BlockPos> cofres(ServerLevel l, BlockPos c) { return cofres(l, c, RADIO_ALMACEN); }

    /** Los contenedores a R bloques (6 en altura), los más cercanos primero; como mucho 40. */
    static List<BlockPos> cofres(ServerLevel l, BlockPos c, int R) {
        // Chunk bounds use `>> 4`, a floor division by 16 that also holds for negative
        // coordinates. For example, centre x=20 and R=14 cover chunks 0 to 2.
        List<BlockPos> r = new ArrayList<>();
        for (int cx = (c.getX() - R) >> 4; cx <= (c.getX() + R) >> 4; cx++)
            for (int cz = (c.getZ() - R) >> 4; cz <= (c.getZ() + R) >> 4; cz++) {
                // Unloaded chunks are skipped so the scan never loads terrain.
                if (!l.hasChunk(cx, cz)) continue;
                LevelChunk ch = l.getChunk(cx, cz);
                // Only block entities are examined, and only those exposing an item handler
                // capability are kept.
                for (BlockEntity be : ch.getBlockEntities().values()) {
                    BlockPos p = be.getBlockPos();
                    // The post is left out, so its deposit is reached only through the
                    // deposit-specific paths.
                    if (be instanceof PuestoBE) continue; // el depósito del puesto no cuenta
                    if (Math.abs(p.getX() - c.getX()) <= R && Math.abs(p.getZ() - c.getZ()) <= R
                            && Math.abs(p.getY() - c.getY()) <= 6 && manejador(l, p) != null)
                        r.add(p.immutable());
                }
            }
        // Nearest first, by squared distance to the centre, not to the worker.
        r.sort(java.util.Comparator.comparingDouble(p -> p.distSqr(c)));
        // At most the 40 nearest are returned; `subList` returns a view of the sorted list.
        return r.size() > 40 ? r.subList(0, 40) : r;
    }

    /**
     * Gives null for a null position, for no capability, or when the lookup throws. Callers treat
     * all three the same way as "not a container".
     */
    static IItemHandler manejador(ServerLevel l, BlockPos p) {
        if (p == null) return null;
        try {
            // The capability is queried with no side.
            return l.getCapability(Capabilities.ItemHandler.BLOCK, p, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Totals every slot holding the same item with the same components; differently enchanted or
     * named copies are not counted.
     */
    static int cuantos(IItemHandler h, ItemStack como) {
        int cuenta = 0;
        for (int s = 0; s < h.getSlots(); s++) {
            ItemStack st = h.getStackInSlot(s);
            if (ItemStack.isSameItemSameComponents(st, como)) cuenta += st.getCount();
        }
        return cuenta;
    }

    /**
     * Same count for a vanilla `Container`, used on the post's deposit and the backpack.
     */
    static int cuantos(Container c, ItemStack como) {
        int cuenta = 0;
        for (int s = 0; s < c.getContainerSize(); s++)
            if (ItemStack.isSameItemSameComponents(c.getItem(s), como)) cuenta += c.getItem(s).getCount();
        return cuenta;
    }

    /**
     * Number of empty slots, used as a room check for the deposit and the backpack.
     */
    static int libres(Container c) {
        int cuenta = 0;
        for (int s = 0; s < c.getContainerSize(); s++) if (c.getItem(s).isEmpty()) cuenta++;
        return cuenta;
    }

    // ========== TRABAJO EN EQUIPO ==========
    /** MÉDICO: cura a cualquier aliado herido (no solo a su dueño). Se acerca y lo trata, mejor con
     * vendas o botiquines. */
    static class MedicoGoal extends Goal {
        /**
         * One patient at a time, chosen in `canUse` and held until healed, dead or too long out of
         * reach.
         */
        final Contratado contratado;
        LivingEntity paciente;
        /**
         * `busca` spaces searches 20 calls apart, `cura` spaces treatments and `atasco` counts
         * ticks with the current patient, with a cap of 300.
         */
        int busca, cura, atasco;

        /**
         * MOVE and LOOK flags keep other movement goals from running while it treats someone.
         */
        MedicoGoal(Contratado contratado) {
            this.contratado = contratado;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // The countdown only advances for a healthy medic in this job, and a search happens
            // every 20 calls.
            if (contratado.oficio() != MEDICO || contratado.herido() || --busca > 0) return false;
            busca = 20;
            paciente = buscar();
            atasco = 0;
            return paciente != null;
        }

        /** El aliado herido MÁS NECESITADO (proporción de vida más baja), no el primero de la lista.
         * Cuenta también a los contratados caídos. */
        LivingEntity buscar() {
            // `peor` starts at 1 and only strictly lower scores replace it, so a patient must be
            // below full health to be chosen.
            LivingEntity mejor = null;
            float peor = 1f;
            // Searches 16 blocks around the medic and takes anyone the owner's side counts as an
            // ally, including other hired workers.
            for (LivingEntity e : contratado.level().getEntitiesOfClass(LivingEntity.class,
                    contratado.getBoundingBox().inflate(16),
                    x -> x.isAlive() && x != contratado
                            && Campamento.aliados(contratado.dueno, Campamento.bando(x)))) {
                float r;
                // A downed worker scores 0.05. A player at 1 of 20 health (0.05) does not displace
                // it, but one at 0.02 does.
                if (e instanceof Contratado c && c.herido()) r = 0.05f; // caído: gravísimo
                else {
                    r = e.getHealth() / e.getMaxHealth();
                    // Creative and spectator players are skipped, and anyone above 75% health is
                    // ignored. For example 16/20 = 0.8 is skipped and 10/20 = 0.5 qualifies.
                    if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
                    if (r > 0.75f) continue; // poco herido: no hace falta
                }
                if (r < peor) {
                    peor = r;
                    mejor = e;
                }
            }
            return mejor;
        }

        /**
         * Treatment continues past the 75% pick threshold until the patient reaches 95% health,
         * or, for a downed worker, until it is no longer downed.
         */
        @Override
        public boolean canContinueToUse() {
            return paciente != null && paciente.isAlive() && contratado.oficio() == MEDICO
                    && !contratado.herido() && atasco < 300
                    && (paciente instanceof Contratado c && c.herido() ||
                        paciente.getHealth() < paciente.getMaxHealth() * 0.95f);
        }

        @Override
        public void tick() {
            atasco++;
            contratado.getLookControl().setLookAt(paciente, 30, 30);
            // Works within 2.5 blocks, and the path is re-issued only every 10 ticks while the
            // patient moves.
            if (contratado.distanceToSqr(paciente) > 2.5 * 2.5) {
                if (atasco % 10 == 0) contratado.getNavigation().moveTo(paciente, 1.2);
                return;
            }
            contratado.getNavigation().stop();
            // `cura` starts at 0, so the first treatment happens on arrival; then one every 50
            // ticks.
            if (--cura > 0) return;
            cura = 50; // 2.5 s
            // The medicine is spent before the effect, and the result decides strength, sound,
            // particles and messages.
            boolean venda = usarMedicina();
            contratado.swing(InteractionHand.MAIN_HAND);
            // Downed time is cut by 1200 ticks with medicine or 400 without, never below 1. For
            // example 1500 becomes 300 with a bandage, and 900 becomes 1.
            if (paciente instanceof Contratado c && c.herido())
                c.heridoTicks = Math.max(1, c.heridoTicks - (venda ? 1200 : 400));
            else {
                paciente.heal(venda ? 6f : 2f);
                if (venda) paciente.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 0));
                if (venda && paciente instanceof Player p) Lso.curarCuerpo(p, 6f);
            }
            if (contratado.level() instanceof ServerLevel sl)
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART, paciente.getX(),
                        paciente.getY() + paciente.getBbHeight() + 0.3, paciente.getZ(),
                        venda ? 4 : 1, .3, .2, .3, 0);
            contratado.playSound(venda ? SoundEvents.ARMOR_EQUIP_LEATHER.value() : SoundEvents.BRUSH_GENERIC,
                    0.8f, 1.2f);
            // The patient hears about it only when medicine was used.
            if (paciente instanceof ServerPlayer sp && venda)
                sp.displayClientMessage(Msg.ok("✚ " + contratado.nombre() + " te curó."), true);
            // Without medicine, when the patient is a player, there is a 1 in 4 chance per
            // treatment that the owner is reminded to supply bandages.
            if (!venda && paciente instanceof ServerPlayer sp2 && contratado.getRandom().nextInt(4) == 0
                    && contratado.duenoOnline() instanceof ServerPlayer d)
                d.displayClientMessage(Msg.gris("✚ " + contratado.nombre()
                        + " no tiene vendas: cura poco. Dale vendas o botiquines."), true);
        }

        /** Gasta una venda o botiquín de su mochila o, si está cerca del puesto, de su depósito. */
        boolean usarMedicina() {
            // The post's deposit is used only within 12 blocks of the post (144 squared), and only
            // after the backpack.
            Container[] cs = (contratado.puesto != null && contratado.blockPosition()
                    .distSqr(contratado.puesto) <= 144
                    && contratado.level().getBlockEntity(contratado.puesto) instanceof PuestoBE be)
                    ? new Container[]{contratado.mochila, be.deposito}
                    : new Container[]{contratado.mochila};
            // The first medicine found is used. `getItem` is shrunk in place, and `setChanged`
            // marks the container dirty.
            for (Container c : cs)
                for (int i = 0; i < c.getContainerSize(); i++)
                    if (esMedicina(c.getItem(i))) {
                        c.getItem(i).shrink(1);
                        c.setChanged();
                        return true;
                    }
            return false;
        }

        /**
         * Only the patient is cleared; the `cura` countdown carries over to the next patient.
         */
        @Override
        public void stop() {
            paciente = null;
            contratado.getNavigation().stop();
        }
    }

    /** Un trabajador se queda en su terreno: no toca refugios protegidos, motores ajenos ni
     * territorio de otro clan. */
    static boolean puedeTrabajar(Contratado contratado, BlockPos p) {
        // Client-side levels never allow work.
        if (!(contratado.level() instanceof ServerLevel l)) return false;
        // Protected refuges are tested by X and Z only, so every height in that column is off
        // limits.
        if (Zonas.esRefugioProtegido(p.getX(), p.getZ())) return false;
        // Motor: solo si el dueño está autorizado en él.
        Motores.Motor m = Motores.motorEn(l, p, true);
        // Blocks belonging to an engine are only touched if the owner is authorised there.
        if (m != null && !Motores.autorizado(m, contratado.dueno)) return false;
        java.util.UUID clan = Territorios.duenoEn(l.getServer(), p);
        // Unclaimed land is open. Claimed land needs the owner to belong to that exact clan, so an
        // owner with no clan cannot work any claimed block.
        if (clan == null) return true;
        java.util.Optional<com.welvatec.core.clanes.Clan> mio =
                ClanesAPI.api().getManager().getTeamForPlayerID(contratado.dueno);
        return mio.isPresent() && mio.get().id.equals(clan);
    }

    /**
     * Only items that place a `CropBlock` or nether wart count. Pumpkin and melon seeds place
     * stems and are not seeds here.
     */
    static boolean esSemilla(ItemStack st) {
        return st.getItem() instanceof BlockItem bi && (bi.getBlock() instanceof net.minecraft.world.level.block.CropBlock
                || bi.getBlock() instanceof net.minecraft.world.level.block.NetherWartBlock);
    }

    /**
     * Any item in the vanilla saplings tag.
     */
    static boolean esBrote(ItemStack st) { return st.is(ItemTags.SAPLINGS); }

    /** Trabajo de campo: el oficio trabaja su área alrededor de su punto de guardia, recoge lo que
     * suelta, guarda en un cofre cercano lo que no es suyo (con la animación de apertura) y vuelve
     * a trabajar. */
    abstract static class CampoGoal extends Goal {
        /**
         * Field jobs work only under guard order 1, centred on the guard point, with a shared
         * walk-work-collect cycle and a separate unload trip when the backpack is full.
         */
        final Contratado contratado;
        final int oficio;
        /**
         * `base` is the guard point copied in `canUse`. `cofre` is the unload target for this
         * trip, unlike `contratado.cofre`, the worker's own chest.
         */
        BlockPos base, objetivo, cofre;
        /**
         * `espera` spaces attempts, `atasco` caps a leg at 400 ticks, and `avisoSinCofre`
         * throttles the "no chest" message.
         */
        int espera, atasco, fase, avisoSinCofre; // 0: trabajando, 1: yendo al cofre

        /**
         * `oficio` is the job constant that `canUse` and `canContinueToUse` compare against.
         */
        CampoGoal(Contratado contratado, int oficio) {
            this.contratado = contratado;
            this.oficio = oficio;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * Returns the next block to work, nearest first, or null when there is nothing to do.
         */
        abstract BlockPos buscar(ServerLevel l);

        /** Área de trabajo: la zona que el dueño le marque (Z1/Z2), o el cuadro alrededor del punto
         * de guardia si no tiene zona puesta. */
        BlockPos[] area(int r, int abajo, int arriba) {
            // Without a zone, a box of radius `r` around `base`. For example base (0,64,0), r=16
            // and 2 down, 2 up gives (-16,62,-16) to (16,66,16).
            if (contratado.zonaA == null || contratado.zonaB == null)
                return new BlockPos[]{base.offset(-r, -abajo, -r), base.offset(r, arriba, r)};
            // With a zone the corners are ordered, and only Y is widened by `abajo`/`arriba`; `r`
            // is ignored.
            return new BlockPos[]{
                    new BlockPos(Math.min(contratado.zonaA.getX(), contratado.zonaB.getX()),
                            Math.min(contratado.zonaA.getY(), contratado.zonaB.getY()) - abajo,
                            Math.min(contratado.zonaA.getZ(), contratado.zonaB.getZ())),
                    new BlockPos(Math.max(contratado.zonaA.getX(), contratado.zonaB.getX()),
                            Math.max(contratado.zonaA.getY(), contratado.zonaB.getY()) + arriba,
                            Math.max(contratado.zonaA.getZ(), contratado.zonaB.getZ()))};
        }

        /**
         * Called every tick once in reach. True means the target is finished, while false keeps
         * calling it next tick for multi-tick work such as felling or digging.
         */
        abstract boolean trabajar(ServerLevel l, BlockPos p);

        /** Ítems que se quedan en la mochila (cada oficio los suyos). */
        boolean guardarse(ItemStack st) { return false; }

        /** Precondición del oficio (el minero necesita su pico). */
        boolean listo() { return true; }

        /**
         * The countdown is reloaded to 40 before `listo`, so a missing tool is rechecked (and
         * warned about) at most once per 40 calls.
         */
        @Override
        public boolean canUse() {
            if (contratado.oficio() != oficio || contratado.herido() || contratado.getTarget() != null
                    || contratado.orden != 1 || contratado.guardia == null) return false;
            if (--espera > 0) return false;
            espera = 40;
            if (!listo()) return false;
            ServerLevel l = (ServerLevel) contratado.level();
            // The work centre is re-read from the guard point at every activation.
            base = contratado.guardia;
            atasco = 0;
            // A full backpack overrides work: this activation only unloads. When no chest is found
            // the owner is told once every 30 such attempts.
            if (llena()) {
                fase = 1;
                cofre = buscarCofre(l);
                if (cofre == null && --avisoSinCofre <= 0
                        && contratado.duenoOnline() instanceof ServerPlayer d) {
                    avisoSinCofre = 30; // para no repetir el aviso a cada rato
                    d.displayClientMessage(Msg.error("⚑ " + contratado.nombre()
                            + " tiene la mochila llena y no hay cofre a 24 bloques de donde trabaja."),
                            false);
                }
                // With no chest the goal does not start, so the worker stays idle while full.
                return cofre != null;
            }
            fase = 0;
            objetivo = buscar(l);
            // No work found: it waits 100 calls instead of 40 before scanning the area again.
            if (objetivo == null) espera = 100;
            return objetivo != null;
        }

        /**
         * Stops on combat, injury, losing guard order, job change, 400 ticks on one leg, or once
         * the current phase's target is cleared.
         */
        @Override
        public boolean canContinueToUse() {
            return contratado.oficio() == oficio && !contratado.herido() && contratado.getTarget() == null
                    && contratado.orden == 1 && atasco < 400
                    && (fase == 1 ? cofre != null : objetivo != null);
        }

        @Override
        public void tick() {
            ServerLevel l = (ServerLevel) contratado.level();
            atasco++;
            // The target is a container in phase 1 and a work block in phase 0.
            BlockPos meta = fase == 1 ? cofre : objetivo;
            if (meta == null) return;
            contratado.getLookControl().setLookAt(meta.getX() + .5, meta.getY() + .5, meta.getZ() + .5);
            // Reach is 3 blocks from the target's centre. The path is re-issued when idle or every
            // 20 ticks.
            if (contratado.position().distanceToSqr(meta.getX() + .5, meta.getY() + .5, meta.getZ() + .5) > 3 * 3) {
                if (contratado.getNavigation().isDone() || atasco % 20 == 0)
                    contratado.getNavigation().moveTo(meta.getX() + .5, meta.getY(), meta.getZ() + .5, 0.85);
                return;
            }
            contratado.getNavigation().stop();
            // Clearing `cofre` ends the goal, and `espera` 5 lets it restart quickly and go back
            // to work.
            if (fase == 1) { // a depositar
                depositar(l);
                cofre = null;
                espera = 5;
                return;
            }
            // Items within 4 blocks, and 2 up or down, are swept into the backpack only once a
            // target is finished.
            if (trabajar(l, objetivo)) {
                recoger(l, 4);
                objetivo = null;
                espera = 8;
            }
        }

        @Override
        public void stop() { contratado.getNavigation().stop(); }

        /** Llena: seis pilas de lo que no se guarda (lo propio del oficio no cuenta), o sin huecos. */
        boolean llena() {
            // Only slots whose stack this job does not keep are counted.
            int ocupados = 0;
            for (int i = 0; i < contratado.mochila.getContainerSize(); i++) {
                ItemStack st = contratado.mochila.getItem(i);
                if (!st.isEmpty() && !guardarse(st)) ocupados++;
            }
            // Full at six slots of other items or with no empty slot. For example, five slots of
            // logs beside three of saplings is not full for the woodcutter unless no slot is left.
            return ocupados >= 6 || libres(contratado.mochila) == 0;
        }

        /**
         * Every living item in the box is taken, whoever dropped it. Stacks that only partly fit
         * are left on the ground with the remainder.
         */
        void recoger(ServerLevel l, double r) {
            for (ItemEntity e : l.getEntitiesOfClass(ItemEntity.class,
                    contratado.getBoundingBox().inflate(r, 2, r), Entity::isAlive)) {
                ItemStack resto = contratado.mochila.addItem(e.getItem().copy());
                if (resto.isEmpty()) e.discard();
                else e.setItem(resto);
            }
            // The sound plays even when nothing was picked up.
            contratado.playSound(SoundEvents.ITEM_PICKUP, 0.4f, 1.3f);
        }

        /** Su propio cofre si le cabe algo; si no, el cofre con sitio más cercano a 24 bloques. */
        BlockPos buscarCofre(ServerLevel l) {
            // The worker's own chest is used if it takes at least one unit of any non-kept item.
            if (contratado.cofre != null && manejador(l, contratado.cofre) != null) {
                IItemHandler h = manejador(l, contratado.cofre);
                for (int i = 0; i < contratado.mochila.getContainerSize(); i++) {
                    ItemStack st = contratado.mochila.getItem(i);
                    if (!st.isEmpty() && !guardarse(st)
                            && ItemHandlerHelper.insertItemStacked(h, st.copyWithCount(1), true).isEmpty())
                        return contratado.cofre;
                }
            }
            // Otherwise the nearest container within 24 blocks of the guard point (6 up or down),
            // with the same one-unit room test; `cofres` orders them by distance to the guard
            // point.
            for (BlockPos b : cofres(l, base, 24)) {
                IItemHandler h = manejador(l, b);
                if (h == null) continue;
                for (int i = 0; i < contratado.mochila.getContainerSize(); i++) {
                    ItemStack st = contratado.mochila.getItem(i);
                    if (!st.isEmpty() && !guardarse(st)
                            && ItemHandlerHelper.insertItemStacked(h, st.copyWithCount(1), true).isEmpty())
                        return b;
                }
            }
            return null;
        }

        /**
         * A missing handler returns silently; `tick` still clears `cofre`, so the goal ends and
         * rechecks the backpack later.
         */
        void depositar(ServerLevel l) {
            IItemHandler h = manejador(l, cofre);
            if (h == null) return;
            for (int i = 0; i < contratado.mochila.getContainerSize(); i++) {
                ItemStack st = contratado.mochila.getItem(i);
                // Each non-kept stack is replaced by whatever did not fit, so a partly full chest
                // leaves the rest in the backpack for the next trip.
                if (!st.isEmpty() && !guardarse(st))
                    contratado.mochila.setItem(i, ItemHandlerHelper.insertItemStacked(h, st, false));
            }
            contratado.swing(InteractionHand.MAIN_HAND);
            BlockState est = l.getBlockState(cofre);
            // Only a `ChestBlock` gets the lid open/close events, using the same 15-tick close as
            // `abrir`. The sound plays for any container.
            if (est.getBlock() instanceof ChestBlock) {
                l.blockEvent(cofre, est.getBlock(), 1, 1);
                BlockPos c = cofre;
                l.getServer().tell(new net.minecraft.server.TickTask(l.getServer().getTickCount() + 15,
                        () -> l.blockEvent(c, est.getBlock(), 1, 0)));
            }
            l.playSound(null, cofre, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.4f, 1.1f);
        }

        /**
         * Total count of items this job keeps, across the backpack.
         */
        int guardadas() {
            int c = 0;
            for (int i = 0; i < contratado.mochila.getContainerSize(); i++)
                if (guardarse(contratado.mochila.getItem(i)))
                    c += contratado.mochila.getItem(i).getCount();
            return c;
        }
    }

    /** GRANJERO: cosecha lo maduro (replanta la semilla) y siembra la tierra arada con lo que lleve. */
    static class GranjeroGoal extends CampoGoal {
        /**
         * Horizontal radius of the farm when no zone is set; the area extends 2 blocks up and
         * down.
         */
        static final int R = 16;

        GranjeroGoal(Contratado contratado) { super(contratado, GRANJERO); }

        /**
         * Seeds stay in the backpack so there is always something to replant and sow.
         */
        @Override
        boolean guardarse(ItemStack st) { return esSemilla(st); }

        /**
         * Pumpkin and melon blocks always count as ripe. `buscar` additionally requires an
         * attached stem next to them.
         */
        static boolean maduro(BlockState s) {
            if (s.getBlock() instanceof net.minecraft.world.level.block.CropBlock c) return c.isMaxAge(s);
            // Nether wart is grown at age 3.
            if (s.getBlock() instanceof net.minecraft.world.level.block.NetherWartBlock)
                return s.getValue(net.minecraft.world.level.block.NetherWartBlock.AGE) >= 3;
            return s.is(Blocks.PUMPKIN) || s.is(Blocks.MELON);
        }

        boolean tengoSemilla() {
            for (int i = 0; i < contratado.mochila.getContainerSize(); i++)
                if (esSemilla(contratado.mochila.getItem(i))) return true;
            return false;
        }

        /**
         * Scans the whole area on every call (33×5×33 blocks without a zone) and keeps the target
         * nearest to the worker. `puedeTrabajar` only runs for candidates nearer than the current
         * best.
         */
        @Override
        BlockPos buscar(ServerLevel l) {
            BlockPos mejor = null;
            double dmin = Double.MAX_VALUE;
            // Empty farmland only counts as a target while the backpack holds some seed.
            boolean semillas = tengoSemilla();
            BlockPos[] ar = area(R, 2, 2);
            for (BlockPos p : BlockPos.betweenClosed(ar[0], ar[1])) {
                BlockState s = l.getBlockState(p);
                boolean sirve;
                // A pumpkin or melon counts only if a horizontal neighbour is an
                // `AttachedStemBlock`.
                if (s.is(Blocks.PUMPKIN) || s.is(Blocks.MELON)) sirve = tieneTallo(l, p);
                else if (maduro(s)) sirve = true;
                else sirve = semillas && s.is(Blocks.FARMLAND)
                        && l.getBlockState(p.above()).isAir();
                if (!sirve) continue;
                double d = p.distSqr(contratado.blockPosition());
                if (d < dmin && puedeTrabajar(contratado, p)) {
                    dmin = d;
                    mejor = p.immutable();
                }
            }
            return mejor;
        }

        /** Una calabaza/melón solo cuenta si tiene un tallo pegado al lado. */
        static boolean tieneTallo(ServerLevel l, BlockPos p) {
            // Only the four horizontal neighbours are checked; a stem above or below does not
            // count.
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL)
                if (l.getBlockState(p.relative(d)).getBlock()
                        instanceof net.minecraft.world.level.block.AttachedStemBlock) return true;
            return false;
        }

        /**
         * Does one action and always returns true, so each target takes a single tick of work.
         */
        @Override
        boolean trabajar(ServerLevel l, BlockPos p) {
            BlockState s = l.getBlockState(p);
            contratado.swing(InteractionHand.MAIN_HAND);
            // Farmland target: plants on the block above.
            if (s.is(Blocks.FARMLAND)) {
                plantar(l, p.above());
                return true;
            }
            // The crop is no longer ripe (broken or changed meanwhile), so the target is just
            // dropped.
            if (!maduro(s)) return true;
            // Pumpkins and melons are not replanted; their stem stays and grows a new one.
            boolean replantar = !(s.is(Blocks.PUMPKIN) || s.is(Blocks.MELON));
            // The crop block's item form is used to find the matching item in the backpack for
            // replanting.
            ItemStack semilla = new ItemStack(s.getBlock().asItem());
            // Breaking with drops and the worker as breaker means block loot tables decide the
            // yield.
            l.destroyBlock(p, true, contratado); // suelta producto + semillas, como un jugador
            // Drops within 2.5 blocks are collected right away, before the later 4-block sweep, so
            // the seed just dropped can be replanted.
            recoger(l, 2.5);
            if (replantar) {
                int i = buscarEn(semilla);
                // Replanting needs the matching item and a block that can survive there. It places
                // the block's default state, which is age 0.
                if (i >= 0 && s.getBlock().defaultBlockState().canSurvive(l, p)) {
                    l.setBlock(p, s.getBlock().defaultBlockState(), 3);
                    contratado.mochila.getItem(i).shrink(1);
                    contratado.mochila.setChanged();
                }
            }
            return true;
        }

        /**
         * Tries seeds in slot order and plants the first whose crop survives above the farmland,
         * one per call. A seed that cannot grow on farmland, such as nether wart, is passed over.
         */
        void plantar(ServerLevel l, BlockPos arriba) {
            for (int i = 0; i < contratado.mochila.getContainerSize(); i++) {
                ItemStack st = contratado.mochila.getItem(i);
                if (!esSemilla(st)) continue;
                BlockState bloque = ((BlockItem) st.getItem()).getBlock().defaultBlockState();
                if (!bloque.canSurvive(l, arriba)) continue;
                l.setBlock(arriba, bloque, 3);
                l.playSound(null, arriba, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 0.7f, 1.0f);
                st.shrink(1);
                contratado.mochila.setChanged();
                return;
            }
        }

        /**
         * Matches the item only, ignoring components. Returns -1 when the backpack has none.
         */
        int buscarEn(ItemStack como) {
            for (int i = 0; i < contratado.mochila.getContainerSize(); i++)
                if (ItemStack.isSameItem(contratado.mochila.getItem(i), como)) return i;
            return -1;
        }
    }

    /** LEÑADOR: tala troncos naturales (con hojas cerca; las puestas a mano no cuentan), el árbol
     * entero, y replanta brotes. Hacha obligatoria. */
    static class LenadorGoal extends CampoGoal {
        /**
         * Horizontal search radius without a zone; the area reaches 3 blocks down and 6 up.
         */
        static final int R = 24;
        /**
         * Logs of the tree being felled, sorted low to high and taken from the end.
         */
        final ArrayDeque<BlockPos> cola = new ArrayDeque<>();
        /**
         * `golpe` counts ticks between chops, `avisoHacha` throttles the missing-axe message, and
         * `esperaFin` is the pause after the last log before collecting and replanting.
         */
        int golpe, avisoHacha, esperaFin;

        LenadorGoal(Contratado contratado) { super(contratado, LENADOR); }

        /**
         * Saplings are kept for replanting, and spare axes stay too.
         */
        @Override
        boolean guardarse(ItemStack st) { return esBrote(st) || st.getItem() instanceof AxeItem; }

        @Override
        boolean listo() {
            // Only an axe in the main hand counts; one in the backpack does not.
            if (contratado.getMainHandItem().getItem() instanceof AxeItem) return true;
            // The owner is told at most once every 40 failed checks.
            if (--avisoHacha <= 0 && contratado.duenoOnline() instanceof ServerPlayer d) {
                avisoHacha = 40;
                d.displayClientMessage(Msg.error("⚑ " + contratado.nombre()
                        + " necesita un hacha para talar. Dásela (clic derecho o en su Equipo)."), false);
            }
            return false;
        }

        /**
         * Any block in the logs tag, including stripped and other variants in that tag.
         */
        static boolean esTronco(BlockState s) { return s.is(net.minecraft.tags.BlockTags.LOGS); }

        @Override
        BlockPos buscar(ServerLevel l) {
            // Primero lo que haya tirado en el área: brotes, troncos, palos y manzanas.
            for (net.minecraft.world.entity.item.ItemEntity e : l.getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class,
                    new AABB(Vec3.atLowerCornerOf(area(R, 3, 6)[0]),
                            Vec3.atLowerCornerOf(area(R, 3, 6)[1]).add(1, 1, 1)), Entity::isAlive)) {
                // Loose saplings, logs, sticks and apples come first. The item's position becomes
                // the target, and `trabajar` then sweeps items within 3 blocks.
                ItemStack st = e.getItem();
                if (esBrote(st) || st.is(ItemTags.LOGS) || st.is(net.minecraft.world.item.Items.STICK)
                        || st.is(net.minecraft.world.item.Items.APPLE))
                    return e.blockPosition();
            }
            // Otherwise the nearest trunk base: a log standing on a dirt-tag block, with natural
            // leaves at its top and on workable land.
            BlockPos mejor = null;
            double dmin = Double.MAX_VALUE;
            BlockPos[] ar = area(R, 3, 6);
            for (BlockPos p : BlockPos.betweenClosed(ar[0], ar[1])) {
                if (!esTronco(l.getBlockState(p))) continue;
                // Only the lowest log of a trunk qualifies, since higher logs stand on logs.
                if (!l.getBlockState(p.below()).is(net.minecraft.tags.BlockTags.DIRT)) continue;
                double d = p.distSqr(contratado.blockPosition());
                // The cheap distance test runs first, so the leaf search only happens for closer
                // candidates.
                if (d < dmin && natural(l, p) && puedeTrabajar(contratado, p)) {
                    dmin = d;
                    mejor = p.immutable();
                }
            }
            return mejor;
        }

        /** Hay hojas naturales pegadas a la copa. */
        static boolean natural(ServerLevel l, BlockPos base) {
            // Climbs at most 24 logs to find the crown.
            BlockPos top = base;
            for (int i = 0; i < 24 && esTronco(l.getBlockState(top.above())); top = top.above(), i++);
            // Looks in a 7×6×7 box around the top log, from 2 below to 3 above. For example, a
            // 5-log trunk from y=64 has its top at 68 and is checked from y 66 to 71.
            for (BlockPos q : BlockPos.betweenClosed(top.offset(-3, -2, -3), top.offset(3, 3, 3))) {
                BlockState s = l.getBlockState(q);
                // Only leaves with `PERSISTENT` false count, which leaves out leaves placed by
                // players.
                if (s.getBlock() instanceof net.minecraft.world.level.block.LeavesBlock
                        && !s.getValue(net.minecraft.world.level.block.LeavesBlock.PERSISTENT))
                    return true;
            }
            return false;
        }

        /**
         * State machine with one step per tick. It waits out `esperaFin`, chops one queued log
         * every 7 ticks, or builds the queue on first contact. Returning false keeps `CampoGoal`
         * calling it on the same target.
         */
        @Override
        boolean trabajar(ServerLevel l, BlockPos p) {
            // Replantar tras el último tronco.
            if (esperaFin > 0) {
                // The 30-tick wait lets drops from the upper logs fall before they are swept in a
                // 7-block radius.
                if (--esperaFin > 0) return false;
                recoger(l, 7);
                // `p` is the original trunk base, now air, where the sapling goes.
                replantar(l, p);
                return true;
            }
            if (!cola.isEmpty()) {
                // `golpe` is 0 right after `armarCola`, so the first chop is immediate.
                if (--golpe > 0) return false;
                golpe = 7;
                ItemStack hacha = contratado.getMainHandItem();
                // If the axe broke or was taken mid-tree, the rest of the tree is abandoned and
                // the target ends.
                if (!(hacha.getItem() instanceof AxeItem)) {
                    cola.clear();
                    return true;
                }
                // The list is sorted by rising Y, so the highest log is cut first and nothing is
                // left floating above a cut.
                BlockPos t = cola.pollLast(); // primero la copa
                // Logs already gone are skipped without a swing or any axe wear.
                if (esTronco(l.getBlockState(t))) {
                    contratado.swing(InteractionHand.MAIN_HAND);
                    l.destroyBlock(t, true, contratado);
                    // Each log costs one point of durability, so the axe can break mid-tree and
                    // the check above will catch it.
                    hacha.hurtAndBreak(1, contratado, EquipmentSlot.MAINHAND);
                }
                // Starts the replant wait after the last log.
                if (cola.isEmpty()) esperaFin = 30;
                return false;
            }
            // A log target starts a felling and returns false, so the next ticks chop from the
            // queue.
            if (esTronco(l.getBlockState(p))) { // talar el árbol entero, de arriba hacia abajo
                armarCola(l, p);
                return false;
            }
            // An item target: sweep and finish.
            recoger(l, 3);
            return true;
        }

        /** Los troncos conectados (vecinos a la misma altura y encima, ±6 en X/Z), ordenados por
         * altura; se talan desde arriba. */
        void armarCola(ServerLevel l, BlockPos base) {
            // `vistos` also records non-log positions so each block is tested once.
            java.util.Set<BlockPos> vistos = new java.util.HashSet<>();
            ArrayDeque<BlockPos> abiertos = new ArrayDeque<>();
            abiertos.add(base);
            vistos.add(base);
            java.util.List<BlockPos> troncos = new java.util.ArrayList<>();
            // Breadth-first search, capped at 96 logs.
            while (!abiertos.isEmpty() && troncos.size() < 96) {
                BlockPos q = abiertos.poll();
                troncos.add(q);
                // Neighbours are taken only at the same height and one above, never below, in a
                // 3×2×3 box around each log.
                for (BlockPos v : BlockPos.betweenClosed(q.offset(-1, 0, -1), q.offset(1, 1, 1))) {
                    BlockPos w = v.immutable();
                    // Logs more than 6 blocks from the base in X or Z are ignored, which keeps a
                    // neighbouring tree out.
                    if (vistos.contains(w) || Math.abs(w.getX() - base.getX()) > 6
                            || Math.abs(w.getZ() - base.getZ()) > 6) continue;
                    vistos.add(w);
                    if (esTronco(l.getBlockState(w))) abiertos.add(w);
                }
            }
            // Rising Y order, so `pollLast` yields the crown first. For example a straight 5-log
            // trunk from y=64 is cut from 68 down to 64.
            troncos.sort(java.util.Comparator.comparingInt(Vec3i::getY));
            cola.addAll(troncos);
            // The next `trabajar` call chops at once.
            golpe = 0;
        }

        /**
         * Planting needs the base to be air and a dirt-tag block under it.
         */
        void replantar(ServerLevel l, BlockPos p) {
            if (!l.getBlockState(p).isAir() || !l.getBlockState(p.below())
                    .is(net.minecraft.tags.BlockTags.DIRT)) return;
            // Tries saplings in slot order until one can survive at the spot; with none, nothing
            // is planted.
            for (int i = 0; i < contratado.mochila.getContainerSize(); i++) {
                ItemStack st = contratado.mochila.getItem(i);
                if (esBrote(st) && st.getItem() instanceof BlockItem bi) {
                    BlockState s = bi.getBlock().defaultBlockState();
                    if (!s.canSurvive(l, p)) continue;
                    l.setBlock(p, s, 3);
                    l.playSound(null, p, SoundEvents.GRASS_PLACE, SoundSource.BLOCKS, 0.7f, 1.0f);
                    st.shrink(1);
                    contratado.mochila.setChanged();
                    return;
                }
            }
        }

        /**
         * Clearing the queue and the replant wait means an interrupted felling is not resumed; the
         * next activation searches again.
         */
        @Override
        public void stop() {
            super.stop();
            cola.clear();
            esperaFin = 0;
        }
    }

    /** VIGÍA: de guardia, mira alrededor y cada 2 s revisa su entorno; si ve una horda, bandidos o
     * intrusos, avisa al dueño y al clan cercano. */
    static class VigiaGoal extends Goal {
        /**
         * `R` is the horizontal scan radius. `ESPERA` is the minimum game-time gap between two
         * alerts of the same kind.
         */
        static final int R = 64, ESPERA = 900; // ~45 s por tipo de amenaza
        final Contratado contratado;
        /**
         * Game time until which each alert kind stays silent, so each kind has its own cooldown.
         */
        long hordaHasta, bandidosHasta, jugadoresHasta;
        /**
         * Countdown to the next random head turn.
         */
        int mirar;

        /**
         * Only the LOOK flag, so the lookout can still be moved by other goals while on watch.
         */
        VigiaGoal(Contratado contratado) {
            this.contratado = contratado;
            setFlags(EnumSet.of(Flag.LOOK));
        }

        /**
         * No `canContinueToUse` override, so the goal runs as long as these conditions hold, in
         * combat too.
         */
        @Override
        public boolean canUse() {
            return contratado.oficio() == VIGIA && !contratado.herido() && contratado.orden == 1;
        }

        @Override
        public void tick() {
            // Gira la cabeza de vez en cuando, para parecer que observa.
            if (--mirar <= 0) {
                // A new look every 40–79 ticks.
                mirar = 40 + contratado.getRandom().nextInt(40);
                double a = contratado.getRandom().nextDouble() * Math.PI * 2;
                // Looks at a point 10 blocks away at a random angle, slightly above eye level.
                contratado.getLookControl().setLookAt(contratado.getX() + Math.cos(a) * 10,
                        contratado.getEyeY() + 1, contratado.getZ() + Math.sin(a) * 10);
            }
            // Scans every 40 ticks of the worker's own age, on the server only.
            if (contratado.tickCount % 40 > 1 || !(contratado.level() instanceof ServerLevel l)) return;
            // Nothing is reported while the lookout stands in a protected refuge.
            if (Zonas.esRefugioProtegido(contratado.getX(), contratado.getZ())) return;
            long ahora = l.getGameTime();
            // The box reaches 64 blocks horizontally and 24 vertically.
            AABB caja = contratado.getBoundingBox().inflate(R, 24, R);
            // Bandits are left out of the monster count so they get their own alert.
            java.util.List<LivingEntity> monstruos = l.getEntitiesOfClass(LivingEntity.class, caja,
                    e -> e.isAlive() && e instanceof Enemy && !(e instanceof Bandido));
            java.util.List<Bandido> bandidos = l.getEntitiesOfClass(Bandido.class, caja, LivingEntity::isAlive);
            // Intruders are non-creative, non-spectator players whom the owner's side does not
            // count as allies.
            java.util.List<Player> enemigos = l.getEntitiesOfClass(Player.class, caja,
                    p -> p.isAlive() && !p.isCreative() && !p.isSpectator()
                            && !Campamento.aliados(contratado.dueno, p.getUUID()));
            // Horda: seis monstruos o más.
            if (monstruos.size() >= 6 && ahora > hordaHasta) {
                // The cooldown starts only when an alert actually fires.
                hordaHasta = ahora + ESPERA;
                // A horde alert needs six or more monsters at once.
                alerta(l, "⚠ HORDA", monstruos.size() + " monstruos " + donde(monstruos), 0xFF7A3A, monstruos);
            }
            // A single bandit is enough.
            if (!bandidos.isEmpty() && ahora > bandidosHasta) {
                bandidosHasta = ahora + ESPERA;
                alerta(l, "⚠ BANDIDOS",
                        bandidos.size() + " bandido" + (bandidos.size() > 1 ? "s " : " ") + donde(bandidos),
                        0xFF5A5A, bandidos);
            }
            // Any intruder triggers it.
            if (!enemigos.isEmpty() && ahora > jugadoresHasta) {
                jugadoresHasta = ahora + ESPERA;
                // Names at most three intruders.
                String nombres = enemigos.stream().limit(3).map(p -> p.getGameProfile().getName())
                        .collect(java.util.stream.Collectors.joining(", "));
                alerta(l, "⚠ INTRUSOS", nombres + " " + donde(enemigos), 0xFFC267, enemigos);
            }
        }

        /** «al norte, a 30 m»: el rumbo del más cercano respecto al vigía. */
        String donde(java.util.List<? extends LivingEntity> es) {
            // Uses the nearest entity, so the list must not be empty; each caller only passes
            // lists it has checked.
            LivingEntity c = es.get(0);
            for (LivingEntity e : es)
                if (contratado.distanceToSqr(e) < contratado.distanceToSqr(c)) c = e;
            // Horizontal offsets only; height is ignored for both direction and distance.
            double dx = c.getX() - contratado.getX(), dz = c.getZ() - contratado.getZ();
            // `atan2(-dx, dz)` divided into 45° sectors and wrapped with `floorMod`. North (dx=0,
            // dz=-30) gives index 4 and "al norte, a 30 m". East (dx=30, dz=0) gives -2, wrapped
            // to 6, "al este".
            String[] rumbos = {"al sur", "al suroeste", "al oeste", "al noroeste", "al norte",
                    "al noreste", "al este", "al sureste"};
            // Minecraft: -Z es el norte.
            int i = Math.floorMod((int) Math.round(Math.atan2(-dx, dz) / (Math.PI / 4)), 8);
            // The distance is truncated to whole blocks.
            return rumbos[i] + ", a " + (int) Math.sqrt(dx * dx + dz * dz) + " m";
        }

        /**
         * Marks every listed entity with Glowing for 200 ticks, without particles or an icon. It
         * rings a loud bell at the lookout and sends one notice.
         */
        void alerta(ServerLevel l, String titulo, String texto, int color, java.util.List<? extends LivingEntity> marcados) {
            // Los marca con un contorno brillante durante 10 s.
            for (LivingEntity e : marcados)
                e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false));
            l.playSound(null, contratado.blockPosition(), SoundEvents.BELL_BLOCK,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 2.5f, 1f);
            // The notice is built once and sent to every recipient.
            com.google.gson.JsonObject aviso = Avisos.aviso("minecraft:spyglass", titulo,
                    contratado.nombre() + ": " + texto + ".", color, null, null, 8);
            // `ya` makes sure each player gets the notice at most once.
            java.util.Set<java.util.UUID> ya = new java.util.HashSet<>();
            // The owner gets it anywhere on the server. Allied players get it only in the same
            // level and within 160 blocks of the lookout.
            for (ServerPlayer p : l.getServer().getPlayerList().getPlayers()) {
                boolean dueno = p.getUUID().equals(contratado.dueno);
                boolean clanCerca = p.level() == l && p.distanceToSqr(contratado) < 160 * 160
                        && Campamento.aliados(contratado.dueno, p.getUUID());
                if ((dueno || clanCerca) && ya.add(p.getUUID()))
                    Avisos.enviar(p, aviso);
            }
        }
    }

    /** MINERO: con zona (Z1-Z2) la barre por capas, de arriba abajo, dejando un escalón en el borde
     * de cada capa; sin zona cava una escalera hacia abajo y luego una galería. La veta de mineral
     * que encuentra se cava aparte, en seguida. */
    static class MineroGoal extends CampoGoal {
        /**
         * Ore positions queued by `buscarVeta`; they take priority over the normal digging order.
         */
        final ArrayDeque<BlockPos> veta = new ArrayDeque<>();
        /**
         * Block currently being cracked; `progreso` and `total` belong to it and restart when the
         * target changes.
         */
        BlockPos rompiendo;
        int progreso, total, avisoPico;

        /**
         * The miner has two modes: quarry when a zone is set, otherwise the staircase and gallery
         * kept in `contratado.mina`.
         */
        MineroGoal(Contratado contratado) { super(contratado, MINERO); }

        /**
         * Torches and pickaxes stay in the backpack, so lighting and spare tools are never
         * unloaded.
         */
        @Override
        boolean guardarse(ItemStack st) {
            return st.is(Items.TORCH) || st.is(ItemTags.PICKAXES);
        }

        @Override
        boolean listo() {
            // A finished mine keeps the miner idle until its `Mina` is reset.
            if (contratado.mina.terminada) return false; // la mina acabó: lo deja quieto
            // Only a pickaxe in the main hand counts; the owner is warned at most once per 40
            // failed checks.
            if (contratado.getMainHandItem().is(ItemTags.PICKAXES)) return true;
            if (--avisoPico <= 0 && contratado.duenoOnline() instanceof ServerPlayer d) {
                avisoPico = 40;
                d.displayClientMessage(Msg.error("⚑ " + contratado.nombre()
                        + " necesita un pico para cavar. Dáselo (clic derecho o en su Equipo)."), false);
            }
            return false;
        }

        /** El bloque es una mena (etiqueta común de menas). */
        static boolean mineral(BlockState s) { return s.is(net.neoforged.neoforge.common.Tags.Blocks.ORES); }

        /**
         * Maps a block's registry path to a filter key by substring, checked in this order. For
         * example "deepslate_iron_ore" gives "hierro"; anything unmatched is "otros".
         */
        static String claveMineral(BlockState s) {
            String id = BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
            // Only the path is read, so ores from other namespaces with these words map the same
            // way.
            if (id.contains("coal")) return "carbon";
            if (id.contains("copper")) return "cobre";
            if (id.contains("iron")) return "hierro";
            if (id.contains("gold")) return "oro";
            if (id.contains("redstone")) return "redstone";
            if (id.contains("lapis")) return "lapis";
            if (id.contains("diamond")) return "diamante";
            if (id.contains("emerald")) return "esmeralda";
            return "otros";
        }

        /**
         * An empty filter means every ore is wanted.
         */
        boolean loQuiere(BlockState s) {
            return contratado.filtro.isEmpty() || contratado.filtro.contains(claveMineral(s));
        }

        /** Cuántos bloques (tierra, piedra) lleva para tapar huecos. */
        int bloquesEnMochila() {
            // Counts every block item, so torches and saplings in the backpack also count toward
            // the 16-block stock.
            int c = 0;
            for (int i = 0; i < contratado.mochila.getContainerSize(); i++)
                if (contratado.mochila.getItem(i).getItem() instanceof net.minecraft.world.item.BlockItem)
                    c += contratado.mochila.getItem(i).getCount();
            return c;
        }

        // ----- CANTERA: la zona se barre por capas -----
        boolean cantera() { return contratado.zonaA != null && contratado.zonaB != null; }

        /** El perímetro de la zona (X-Z), en orden, para los escalones. */
        List<int[]> borde() {
            // Walks the perimeter once, with each corner listed once. For x 0..2 and z 0..1 that
            // is (0,0),(1,0),(2,0),(2,1),(1,1),(0,1): six columns. A single-column zone yields one
            // entry.
            int x0 = Math.min(contratado.zonaA.getX(), contratado.zonaB.getX()),
                    x1 = Math.max(contratado.zonaA.getX(), contratado.zonaB.getX());
            int z0 = Math.min(contratado.zonaA.getZ(), contratado.zonaB.getZ()),
                    z1 = Math.max(contratado.zonaA.getZ(), contratado.zonaB.getZ());
            List<int[]> b = new ArrayList<>();
            for (int x = x0; x <= x1; x++) b.add(new int[]{x, z0});
            for (int z = z0 + 1; z <= z1; z++) b.add(new int[]{x1, z});
            for (int x = x1 - 1; x >= x0; x--) b.add(new int[]{x, z1});
            for (int z = z1 - 1; z > z0; z--) b.add(new int[]{x0, z});
            return b;
        }

        /** ¿Esta columna, en esta capa, es un escalón que se deja? El escalón avanza una posición
         * por el borde en cada capa. */
        boolean escalon(int x, int y, int z, List<int[]> borde, int tope) {
            // Only perimeter columns can be kept, and interior columns are always dug. At layer
            // `y`, perimeter index `i` is kept when `tope-1-y-i` is a multiple of the perimeter
            // length. With 6 columns and tope 70, y=69 keeps index 0, y=68 keeps 1 and y=67 keeps
            // 2, so the kept column shifts one step per layer and forms a spiral ramp.
            for (int i = 0; i < borde.size(); i++)
                if (borde.get(i)[0] == x && borde.get(i)[1] == z)
                    return Math.floorMod(tope - 1 - y - i, borde.size()) == 0;
            return false;
        }

        /** El bloque a tirar de la capa más alta que aún tenga algo, sin contar los escalones. */
        BlockPos buscarCantera(ServerLevel l) {
            // Zone bounds are read afresh every call, so moving a corner takes effect on the next
            // search.
            int x0 = Math.min(contratado.zonaA.getX(), contratado.zonaB.getX()),
                    x1 = Math.max(contratado.zonaA.getX(), contratado.zonaB.getX());
            int z0 = Math.min(contratado.zonaA.getZ(), contratado.zonaB.getZ()),
                    z1 = Math.max(contratado.zonaA.getZ(), contratado.zonaB.getZ());
            // The bottom never goes lower than 5 blocks above the world's minimum build height.
            int tope = Math.max(contratado.zonaA.getY(), contratado.zonaB.getY()),
                    fondo = Math.max(Math.min(contratado.zonaA.getY(), contratado.zonaB.getY()),
                            l.getMinBuildHeight() + 5);
            // The perimeter is built once per call and passed to every `escalon` test.
            List<int[]> borde = borde();
            // An unset layer, or one above a lowered zone top, restarts from the top.
            if (contratado.mina.capa == Integer.MIN_VALUE || contratado.mina.capa > tope)
                contratado.mina.capa = tope;
            // At most 6 layers are scanned per call, to bound the work of one search. An
            // unfinished scan returns null and the next attempt continues from the saved layer.
            for (int vueltas = 0; vueltas < 6 && contratado.mina.capa >= fondo; vueltas++) {
                BlockPos mejor = null;
                double dmin = Double.MAX_VALUE;
                int y = contratado.mina.capa;
                for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                    if (escalon(x, y, z, borde, tope)) continue; // la columna se queda
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState s = l.getBlockState(p);
                    // Air and fluids are skipped; a layer counts as clean when only these, kept
                    // columns or unbreakable blocks remain.
                    if (s.isAir() || !s.getFluidState().isEmpty()) continue;
                    // Blocks next to liquid are never opened, so the pit does not flood.
                    if (!puedeRomper(l, p) || hayLiquido(l, p)) continue;
                    // Nearest to the worker within the current layer.
                    double d = p.distSqr(contratado.blockPosition());
                    if (d < dmin) { dmin = d; mejor = p; }
                }
                if (mejor != null) return mejor;
                // The layer is saved in `mina`, so progress survives restarts through `guardar`.
                contratado.mina.capa--; // la capa quedó limpia: bajar
            }
            // The mine is finished only once the layer passes the bottom, not when the 6-layer
            // budget runs out.
            if (contratado.mina.capa < fondo) terminar(l); // ya no había qué tirar
            return null;
        }

        /**
         * Order: a pending ore vein, then the quarry if a zone is set, then the staircase or
         * gallery.
         */
        @Override
        BlockPos buscar(ServerLevel l) {
            // Primero la veta pendiente.
            while (!veta.isEmpty()) {
                // Vein entries that were mined, filtered out or became unbreakable are dropped
                // until a valid one is found.
                BlockPos v = veta.peek();
                if (mineral(l.getBlockState(v)) && loQuiere(l.getBlockState(v)) && puedeRomper(l, v))
                    return v;
                veta.poll();
            }
            if (cantera()) return buscarCantera(l);
            // Up to 400 slices per call are walked over. Open slices are marked done here, so
            // tunnels through caves advance quickly.
            for (int intentos = 0; intentos < 400 && !contratado.mina.terminada; intentos++) {
                BlockPos c = contratado.mina.siguiente(contratado.guardia);
                // `siguiente` returns null at the end of the gallery, which finishes the mine.
                if (c == null) { terminar(l); return null; }
                BlockState s = l.getBlockState(c);
                // A block is solid if it is not air and either cannot be replaced or holds fluid;
                // grass or snow layers count as open.
                if (!s.isAir() && (!s.canBeReplaced() || !s.getFluidState().isEmpty())) {
                    if (puedeRomper(l, c) && !hayLiquido(l, c)) return c;
                    // A slice that cannot be broken, or touches liquid, switches from staircase to
                    // gallery or turns the gallery.
                    contratado.mina.bloqueado(); // no sigue: reorientarse
                } else avanzar(l, c); // ya abierto: darlo por hecho
            }
            return null;
        }

        /**
         * Refuses unbreakable blocks (negative hardness), any block with a block entity, and
         * blocks on land the worker may not touch.
         */
        boolean puedeRomper(ServerLevel l, BlockPos p) {
            BlockState s = l.getBlockState(p);
            if (s.getDestroySpeed(l, p) < 0 || l.getBlockEntity(p) != null
                    || !puedeTrabajar(contratado, p)) return false;
            // Blocks that need a tool for drops are only broken with a pickaxe that counts as
            // correct for them, so no block is destroyed without its drop.
            ItemStack pico = contratado.getMainHandItem();
            // Si el bloque pide herramienta, solo con la correcta.
            return !s.requiresCorrectToolForDrops() || pico.isCorrectToolForDrops(s);
        }

        /** No picar bloques con agua/lava pegada: inundaría la mina. */
        static boolean hayLiquido(ServerLevel l, BlockPos p) {
            // Checks all six neighbours for any fluid, source or flowing.
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values())
                if (!l.getFluidState(p.relative(d)).isEmpty()) return true;
            return false;
        }

        /**
         * Cracks a block over several ticks and returns true once it is broken, skipped or gone.
         */
        @Override
        boolean trabajar(ServerLevel l, BlockPos p) {
            ItemStack pico = contratado.getMainHandItem();
            // A missing pickaxe ends the target; `listo` blocks the next start.
            if (!pico.is(ItemTags.PICKAXES)) return true;
            BlockState s = l.getBlockState(p);
            // A block already gone counts as done. A vein block leaves the queue; otherwise, in
            // staircase mode, the mine moves one slice forward.
            if (s.isAir()) {
                if (!veta.isEmpty() && veta.peek().equals(p)) veta.poll();
                else if (!cantera()) avanzar(l, p);
                return true;
            }

            // Una pasada de picada: progreso según la dureza del bloque y la velocidad del pico.
            if (!p.equals(rompiendo)) {
                // Work time is set once per block: hardness × 30 ÷ tool speed, at least 1, clamped
                // to 4–80 ticks. Stone (1.5) with an iron pickaxe (6) takes round(7.5) = 8 ticks;
                // obsidian hits the 80 cap.
                rompiendo = p;
                progreso = 0;
                float vel = Math.max(1f, pico.getDestroySpeed(s));
                total = Math.max(4, Math.min(80, Math.round(s.getDestroySpeed(l, p) * 30 / vel)));
            }
            // The block is hit every tick; the swing and hit sound come every 5 ticks.
            progreso++;
            if (progreso % 5 == 0) {
                contratado.swing(InteractionHand.MAIN_HAND);
                l.playSound(null, p, s.getSoundType().getHitSound(), SoundSource.BLOCKS, 0.5f, 0.8f);
            }
            // Crack stage 0–9 scales with progress, so halfway (4 of 8) shows stage 5; the entity
            // id keys the overlay.
            l.destroyBlockProgress(contratado.getId(), p, Math.min(9, progreso * 10 / total));
            if (progreso < total) return false;
            // Stage -1 clears the overlay before breaking.
            l.destroyBlockProgress(contratado.getId(), p, -1);
            // Menas: soltar si las quiere; lo demás, si guarda piedra o lleva menos de 16 bloques.
            boolean soltar = mineral(s) ? loQuiere(s) : (contratado.guardarPiedra || bloquesEnMochila() < 16);
            // Ores drop only if wanted. Other blocks drop while the backpack holds under 16 block
            // items or the worker is set to keep stone, keeping a stock for filling floors.
            // Otherwise the block just vanishes.
            l.destroyBlock(p, soltar, contratado);
            // One durability point per block.
            pico.hurtAndBreak(1, contratado, EquipmentSlot.MAINHAND);
            rompiendo = null;
            // A mined vein block is removed from the queue and does not move the mine forward. Any
            // other block in staircase mode completes the current slice.
            if (!veta.isEmpty() && veta.peek().equals(p)) veta.poll();
            else if (!cantera()) avanzar(l, p);
            // Apuntar el mineral pegado.
            buscarVeta(l, p);
            // Every broken block queues the ore touching it, so veins are followed right away.
            return true;
        }

        /** Da por hecho el bloque actual de la mina: rellena el piso si no es firme y tiene bloques,
         * y cada 8 pasos deja una antorcha. */
        void avanzar(ServerLevel l, BlockPos c) {
            // The floor is read before `hecho`, which may move `k`/`t` to the next step, so it
            // belongs to the slice just finished.
            BlockPos piso = contratado.mina.pisoDe(contratado.guardia);
            contratado.mina.hecho();
            // Null only when the worker has no guard point.
            if (piso == null) return;
            // A floor without a sturdy top face is filled with the first full-cube block item, and
            // only if the floor block is replaceable.
            if (!l.getBlockState(piso).isFaceSturdy(l, piso, net.minecraft.core.Direction.UP)) {
                for (int i = 0; i < contratado.mochila.getContainerSize(); i++) {
                    ItemStack st = contratado.mochila.getItem(i);
                    if (st.getItem() instanceof net.minecraft.world.item.BlockItem bi
                            && bi.getBlock().defaultBlockState().isSolidRender(l, piso)
                            && l.getBlockState(piso).canBeReplaced()) {
                        l.setBlock(piso, bi.getBlock().defaultBlockState(), 3);
                        st.shrink(1);
                        break;
                    }
                }
            }
            // Antorcha cada 8 pasos, sobre el piso.
            if (contratado.mina.parte == 0 && contratado.mina.toca() % 8 == 0) {
                // The torch goes above the floor of the step just finished. After the third slice
                // of step 7, `k` becomes 8 and `parte` 0, which triggers it.
                BlockPos t = piso.above();
                // The spot must be air and able to hold a torch; the torch comes from the
                // backpack, and without one nothing is placed.
                if (l.getBlockState(t).isAir()
                        && net.minecraft.world.level.block.Blocks.TORCH.defaultBlockState()
                                .canSurvive(l, t))
                    for (int i = 0; i < contratado.mochila.getContainerSize(); i++)
                        if (contratado.mochila.getItem(i).is(net.minecraft.world.item.Items.TORCH)) {
                            l.setBlock(t, net.minecraft.world.level.block.Blocks.TORCH.defaultBlockState(), 3);
                            contratado.mochila.getItem(i).shrink(1);
                            break;
                        }
            }
        }

        /** Relleno por vecinos del mineral pegado a `desde`, a 5 bloques como mucho. */
        void buscarVeta(ServerLevel l, BlockPos desde) {
            // Breadth-first search over the six neighbours, expanding only through wanted ores.
            ArrayDeque<BlockPos> abiertos = new ArrayDeque<>();
            // `vistos` starts with the queued positions, so no ore is queued twice.
            java.util.Set<BlockPos> vistos = new java.util.HashSet<>(veta);
            abiertos.add(desde);
            // The queue stops growing at 16 entries.
            while (!abiertos.isEmpty() && veta.size() < 16) {
                BlockPos q = abiertos.poll();
                for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
                    BlockPos w = q.relative(d).immutable();
                    // Stays within 5 blocks of the broken block (squared distance 25).
                    if (!vistos.add(w) || w.distSqr(desde) > 25) continue;
                    // Ore touching liquid is not queued, the same rule as for normal digging.
                    if (mineral(l.getBlockState(w)) && loQuiere(l.getBlockState(w)) && !hayLiquido(l, w)) {
                        veta.add(w);
                        abiertos.add(w);
                    }
                }
            }
        }

        /** Mina acabada: la marca y avisa al dueño. */
        void terminar(ServerLevel l) {
            // Once set, `listo` keeps the miner idle; `reiniciar` clears it.
            contratado.mina.terminada = true;
            if (contratado.duenoOnline() instanceof ServerPlayer d)
                d.displayClientMessage(Msg.ok("⛏ " + contratado.nombre()
                        + " terminó su mina. Muévelo y vuelve a elegirle Minero para otra."), false);
        }

        @Override
        public void stop() {
            super.stop();
            // Removes the crack overlay of an unfinished block so it does not stay visible.
            if (rompiendo != null && contratado.level() instanceof ServerLevel l)
                l.destroyBlockProgress(contratado.getId(), rompiendo, -1);
            rompiendo = null;
        }
    }

    /** El estado de la mina de cada minero: sin zona, una escalera en diagonal hacia abajo y, al
     * fondo, una galería recta que gira al toparse con algo. */
    public static class Mina {
        /**
         * `dir` is a 2D direction value, so the default 2 is north. `k` counts staircase steps and
         * `t` gallery slices, both from 1. `parte` is the block within the current slice, and
         * `giros` counts gallery turns.
         */
        public int dir = 2, fase, k = 1, t = 1, parte, giros;      // fase: 0 escalera, -1 pasar a galería, 1 galería
        /**
         * `Integer.MIN_VALUE` means no layer chosen yet.
         */
        public int capa = Integer.MIN_VALUE;                       // cantera: la capa que se barre
        /**
         * Start of the current gallery leg; it moves at every turn.
         */
        public BlockPos inicioTunel;
        /**
         * Read by `listo` and `siguiente`; once true no more work is handed out.
         */
        public boolean terminada;

        /**
         * The staircase ends at Y -54 or after 120 steps, and a gallery leg runs at most 60
         * slices.
         */
        static final int FONDO = -54, MAX_ESCALONES = 120, LARGO_TUNEL = 60;

        Direction direccion() { return Direction.from2DDataValue(dir); }

        /**
         * Foot block of the current slice. On the staircase, step `k` lies `k` forward and `k`
         * down from the entrance, so entrance (0,64,0), north, k=3 gives (0,61,-3). In the gallery
         * it lies `t` forward from the leg start, at the same height.
         */
        BlockPos pie(BlockPos entrada) {
            if (fase == 0) return entrada.relative(direccion(), k).below(k);
            return inicioTunel.relative(direccion(), t);
        }

        /** El bloque a tirar ahora. */
        BlockPos siguiente(BlockPos entrada) {
            // A finished mine or a missing guard point gives nothing.
            if (terminada || entrada == null) return null;
            // Phase -1 is set by `bloqueado`. Going through phase 0 first lets `empezarTunel` run,
            // since it refuses when already in phase 1.
            if (fase == -1) { fase = 0; empezarTunel(entrada); }
            // The staircase turns into a gallery when the next step would be at or below Y -54 or
            // past 120 steps.
            if (fase == 0 && (entrada.getY() - k <= FONDO || k > MAX_ESCALONES)) empezarTunel(entrada);
            // The gallery stops after 60 slices; the null result makes the caller finish the mine.
            if (fase == 1 && t > LARGO_TUNEL) return null; // ha llegado: para callado
            BlockPos p = pie(entrada);
            // Slices are dug top-down: three blocks high on the staircase (foot+2, +1, +0) and two
            // in the gallery.
            return fase == 0 ? p.above(2 - parte) : p.above(1 - parte); // de arriba abajo hasta los pies
        }

        /** El suelo que pisa la franja (lugar de antorchas/relleno). */
        BlockPos pisoDe(BlockPos entrada) {
            // The block under the foot of the current slice, or null without an entrance.
            if (entrada == null) return null;
            return pie(entrada).below();
        }

        /**
         * Step count of the current phase; `avanzar` uses it to space torches.
         */
        int toca() { return fase == 0 ? k : t; }

        /**
         * Moves to the next block of the slice and, after 3 (staircase) or 2 (gallery) blocks, to
         * the next step or slice.
         */
        void hecho() {
            parte++;
            if (parte >= (fase == 0 ? 3 : 2)) {
                parte = 0;
                if (fase == 0) k++; else t++;
            }
        }

        /** Pasa a la galería, que arranca en el último escalón cavado. */
        void empezarTunel(BlockPos entrada) {
            // Only one switch is allowed; later calls in the gallery do nothing.
            if (fase == 1) return;
            // The gallery starts at the last dug step, `k-1`, clamped to 0. For example k=5 gives
            // the entrance 4 forward and 4 down.
            inicioTunel = entrada.relative(direccion(), Math.max(0, k - 1)).below(Math.max(0, k - 1));
            fase = 1;
            t = 1;
            parte = 0;
        }

        /** Bloqueado: en la escalera, pasa a la galería; en la galería, gira y, tras cuatro giros,
         * da la mina por terminada. */
        void bloqueado() {
            // Phase -1 postpones the switch to the next `siguiente` call.
            if (fase == 0) fase = -1;
            else {
                // The new leg starts from the last dug slice, `t-1`.
                inicioTunel = inicioTunel.relative(direccion(), t - 1); // desde lo ya cavado
                // Each turn adds 1 to the 2D direction value, which turns clockwise seen from
                // above (north to east, east to south).
                dir = (dir + 1) % 4;
                t = 1;
                parte = 0;
                // The fourth turn ends the mine.
                if (++giros > 3) terminada = true;
            }
        }

        /**
         * Stores every progress field; the gallery start only if set.
         */
        CompoundTag guardar() {
            CompoundTag c = new CompoundTag();
            c.putInt("Dir", dir);
            c.putInt("Fase", fase);
            c.putInt("K", k);
            c.putInt("T", t);
            c.putInt("Parte", parte);
            c.putInt("Giros", giros);
            c.putBoolean("Fin", terminada);
            c.putInt("Capa", capa);
            if (inicioTunel != null) c.putLong("Tunel", inicioTunel.asLong());
            return c;
        }

        /**
         * Missing keys read as 0 or false. `k` and `t` are clamped to at least 1, and a missing
         * layer means "not chosen".
         */
        void cargar(CompoundTag c) {
            dir = c.getInt("Dir");
            fase = c.getInt("Fase");
            k = Math.max(1, c.getInt("K"));
            t = Math.max(1, c.getInt("T"));
            parte = c.getInt("Parte");
            giros = c.getInt("Giros");
            terminada = c.getBoolean("Fin");
            capa = c.contains("Capa") ? c.getInt("Capa") : Integer.MIN_VALUE;
            // Without a saved gallery start the previous value is kept, not cleared.
            if (c.contains("Tunel")) inicioTunel = BlockPos.of(c.getLong("Tunel"));
        }

        /**
         * Starts a fresh mine in the given direction and sends the quarry back to its top layer.
         */
        void reiniciar(int direccion) {
            dir = direccion;
            fase = 0;
            k = 1;
            t = 1;
            parte = 0;
            giros = 0;
            terminada = false;
            inicioTunel = null;
            capa = Integer.MIN_VALUE; // la cantera vuelve a la capa de arriba
        }
    }

    /** ARMERO: fabrica munición. Si alguna bala de algún arma del grupo está bajo de 64 y tiene la
     * receta, la hace con los materiales del depósito del puesto. */
    static class ArmeroGoal extends Goal {
        /**
         * One batch at a time: `municion` and `tipo` are chosen in `canUse`, and `tick` clears
         * `municion` after 200 ticks of work to end the goal.
         */
        final Contratado contratado;
        /**
         * `espera` spaces checks 100 calls apart, `progreso` counts work ticks at the post, and
         * `avisoFalta` throttles the materials message.
         */
        int espera, progreso, avisoFalta;
        net.minecraft.resources.ResourceLocation municion;
        String tipo;

        /**
         * MOVE and LOOK flags keep other movement goals from running while it walks to the post
         * and works there.
         */
        ArmeroGoal(Contratado contratado) {
            this.contratado = contratado;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * Null when there is no post or the block there is not a post.
         */
        PuestoBE puesto() {
            return contratado.puesto != null
                    && contratado.level().getBlockEntity(contratado.puesto) instanceof PuestoBE be ? be : null;
        }

        @Override
        public boolean canUse() {
            // Checks are spaced 100 calls apart and need the post to exist.
            if (contratado.oficio() != ARMERO || contratado.herido() || contratado.getTarget() != null
                    || --espera > 0) return false;
            espera = 100;
            PuestoBE be = puesto();
            if (be == null) return false;
            // In insertion order, the first ammo type with fewer than 64 rounds in the deposit
            // decides this round.
            Map<net.minecraft.resources.ResourceLocation, String> pedidos = pedidos(be);
            for (Map.Entry<net.minecraft.resources.ResourceLocation, String> e : pedidos.entrySet()) {
                // Only ammo in the deposit counts, not what the workers or the owner carry.
                if (contarMunicion(be.deposito, e.getKey()) >= 64) continue;
                // A type with missing materials triggers the warning and ends the round, so later
                // types are not tried until the next check.
                String falta = falta(be.deposito, e.getValue());
                if (falta == null) {
                    municion = e.getKey();
                    tipo = e.getValue();
                    progreso = 0;
                    return true;
                }
                // Avisa al dueño de lo que le falta.
                if (--avisoFalta <= 0 && contratado.duenoOnline() instanceof ServerPlayer d) {
                    // The warning repeats at most every 6 failed checks.
                    avisoFalta = 6; // ~30 s: un aviso, no un goteo
                    d.displayClientMessage(Msg.error("⚒ " + contratado.nombre() + " necesita "
                            + falta + " en el depósito del Puesto para hacer munición."), false);
                }
                return false;
            }
            return false;
        }

        /** Munición de las armas del grupo (contratados del dueño, el dueño y el depósito del
         * puesto), con el tipo de arma de su ficha. */
        Map<net.minecraft.resources.ResourceLocation, String> pedidos(PuestoBE be) {
            // Insertion order makes the workers' guns come first, then the owner's, then guns
            // stored in the deposit.
            Map<net.minecraft.resources.ResourceLocation, String> m = new LinkedHashMap<>();
            List<ItemStack> armas = new ArrayList<>();
            // Every worker with the same owner within 128 blocks, this armorer included,
            // contributes its main-hand item.
            for (Contratado c : contratado.level().getEntitiesOfClass(Contratado.class,
                    contratado.getBoundingBox().inflate(128),
                    x -> Objects.equals(x.dueno, contratado.dueno)))
                armas.add(c.getMainHandItem());
            if (contratado.duenoOnline() instanceof Player d) armas.add(d.getMainHandItem());
            // Every deposit slot is offered, but non-guns are skipped below.
            for (int i = 0; i < be.deposito.getContainerSize(); i++) armas.add(be.deposito.getItem(i));
            for (ItemStack a : armas) {
                IGun g = IGun.getIGunOrNull(a);
                if (g == null) continue;
                // `putIfAbsent` means that when two gun types share an ammo, the first gun's type
                // picks the recipe.
                TimelessAPI.getCommonGunIndex(g.getGunId(a)).ifPresent(i -> m.putIfAbsent(
                        i.getGunData().getAmmoId(), i.getType()));
            }
            return m;
        }

        /**
         * Counts stacks whose ammo id matches, whatever their other data.
         */
        static int contarMunicion(net.minecraft.world.Container c, net.minecraft.resources.ResourceLocation id) {
            int cuenta = 0;
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack st = c.getItem(i);
                IAmmo a = IAmmo.getIAmmoOrNull(st);
                // Non-ammo stacks give a null `IAmmo` and are skipped.
                if (a != null && id.equals(a.getAmmoId(st))) cuenta += st.getCount();
            }
            return cuenta;
        }

        /** El coste de cada tanda según el tipo de arma. */
        static Object[][] receta(String tipo) {
            // {material(Item) | null, cantidad}; material null = balas producidas.
            return switch (tipo) {
                // Each row is {item, count}; the row with a null item gives the output. Pistol and
                // SMG: 1 gunpowder + 1 copper ingot make 12 rounds.
                case "pistol", "smg" -> new Object[][]{{Items.GUNPOWDER, 1}, {Items.COPPER_INGOT, 1}, {null, 12}};
                // Rifle and MG: 2 gunpowder, 1 copper ingot and 2 iron nuggets make 10 rounds.
                case "rifle", "mg" -> new Object[][]{{Items.GUNPOWDER, 2}, {Items.COPPER_INGOT, 1}, {Items.IRON_NUGGET, 2}, {null, 10}};
                // Shotgun: 1 gunpowder, 1 paper and 3 iron nuggets make 6 shells.
                case "shotgun" -> new Object[][]{{Items.GUNPOWDER, 1}, {Items.PAPER, 1}, {Items.IRON_NUGGET, 3}, {null, 6}};
                // Any other type: 3 gunpowder, 2 copper ingots and 1 iron ingot make 5 rounds.
                default -> new Object[][]{{Items.GUNPOWDER, 3}, {Items.COPPER_INGOT, 2}, {Items.IRON_INGOT, 1}, {null, 5}};
            };
        }

        /** Qué materiales le faltan para fabricar de este tipo, o null si puede. */
        static String falta(net.minecraft.world.Container c, String tipo) {
            // Totals are per container across all slots. Each shortfall is listed with the full
            // required count and the lowercased item name, for example "2 gunpowder".
            List<String> f = new ArrayList<>();
            for (Object[] r : receta(tipo))
                if (r[0] != null && c.countItem((Item) r[0]) < (int) r[1])
                    f.add(r[1] + " " + ((Item) r[0]).getDescription().getString().toLowerCase());
            // Null means all materials are present.
            return f.isEmpty() ? null : String.join(", ", f);
        }

        /**
         * Runs until `tick` clears `municion` or the worker is hurt, fights, changes job or loses
         * its post.
         */
        @Override
        public boolean canContinueToUse() {
            return municion != null && contratado.oficio() == ARMERO && !contratado.herido()
                    && contratado.getTarget() == null && puesto() != null;
        }

        @Override
        public void tick() {
            // Non-null, because `canContinueToUse` requires the post.
            BlockPos p = contratado.puesto;
            contratado.getLookControl().setLookAt(p.getX() + .5, p.getY() + 1, p.getZ() + .5);
            // Work happens within 3 blocks of the post (9 squared); the path is only re-issued
            // when navigation is idle.
            if (contratado.position().distanceToSqr(p.getX() + .5, p.getY(), p.getZ() + .5) > 9) {
                if (contratado.getNavigation().isDone())
                    contratado.getNavigation().moveTo(p.getX() + .5, p.getY() + 1, p.getZ() + .5, 0.9);
                return;
            }
            contratado.getNavigation().stop();
            // Progress only grows while at the post, so walking time does not count toward the 200
            // ticks.
            progreso++;
            if (progreso % 10 == 0) contratado.swing(InteractionHand.MAIN_HAND);
            if (progreso % 40 == 0) contratado.playSound(SoundEvents.SMITHING_TABLE_USE, 0.7f, 1.1f);
            if (progreso < 200) return; // 10 s de trabajo

            // Materials are checked again, since the deposit may have changed during the work. If
            // something is now missing, nothing is consumed and nothing is made.
            PuestoBE be = puesto();
            Object[][] r = receta(tipo);
            if (falta(be.deposito, tipo) == null) {
                int balas = 0;
                for (Object[] x : r) {
                    // The output row gives the batch size; every other row is removed from the
                    // deposit.
                    if (x[0] == null) balas = (int) x[1];
                    else quitar(be.deposito, (Item) x[0], (int) x[1]);
                }
                // The ammo stack is built from the chosen ammo id and the batch size.
                ItemStack hecha = AmmoItemBuilder.create().setId(municion).setCount(balas).build();
                // What does not fit in the deposit goes to the backpack, and whatever is left is
                // dropped at the worker.
                ItemStack resto = be.deposito.addItem(hecha);
                if (!resto.isEmpty()) resto = contratado.mochila.addItem(resto);
                if (!resto.isEmpty()) contratado.spawnAtLocation(resto);
                contratado.playSound(SoundEvents.ANVIL_USE, 0.5f, 1.4f);
                if (contratado.level() instanceof ServerLevel sl)
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT, p.getX() + .5,
                            p.getY() + 1.1, p.getZ() + .5, 8, .3, .1, .3, .05);
            }
            // Clearing `municion` ends the goal; `espera` 20 allows the next batch soon.
            municion = null;
            espera = 20;
        }

        /**
         * Takes up to `cantidad` across slots in order and stops once it is met. A shortfall is
         * removed only partly; callers check with `falta` first.
         */
        static void quitar(net.minecraft.world.Container c, Item it, int cantidad) {
            for (int i = 0; i < c.getContainerSize() && cantidad > 0; i++) {
                ItemStack st = c.getItem(i);
                if (st.is(it)) {
                    int t = Math.min(cantidad, st.getCount());
                    st.shrink(t);
                    cantidad -= t;
                }
            }
            c.setChanged();
        }

        /**
         * Clears the batch; `progreso` is reset only when `canUse` starts a new one.
         */
        @Override
        public void stop() {
            municion = null;
            contratado.getNavigation().stop();
        }
    }

}
