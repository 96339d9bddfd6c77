// Stand-in for the game's Explosion: where, how big, caused by whom, and the blocks it breaks (Level.explode).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.center = new Vec3(x, y, z);
        this.radius = radius;
    }

    public Vec3 center() { return center; }

    public float radius() { return radius; }

    /** The blocks this explosion breaks (filled by Level.explode; the detonate event may thin it out). */
    public List<BlockPos> getToBlow() { return toBlow; }

    public Entity getDirectSourceEntity() { return source; }

    /** The living entity behind the blast (the source itself, or whoever owns it). */
    public LivingEntity getIndirectSourceEntity() { return source instanceof LivingEntity l ? l : null; }
}
