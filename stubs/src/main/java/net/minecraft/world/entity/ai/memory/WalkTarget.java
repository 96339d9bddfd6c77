// Stand-in for the game's WalkTarget: where a brain-driven mob should walk, how fast, and how close is enough.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.Entity;

public class WalkTarget {
    private final Entity target;
    private final float speedModifier;
    private final int closeEnoughDist;

    public WalkTarget(Entity target, float speedModifier, int closeEnoughDist) {
        this.target = target;
        this.speedModifier = speedModifier;
        this.closeEnoughDist = closeEnoughDist;
    }

    public Entity getTarget() { return target; }

    public float getSpeedModifier() { return speedModifier; }

    public int getCloseEnoughDist() { return closeEnoughDist; }
}
