// Stand-in for the game's Camera: where the view is; nothing renders from it here.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private boolean initialized;

    public Vec3 getPosition() {
        return position;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Host side: places the camera (the stand-in host may follow the player with it). */
    public void place(Vec3 position) {
        this.position = position;
        this.initialized = true;
    }
}
