// Stand-in for the game's RenderSystem: the render state calls do nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }
}
