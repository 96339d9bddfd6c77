// Stand-in for the game's LookAtPlayerGoal: now and then looks at the nearest entity of a kind for a while.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    private final Class<? extends LivingEntity> lookAtType;
    private final float lookDistance;
    private LivingEntity mirado;
    private int tiempo;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance) {
        this.mob = mob;
        this.lookAtType = type;
        this.lookDistance = distance;
        setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextFloat() >= 0.02f) return false;
        if (mob.getTarget() != null) mirado = mob.getTarget();
        else {
            mirado = null;
            // This searches lookDistance in every direction, up and down too; the game's goal
            // searches only three blocks above and below the mob.
            for (LivingEntity e : mob.level().getEntitiesOfClass(lookAtType, mob.getBoundingBox().inflate(lookDistance),
                    x -> x != mob && x.isAlive())) {
                if (mirado == null || mob.distanceToSqr(e) < mob.distanceToSqr(mirado)) mirado = e;
            }
        }
        return mirado != null;
    }

    @Override
    public boolean canContinueToUse() {
        return mirado != null && mirado.isAlive() && tiempo > 0
                && mob.distanceToSqr(mirado) <= (double) lookDistance * lookDistance;
    }

    @Override
    public void start() { tiempo = 40 + mob.getRandom().nextInt(40); }

    @Override
    public void stop() { mirado = null; }

    @Override
    public void tick() {
        tiempo--;
        if (mirado != null) mob.getLookControl().setLookAt(mirado.getX(), mirado.getEyeY(), mirado.getZ());
    }
}
