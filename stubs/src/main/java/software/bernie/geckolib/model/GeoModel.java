// Stand-in for GeckoLib's GeoModel: where an animated object's texture lives.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;

public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract ResourceLocation getTextureResource(T animatable);
}
