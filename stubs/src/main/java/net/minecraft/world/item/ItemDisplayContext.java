// Stand-in for the game's ItemDisplayContext: how an item is being drawn (render calls do nothing here).
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE,
    FIXED,
    GUI
}
