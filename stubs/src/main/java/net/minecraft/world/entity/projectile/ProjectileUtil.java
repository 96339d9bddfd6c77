// Stand-in for the game's ProjectileUtil: finds the first entity a line from start to end passes through.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box,
                                                     Predicate<Entity> filter, double maxDistSqr) {
        double mejor = maxDistSqr;
        Entity elegido = null;
        Vec3 punto = null;
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            // Every box grows by a fixed 0.3 here, unlike the game, which grows each box by that
            // entity's pick radius.
            AABB caja = e.getBoundingBox().inflate(0.3);
            Optional<Vec3> hit = caja.clip(start, end);
            if (caja.contains(start)) {
                if (mejor >= 0) {
                    elegido = e;
                    punto = hit.orElse(start);
                    mejor = 0;
                }
            } else if (hit.isPresent()) {
                double d = start.distanceToSqr(hit.get());
                if (d < mejor || mejor == 0 && elegido == null) {
                    elegido = e;
                    punto = hit.get();
                    mejor = d;
                }
            }
        }
        return elegido == null ? null : new EntityHitResult(elegido, punto);
    }
}
