// Stand-in for the game's Mob: a living entity with goals, a target, navigation and look/move controls, run each tick.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected final PathNavigation navigation;
    protected final MoveControl moveControl;
    protected final LookControl lookControl;
    private final Sensing sensing;
    protected int xpReward;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean canPickUpLoot;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this, level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.sensing = new Sensing(this);
        if (level != null && !level.isClientSide) registerGoals();
    }

    /** The base attributes every mob has. */
    public static AttributeSupplier.Builder createMobAttributes() {
        // The game's base mob set has more attributes and no attack damage, which monsters add.
        // Here every mob's set has ATTACK_DAMAGE at 2.0, and FOLLOW_RANGE starts at 16.
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.FOLLOW_RANGE, 16.0)
                .add(Attributes.ATTACK_DAMAGE);
    }

    protected void registerGoals() {}

    /** Spawn-time set-up (equipment by difficulty and the like): nothing to do in the stand-in. */
    public SpawnGroupData finalizeSpawn(ServerLevel level, DifficultyInstance difficulty, MobSpawnType reason,
                                        SpawnGroupData data) {
        return data;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag t) {
        super.addAdditionalSaveData(t);
        t.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) t.putBoolean("NoAI", true);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag t) {
        super.readAdditionalSaveData(t);
        persistenceRequired = t.getBoolean("PersistenceRequired");
        noAi = t.getBoolean("NoAI");
    }

    // ---- brain ----

    @Override
    protected void serverAiStep() {
        // Both selectors run in full every tick here, while the game fully re-evaluates goals only
        // on every other tick.
        if (noAi) return;
        sensing.tick();
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
    }

    public PathNavigation getNavigation() { return navigation; }

    public MoveControl getMoveControl() { return moveControl; }

    public LookControl getLookControl() { return lookControl; }

    public Sensing getSensing() { return sensing; }

    public int getMaxHeadXRot() { return 40; }

    public LivingEntity getTarget() { return target; }

    /** Changes the target after the change-target event, which may cancel it. */
    public void setTarget(LivingEntity t) {
        if (t == target) return;
        LivingChangeTargetEvent ev = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, t));
        if (ev.isCanceled()) return;
        this.target = ev.getNewAboutToBeSetTarget();
    }

    /** Hits the entity with this mob's attack damage. */
    public boolean doHurtTarget(Entity e) {
        // This stub makes a plain hit, without the game's knockback or enchantment bonuses to the
        // damage.
        boolean ok = e.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        if (ok) setLastHurtMob(e);
        return ok;
    }

    public boolean hasLineOfSight(Entity e) { return sensing.hasLineOfSight(e); }

    // ---- flags ----

    public boolean isPersistenceRequired() { return persistenceRequired; }

    public void setPersistenceRequired() { this.persistenceRequired = true; }

    public boolean removeWhenFarAway(double distanceSqr) { return true; }

    public void setNoAi(boolean b) { this.noAi = b; }

    public boolean isNoAi() { return noAi; }

    public boolean isLeashed() { return false; }

    public void setCanPickUpLoot(boolean b) { this.canPickUpLoot = b; }

    public boolean canPickUpLoot() { return canPickUpLoot; }

    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    /** Equipment falls with its drop chance (the stand-in's default chance is 0.085). */
    @Override
    protected List<ItemStack> dropsAlMorir() {
        List<ItemStack> l = new ArrayList<>();
        for (EquipmentSlot s : EquipmentSlot.values()) {
            ItemStack st = getItemBySlot(s);
            if (st.isEmpty()) continue;
            if (random.nextFloat() < dropChances.getOrDefault(s, 0.085f)) {
                l.add(st);
                setItemSlot(s, ItemStack.EMPTY);
            }
        }
        return l;
    }

    // ---- sounds ----

    protected SoundEvent getAmbientSound() { return null; }

    public int getAmbientSoundInterval() { return 80; }

    // ---- interaction ----

    @Override
    public InteractionResult interact(Player p, InteractionHand hand) {
        InteractionResult r = mobInteract(p, hand);
        return r == null ? InteractionResult.PASS : r;
    }

    protected InteractionResult mobInteract(Player p, InteractionHand hand) { return InteractionResult.PASS; }
}
