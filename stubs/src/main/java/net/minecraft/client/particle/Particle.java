// Stand-in for the game's Particle: a client-side effect with a bounding box.
package net.minecraft.client.particle;

import net.minecraft.world.phys.AABB;

public abstract class Particle {
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);

    public AABB getBoundingBox() {
        return bb;
    }
}
