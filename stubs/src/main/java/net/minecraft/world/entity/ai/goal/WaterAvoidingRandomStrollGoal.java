// Stand-in for the game's WaterAvoidingRandomStrollGoal: now and then walks the idle mob to a random nearby spot.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomStrollGoal extends Goal {
    private final PathfinderMob mob;
    private final double speed;
    private Vec3 destino;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.getTarget() != null || mob.getRandom().nextInt(120) != 0) return false;
        // The game's goal keeps the spot on land, out of water; this stub refuses only a solid
        // block.
        destino = DefaultRandomPos.getPos(mob, 10, 7);
        return destino != null;
    }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }

    @Override
    public void start() { mob.getNavigation().moveTo(destino.x, destino.y, destino.z, speed); }

    @Override
    public void stop() { mob.getNavigation().stop(); }
}
