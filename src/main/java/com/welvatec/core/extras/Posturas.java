/*
 * Lets players sit on stairs, bottom slabs or the ground, and lie down anywhere without a bed.
 * Sitting spawns an invisible armor stand carrying TAG and mounts the player on it. Dismount,
 * logout and a periodic sweep all remove those stands, so a seat lives only while someone rides
 * it. Lying down records the player's position in ACOSTADOS and forces Pose.SLEEPING. The server
 * tick keeps that pose applied until shift, movement, mounting, death, real sleep, damage or
 * logout removes the entry through levantar or the tick loop.
 */
package com.welvatec.core.extras;

import com.welvatec.core.util.Msg;
import com.mojang.brigadier.CommandDispatcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Sentarse y acostarse en el suelo.
 *
 * SENTARSE: al clicar (sin nada en las manos) una ESCALERA o una LOSA de abajo, el
 * jugador se monta en un ArmorStand invisible/marcador orientado como el bloque →
 * se sienta en la escalera. No necesita agacharse. También por comando.
 *
 * ACOSTARSE: se pone Pose.SLEEPING sin cama. Inmóvil; paras con
 * Shift, moviéndote o si te pegan.
 */
public final class Posturas {

    private Posturas() {}

    /**
     * Every seat stand carries this tag, and all seat handling finds its own stands only by it, so
     * ordinary armor stands are never touched.
     */
    static final String TAG = "welvatec_asiento";
    /**
     * Maps a lying player's UUID to the position where they lay down; the tick compares later
     * positions against it to detect movement.
     */
    private static final Map<UUID, Vec3> ACOSTADOS = new HashMap<>();

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        for (String alias : new String[]{"sentarse", "sit", "sentar"}) {
            d.register(Commands.literal(alias).executes(ctx -> {
                ServerPlayer p = ctx.getSource().getPlayerOrException();
                // The sit aliases act as a toggle: running one while already on a seat just
                // dismounts, and alBajar then removes the stand.
                if (p.getVehicle() != null && p.getVehicle().getTags().contains(TAG)) {
                    p.stopRiding();
                    return 1;
                }
                // Clears a lying state first; otherwise puede would still pass for a player lying
                // on the ground, and the tick loop would keep forcing the sleeping pose on the
                // seated player.
                levantar(p); // si estaba acostado
                if (!puede(p)) return 0;
                // sobre escalera o losa → a media altura del bloque; si no, a la altura del jugador
                double y = p.getY();
                BlockState st = p.level().getBlockState(p.getOnPos());
                // On a slab or stair whose block Y is 64, the seat goes to 64.5, the block's
                // middle, instead of the player's feet height.
                if (st.getBlock() instanceof StairBlock || st.getBlock() instanceof SlabBlock)
                    y = p.getOnPos().getY() + 0.5;
                sentar(p, new Vec3(p.getX(), y, p.getZ()));
                return 1;
            }));
        }
        for (String alias : new String[]{"acostarse", "lay", "echarse"}) {
            d.register(Commands.literal(alias).executes(ctx -> {
                ServerPlayer p = ctx.getSource().getPlayerOrException();
                // The lie-down aliases also toggle: a second use stands the player up.
                if (ACOSTADOS.containsKey(p.getUUID())) {
                    levantar(p);
                    return 1;
                }
                if (!puede(p)) return 0;
                // Stores the starting spot before changing the pose, so the tick's movement check
                // has a reference from its first pass.
                ACOSTADOS.put(p.getUUID(), p.position());
                p.setPose(Pose.SLEEPING);
                p.displayClientMessage(Msg.gris("Te acostaste. Shift o moverte para levantarte."), true);
                return 1;
            }));
        }
    }

    /**
     * Returns true only for a grounded player who is not riding, swimming, elytra-flying, sleeping
     * in a bed or spectating; otherwise it shows the reason on the action bar and returns false.
     */
    private static boolean puede(ServerPlayer p) {
        if (!p.isPassenger() && p.onGround() && !p.isSwimming() && !p.isFallFlying()
                && !p.isSleeping() && !p.isSpectator()) return true;
        p.displayClientMessage(Msg.error("Ahora no puedes: tienes que estar en el suelo y sin montar nada."), true);
        return false;
    }

    /* ===================== SENTARSE ===================== */

    private static void sentar(ServerPlayer p, Vec3 donde) {
        // Builds the seat at the given point facing the player's yaw; no gravity keeps it at that
        // height, and invulnerable and silent keep it from being hit or heard.
        ServerLevel lvl = p.serverLevel();
        ArmorStand asiento = new ArmorStand(EntityType.ARMOR_STAND, lvl);
        asiento.setPos(donde.x, donde.y, donde.z);
        asiento.setYRot(p.getYRot());
        asiento.setInvisible(true);
        asiento.setNoGravity(true);
        asiento.setInvulnerable(true);
        asiento.setSilent(true);
        try {   // marcador = sin caja de colisión → no bloquea la escalera
            // setMarker is called through reflection; if the call fails the exception is
            // swallowed, and the stand is spawned anyway as a normal invisible stand.
            java.lang.reflect.Method m = ArmorStand.class.getDeclaredMethod("setMarker", boolean.class);
            m.setAccessible(true);
            m.invoke(asiento, true);
        } catch (Exception ignored) {}
        // The tag is added before the stand enters the world, so the cleanup sweep and the
        // occupancy check can find it from its first tick.
        asiento.addTag(TAG);
        lvl.addFreshEntity(asiento);
        // Forced riding (true) mounts the player even where a normal mount would be refused.
        p.startRiding(asiento, true);
        p.displayClientMessage(Msg.gris("Te sentaste. Shift para levantarte."), true);
    }

    /**
     * Acts only if the player was in ACOSTADOS, and resets the pose only when it is the forced
     * sleeping pose and not a real bed sleep.
     */
    private static void levantar(ServerPlayer p) {
        if (ACOSTADOS.remove(p.getUUID()) != null) {
            if (p.getPose() == Pose.SLEEPING && !p.isSleeping()) p.setPose(Pose.STANDING);
        }
    }

    /* ===================== EVENTOS ===================== */

    /** Clic derecho sobre escalera inferior o losa inferior, con la mano vacía → sentarse. */
    @SubscribeEvent
    public static void alClic(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Handles only the main-hand event, so one click is not processed a second time for the
        // off hand.
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        if (p.isShiftKeyDown()) return;                       // shift = colocar, no sentarse
        // Both hands must be empty, so clicks that place blocks or use items go through unchanged.
        if (!p.getMainHandItem().isEmpty() || !p.getOffhandItem().isEmpty()) return;
        if (p.isPassenger()) return;

        BlockPos pos = e.getPos();
        BlockState st = e.getLevel().getBlockState(pos);
        boolean escalera = st.getBlock() instanceof StairBlock
                && st.getValue(StairBlock.HALF) == Half.BOTTOM;
        boolean losa = st.getBlock() instanceof SlabBlock
                && st.getValue(SlabBlock.TYPE) == SlabType.BOTTOM;
        if (!escalera && !losa) return;

        // ocupado o sin sitio: deja pasar (clic normal)
        if (!e.getLevel().getBlockState(pos.above()).getCollisionShape(e.getLevel(), pos.above()).isEmpty()) return;
        // Squared distance 9.0 means the player must be within 3 blocks of the block centre.
        if (p.distanceToSqr(pos.getCenter()) > 9.0) return;
        for (Entity ent : e.getLevel().getEntities((Entity) null, new AABB(pos).inflate(0.1),
                x -> x.getTags().contains(TAG))) {
            // An existing seat stand in this block that already has a rider means the spot is
            // taken, so the click falls through.
            if (!ent.getPassengers().isEmpty()) return;       // ya lo usan
        }

        // posición: sobre el bloque; desplazado hacia el respaldo si es escalera
        Vec3 donde = new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (escalera) {
            Direction frente = st.getValue(StairBlock.FACING);
            // Shifts the seat 0.1 toward FACING; for a north-facing stair (stepZ −1) the seat
            // lands at z + 0.4 instead of z + 0.5.
            donde = donde.add(frente.getStepX() * 0.1, 0, frente.getStepZ() * 0.1);
            // mira en sentido contrario al FACING de la escalera
            p.setYRot(frente.getOpposite().toYRot());
        }
        // Any lying state is cleared before mounting, so the tick loop does not fight the seated
        // pose.
        levantar(p);
        sentar(p, donde);
        // Cancelling with SUCCESS keeps the block's own right-click behaviour from also running.
        e.setCanceled(true);
        e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
    }

    /** Al bajarse del asiento: se borra y se sale de pie. */
    @SubscribeEvent
    public static void alBajar(EntityMountEvent e) {
        // Reacts only to leaving a stand tagged as a seat; every other mount or dismount is
        // ignored.
        if (!e.isDismounting()) return;
        if (e.getEntityBeingMounted() == null) return;
        if (!e.getEntityBeingMounted().getTags().contains(TAG)) return;
        Entity asiento = e.getEntityBeingMounted();
        Entity jinete = e.getEntityMounting();
        // borra el asiento en el siguiente tick y pone al jugador a la altura del bloque superior
        if (asiento.isRemoved() || asiento.level().isClientSide()) return;
        net.minecraft.server.MinecraftServer srv = asiento.getServer();
        if (srv != null)
            srv.tell(new net.minecraft.server.TickTask(srv.getTickCount() + 1, () -> {
                if (!asiento.isRemoved()) asiento.discard();
            }));
        // Rounds the rider's height up to the seat's block top: a seat at 64.5 puts the rider at
        // 65, on top of the slab or stair.
        if (jinete != null) jinete.setPos(jinete.getX(), Math.ceil(asiento.getY()), jinete.getZ());
    }

    /** Al desconectarse estando sentado: borra el asiento (no quedan sillas flotando). */
    @SubscribeEvent
    public static void alSalir(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops any lying entry so a returning player does not start out stuck lying down.
        ACOSTADOS.remove(e.getEntity().getUUID());
        Entity v = e.getEntity().getVehicle();
        if (v != null && v.getTags().contains(TAG)) {
            e.getEntity().stopRiding();
            v.discard();
        }
    }

    /** Si te pegan mientras estás acostado, te levantas. */
    @SubscribeEvent
    public static void alDano(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent e) {
        // Damage of any amount and from any source ends lying down.
        if (e.getEntity() instanceof ServerPlayer p && ACOSTADOS.containsKey(p.getUUID())) levantar(p);
    }

    /** Tick: mantiene la pose tumbada, levanta si se mueve, y
     *  periódicamente limpia asientos huérfanos. */
    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        int tick = e.getServer().getTickCount();

        // Lying players are checked every 2 ticks, and only when someone is lying down.
        if (tick % 2 == 0 && !ACOSTADOS.isEmpty()) {
            Iterator<Map.Entry<UUID, Vec3>> it = ACOSTADOS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Vec3> en = it.next();
                ServerPlayer p = e.getServer().getPlayerList().getPlayer(en.getKey());
                // Players no longer online are dropped from the map here as well as in the logout
                // handler.
                if (p == null) { it.remove(); continue; }
                Vec3 origen = en.getValue();
                double dx = p.getX() - origen.x, dz = p.getZ() - origen.z;
                // se levanta si pulsa shift, se mueve, monta algo, se muere o se duerme de verdad
                if (p.isShiftKeyDown() || dx * dx + dz * dz > 0.36 || p.isPassenger()
                        || !p.isAlive() || p.isSleeping()) {
                    it.remove();
                    if (p.getPose() == Pose.SLEEPING && !p.isSleeping()) p.setPose(Pose.STANDING);
                } else if (p.getPose() != Pose.SLEEPING) {
                    // The pose is reapplied whenever something has changed it, which is what keeps
                    // the player lying down.
                    p.setPose(Pose.SLEEPING); // mantiene la postura
                }
            }
        }

        // Every 200 ticks every level is scanned for tagged stands with no rider.
        if (tick % 200 == 0) {                       // cada 10 s: limpia asientos huérfanos
            for (ServerLevel lvl : e.getServer().getAllLevels()) {
                java.util.List<Entity> huerfanos = new java.util.ArrayList<>();
                for (Entity en : lvl.getAllEntities()) {
                    if (en instanceof ArmorStand && en.getTags().contains(TAG)
                            && en.getPassengers().isEmpty() && en.tickCount > 40) huerfanos.add(en);
                }
                huerfanos.forEach(Entity::discard);
            }
        }
    }
}
