// Stand-in for the game's FogRenderer: only the fog kinds events report.
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode {
        FOG_SKY,
        FOG_TERRAIN
    }
}
