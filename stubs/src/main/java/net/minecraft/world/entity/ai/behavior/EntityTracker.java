// Stand-in for the game's EntityTracker: points a brain's look target at an entity.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.Entity;

public class EntityTracker {
    private final Entity entity;
    private final boolean trackEyeHeight;

    public EntityTracker(Entity entity, boolean trackEyeHeight) {
        this.entity = entity;
        this.trackEyeHeight = trackEyeHeight;
    }

    public Entity getEntity() { return entity; }

    public double y() { return trackEyeHeight ? entity.getEyeY() : entity.getY(); }
}
