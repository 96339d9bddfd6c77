// Stand-in for the game's AreaEffectCloud: a lingering cloud that gives its effects to living entities inside it.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private float radius = 3.0f;
    private int duration = 600;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityType.AREA_EFFECT_CLOUD, level);
        setPos(x, y, z);
    }

    public void setRadius(float r) { this.radius = r; }

    public void setDuration(int ticks) { this.duration = ticks; }

    public int getDuration() { return duration; }

    public void addEffect(MobEffectInstance e) { effects.add(e); }

    /** The particles are only drawn on clients: nothing to keep. */
    public void setParticle(ParticleOptions p) {}

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag t) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag t) {}

    /** Every second, gives its effects to living entities within the radius; goes away when its time is up. */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (tickCount >= duration) {
            discard();
            return;
        }
        if (tickCount % 20 != 0) return;
        for (LivingEntity le : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(radius, 1.0, radius),
                x -> x.isAlive() && x.distanceToSqr(getX(), x.getY(), getZ()) <= radius * radius)) {
            for (MobEffectInstance e : effects) {
                le.addEffect(new MobEffectInstance(e.getEffect(), e.getDuration(), e.getAmplifier(), e.isAmbient(), e.isVisible()));
            }
        }
    }
}
