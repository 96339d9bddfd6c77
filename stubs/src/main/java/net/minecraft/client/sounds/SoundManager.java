// Stand-in for the game's SoundManager: nothing is heard; sounds that update themselves tick each client tick until they stop.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<AbstractTickableSoundInstance> sonando = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (sound instanceof AbstractTickableSoundInstance t && !t.isStopped()) sonando.add(t);
    }

    /** Host side (each client tick): ticks the playing sounds and forgets the stopped ones. */
    public void tick() {
        for (AbstractTickableSoundInstance t : List.copyOf(sonando)) if (!t.isStopped()) t.tick();
        sonando.removeIf(AbstractTickableSoundInstance::isStopped);
    }
}
