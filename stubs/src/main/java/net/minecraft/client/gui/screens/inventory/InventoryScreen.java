// Stand-in for the game's InventoryScreen: only its entity preview, which draws nothing here.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

public class InventoryScreen {
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics g, int x1, int y1, int x2, int y2, int scale,
                                                           float yOffset, float mouseX, float mouseY,
                                                           LivingEntity entity) {
    }
}
