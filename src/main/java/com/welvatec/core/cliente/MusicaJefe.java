/*
 * Plays boss music on the client when the server commands it. recibir picks an action from the
 * JSON, tocar and parar keep one current track in actual and its name in nombre, and each Pista
 * sets its own volume every tick. A replaced track is only marked as fading and keeps playing
 * until its level reaches zero, so two tracks can overlap briefly. The tick listener silences the
 * game's normal music while the current track has not stopped, including during its fade-out.
 */
package com.welvatec.core.cliente;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Música de jefe que manda el servidor ({@code clubzcore:jefe.musica.<pista>}).
 *
 * <p>Cada pista es un {@link AbstractTickableSoundInstance}: arranca casi en silencio y sube el volumen
 * por tick; al pararla baja y se detiene sola. Mientras suena, se corta la música normal del juego.</p>
 */
public final class MusicaJefe {

    private MusicaJefe() {}

    static Pista actual;
    static String nombre = "";

    public static void registrar() {
        // mientras suena una pista de jefe, no dejar sonar la música normal del juego
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre e) -> {
            if (actual != null && !actual.isStopped()) {
                Minecraft.getInstance().getMusicManager().stopPlaying();
            }
        });
    }

    public static void recibir(JsonObject o) {
        // Both keys must be present for every action. Any action other than tocar or victoria
        // stops the music, and victoria ignores the track name sent.
        String a = o.get("accion").getAsString();
        String p = o.get("pista").getAsString();
        switch (a) {
            case "tocar" -> tocar(p, true);
            case "victoria" -> tocar("victoria", false);
            default -> parar();
        }
    }

    static void tocar(String pista, boolean bucle) {
        // Asking again for the track that is already playing and not fading does nothing, so
        // repeated server messages do not restart it.
        if (pista.equals(nombre) && actual != null && !actual.isStopped() && !actual.saliendo) return;
        parar();
        nombre = pista;
        SoundEvent ev = SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("clubzcore", "jefe.musica." + pista));
        actual = new Pista(ev, bucle);
        Minecraft.getInstance().getSoundManager().play(actual);
    }

    static void parar() {
        if (actual != null) actual.saliendo = true;
        // Clearing the name lets the same track start fresh after a stop.
        nombre = "";
    }

    /** Pista con subida y fundido por tick y detención limpia. */
    static final class Pista extends AbstractTickableSoundInstance {
        boolean saliendo;
        float nivel;
        final boolean bucle;
        int vida;

        Pista(SoundEvent ev, boolean bucle) {
            super(ev, SoundSource.MUSIC, RandomSource.create());
            this.bucle = bucle;
            this.looping = bucle;
            this.delay = 0;
            this.relative = true;       // se oye igual en cualquier posición
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.volume = 0.01F;        // arranca casi en silencio
            this.x = 0;
            this.y = 0;
            this.z = 0;
        }

        @Override
        public void tick() {
            vida++;
            if (saliendo) {
                nivel -= 0.025F; // ~2 s de fundido
                if (nivel <= 0) { stop(); return; }
            } else {
                // At 0.03 per tick the full level is reached after 34 ticks, and the output volume
                // then caps at 0.85 because of the scale below.
                nivel = Math.min(1F, nivel + 0.03F); // ~1.7 s de subida
            }
            volume = Math.max(0.01F, nivel * 0.85F);
            // la victoria (no loop) se corta sola a los ~14 s
            if (!bucle && vida > 280) saliendo = true;
        }

        @Override
        public boolean canStartSilent() {
            // Lets the sound manager start the track even though its first volume is almost zero.
            return true;
        }
    }
}
