// Stand-in for GeckoLib's GeoBlockRenderer: renders an animated block entity (nothing is drawn here).
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements GeoRenderer<T>, BlockEntityRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();

    public GeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public GeoBlockRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    /**
     * Draws nothing, unlike GeckoLib, which renders the model and its added layers.
     */
    @Override
    public void render(T blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light,
                       int overlay) {
    }

    /**
     * Always north here; GeckoLib reads the facing from the block state.
     */
    protected Direction getFacing(T blockEntity) {
        return Direction.NORTH;
    }
}
