// Stand-in for the game's TargetGoal: a goal that picks or keeps the mob's target.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    protected LivingEntity targetMob;
    private int sinVer;

    public TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
    }

    protected double getFollowDistance() { return mob.getAttributeValue(Attributes.FOLLOW_RANGE); }

    /** Keeps the target while it is alive, attackable, within follow range and (if asked) seen lately. */
    @Override
    public boolean canContinueToUse() {
        // The game's TargetGoal falls back to targetMob when the mob has no target and also drops
        // a target on the mob's own team; this stub does neither.
        LivingEntity t = mob.getTarget();
        if (t == null || !TargetingConditions.DEFAULT.test(mob, t)) return false;
        double r = getFollowDistance();
        if (mob.distanceToSqr(t) > r * r) return false;
        if (mustSee) {
            sinVer = mob.getSensing().hasLineOfSight(t) ? 0 : sinVer + 1;
            if (sinVer > 60) return false;
        }
        return true;
    }

    @Override
    public void start() { sinVer = 0; }

    @Override
    public void stop() {
        mob.setTarget(null);
        targetMob = null;
    }

    protected boolean canAttack(LivingEntity t, TargetingConditions c) {
        if (!c.test(mob, t)) return false;
        return !mustSee || mob.getSensing().hasLineOfSight(t);
    }
}
