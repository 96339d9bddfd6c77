// Stand-in for the game's DefaultRandomPos: picks a random spot near a mob (optionally away from a point).
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class DefaultRandomPos {
    private static final int INTENTOS = 10;

    private DefaultRandomPos() {}

    /** A spot up to h blocks away sideways, at the mob's height (the stand-in's ground is flat). */
    public static Vec3 getPos(PathfinderMob mob, int h, int v) {
        RandomSource r = mob.getRandom();
        return elegir(mob, h, () -> r.nextDouble() * Math.PI * 2);
    }

    /** A spot up to h blocks away from the mob on the side facing away from the given point. */
    public static Vec3 getPosAway(PathfinderMob mob, int h, int v, Vec3 from) {
        RandomSource r = mob.getRandom();
        double bx = mob.getX() - from.x, bz = mob.getZ() - from.z;
        double base = (bx == 0 && bz == 0) ? r.nextDouble() * Math.PI * 2 : Math.atan2(bz, bx);
        return elegir(mob, h, () -> base + (r.nextDouble() - 0.5) * Math.PI / 2);
    }

    /** The first of a few tries whose block is not solid, as the game never sends a mob into a wall; null when all are. */
    private static Vec3 elegir(PathfinderMob mob, int h, java.util.function.DoubleSupplier angulo) {
        RandomSource r = mob.getRandom();
        for (int i = 0; i < INTENTOS; i++) {
            double a = angulo.getAsDouble(), d = 1 + r.nextDouble() * Math.max(0, h - 1);
            Vec3 p = new Vec3(mob.getX() + Math.cos(a) * d, mob.getY(), mob.getZ() + Math.sin(a) * d);
            if (!mob.level().getBlockState(BlockPos.containing(p)).isSolid()) return p;
        }
        return null;
    }
}
