/*
 * Runs a defensive force sphere around this block, mostly from the server tick. Each tick,
 * tickServidor finds and checks a nearby engine block and recharges energy while that engine is
 * lit. It then switches the block's ACTIVO state on or off, based on the owner's off switch, the
 * engine, the collapse timer and the energy left. While active, the field discards projectiles,
 * pushes back hostile mobs and unauthorised players, and charges energy for each of these through
 * gastar; at zero energy the field collapses for a timed period. A static weak set of loaded
 * instances lets the static explosion handler cancel damage inside any active field. estado and
 * accion serve a menu as JSON and text results, and sincronizar pushes energy, level and colour to
 * clients for the animation and hit flash.
 */
package com.welvatec.core.base;

import com.welvatec.core.clanes.Clanes;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Campo de fuerza defensivo:
 *  - una esfera de fuerza que crece con el nivel (8 → 32 bloques),
 *  - repele a los enemigos y a los jugadores no autorizados, y destruye proyectiles,
 *  - anula los daños de las explosiones que detonan dentro,
 *  - gasta combustible del motor cercano.
 */
public class CampoBE extends BlockEntity implements GeoBlockEntity {

    /**
     * These tables are indexed by nivel - 1 for levels 1 to 6, and every lookup clamps that index
     * to 0..5.
     */
    public static final int[] RADIOS = {8, 12, 16, 20, 26, 32};
    public static final int[] ENERGIAS = {600, 1000, 1500, 2200, 3000, 4000};
    /**
     * COSTOS[i] is the price of going from level i to level i+1 in accion. For example, at level
     * 1, COSTOS[1] = 20000 is charged. COSTOS[0] is only listed in estado.
     */
    public static final long[] COSTOS = {0L, 20_000L, 50_000L, 100_000L, 200_000L, 400_000L};
    public static final String[] COLORES = {"Cian", "Verde Z", "Violeta", "Rojo", "Dorado", "Blanco"};
    /**
     * Rows line up with COLORES by index. estado packs each row into 0xRRGGBB, so {0.25, 0.85,
     * 1.0} becomes (63<<16)|(216<<8)|255.
     */
    public static final float[][] RGB = {
        {0.25f, 0.85f, 1.0f},  {0.36f, 1.0f, 0.54f},  {0.78f, 0.42f, 1.0f},
        {1.0f, 0.30f, 0.25f},  {1.0f, 0.80f, 0.30f},  {0.92f, 0.95f, 1.0f},
    };
    public static final int RADIO_MAX = 32;
    private static final int REGEN_SEG = 2;
    private static final int COLAPSO = 6_000; // 5 min sin campo tras quedarse sin energía
    /**
     * Base fuel per minute; tickServidor scales it by 1 + (nivel-1)*0.25, giving 0.25 at level 1,
     * 0.5 at level 5 and 0.5625 at level 6.
     */
    private static final double GASTO_MINUTO = 0.25;

    /** Todos los campos cargados, para frenar explosiones dentro de cualquiera. */
    private static final Set<CampoBE> CARGADOS = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Looping animations; the controller picks one every frame from the ACTIVO block state.
     */
    private static final RawAnimation ON = RawAnimation.begin().thenLoop("animation.campo.activo");
    private static final RawAnimation OFF = RawAnimation.begin().thenLoop("animation.campo.inactivo");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * A new block starts at level 1, while loadAdditional falls back to 2 when the saved tag has
     * no level.
     */
    private int nivel = 1;
    private int color = 0;
    /**
     * A null owner means anyone is authorised, and the first authorised accion call claims the
     * field.
     */
    private UUID dueno;
    private String duenoNombre = "";
    private boolean apagado; // el dueño puede apagarlo (no gasta combustible)
    /**
     * gastar never lets this go below 0, and tick regeneration never pushes it above energiaMax().
     */
    private int energia = ENERGIAS[0];
    /**
     * Game time before which the field cannot switch on; the default 0 means no collapse is
     * pending.
     */
    private long colapsoHasta;
    /**
     * Cached engine position, refreshed every 100 ticks; motorOn is recomputed on every tick from
     * the block at that position.
     */
    private BlockPos motor;
    private boolean motorOn;
    /**
     * Counts server ticks since load and is not saved; the modulo checks below schedule the
     * periodic work from it.
     */
    private int tick;

    /**
     * Energy value at the last sync. The -1 start makes the first once-per-second check sync
     * whenever energy is 10 or more.
     */
    private int energiaSync = -1;

