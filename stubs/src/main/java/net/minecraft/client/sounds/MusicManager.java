// Stand-in for the game's MusicManager: there is no background music to stop.
package net.minecraft.client.sounds;

public class MusicManager {
    public void stopPlaying() {
    }
}
