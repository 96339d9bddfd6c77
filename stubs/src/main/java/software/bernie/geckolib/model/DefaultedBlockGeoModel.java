// Stand-in for GeckoLib's DefaultedBlockGeoModel: a block model named by one id
// (texture at <ns>:textures/block/<path>.png).
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class DefaultedBlockGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation texture;

    public DefaultedBlockGeoModel(ResourceLocation id) {
        this.texture = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/block/" + id.getPath() + ".png");
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return texture;
    }
}
