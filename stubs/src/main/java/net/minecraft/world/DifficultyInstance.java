// Stand-in for the game's DifficultyInstance: the local difficulty at a place (fixed here).
package net.minecraft.world;

public class DifficultyInstance {
    private final float effective;

    public DifficultyInstance(float effective) { this.effective = effective; }
}
