// Stand-in for the game's LookControl: turns the mob's head toward a point or an entity.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    private boolean mirando;
    private double wx, wy, wz;

    public LookControl(Mob mob) { this.mob = mob; }

    /**
     * This stub ignores yMax and xMax, while the game caps each tick's head turn by them.
     */
    public void setLookAt(Entity e, float yMax, float xMax) { setLookAt(e.getX(), e.getEyeY(), e.getZ()); }

    public void setLookAt(double x, double y, double z) {
        this.wx = x;
        this.wy = y;
        this.wz = z;
        this.mirando = true;
    }

    public void setLookAt(double x, double y, double z, float yMax, float xMax) { setLookAt(x, y, z); }

    public void tick() {
        if (!mirando) return;
        mirando = false;
        double dx = wx - mob.getX(), dy = wy - mob.getEyeY(), dz = wz - mob.getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        mob.setYHeadRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        mob.setXRot((float) -Math.toDegrees(Math.atan2(dy, h)));
    }
}
