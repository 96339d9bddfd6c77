// Stand-in for the game's LayeredDraw: one named piece of the HUD.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics g, DeltaTracker delta);
    }
}
