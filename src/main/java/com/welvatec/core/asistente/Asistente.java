/*
 * Defines a floating companion entity that places itself every tick on an orbit around an owner
 * found by a synced UUID. Owner, face and cosmetics live in synced entity data so every client
 * renders the same values, but none of it is saved and the entity itself is left out of chunk
 * saves. Server and clients each compute the position from game time, so server movement updates
 * are ignored; only the server discards an ownerless entity and picks the face. Only the owner can
 * click it, either to hide it through Asistentes or to open the terminal.
 */
package com.welvatec.core.asistente;

import com.welvatec.core.terminal.TerminalServidor;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * El asistente del servidor: una entidad sin gravedad que flota orbitando junto a su dueño.
 * Click derecho abre el Terminal en la pestaña de misiones; Shift+derecho lo guarda (Asistentes);
 * el daño lo ignora.
 */
public class Asistente extends Entity {

    /** UUID del dueño (o vacío). Se replica al cliente. */
    private static final EntityDataAccessor<Optional<UUID>> DUENO =
            SynchedEntityData.defineId(Asistente.class, EntityDataSerializers.OPTIONAL_UUID);
    /** Expresión de la cara a renderizar: 0 feliz, 1 lookAt, 2 alerta. */
    private static final EntityDataAccessor<Integer> CARA =
            SynchedEntityData.defineId(Asistente.class, EntityDataSerializers.INT);
    /** Color personalizado de la esfera (RGB). */
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(Asistente.class, EntityDataSerializers.INT);
    /** Sombrero cosmético (0 = ninguno). */
    private static final EntityDataAccessor<Integer> SOMBRERO =
            SynchedEntityData.defineId(Asistente.class, EntityDataSerializers.INT);
    /** Aura de partículas (0 = ninguna). */
    private static final EntityDataAccessor<Integer> AURA =
            SynchedEntityData.defineId(Asistente.class, EntityDataSerializers.INT);
    /** Disfraz (0 = ninguno). Se replica al cliente. */
    private static final EntityDataAccessor<Integer> DISFRAZ =
            SynchedEntityData.defineId(Asistente.class, EntityDataSerializers.INT);

    public Asistente(EntityType<? extends Asistente> tipo, Level level) {
        super(tipo, level);
        // With no physics and no gravity, the setPos in tick is not undone by collisions or
        // falling.
        this.noPhysics = true; // sigue al dueño; no colisiona ni cae
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // An empty owner makes the first server tick discard the entity, so fijarDueno must be
        // called before it ticks.
        b.define(DUENO, Optional.empty());
        b.define(CARA, 0);
        b.define(COLOR, 0x5A6A64);
        b.define(SOMBRERO, 0);
        b.define(AURA, 0);
        b.define(DISFRAZ, 0);
    }

    public int sombrero() { return entityData.get(SOMBRERO); }
    public int aura() { return entityData.get(AURA); }
    public int disfraz() { return entityData.get(DISFRAZ); }

    /** Fija sombrero, aura y disfraz de una vez. */
    public void fijarCosmeticos(int sombrero, int aura, int disfraz) {
        entityData.set(SOMBRERO, sombrero);
        entityData.set(AURA, aura);
        entityData.set(DISFRAZ, disfraz);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // The argument is the squared camera distance, hence 64 × 64.
        return d < 4096.0; // 64 bloques
    }

    /** Aura de partículas según el aura equipada. */
    private void particulasAura() {
        int a = aura();
        if (a <= 0 || (tickCount % 3) != 0) return;
        ParticleOptions pt = switch (a) {
            case 1 -> ParticleTypes.FLAME;
            case 2 -> ParticleTypes.HEART;
            case 3 -> ParticleTypes.NOTE;
            case 4 -> ParticleTypes.SOUL_FIRE_FLAME;
            case 5 -> ParticleTypes.ELECTRIC_SPARK;
            case 6 -> ParticleTypes.PORTAL;
            case 7 -> ParticleTypes.SNOWFLAKE;
            case 8 -> ParticleTypes.HAPPY_VILLAGER;
            case 9 -> ParticleTypes.WAX_ON;
            case 10 -> ParticleTypes.CHERRY_LEAVES;
            default -> ParticleTypes.END_ROD;
        };
        if (a == 2 && (tickCount % 15) != 0) return; // corazones más espaciados
        double r = 0.35;
        level().addParticle(pt,
                getX() + (random.nextDouble() - 0.5) * r * 2,
                getY() + 0.1 + random.nextDouble() * 0.4,
                getZ() + (random.nextDouble() - 0.5) * r * 2,
                0, a == 6 ? -0.2 : 0.01, 0);
    }

    public int color() { return entityData.get(COLOR); }

