// Stand-in for the game's Sensing: whether a mob can see another entity (nothing solid between their eyes).
package net.minecraft.world.entity.ai.sensing;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;

public class Sensing {
    private final Mob mob;
    private final Map<Entity, Boolean> vistos = new HashMap<>();

    public Sensing(Mob mob) { this.mob = mob; }

    /** Forgets what was seen last tick. */
    public void tick() { vistos.clear(); }

    public boolean hasLineOfSight(Entity e) {
        if (e.level() != mob.level()) return false;
        return vistos.computeIfAbsent(e, x -> mob.level().clip(new ClipContext(mob.getEyePosition(), x.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob)).getType() == HitResult.Type.MISS);
    }
}
