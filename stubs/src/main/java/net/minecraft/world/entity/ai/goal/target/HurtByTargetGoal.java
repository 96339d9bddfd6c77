// Stand-in for the game's HurtByTargetGoal: targets whoever last hurt the mob (minus the ignored kinds).
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] ignorar;
    private int marca;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnore) {
        super(mob, true);
        this.ignorar = toIgnore;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        LivingEntity a = mob.getLastHurtByMob();
        // Unlike the game's goal, this does not skip a player attacker when the universal-anger
        // game rule is on.
        if (a == null || mob.getLastHurtByMobTimestamp() == marca) return false;
        for (Class<?> c : ignorar) if (c.isInstance(a)) return false;
        return TargetingConditions.DEFAULT.test(mob, a);
    }

    @Override
    public void start() {
        targetMob = mob.getLastHurtByMob();
        marca = mob.getLastHurtByMobTimestamp();
        mob.setTarget(targetMob);
        super.start();
    }
}
