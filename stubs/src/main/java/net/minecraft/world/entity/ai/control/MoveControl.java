// Stand-in for the game's MoveControl: side-stepping ("strafe") relative to where the mob faces.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    private float adelante, lado;

    public MoveControl(Mob mob) { this.mob = mob; }

    public void strafe(float forward, float sideways) {
        this.adelante = forward;
        this.lado = sideways;
    }

    /** Moves the mob by the strafe amounts (times its speed) while no path is being walked. */
    public void tick() {
        if ((adelante == 0 && lado == 0) || !mob.getNavigation().isDone()) return;
        double v = mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        double yaw = Math.toRadians(mob.getYRot());
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        double dx = (lado * cos - adelante * sin) * v;
        double dz = (adelante * cos + lado * sin) * v;
        mob.setPos(mob.getX() + dx, mob.getY(), mob.getZ() + dz);
    }
}
