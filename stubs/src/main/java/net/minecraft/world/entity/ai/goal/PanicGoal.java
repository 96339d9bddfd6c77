// Stand-in for the game's PanicGoal: runs off to a random spot after being hurt.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

public class PanicGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    private Vec3 destino;

    public PanicGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speedModifier = speed;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    /** Hurt by something within the last 5 seconds, or burning. */
    @Override
    public boolean canUse() {
        boolean asustado = (mob.getLastHurtByMob() != null && mob.tickCount - mob.getLastHurtByMobTimestamp() < 100)
                || mob.isOnFire();
        if (!asustado) return false;
        // The game's PanicGoal picks any random spot within 5 blocks, or water when burning; this
        // stub runs away from the attacker instead.
        destino = mob.getLastHurtByMob() != null
                ? DefaultRandomPos.getPosAway(mob, 5, 4, mob.getLastHurtByMob().position())
                : DefaultRandomPos.getPos(mob, 5, 4);
        return destino != null;
    }

    @Override
    public void start() { mob.getNavigation().moveTo(destino.x, destino.y, destino.z, speedModifier); }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }

    @Override
    public void stop() { mob.getNavigation().stop(); }
}
