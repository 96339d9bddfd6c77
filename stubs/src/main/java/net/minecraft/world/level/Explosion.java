// Stand-in for the game's Explosion: where, how big and caused by whom (no blocks are broken here).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
    }

    public Vec3 center() { return center; }

    public float radius() { return radius; }

    public Entity getDirectSourceEntity() { return source; }

    /** The living entity behind the blast (the source itself, or whoever owns it). */
    public LivingEntity getIndirectSourceEntity() { return source instanceof LivingEntity l ? l : null; }
}
