// Stand-in for the game's FoodProperties: the food component (nourishment) of an edible item.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
