// Stand-in for the game's SoundSource: the volume category a sound plays under.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, MUSIC, RECORDS, HOSTILE, NEUTRAL, PLAYERS, BLOCKS, VOICE
}
