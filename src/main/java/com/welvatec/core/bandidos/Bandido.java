/*
 * A gun-carrying hostile mob that belongs to a gang, identified by a shared UUID, and fights with
 * TaCZ guns. armar equips it and reads the gun type and magazine size from the gun index.
 * setTarget arms a reaction delay, warns the player and passes the target to idle gang members
 * nearby. TiroGoal then keeps a distance that depends on the weapon, strafes, and counts down the
 * reload, reaction and fire-rate timers before calling disparar. CubrirseGoal outranks TiroGoal
 * and, at low health, sends the bandit to a spot hidden from its target so it can heal.
 */
package com.welvatec.core.bandidos;

import com.welvatec.core.contenido.Cine;
import com.welvatec.core.social.Karma;
import com.welvatec.core.zonas.Zonas;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Bandido extends Monster implements RangedAttackMob {
    /**
     * Both values are synced to clients. APUNTA is true only while TiroGoal runs; it is cleared
     * when that goal stops and when CubrirseGoal starts.
     */
    static final EntityDataAccessor<Integer> PIEL = SynchedEntityData.defineId(Bandido.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Boolean> APUNTA = SynchedEntityData.defineId(Bandido.class, EntityDataSerializers.BOOLEAN);

    /**
     * Gang id. While it is null, setTarget skips the reaction delay and target sharing, die sends
     * no notice, and banda() returns an empty list.
     */
    UUID banda;
    /**
     * 0 heads straight at the target; 1 flanks with a +7 lateral offset and any other non-zero
     * value with -7. A non-zero value also makes the first-contact voice line "flanqueo" half the
     * time.
     */
    int rol;
    String tipoArma = "pistol";
    /**
     * Magazine size, kept at least 1 by armar and readAdditionalSaveData; balas is the bandit's
     * own round count, refilled to this value when a reload starts.
     */
    int cargador = 12;
    int balas = 12;
    /**
     * Tick timers counted down by TiroGoal; rafaga is the number of shots left in the current
     * burst.
     */
    int recargando;
    int cadencia;
    int rafaga;
    int reaccion;          // ticks para "ver" de verdad al objetivo nuevo
    int sinVer;            // ticks sin línea de visión (para abandonar la persecución)
    /**
     * Set to 400 when CubrirseGoal stops and counted down in aiStep; while it is positive the
     * bandit cannot take cover again.
     */
    int curaCooldown;
    /**
     * Game time of the last accepted hit; regeneration waits until 200 ticks have passed since it.
     */
    long ultimoGolpe;
    /**
     * Ambient and hurt sounds stay silent while the game time is below this value.
     */
    long hablaLibre;
    /**
     * Ticks until this bandit calls out a fallen comrade; 0 means no call is pending.
     */
    int avisoCaido;
    /**
     * Last player target, remembered so its death can be announced even after getTarget has
     * changed.
     */
    LivingEntity objetivoPrevio;

    public Bandido(EntityType<? extends Monster> t, Level lvl) {
        super(t, lvl);
        this.xpReward = 12;
        // Together with removeWhenFarAway returning false, this keeps bandits from despawning.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder atributos() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.29D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.ARMOR, 2.0D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(PIEL, 0);
        b.define(APUNTA, false);
    }

    public int piel() { return entityData.get(PIEL); }
    public boolean apunta() { return entityData.get(APUNTA); }
    public void pielCliente(int v) { entityData.set(PIEL, v); }

    @Override
    protected void registerGoals() {
        // Lower numbers win. CubrirseGoal (1) pre-empts TiroGoal (2) because both claim MOVE, and
        // TiroGoal's LOOK flag blocks the look goals while it runs.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new CubrirseGoal());
        goalSelector.addGoal(2, new TiroGoal());
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Damage from other bandits is ignored, so they never retaliate against each other.
        targetSelector.addGoal(1, new HurtByTargetGoal(this, Bandido.class));
        // Checks for the nearest player on a random 1-in-10 chance per tick and requires line of
        // sight. It skips creative and spectator players, players in a protected refuge, and
        // players that Karma marks as bandits.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                p -> p instanceof Player pl && !pl.isCreative() && !pl.isSpectator()
                        && !Zonas.esRefugioProtegido(pl.getX(), pl.getZ())
                        && !(pl instanceof ServerPlayer sp && Karma.esBandido(sp))));
    }

    void armar(ItemStack arma, int piel, UUID banda, int rol) {
        this.banda = banda;
        this.rol = rol;
        entityData.set(PIEL, piel);
        setItemSlot(EquipmentSlot.MAINHAND, arma);
        // Zero drop chances in every slot, so a killed bandit never drops its gun or armour.
        setDropChance(EquipmentSlot.MAINHAND, 0f);
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) setDropChance(s, 0f);
        IGun ig = IGun.getIGunOrNull(arma);
        // When the gun has no index entry, tipoArma and cargador keep their defaults ("pistol",
        // 12). Either way balas and the gun's ammo start full.
        if (ig != null) {
            ResourceLocation gid = ig.getGunId(arma);
            TimelessAPI.getCommonGunIndex(gid).ifPresent(idx -> {
                tipoArma = idx.getType();
                cargador = Math.max(1, idx.getGunData().getAmmoAmount());
            });
            balas = cargador;
            ig.setCurrentAmmoCount(arma, cargador);
        }
        // A failed draw is swallowed here; disparar draws again when a shot returns NOT_DRAW.
        try {
            IGunOperator op = IGunOperator.fromLivingEntity(this);
            op.initialData();
            op.draw(this::getMainHandItem);
        } catch (Throwable ignored) {}
    }

    @Override
    public void setTarget(LivingEntity t) {
        // The previous target is read before super so a real change can be told apart from
        // reassigning the same target.
        LivingEntity prev = getTarget();
        super.setTarget(t);
        if (getTarget() != t) return;   // la asignación fue rechazada
        if (t == null || t == prev || level().isClientSide || banda == null) return;
        // nextInt(14) gives 0..13, so the delay is 8 to 21 ticks, and TiroGoal only counts it down
        // while the target is visible.
        reaccion = 8 + random.nextInt(14);   // tiempo de reacción antes de empezar a disparar
        // The voice line plays only on first contact, not when switching from one target to
        // another.
        if (prev == null) {
            VocesBandido.decir(this, rol != 0 && random.nextBoolean() ? "flanqueo" : "contacto", 0.85f, false);
        }
        if (t instanceof ServerPlayer sp && Bandidos.avisar(sp)) {
            // Shown only when Bandidos.avisar returns true for this player.
            Cine.pantalla(sp, "⚠ ¡BANDIDOS!", "Te tienen en la mira", 0xFF7A6B, 2200, 0.5f, 0);
        }
        // Aviso a la banda: los compañeros cercanos sin objetivo se suman
        for (Bandido c : level().getEntitiesOfClass(Bandido.class, getBoundingBox().inflate(32),
                o -> o != this && banda.equals(o.banda))) {
            // The recursive call sets c's target before c scans its own neighbours. This bandit
            // already has a target, so it is skipped, and the spread stops because only targetless
            // bandits are recruited.
            if (c.getTarget() == null) c.setTarget(t);
        }
    }

    /**
     * Preferred distance in blocks by weapon type; unknown types get 10.
     */
    double distIdeal() {
        return switch (tipoArma) {
            case "shotgun" -> 5;
            case "rifle", "mg" -> 18;
            case "sniper" -> 28;
            default -> 10;
        };
    }

    /**
     * Base aim spread in degrees, later scaled in disparar.
     */
    float errorBase() {
        return switch (tipoArma) {
            case "sniper" -> 1.2f;
            case "rifle", "mg" -> 2.6f;
            case "shotgun" -> 2.0f;
            case "smg" -> 4.0f;
            default -> 3.5f;
        };
    }

    /**
     * Ticks between shots within a burst.
     */
    int pausa() {
        return switch (tipoArma) {
            case "smg" -> 3;
            case "rifle" -> 4;
            case "mg" -> 3;
            case "shotgun" -> 18;
            case "sniper" -> 45;
            default -> 9;
        };
    }

    /**
     * Shots per burst; for example "smg" gives 4 to 7, and unlisted types fire single shots.
     */
    int rafagaMax() {
        return switch (tipoArma) {
            case "smg", "mg" -> 4 + random.nextInt(4);
            case "rifle" -> 2 + random.nextInt(3);
            case "pistol" -> 2 + random.nextInt(2);
            default -> 1;
        };
    }

    /**
     * Searches a box around the eye-to-eye segment grown by 1 block, then clips the segment
     * against each other bandit's box grown by 0.3.
     */
    boolean companeroEnMedio(LivingEntity t) {
        Vec3 a = getEyePosition(), b = t.getEyePosition();
        AABB caja = new AABB(a, b).inflate(1.0);
        for (Bandido o : level().getEntitiesOfClass(Bandido.class, caja, x -> x != this)) {
            if (o.getBoundingBox().inflate(0.3).clip(a, b).isPresent()) return true;
        }
        return false;
    }

    void disparar(LivingEntity t) {
        ItemStack stack = getMainHandItem();
        IGun ig = IGun.getIGunOrNull(stack);
        if (ig == null) return;
        double d = distanceTo(t);
        boolean enMov = getDeltaMovement().horizontalDistanceSqr() > 0.003;
        // Spread grows with distance, own movement and a crouching target. A pistol at 22 blocks,
        // moving, against a crouched target gives 3.5 × 2 × 1.5 × 1.25 = 13.125 degrees.
        float err = errorBase() * (1f + (float) d / 22f) * (enMov ? 1.5f : 1f) * (t.isCrouching() ? 1.25f : 1f);
        Vec3 o = getEyePosition();
        // Aims at 55% of the target's height and leads by d/12 ticks of its velocity, so at 24
        // blocks it leads by 2 ticks.
        Vec3 blanco = t.position().add(0, t.getBbHeight() * 0.55, 0).add(t.getDeltaMovement().scale(d / 12.0));
        double dx = blanco.x - o.x, dy = blanco.y - o.y, dz = blanco.z - o.z;
        // atan2(dz, dx) minus 90 converts the direction to Minecraft yaw. triangle adds noise
        // within ±err to yaw and within ±0.7·err to pitch.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f + (float) random.triangle(0, err);
        float pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG)
                + (float) random.triangle(0, err * 0.7);
        setYRot(yaw);
        setYHeadRot(yaw);
        yBodyRot = yaw;
        setXRot(pitch);

        // The gun's own count is kept at 1 or more so it can always fire; the magazine is tracked
        // by balas and recargando instead.
        ig.setCurrentAmmoCount(stack, Math.max(1, ig.getCurrentAmmoCount(stack)));
        try {
            IGunOperator op = IGunOperator.fromLivingEntity(this);
            ShootResult r = op.shoot(() -> pitch, () -> yaw);
            if (r == ShootResult.NOT_DRAW) { op.draw(this::getMainHandItem); return; }
            if (r != ShootResult.SUCCESS) return;
        } catch (Throwable ignored) { return; }
        // Counters change only after a successful shot, so failed or undrawn shots cost no ammo.
        balas--;
        rafaga--;
        cadencia = pausa();
        if (balas <= 0) {
            // balas is refilled at once, but the 45 to 69 tick recargando blocks firing in
            // TiroGoal until it runs out.
            recargando = 45 + random.nextInt(25);
            balas = cargador;
            playSound(SoundEvents.ARMOR_EQUIP_CHAIN.value(), 1.0f, 0.7f);
            VocesBandido.decir(this, "recarga", 0.6f, false);
        } else if (rafaga <= 0) {
            // Only when the magazine still has rounds; a reload already supplies its own longer
            // pause.
            cadencia = 12 + random.nextInt(18);    // pausa más larga entre ráfagas
        }
    }

    @Override
    public void performRangedAttack(LivingEntity t, float pow) { /* el disparo lo hace disparar() */ }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide) return;
        if (curaCooldown > 0) curaCooldown--;
        // Regeneración lenta si lleva un rato sin recibir golpes
        if (tickCount % 40 == 0 && getHealth() < getMaxHealth()
                && level().getGameTime() - ultimoGolpe > 200) heal(1.5f);
        // Fires once, on the tick the countdown set by a dying comrade reaches zero.
        if (avisoCaido > 0 && --avisoCaido == 0) VocesBandido.decir(this, "caido", 1.0f, false);
        // Detectar caída del objetivo
        if (tickCount % 10 == 0) {
            // Checked every 10 ticks. A remembered player that died is announced once, then
            // forgotten.
            if (objetivoPrevio != null && objetivoPrevio.isDeadOrDying()) {
                VocesBandido.decir(this, "abatido", 0.9f, false);
                objetivoPrevio = null;
            } else if (getTarget() instanceof Player) {
                objetivoPrevio = getTarget();
            } else if (objetivoPrevio != null && (objetivoPrevio.isRemoved()
                    || distanceToSqr(objetivoPrevio) > 9216)) {
                // Forgotten when removed or more than 96 blocks away (9216 is 96 squared).
                objetivoPrevio = null;
            }
        }
    }

    @Override
    public void die(DamageSource src) {
        // die can be reached again on an entity that is already dead; this guard keeps the death
        // voice and the gang notice to a single time.
        if (!level().isClientSide && !isRemoved() && !dead) {
            VocesBandido.decir(this, "muerte", 1.0f, true);
            // La banda se entera: el primer compañero vivo avisará de la baja
            if (banda != null && level() instanceof ServerLevel sl) {
                // banda() includes this bandit, so it is skipped. Only the first living comrade
                // within 48 blocks gets a 35 to 49 tick countdown, which aiStep handles.
                for (Bandido c : banda(sl)) {
                    if (c != this && c.isAlive()) {
                        c.avisoCaido = 35 + random.nextInt(15);
                        break;
                    }
                }
            }
        }
        super.die(src);
    }

    @Override
    public boolean hurt(DamageSource src, float amt) {
        // Only damage that super accepts resets the regeneration timer.
        boolean ok = super.hurt(src, amt);
        if (ok) {
            ultimoGolpe = level().getGameTime();
            if (isAlive()) VocesBandido.decir(this, "herido", 0.35f, false);
        }
        return ok;
    }

    @Override
    public boolean removeWhenFarAway(double d) { return false; }

    @Override
    protected SoundEvent getAmbientSound() {
        // Solo sin objetivo y cuando no está ya hablando
        return getTarget() == null && level().getGameTime() >= hablaLibre
                ? VocesBandido.evento(this, "ambiente") : null;
    }
    @Override
    public int getAmbientSoundInterval() { return 400; }
    @Override
    protected float getSoundVolume() { return 3.0f; }   // los oyes venir
    @Override
    protected SoundEvent getHurtSound(DamageSource src) {
        // Muted while a voice line is still playing, so the grunt doesn't talk over it.
        return level().getGameTime() < hablaLibre ? null : SoundEvents.PLAYER_HURT;
    }
    @Override
    protected SoundEvent getDeathSound() { return null; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // balas, the timers and objetivoPrevio are not saved; on load balas starts full again.
        super.addAdditionalSaveData(tag);
        tag.putInt("Piel", piel());
        tag.putInt("Rol", rol);
        if (banda != null) tag.putUUID("Banda", banda);
        tag.putString("TipoArma", tipoArma);
        tag.putInt("Cargador", cargador);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(PIEL, tag.getInt("Piel"));
        rol = tag.getInt("Rol");
        if (tag.hasUUID("Banda")) banda = tag.getUUID("Banda");
        if (tag.contains("TipoArma")) tipoArma = tag.getString("TipoArma");
        // A missing key reads as 0, which is clamped to 1.
        cargador = Math.max(1, tag.getInt("Cargador"));
        balas = cargador;
    }

    // ---- combate reactivo ----
    class TiroGoal extends Goal {
        /**
         * repath counts down to the next route check, cambioLado to the next strafe-direction
         * reroll, and lado is the strafe side (±1).
         */
        int cambioLado, repath, lado = 1;
        Vec3 flanco;

        TiroGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            // A target without a gun in the main hand never starts this goal.
            return t != null && t.isAlive() && IGun.getIGunOrNull(getMainHandItem()) != null;
        }

        @Override
        public void start() { entityData.set(APUNTA, true); }

        @Override
        public void stop() {
            entityData.set(APUNTA, false);
            getNavigation().stop();
            // Clears any strafe so the bandit doesn't keep sliding sideways after the goal ends.
            getMoveControl().strafe(0, 0);
        }

        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t == null) return;
            double d = distanceTo(t);
            boolean ve = getSensing().hasLineOfSight(t);
            getLookControl().setLookAt(t, 30, 30);
            double ideal = distIdeal();

            // Sin línea de visión: abandona tras un rato
            sinVer = ve ? 0 : sinVer + 1;
            // After 400 ticks without sight the target is dropped, so canUse fails on the next
            // check.
            if (sinVer > 400) {
                VocesBandido.decir(Bandido.this, "perdido", 0.8f, false);
                setTarget(null);
                return;
            }

            // Movimiento (recalcula la ruta cada rato, no en cada tick)
            if (--repath <= 0) {
                repath = 10 + random.nextInt(10);
                // Closes in when it has no sight or is more than 6 blocks past the ideal range,
                // faster (1.15) when blind.
                if (!ve || d > ideal + 6) {
                    Vec3 dest = t.position();
                    if (rol != 0 && d > 8) {
                        // hacia is the horizontal unit vector from the target towards the bandit,
                        // and lat is perpendicular to it, 7 blocks long. For a rifle at d=30, the
                        // destination is 18 blocks from the target on the bandit's side, shifted 7
                        // sideways.
                        Vec3 hacia = position().subtract(t.position()).multiply(1, 0, 1).normalize();
                        Vec3 lat = new Vec3(-hacia.z, 0, hacia.x).scale(rol == 1 ? 7 : -7);
                        dest = t.position().add(hacia.scale(Math.min(ideal, d * 0.6))).add(lat);
                    }
                    getNavigation().moveTo(dest.x, dest.y, dest.z, ve ? 1.0D : 1.15D);
                } else if (d < ideal - 3) {
                    // Too close: retreats to a random spot up to 8 blocks away and 4 up or down;
                    // if none is found it stays put.
                    Vec3 away = DefaultRandomPos.getPosAway(Bandido.this, 8, 4, t.position());
                    if (away != null) getNavigation().moveTo(away.x, away.y, away.z, 1.1D);
                } else {
                    // Inside the band from ideal-3 to ideal+6 with sight, it stops walking and the
                    // strafe below takes over.
                    getNavigation().stop();
                }
            }
            // Strafe táctico cuando ya está en posición
            if (ve && d <= ideal + 6 && getNavigation().isDone()) {
                if (--cambioLado <= 0) {
                    cambioLado = 20 + random.nextInt(30);
                    lado = random.nextBoolean() ? 1 : -1;
                }
                // Backs off slowly when closer than ideal-2 and always moves sideways at 0.45
                // towards lado.
                getMoveControl().strafe(d < ideal - 2 ? -0.4f : 0f, 0.45f * lado);
                // A limit of 0 sets the body yaw to the head yaw, so strafing stays relative to
                // where the bandit is looking.
                setYRot(Mth.rotateIfNecessary(getYRot(), getYHeadRot(), 0));
            }

            // ---- tiempo: suprimir ----
            if (recargando > 0) { recargando--; return; }
            // Reaction time passes only while the target is visible.
            if (reaccion > 0) { if (ve) reaccion--; return; }
            if (cadencia > 0) { cadencia--; return; }
            // With all timers at zero, it fires on the first tick that has sight, range within 48
            // and no comrade in the line of fire.
            if (!ve || d > 48 || companeroEnMedio(t)) return;
            // A new burst length is drawn only after the previous burst is used up.
            if (rafaga <= 0) rafaga = rafagaMax();
            disparar(t);
        }
    }

    class CubrirseGoal extends Goal {
        Vec3 refugio;
        int espera;

        /**
         * Claims only MOVE, which suspends TiroGoal, so shooting stops while the bandit takes
         * cover.
         */
        CubrirseGoal() { setFlags(EnumSet.of(Flag.MOVE)); }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            if (t == null) return false;
            // Starts only below 40% health, with no cooldown, and on a 1-in-10 chance per check.
            if (getHealth() > getMaxHealth() * 0.4f || curaCooldown > 0) return false;
            if (random.nextInt(10) != 0) return false;   // solo a veces decide cubrirse
            refugio = buscarRefugio(t);
            return refugio != null;
        }

        Vec3 buscarRefugio(LivingEntity t) {
            // Up to 14 random spots, each up to 12 blocks away from the target and 5 up or down. A
            // spot counts as cover when a solid block lies between the target's eyes and a point
            // 1.5 above it.
            for (int i = 0; i < 14; i++) {
                Vec3 p = DefaultRandomPos.getPosAway(Bandido.this, 12, 5, t.position());
                if (p == null) continue;
                Vec3 ojos = p.add(0, 1.5, 0);
                BlockHitResult hit = level().clip(new ClipContext(t.getEyePosition(), ojos,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, t));
                if (hit.getType() == HitResult.Type.BLOCK) return p;   // hay cobertura
            }
            return null;
        }

        @Override
        public void start() {
            // Lasts 80 to 139 ticks, or until the target is lost.
            espera = 80 + random.nextInt(60);
            VocesBandido.decir(Bandido.this, "cubrirse", 0.8f, false);
            getNavigation().moveTo(refugio.x, refugio.y, refugio.z, 1.3D);
            entityData.set(APUNTA, false);
        }

        @Override
        public boolean canContinueToUse() {
            return espera > 0 && getTarget() != null;
        }

        @Override
        public void tick() {
            espera--;
            // Hay que llegar de verdad: en pleno movimiento no se cura
            if (getNavigation().isDone() && tickCount % 20 < 2) heal(2.0f);
        }

        @Override
        public void stop() { curaCooldown = 400; }
    }

    BlockPos pie() { return blockPosition(); }

    static boolean esBandido(Entity e) { return e instanceof Bandido; }

    /**
     * Gang members within 48 blocks, this bandit included; empty while banda is null.
     */
    List<Bandido> banda(ServerLevel sl) {
        return sl.getEntitiesOfClass(Bandido.class, getBoundingBox().inflate(48),
                o -> banda != null && banda.equals(o.banda));
    }
}
