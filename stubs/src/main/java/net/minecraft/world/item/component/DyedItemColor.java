// Stand-in for the game's DyedItemColor: the dye colour set on a stack.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    /** The stack's dye colour, or the fallback when it has none. */
    public static int getOrDefault(ItemStack stack, int fallback) {
        DyedItemColor c = stack.get(DataComponents.DYED_COLOR);
        return c != null ? c.rgb() : fallback;
    }
}
