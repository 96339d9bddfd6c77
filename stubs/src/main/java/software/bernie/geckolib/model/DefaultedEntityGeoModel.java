// Stand-in for GeckoLib's DefaultedEntityGeoModel: an entity model named by one id
// (texture at <ns>:textures/entity/<path>.png).
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation texture;

    public DefaultedEntityGeoModel(ResourceLocation id) {
        this.texture = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/entity/" + id.getPath() + ".png");
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return texture;
    }
}
