// Stand-in for the game's EntityRenderer: draws an entity (nothing is drawn in the stand-in).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    /**
     * Empty in this stub, unlike the game, whose EntityRenderer.render draws the name tag when
     * shouldShowName allows.
     */
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
    }

    protected boolean shouldShowName(T entity) {
        return false;
    }

    public abstract ResourceLocation getTextureLocation(T entity);
}
