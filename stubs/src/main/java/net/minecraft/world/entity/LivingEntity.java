// Stand-in for the game's LivingEntity: an entity with health, attributes, effects and equipment that can be hurt and die.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    public int deathTime;
    public int hurtTime;
    public float yBodyRot, yBodyRotO;
    public float yHeadRot, yHeadRotO;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier s = type == null ? null : DefaultAttributes.getSupplier(type);
        if (s != null) s.values().forEach((a, v) -> getAttribute(a).setBaseValue(v));
        this.health = getMaxHealth();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag t) { t.putFloat("Health", health); }

    @Override
    protected void readAdditionalSaveData(CompoundTag t) {
        if (t.contains("Health")) health = t.getFloat("Health");
    }

    // ---- attributes and health ----

    /** The entity's instance of an attribute; one is made at the attribute's default when first asked for. */
    public AttributeInstance getAttribute(Holder<Attribute> a) {
        // Unlike the game, where an attribute the entity's type never registered gives null, this
        // stub makes an instance at the attribute's default on first request, so every attribute
        // reads as a number.
        return attributes.computeIfAbsent(a, k -> new AttributeInstance(k, k.value().getDefaultValue()));
    }

    public double getAttributeValue(Holder<Attribute> a) { return getAttribute(a).getValue(); }

    public float getHealth() { return health; }

    public void setHealth(float h) { this.health = Math.max(0f, Math.min(h, getMaxHealth())); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) {
        if (health > 0) setHealth(health + amount);
    }

    /** Extra hearts on top of health (the stand-in gives none). */
    public float getAbsorptionAmount() { return 0f; }

    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }

    public boolean isDeadOrDying() { return health <= 0f; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0f; }

    // ---- damage and death ----

    /**
     * Posts the incoming-damage event (which may cancel or change the amount), lowers health, remembers
     * the attacker, and dies at zero.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || dead || health <= 0f) return false;
        if (isInvulnerableTo(source)) return false;
        LivingIncomingDamageEvent in = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (in.isCanceled()) return false;
        float dano = in.getAmount();
        if (dano <= 0f) return false;
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, dano));
        dano = Math.max(0f, pre.getNewDamage());
        if (source.getEntity() instanceof LivingEntity atacante) {
            setLastHurtByMob(atacante);
            atacante.setLastHurtMob(this);
        }
        // Health falls by the whole amount in this stub. The game's armor and absorption
        // reductions and its invulnerability window after a hit are not applied.
        setHealth(health - dano);
        hurtTime = 10;
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, dano));
        if (health <= 0f) die(source);
        return true;
    }

    /** Posts the death event; unless cancelled, marks the entity dead and drops what it carries. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (health <= 0f) setHealth(1f);
            return;
        }
        dead = true;
        if (source.getEntity() instanceof ServerPlayer asesino && asesino != this) asesino.contarBaja(this);
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack st : dropsAlMorir()) {
            if (st.isEmpty()) continue;
            drops.add(new ItemEntity(level(), getX(), getY() + 0.5, getZ(), st));
        }
        LivingDropsEvent ev = NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops));
        if (!ev.isCanceled()) for (ItemEntity ie : ev.getDrops()) level().addFreshEntity(ie);
    }

    /** What this entity leaves behind when it dies (taken out of it). */
    protected List<ItemStack> dropsAlMorir() { return List.of(); }

    @Override
    public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    /**
     * This stub always returns true, while the game refuses some targets, such as players in
     * creative mode.
     */
    public boolean canAttack(LivingEntity target) { return true; }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity e) {
        lastHurtByMob = e;
        lastHurtByMobTimestamp = tickCount;
    }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void setLastHurtMob(Entity e) {
        if (e instanceof LivingEntity le) lastHurtMob = le;
        lastHurtMobTimestamp = tickCount;
    }

    protected SoundEvent getHurtSound(DamageSource source) { return null; }

    protected SoundEvent getDeathSound() { return null; }

    protected float getSoundVolume() { return 1.0f; }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance e) { return addEffect(e, null); }

    public boolean addEffect(MobEffectInstance e, Entity source) {
        MobEffectInstance old = effects.get(e.getEffect());
        // A new instance replaces the old one whole unless its amplifier is lower. The game
        // instead merges the two and posts effect events first.
        if (old != null && old.getAmplifier() > e.getAmplifier()) return false;
        effects.put(e.getEffect(), e);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> e) { return effects.remove(e) != null; }

    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> e) { return effects.get(e); }

    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

    protected void tickEffects() {
        for (Iterator<MobEffectInstance> it = effects.values().iterator(); it.hasNext(); ) {
            if (!it.next().tick()) it.remove();
        }
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack st) { equipment.put(slot, st == null ? ItemStack.EMPTY : st); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand h) {
        return getItemBySlot(h == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand h, ItemStack st) {
        setItemSlot(h == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, st);
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack st) {
        return st.getItem() instanceof ArmorItem a ? a.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    private InteractionHand usando;
    private int usoRestante;

    /** Starts using the item in that hand: it finishes after its use duration, in tick. */
    public void startUsingItem(InteractionHand h) {
        ItemStack st = getItemInHand(h);
        if (st.isEmpty()) return;
        usando = h;
        usoRestante = st.getItem().getUseDuration(st, this);
    }

    /** The item in use is done: the item finishes, then the Finish event, and the hand gets the result. */
    private void terminarUso() {
        InteractionHand h = usando;
        usando = null;
        ItemStack st = getItemInHand(h);
        if (st.isEmpty()) return;
        ItemStack copia = st.copy();
        ItemStack r = st.getItem().finishUsingItem(st, level(), this);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, copia));
        setItemInHand(h, r);
    }

    /** Swinging the arm is only seen on clients; nothing to do here. */
    public void swing(InteractionHand h) {}

    // ---- body and state ----

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float r) { this.yHeadRot = r; }

    @Override
    public void setYBodyRot(float r) { this.yBodyRot = r; }

    /** Sleeping in a bed (the stand-in has no beds; lying down by pose alone is not sleeping). */
    public boolean isSleeping() { return false; }

    /**
     * isFallFlying and onClimbable are fixed at false here, while the game checks elytra flight
     * and ladders, vines and similar blocks at the feet.
     */
    public boolean isFallFlying() { return false; }

    @Override
    public boolean isCurrentlyGlowing() { return effects.containsKey(MobEffects.GLOWING); }

    public boolean onClimbable() { return false; }

    /** Put somewhere, a player or a mob stands on the block under its feet when that block is not air. */
    @Override
    public void setPos(double x, double y, double z) {
        // The game's setPos does not touch onGround, but this stub sets it from the block just
        // below: y=64.0 probes y=63.99, which is the block at y=63.
        super.setPos(x, y, z);
        pisar();
    }

    private void pisar() {
        if (level() != null) onGround = !level().getBlockState(net.minecraft.core.BlockPos.containing(getX(), getY() - 0.01, getZ())).isAir();
    }

    // ---- ticking ----

    @Override
    public void tick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (!level().isClientSide) tickEffects();
        if (!isRemoved() && health > 0f) aiStep();
        if (usando != null && !level().isClientSide && --usoRestante <= 0) terminarUso();
        if (health <= 0f) tickDeath();
    }

    /** Runs the server-side brain, then lets the entity drift with its motion; still, it stands on what is under it. */
    public void aiStep() {
        if (!level().isClientSide) serverAiStep();
        Vec3 d = getDeltaMovement();
        if (d.x != 0 || d.y != 0 || d.z != 0) {
            move(MoverType.SELF, d);
            // The game applies gravity and block friction, but this stub does not. Motion halves
            // each tick and drops to zero once its squared length is under 1.0E-6, so a push of
            // 0.4 moves 0.4, then 0.2, 0.1 and so on.
            Vec3 n = d.scale(0.5);
            setDeltaMovement(n.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 0) : n);
        } else {
            pisar();
        }
    }

    protected void serverAiStep() {}

    /** A dead entity stays 20 ticks before it leaves the level (players wait for a respawn). */
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }
}
