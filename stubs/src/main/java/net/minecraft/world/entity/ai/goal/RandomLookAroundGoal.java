// Stand-in for the game's RandomLookAroundGoal: now and then looks in a random direction for a moment.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
    private final Mob mob;
    private double dx, dz;
    private int tiempo;

    public RandomLookAroundGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() { return mob.getRandom().nextFloat() < 0.02f; }

    @Override
    public boolean canContinueToUse() { return tiempo >= 0; }

    @Override
    public void start() {
        double a = Math.PI * 2 * mob.getRandom().nextDouble();
        dx = Math.cos(a);
        dz = Math.sin(a);
        tiempo = 20 + mob.getRandom().nextInt(20);
    }

    @Override
    public void tick() {
        tiempo--;
        mob.getLookControl().setLookAt(mob.getX() + dx, mob.getEyeY(), mob.getZ() + dz);
    }
}
