// Stand-in for the game's DimensionSpecialEffects: how a dimension's sky and light look.
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
    private final boolean forceBrightLightmap;

    public DimensionSpecialEffects(boolean forceBrightLightmap) {
        this.forceBrightLightmap = forceBrightLightmap;
    }

    public boolean forceBrightLightmap() {
        return forceBrightLightmap;
    }
}
