// Stand-in for the game's DeltaTracker: the fraction of a tick between frames.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = ignored -> 0f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
