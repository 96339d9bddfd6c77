// Stand-in for the game's TooltipFlag: whether a tooltip is built in the advanced (F3+H) form.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
