// Stand-in for GeckoLib's AnimationState: what a controller's handler sees and sets each frame.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private RawAnimation animation;

    public AnimationState(T animatable) {
        this.animatable = animatable;
    }

    public PlayState setAndContinue(RawAnimation animation) {
        this.animation = animation;
        return PlayState.CONTINUE;
    }
}
