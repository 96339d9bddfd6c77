// Stand-in for the game's EntityRendererProvider: makes a renderer for an entity type.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** What a renderer gets when it is made: baked model layers and the model manager. */
    class Context {
        private final EntityRenderDispatcher dispatcher;
        private final ModelManager modelManager = new ModelManager();

        public Context(EntityRenderDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return new ModelPart();
        }

        public ModelManager getModelManager() {
            return modelManager;
        }

        EntityRenderDispatcher getEntityRenderDispatcher() {
            return dispatcher;
        }
    }
}
