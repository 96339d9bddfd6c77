// Stand-in for the game's NearestAttackableTargetGoal: now and then targets the nearest matching entity in range.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    private final Predicate<LivingEntity> selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) {
        this(mob, type, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, int randomInterval, boolean mustSee, boolean mustReach,
                                       Predicate<LivingEntity> selector) {
        // mustReach is ignored here, while in the game it makes the goal skip targets it cannot
        // find a path to.
        super(mob, mustSee);
        this.targetType = type;
        this.randomInterval = randomInterval;
        this.selector = selector;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        double r = getFollowDistance();
        AABB caja = mob.getBoundingBox().inflate(r, 4.0, r);
        List<T> cerca = mob.level().getEntitiesOfClass(targetType, caja,
                e -> (selector == null || selector.test(e)) && canAttack(e, TargetingConditions.DEFAULT));
        T mejor = null;
        for (T e : cerca) {
            if (mejor == null || mob.distanceToSqr(e) < mob.distanceToSqr(mejor)) mejor = e;
        }
        targetMob = mejor;
        return mejor != null;
    }

    @Override
    public void start() {
        mob.setTarget(targetMob);
        super.start();
    }
}