    /** Campos usados en el cliente. */
    public long clienteInicio = -1;
    public boolean clienteActivoAntes;
    /** Cliente: instante del último golpe en el campo (el evento llega instantáneo, el estado viaja aparte). */
    public long clienteGolpe = -1_000L;

    public CampoBE(BlockPos p, BlockState s) {
        super(Base.CAMPO_BE.get(), p, s);
    }

    /**
     * Activity lives in the block state, not in this entity's NBT, so the block and its renderer
     * read the same flag.
     */
    public boolean activo() {
        return getBlockState().getValue(CampoBloque.ACTIVO);
    }

    /**
     * The clamp keeps out-of-range levels inside the table, so level 3 gives 16 and level 9 gives
     * 32.
     */
    public int radio() {
        return RADIOS[Math.max(0, Math.min(5, nivel - 1))];
    }

    public int energiaMax() {
        return ENERGIAS[Math.max(0, Math.min(5, nivel - 1))];
    }

    /**
     * Capped at 1 for when stored energy exceeds the current maximum.
     */
    public float fraccionEnergia() {
        return Math.min(1f, (float) energia / energiaMax());
    }

    public float[] rgb() {
        return RGB[Math.max(0, Math.min(RGB.length - 1, color))];
    }

    /**
     * Only server instances are registered. tickServidor also re-adds the instance every tick, so
     * registration does not rely on this call alone.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) CARGADOS.add(this);
    }

    /**
     * Unregisters so the explosion handler stops consulting a removed field; the weak map also
     * lets unreferenced instances be collected.
     */
    @Override
    public void setRemoved() {
        super.setRemoved();
        CARGADOS.remove(this);
    }

    private Vec3 centro() {
        return Vec3.atCenterOf(worldPosition);
    }

    /**
     * Also stores the profile name, which is shown in the repel message and in estado.
     */
    void ponerDueno(ServerPlayer p) {
        dueno = p.getUUID();
        duenoNombre = p.getGameProfile().getName();
        setChanged();
    }

    /** Operadores, el dueño y su clan (o cualquiera si el campo no tiene dueño). */
    public boolean autorizado(ServerPlayer p) {
        // Permission level 2 or higher bypasses the ownership check.
        if (p.hasPermissions(2)) return true;
        if (dueno == null) return true;
        return p.getUUID().equals(dueno) || Clanes.mismoClan(p.getUUID(), dueno);
    }

    /**
     * The order matters: refresh the engine, regenerate, decide the on/off state, then act only if
     * active, and finally sync energy drift.
     */
    void tickServidor() {
        if (!(level instanceof ServerLevel sl)) return;
        CARGADOS.add(this);
        tick++;
        long t = sl.getGameTime();

        // Since tick becomes 1 on the first call, the search runs immediately after load and then
        // every 100 ticks.
        if (tick % 100 == 1) motor = buscarMotor();
        // Rechecked every tick, so a broken or unlit engine stops the field at once rather than at
        // the next search.
        motorOn = motor != null && sl.getBlockState(motor).is(Base.MOTOR.get())
            && sl.getBlockState(motor).getValue(MotorBloque.ENCENDIDO);

        // The start charge lets the field come back on the same tick the collapse ends, instead of
        // waiting up to 20 ticks for the next regeneration step.
        if (motorOn && t >= colapsoHasta && energia <= 0) energia = 1; // carga de arranque
        // Adds 2*nivel once per second; at level 3 that is +6/s, so an empty 1500 takes 250 s to
        // fill.
        if (motorOn && tick % 20 == 0 && energia < energiaMax()) {
            energia = Math.min(energiaMax(), energia + 2 * nivel); // regen más rápido nivelando
        }

        boolean debe = !apagado && motorOn && t >= colapsoHasta && energia > 0;
        // The block state is written only when activity changes, avoiding a block update every
        // tick.
        if (debe != activo()) {
            sl.setBlock(worldPosition, getBlockState().setValue(CampoBloque.ACTIVO, debe), Block.UPDATE_ALL);
            sl.playSound(null, worldPosition, debe ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS, 2f, debe ? 1.3f : 0.7f);
            if (debe) sl.playSound(null, worldPosition, SoundEvents.CONDUIT_ACTIVATE, SoundSource.BLOCKS, 2f, 0.8f);
        }

        // Projectiles are checked every tick, mobs and players every 4 ticks.
        if (debe) {
            protegerProyectiles(sl);
            if (tick % 4 == 0) repeler(sl);
            // Cada minuto gasta combustible del motor, más cuanto mayor es el nivel.
            if (tick % 1200 == 0 && motor != null) {
                // Sends a silent server command with the engine position and the scaled amount.
                // For example, level 3 with the engine at 10 64 -5 sends "motor gastar 10 64 -5
                // 0.375".
                sl.getServer().getCommands().performPrefixedCommand(
                    sl.getServer().createCommandSourceStack().withSuppressedOutput(),
                    "motor gastar " + motor.getX() + " " + motor.getY() + " " + motor.getZ()
                        + " " + (GASTO_MINUTO * (1 + (nivel - 1) * 0.25)));
            }
            if (tick % 80 == 0) {
                sl.playSound(null, worldPosition, SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 0.8f, 1.4f);
            }
        }

        // Checked once per second and sent only when energy has moved by 10 or more since the last
        // sync, to limit packets; gastar and accion sync directly.
        if (tick % 20 == 0 && Math.abs(energia - energiaSync) >= 10) sincronizar();
    }

