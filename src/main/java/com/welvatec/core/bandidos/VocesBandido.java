/*
 * Registers the bandit voice sounds and plays them. Every pairing of a moment with a voice becomes
 * one sound event, and evento picks a bandit's voice from its skin. decir rolls a chance first,
 * then checks two pauses: one stored on the Bandido, and one per band kept in a static map here.
 * registrar must attach SONIDOS to the mod bus, or the holders read by evento never resolve.
 */
package com.welvatec.core.bandidos;

import net.neoforged.bus.api.IEventBus;

/**
 * Voz de los bandidos: un sonido por momento y por voz (según la piel).
 * Cada bandido tiene su propia pausa entre frases y la banda comparte otra
 * más corta; una frase forzada se salta ambas.
 */
public final class VocesBandido {
    private VocesBandido() {}

    public static final net.neoforged.neoforge.registries.DeferredRegister<net.minecraft.sounds.SoundEvent>
        SONIDOS = net.neoforged.neoforge.registries.DeferredRegister.create(
            net.minecraft.core.registries.Registries.SOUND_EVENT, "clubzcore");

    /**
     * Order matters: a skin picks its voice by index into this array.
     */
    static final String[] VOCES = {"sargento", "recluta", "veterano"};
    static final String[] MOMENTOS = {"contacto", "flanqueo", "recarga", "cubrirse",
        "herido", "muerte", "caido", "perdido", "abatido", "ambiente"};

    /** Sonidos registrados por clave "bandido.momento.voz". */
    static final java.util.Map<String, net.neoforged.neoforge.registries.DeferredHolder<
        net.minecraft.sounds.SoundEvent, net.minecraft.sounds.SoundEvent>> SON = new java.util.HashMap<>();

    static {
        // Builds 10 × 3 = 30 keys such as bandido.contacto.sargento; each key also serves as the
        // sound's path under clubzcore.
        for (String m : MOMENTOS) for (String v : VOCES) {
            String clave = "bandido." + m + "." + v;
            SON.put(clave, SONIDOS.register(clave, () -> net.minecraft.sounds.SoundEvent
                .createVariableRangeEvent(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("clubzcore", clave))));
        }
    }

    /** Por BANDA: gameTime desde el que puede volver a hablar. */
    private static final java.util.Map<java.util.UUID, Long> BANDA_LIBRE = new java.util.HashMap<>();

    public static void registrar(IEventBus modBus) { SONIDOS.register(modBus); }

    static net.minecraft.sounds.SoundEvent evento(Bandido b, String momento) {
        // floorMod keeps the index within 0–2 even for a negative skin: 4 gives recluta, -1 gives
        // veterano. An unknown momento finds no entry and returns null.
        var s = SON.get("bandido." + momento + "." + VOCES[Math.floorMod(b.piel(), VOCES.length)]);
        return s == null ? null : s.get();
    }

    /** Probabilidad → pausas (salvo urgente) → reproduce. ¿Dijo? */
    static boolean decir(Bandido b, String momento, float prob, boolean urgente) {
        // prob is the chance to speak: with 0.3, any draw above 0.3 stays silent. The client never
        // speaks.
        if (b.level().isClientSide || b.getRandom().nextFloat() > prob) return false;
        long ahora = b.level().getGameTime();
        // Urgent lines skip both pauses, but still restart them below.
        if (!urgente) {
            if (ahora < b.hablaLibre) return false;                     // pausa propia
            if (b.banda != null && ahora < BANDA_LIBRE.getOrDefault(b.banda, 0L)) return false; // pausa de la banda
        }
        var sonido = evento(b, momento);
        if (sonido == null) return false;
        // Played at eye height with volume 4 and a pitch drawn from 0.96–1.04.
        b.level().playSound(null, b.getX(), b.getEyeY(), b.getZ(), sonido, net.minecraft.sounds.SoundSource.HOSTILE, 4.0F, 0.96F + b.getRandom().nextFloat() * 0.08F);
        // 60 ticks (3 s) for the speaker against 30 ticks for the band: after one bandit speaks, a
        // bandmate may talk after 1.5 s, while the same bandit waits 3 s.
        b.hablaLibre = ahora + 60L; // pausa propia más larga que la de la banda
        if (b.banda != null) {
            BANDA_LIBRE.put(b.banda, ahora + 30L);
            // No dejar que el mapa crezca para siempre: poda de entradas vencidas.
            if (BANDA_LIBRE.size() > 200) BANDA_LIBRE.values().removeIf(t -> t < ahora);
        }
        return true;
    }
}
