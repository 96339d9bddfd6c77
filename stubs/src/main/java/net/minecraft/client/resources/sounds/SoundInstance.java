// Stand-in for the game's SoundInstance: a sound to be played (nothing plays in the stand-in).
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    /** The sound event's id. */
    net.minecraft.resources.ResourceLocation getLocation();

    default boolean canStartSilent() {
        return false;
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
