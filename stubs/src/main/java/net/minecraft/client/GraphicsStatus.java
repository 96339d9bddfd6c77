// Stand-in for the game's GraphicsStatus video option values.
package net.minecraft.client;

public enum GraphicsStatus {
    FAST,
    FANCY
}
