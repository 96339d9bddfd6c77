// Stand-in for the game's FoodData: a player's hunger and saturation.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0f;

    public int getFoodLevel() { return foodLevel; }

    public void setFoodLevel(int f) { this.foodLevel = Math.max(0, Math.min(20, f)); }

    public void setSaturation(float s) { this.saturationLevel = s; }

    public boolean needsFood() { return foodLevel < 20; }
}
