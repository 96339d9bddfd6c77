// Stand-in for GeckoLib's GeoRenderer: a renderer of an animated object.
package software.bernie.geckolib.renderer;

import software.bernie.geckolib.animatable.GeoAnimatable;

public interface GeoRenderer<T extends GeoAnimatable> {
}
