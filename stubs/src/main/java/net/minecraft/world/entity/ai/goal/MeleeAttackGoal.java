// Stand-in for the game's MeleeAttackGoal: walks to the target and hits it when in reach, once a second.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followEvenIfNotSeen;
    private int espera;
    private int repath;

    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speed;
        this.followEvenIfNotSeen = followEvenIfNotSeen;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The game's MeleeAttackGoal also needs a path to the target, or the target in reach,
        // before it starts; this stub tests only the target itself.
        LivingEntity t = mob.getTarget();
        return t != null && TargetingConditions.DEFAULT.test(mob, t);
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity t = mob.getTarget();
        if (t == null || !TargetingConditions.DEFAULT.test(mob, t)) return false;
        return followEvenIfNotSeen || !mob.getNavigation().isDone() || mob.getSensing().hasLineOfSight(t);
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(mob.getTarget(), speedModifier);
        espera = 0;
        repath = 0;
    }

    @Override
    public void stop() { mob.getNavigation().stop(); }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        LivingEntity t = mob.getTarget();
        if (t == null) return;
        mob.getLookControl().setLookAt(t, 30f, 30f);
        if (--repath <= 0) {
            repath = 10;
            mob.getNavigation().moveTo(t, speedModifier);
        }
        if (espera > 0) espera--;
        double alcance = mob.getBbWidth() * 2.0 * mob.getBbWidth() * 2.0 + t.getBbWidth();
        if (espera <= 0 && mob.distanceToSqr(t) <= Math.max(alcance, 2.0)) {
            espera = 20;
            mob.doHurtTarget(t);
        }
    }
}
