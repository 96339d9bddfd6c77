// Stand-in for the game's PathNavigation: walks its mob one plain step per tick straight toward a spot or an entity.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class PathNavigation {
    private static final double LLEGADA = 0.5;

    protected final Mob mob;
    protected final Level level;
    private Entity objetivo;
    private double tx, ty, tz;
    private double velocidad;
    private boolean activo;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.objetivo = null;
        this.tx = x;
        this.ty = y;
        this.tz = z;
        this.velocidad = speed;
        this.activo = true;
        return true;
    }

    public boolean moveTo(Entity e, double speed) {
        if (e == null) return false;
        moveTo(e.getX(), e.getY(), e.getZ(), speed);
        this.objetivo = e;
        return true;
    }

    public void stop() {
        activo = false;
        objetivo = null;
    }

    public boolean isDone() { return !activo; }

    /** One step: speed attribute × the speed asked for, straight at the goal (level, for a walking mob); done once within half a block. */
    public void tick() {
        if (!activo) return;
        if (objetivo != null) {
            if (objetivo.isRemoved()) {
                stop();
                return;
            }
            tx = objetivo.getX();
            ty = objetivo.getY();
            tz = objetivo.getZ();
        }
        // a mob that walks stays on its ground (it stands on the block under it); only one without gravity flies up or down
        double dx = tx - mob.getX(), dy = mob.isNoGravity() ? ty - mob.getY() : 0, dz = tz - mob.getZ();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double paso = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * velocidad;
        if (dist <= LLEGADA || paso <= 0) {
            if (objetivo == null) stop();
            return;
        }
        double f = Math.min(1.0, paso / dist);
        mob.setPos(mob.getX() + dx * f, mob.getY() + dy * f, mob.getZ() + dz * f);
        if (dx != 0 || dz != 0) {
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            mob.setYRot(yaw);
            mob.setYBodyRot(yaw);
        }
        if (objetivo == null && dist - paso <= LLEGADA) stop();
    }
}
