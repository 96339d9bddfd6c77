// Stand-in for the game's RenderType: a named draw mode, kept only as a name.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/**
 * Keeps only a name in this stub, unlike the game's RenderType, which also carries vertex format
 * and render state.
 */
public class RenderType {
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull " + texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent " + texture);
    }

    public static RenderType lightning() {
        return new RenderType("lightning");
    }

    public static RenderType lines() {
        return new RenderType("lines");
    }

    public static RenderType energySwirl(ResourceLocation texture, float u, float v) {
        return new RenderType("energy_swirl " + texture);
    }

    @Override
    public String toString() {
        return name;
    }
}
