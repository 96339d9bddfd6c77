// Stand-in for the game's PlayerFaceRenderer: a player's face draws as a blank square.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerFaceRenderer {
    public static void draw(GuiGraphics g, PlayerSkin skin, int x, int y, int size) {
        g.fill(x, y, x + size, y + size, 0xFFC8A080);
    }

    public static void draw(GuiGraphics g, ResourceLocation skin, int x, int y, int size) {
        g.fill(x, y, x + size, y + size, 0xFFC8A080);
    }
}
