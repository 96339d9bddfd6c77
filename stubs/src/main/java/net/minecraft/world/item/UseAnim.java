// Stand-in for the game's UseAnim: the arm pose while an item is held in use.
package net.minecraft.world.item;

public enum UseAnim {
    NONE,
    EAT,
    DRINK
}
