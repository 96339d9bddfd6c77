// Stand-in for the game's EntityRenderDispatcher: the camera entity renderers look from; drawing
// an entity does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public Camera camera;

    public EntityRenderDispatcher(Camera camera) {
        this.camera = camera;
    }

    public Quaternionf cameraOrientation() {
        return new Quaternionf();
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int light) {
    }
}