    public void fijarColor(int c) { entityData.set(COLOR, c); }

    public void fijarDueno(UUID u) {
        // Optional.of rejects null, so this setter cannot clear the owner.
        entityData.set(DUENO, Optional.of(u));
    }

    public UUID dueno() {
        return entityData.get(DUENO).orElse(null);
    }

    public int cara() { return entityData.get(CARA); }

    public void fijarCara(int c) { if (cara() != c) entityData.set(CARA, c); }

    public Player duenoJugador() {
        UUID u = dueno();
        // The owner is looked up only in this entity's level, so an owner in another dimension or
        // offline reads as null.
        return u == null ? null : level().getPlayerByUUID(u);
    }

    /** Posición objetivo flotando al lado del dueño (orbita despacio alrededor del jugador). */
    public static double[] objetivo(Player p, long tick, float pt) {
        // At 0.035 rad per tick a full lap takes about 180 ticks (2π / 0.035 ≈ 179.5), nine
        // seconds at 20 ticks per second, 1.15 blocks from the owner.
        double ang = (tick + pt) * 0.035;
        double r = 1.15;
        // pt blends the owner's previous and current positions; with pt 0, as tick passes it, the
        // result is the previous-tick position.
        double x = Mth.lerp(pt, p.xo, p.getX()) + Math.cos(ang) * r;
        double z = Mth.lerp(pt, p.zo, p.getZ()) + Math.sin(ang) * r;
        // Hovers 0.45 above eye height and bobs ±0.12 with a period of about 52 ticks (2π / 0.12).
        double y = Mth.lerp(pt, p.yo, p.getY()) + p.getEyeHeight() + 0.45 + Math.sin((tick + pt) * 0.12) * 0.12;
        return new double[]{x, y, z};
    }

    @Override
    public void tick() {
        super.tick();
        Player p = duenoJugador();
        if (p == null || p.isRemoved() || p.isSpectator()) {
            // Only the server discards; the client just skips the update and leaves removal to the
            // server.
            if (!level().isClientSide()) this.discard();
            return;
        }
        // Se coloca directamente en el punto objetivo junto al dueño.
        double[] o = objetivo(p, level().getGameTime(), 0f);
        setPos(o[0], o[1], o[2]);
        // Mira hacia el dueño (con desfase del modelo); radianes a grados.
        double dx = p.getX() - getX(), dz = p.getZ() - getZ();
        // The −90° offset lines the model's front up with the atan2 heading, which is measured
        // from the +X axis.
        setYRot((float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90F);
        // Cara: alerta si el dueño está malherido o siendo atacado; si no, feliz (la cara 1 solo se cambia cada 60 ticks).
        if (!level().isClientSide() && (tickCount % 10) == 0 && p instanceof ServerPlayer sp) {
            // Example: an owner with 20 max health at 5.5 is below 6.0 and triggers the alert, as
            // does a mob hit within the last 100 ticks (five seconds).
            boolean alerta = sp.getHealth() < sp.getMaxHealth() * 0.3f
                    || sp.getLastHurtByMobTimestamp() > sp.tickCount - 100;
            // Because this block only runs on multiples of 10, face 1 is replaced only on
            // multiples of 60, so it holds for up to 60 ticks.
            if (cara() != 1 || (tickCount % 60) == 0) {
                fijarCara(alerta ? 2 : 0);
            }
        }
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int pasos) {
        // El seguimiento es local (cada cliente flota relativo al dueño); sin correcciones del server.
    }

    @Override
    public InteractionResult interact(Player p, InteractionHand mano) {
        if (mano != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!p.getUUID().equals(dueno())) return InteractionResult.PASS; // solo su dueño lo toca
        // The client reports success so the hand swings, while hiding or opening the terminal
        // happens only on the server.
        if (level().isClientSide() || !(p instanceof ServerPlayer sp)) {
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        if (sp.isShiftKeyDown()) {
            Asistentes.esconder(sp, true); // shift+click: lo guarda
        } else {
            TerminalServidor.abrir(sp, "misiones", null); // click: abre el Terminal en misiones
        }
        return InteractionResult.sidedSuccess(level().isClientSide());
    }

    /**
     * Pickable so the owner's click reaches interact; not pushable so collisions do not shove it
     * between placements.
     */
    @Override public boolean isPickable() { return true; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean hurt(DamageSource s, float n) { return false; }
    @Override public boolean isInvulnerableTo(DamageSource s) { return true; }
    /**
     * Not saved with the chunk, so it is gone after a reload; the empty save methods below also
     * leave owner and cosmetics unwritten.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean fireImmune() { return true; }
    @Override protected void readAdditionalSaveData(CompoundTag t) {}
    @Override protected void addAdditionalSaveData(CompoundTag t) {}
}
