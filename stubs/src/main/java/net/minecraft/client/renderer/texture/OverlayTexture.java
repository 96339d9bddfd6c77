// Stand-in for the game's OverlayTexture: the "no overlay" value vertices carry.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;
}