    /**
     * Scans a 17×9×17 box (2601 positions) and keeps the engine with the smallest squared
     * distance; on a tie the first one found wins, and null means none was found.
     */
    private BlockPos buscarMotor() {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos mejor = null;
        double d = Double.MAX_VALUE;
        for (int x = -8; x <= 8; x++)
            for (int y = -4; y <= 4; y++)
                for (int z = -8; z <= 8; z++) {
                    m.set(worldPosition.getX() + x, worldPosition.getY() + y, worldPosition.getZ() + z);
                    if (level.getBlockState(m).is(Base.MOTOR.get())) {
                        double dd = m.distSqr(worldPosition);
                        // immutable() is needed because m is reused for every position.
                        if (dd < d) { d = dd; mejor = m.immutable(); }
                    }
                }
        return mejor;
    }

    private boolean dentro(Vec3 v, double margen) {
        // Compares squared distances; margen widens the sphere, so radius 8 with margen 0.6
        // accepts points up to 8.6 blocks away.
        return v.distanceToSqr(centro()) <= (radio() + margen) * (radio() + margen);
    }

    /** Pulso eléctrico hacia los clientes: golpe visible en la esfera instantáneo, no por sync. */
    private void golpe(ServerLevel sl) {
        // Block event id 1 reaches triggerEvent on clients right away, independent of the
        // throttled state sync.
        sl.blockEvent(worldPosition, getBlockState().getBlock(), 1, 0);
    }

    @Override
    public boolean triggerEvent(int id, int param) {
        // Returning true for id 1 marks the event as handled on both sides; only the client
        // records the time.
        if (id == 1) {
            if (level != null && level.isClientSide) clienteGolpe = level.getGameTime();
            return true;
        }
        return super.triggerEvent(id, param);
    }

