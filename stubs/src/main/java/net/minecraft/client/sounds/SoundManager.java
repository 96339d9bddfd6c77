// Stand-in for the game's SoundManager: nothing is heard (a mod's sound is printed); sounds that update themselves tick each client tick until they stop.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<AbstractTickableSoundInstance> sonando = new ArrayList<>();

    /** A sound the client plays is heard by its player, printed as Salida.sonido tells. */
    public void play(SoundInstance sound) {
        var yo = net.minecraft.client.Minecraft.getInstance().player;
        if (yo != null) standin.Salida.sonido(yo.getGameProfile().getName(), sound.getLocation());
        if (sound instanceof AbstractTickableSoundInstance t && !t.isStopped()) sonando.add(t);
    }

    /** Host side (each client tick): ticks the playing sounds and forgets the stopped ones. */
    public void tick() {
        for (AbstractTickableSoundInstance t : List.copyOf(sonando)) if (!t.isStopped()) t.tick();
        sonando.removeIf(AbstractTickableSoundInstance::isStopped);
    }
}