    /** Destruye proyectiles que crucen la esfera. */
    private void protegerProyectiles(ServerLevel sl) {
        // The box is a cheap prefilter; dentro then cuts it down to the actual sphere.
        AABB caja = new AABB(worldPosition).inflate(radio() + 1);
        for (Projectile pr : sl.getEntitiesOfClass(Projectile.class, caja,
                e -> e.isAlive() && dentro(e.position(), 0))) {
            // Los disparos hechos desde dentro de la esfera se respetan.
            Entity d = pr.getOwner();
            // A projectile whose owner stands within radius + 0.5 is let through.
            if (d != null && dentro(d.position(), 0.5)) continue;
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, pr.getX(), pr.getY(), pr.getZ(), 12, 0.15, 0.15, 0.15, 0.4);
            sl.sendParticles(ParticleTypes.FLASH, pr.getX(), pr.getY(), pr.getZ(), 1, 0, 0, 0, 0);
            sl.playSound(null, pr.getX(), pr.getY(), pr.getZ(), SoundEvents.AMETHYST_BLOCK_HIT,
                SoundSource.BLOCKS, 1.2f, 0.6f);
            com.welvatec.core.clanes.Raids.campo(sl, worldPosition, dueno, pr);
            // The projectile is removed after its position is used for effects; each one costs 5
            // energy.
            pr.discard();
            golpe(sl);
            gastar(5);
        }
    }

    private Vec3 haciaAfuera(Entity e) {
        // The vertical part is dropped so the push is purely horizontal. Very near the centre it
        // falls back to +X, because a near-zero vector cannot be normalised.
        Vec3 f = e.position().subtract(centro());
        f = new Vec3(f.x, 0, f.z);
        if (f.lengthSqr() < 0.01) f = new Vec3(1, 0, 0);
        return f.normalize();
    }

    /**
     * Runs only on ticks divisible by 4, so the tick checks inside select every 2nd call (damage)
     * and every 5th call (sound and hit).
     */
    private void repeler(ServerLevel sl) {
        // Zombis y demás enemigos.
        AABB caja = new AABB(worldPosition).inflate(radio() + 2);
        for (Mob m : sl.getEntitiesOfClass(Mob.class, caja,
                e -> e instanceof Enemy && e.isAlive() && dentro(e.position(), 0.6))) {
            Vec3 f = haciaAfuera(m);
            // A fixed lift of 0.35 plus an outward 0.9 push. hurtMarked makes the new velocity get
            // sent to clients.
            m.setDeltaMovement(f.x * 0.9, 0.35, f.z * 0.9);
            m.hurtMarked = true;
            if (tick % 8 == 0) m.hurt(sl.damageSources().magic(), 2f);
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, m.getX(), m.getY() + m.getBbHeight() * 0.6,
                m.getZ(), 8, 0.3, 0.4, 0.3, 0.3);
            if (tick % 20 == 0) {
                sl.playSound(null, m.blockPosition(), SoundEvents.BEEHIVE_SHEAR, SoundSource.BLOCKS, 0.6f, 1.8f);
                golpe(sl);
            }
            // Each mob inside costs 1 energy per pass, so a crowd drains the field quickly.
            gastar(1);
        }
        // Jugadores no autorizados, con aviso de quién lo puso.
        for (ServerPlayer p : sl.getEntitiesOfClass(ServerPlayer.class, caja,
                e -> e.isAlive() && !e.isSpectator() && !e.isCreative() && dentro(e.position(), 0.6))) {
            if (autorizado(p)) continue;
            Vec3 f = haciaAfuera(p);
            // Players get a stronger push than mobs, and no damage.
            p.setDeltaMovement(f.x * 1.1, 0.4, f.z * 1.1);
            p.hurtMarked = true;
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX(), p.getY() + 1.0, p.getZ(), 14, 0.3, 0.5, 0.3, 0.35);
            sl.playSound(null, p.blockPosition(), SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.BLOCKS, 0.8f, 1.6f);
            p.displayClientMessage(net.minecraft.network.chat.Component.literal(
                "⚡ Campo de fuerza de " + (duenoNombre.isEmpty() ? "otro jugador" : duenoNombre)
                    + ". Rómpelo con explosivos o espera a que se quede sin energía.")
                .withStyle(s -> s.withColor(0xFF7A6B)), true);
            golpe(sl);
            // Costs 3 energy per repelled player per pass.
            gastar(3);
        }
    }

    private void gastar(int n) {
        // Clamped at 0. The collapse runs only while the block is still active, so further calls
        // at zero only mark the entity changed.
        energia = Math.max(0, energia - n);
        if (energia == 0 && level instanceof ServerLevel sl && activo()) {
            // tickServidor keeps debe false until this time, so the field stays down for the full
            // COLAPSO ticks even with a lit engine.
            colapsoHasta = sl.getGameTime() + COLAPSO;
            sl.setBlock(worldPosition, getBlockState().setValue(CampoBloque.ACTIVO, false), Block.UPDATE_ALL);
            sl.playSound(null, worldPosition, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                SoundSource.BLOCKS, 2.5f, 0.6f);
            sl.playSound(null, worldPosition, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 3f, 0.5f);
            sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, centro().x, centro().y + 1, centro().z,
                1, 0, 0, 0, 0);
            for (ServerPlayer p : sl.players()) {
                // The collapse notice reaches players within 64 blocks of the centre.
                if (p.position().distanceToSqr(centro()) < 64 * 64) {
                    p.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "⚡ Un campo de fuerza colapsó en " + worldPosition.getX() + " "
                            + worldPosition.getY() + " " + worldPosition.getZ())
                        .withStyle(s -> s.withColor(0xFF7A6B)), true);
                }
            }
            // Syncs at once so clients see the empty field without waiting for the drift check.
            sincronizar();
        }
        setChanged();
    }

    /** Una explosión que detona dentro de un campo activo no daña nada dentro; el campo pierde energía. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void alExplotar(net.neoforged.neoforge.event.level.ExplosionEvent.Detonate e) {
        if (e.getLevel().isClientSide) return;
        Vec3 c = e.getExplosion().center();
        for (CampoBE campo : CARGADOS.toArray(new CampoBE[0])) {
            if (campo.isRemoved() || campo.level != e.getLevel() || !campo.activo()) continue;
            if (!campo.dentro(c, 1)) continue;
            e.getAffectedBlocks().clear();
            e.getAffectedEntities().removeIf(en -> campo.dentro(en.position(), 0));
            float r = e.getExplosion().radius();
            if (e.getLevel() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.SONIC_BOOM, c.x, c.y, c.z, 1, 0, 0, 0, 0);
                campo.golpe(sl);
                // Raid: se atribuye a quien provocó la explosión (si no, a su fuente directa).
                net.minecraft.world.level.Explosion ex = e.getExplosion();
                com.welvatec.core.clanes.Raids.campo(sl, campo.worldPosition, campo.dueno,
                    ex.getIndirectSourceEntity() != null ? ex.getIndirectSourceEntity()
                        : ex.getDirectSourceEntity());
            }
            // The cost grows with the square of the blast radius, with a floor of 50. A radius of
            // 4 costs 400, and a radius of 1 gives 25, which is raised to 50.
            campo.gastar(Math.max(50, (int) (r * r * 25f)));
            return;
        }
    }

    /**
     * Operators get 6. Otherwise the default is 6 for rank power 50 or more, 5 for 20 or more, and
     * 4 otherwise; the result of Rangos.maximo is clamped to 1..6.
     */
    public static int nivelMaximo(ServerPlayer p) {
        if (p.hasPermissions(2)) return 6;
        com.welvatec.core.rangos.Rango r = com.welvatec.core.rangos.Rangos.principal(p);
        int poder = r == null ? 0 : r.poder();
        int def = poder >= 50 ? 6 : poder >= 20 ? 5 : 4;
        return Math.max(1, Math.min(6, com.welvatec.core.rangos.Rangos.maximo(p, "campo.nivel", def)));
    }

    public JsonObject estado(ServerPlayer p) {
        JsonObject o = new JsonObject();
        long t = level == null ? 0 : level.getGameTime();
        // Precedence is ACTIVO, then APAGADO, then COLAPSADO, then the engine states; CARGANDO
        // means the engine is lit and no collapse is pending, yet the field is off.
        String est = activo() ? "ACTIVO" : apagado ? "APAGADO"
            : t < colapsoHasta ? "COLAPSADO"
                : !motorOn ? (motor == null ? "SIN MOTOR" : "MOTOR APAGADO") : "CARGANDO";
        o.addProperty("estado", est);
        // Remaining collapse time in seconds, so 1200 ticks left gives 60; once the collapse has
        // passed it shows 0.
        o.addProperty("colapso", Math.max(0, (colapsoHasta - t) / 20));
        o.addProperty("energia", energia);
        o.addProperty("max", energiaMax());
        o.addProperty("nivel", nivel);
        o.addProperty("tope", nivelMaximo(p));
        o.addProperty("color", color);
        o.addProperty("apagado", apagado);
        o.addProperty("dueno", duenoNombre.isEmpty() ? "Sin dueño" : duenoNombre);
        o.addProperty("editar", autorizado(p));
        o.addProperty("saldo", com.welvatec.core.economia.Economia.get().saldo(p.getUUID()));
        o.addProperty("x", worldPosition.getX());
        o.addProperty("y", worldPosition.getY());
        o.addProperty("z", worldPosition.getZ());
        var nv = new com.google.gson.JsonArray();
        for (int i = 0; i < 6; i++) {
            JsonObject j = new JsonObject();
            j.addProperty("radio", RADIOS[i]);
            j.addProperty("energia", ENERGIAS[i]);
            j.addProperty("costo", COSTOS[i]);
            nv.add(j);
        }
        o.add("niveles", nv);
        var cs = new com.google.gson.JsonArray();
        for (int i = 0; i < COLORES.length; i++) {
            JsonObject j = new JsonObject();
            j.addProperty("nombre", COLORES[i]);
            j.addProperty("rgb", ((int) (RGB[i][0] * 255) << 16) | ((int) (RGB[i][1] * 255) << 8)
                | (int) (RGB[i][2] * 255));
            cs.add(j);
        }
        o.add("colores", cs);
        return o;
    }

    /**
     * Reads the action from a[1]. An empty result means nothing to report, and a result starting
     * with "!" is a refusal. Authorisation is checked before an unowned field is claimed.
     */
    public String accion(ServerPlayer p, String[] a) {
        // Sin acción o solo mirar: no cambia nada.
        if (a.length < 2 || a[1].equals("ver")) return "";
        if (!autorizado(p)) return "!Solo el dueño o su clan pueden tocar este campo.";
        if (dueno == null) ponerDueno(p);
        switch (a[1]) {
            case "mejorar" -> {
                if (nivel >= 6) return "!Ya está en el nivel máximo.";
                if (nivel >= nivelMaximo(p)) return "!Tu rango llega hasta el nivel " + nivelMaximo(p) + ". Sube de rango para más.";
                // Indexed by the current level, so this is the price of the next level.
                long costo = COSTOS[nivel];
                if (!com.welvatec.core.economia.Economia.get().quitar(p.getUUID(), costo))
                    return "!Te faltan " + com.welvatec.core.economia.Economia.formato(
                        costo - com.welvatec.core.economia.Economia.get().saldo(p.getUUID())) + ".";
                nivel++;
                // Adds the gain in maximum energy and caps it at the new maximum; going from 2 to
                // 3 adds 500.
                energia = Math.min(energiaMax(), energia + (ENERGIAS[nivel - 1] - ENERGIAS[nivel - 2]));
                if (level instanceof ServerLevel sl) {
                    sl.playSound(null, worldPosition, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 2f, 1.2f);
                    sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, centro().x, centro().y + 1, centro().z,
                        60, 0.6, 1.0, 0.6, 0.5);
                }
                sincronizar();
                return "Nivel " + nivel + ": radio de " + radio() + " bloques.";
            }
            case "color" -> {
                // A missing or non-numeric a[2] throws, and the catch returns "" with nothing
                // changed; out-of-range numbers are clamped, so 9 becomes 5.
                try { color = Math.max(0, Math.min(COLORES.length - 1, Integer.parseInt(a[2]))); }
                catch (Exception e) { return ""; }
                sincronizar();
                return "Color: " + COLORES[color] + ".";
            }
            case "alternar" -> {
                // Takes effect on the next tick, when tickServidor recomputes debe.
                apagado = !apagado;
                sincronizar();
                return apagado ? "Campo apagado: no gasta combustible." : "Campo encendido.";
            }
            default -> { return ""; }
        }
    }

    /**
     * Records the synced energy, marks the entity for saving and requests a client update, which
     * is served by getUpdatePacket and getUpdateTag.
     */
    private void sincronizar() {
        energiaSync = energia;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    protected void saveAdditional(net.minecraft.nbt.CompoundTag t, net.minecraft.core.HolderLookup.Provider r) {
        super.saveAdditional(t, r);
        // The engine position, motorOn and tick are not saved; they are rebuilt by tickServidor,
        // and activity is kept in the block state.
        t.putInt("energia", energia);
        t.putLong("colapso", colapsoHasta);
        t.putInt("nivel", nivel);
        t.putInt("color", color);
        t.putBoolean("apagado", apagado);
        if (dueno != null) t.putUUID("dueno", dueno);
        t.putString("duenoNombre", duenoNombre);
    }

    @Override
    protected void loadAdditional(net.minecraft.nbt.CompoundTag t, net.minecraft.core.HolderLookup.Provider r) {
        super.loadAdditional(t, r);
        // The level is restored first and clamped to 1..6, because energiaMax() on the next line
        // depends on it.
        nivel = t.contains("nivel") ? Math.max(1, Math.min(6, t.getInt("nivel"))) : 2;
        // A missing energy value means full charge for the restored level.
        energia = t.contains("energia") ? t.getInt("energia") : energiaMax();
        colapsoHasta = t.getLong("colapso");
        color = t.getInt("color");
        apagado = t.getBoolean("apagado");
        dueno = t.hasUUID("dueno") ? t.getUUID("dueno") : null;
        duenoNombre = t.getString("duenoNombre");
    }

    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider r) {
        var t = new net.minecraft.nbt.CompoundTag();
        t.putInt("energia", energia);
        t.putInt("nivel", nivel);
        t.putInt("color", color);
        return t;
    }

    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        // The packet body is built from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar c) {
        // A 10-tick transition between loops, with the choice taken from the block's ACTIVO state.
        c.add(new AnimationController<>(this, "campo", 10,
            st -> st.setAndContinue(activo() ? ON : OFF)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
