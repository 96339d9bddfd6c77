/*
 * Declares the saved per-player data attachment and two helpers that read and replace it on a
 * server player.
 */
package com.welvatec.core.datos;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Registro de attachments (save data de NeoForge). */
public final class Adjuntos {

    public static final DeferredRegister<AttachmentType<?>> REGISTRO =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "clubzcore");

    /**
     * The attachment starts empty through the no-argument constructor, is saved with
     * DatosJugador.CODEC, and is copied to the new player entity on death, so homes and progress
     * survive respawning.
     */
    public static final Supplier<AttachmentType<DatosJugador>> JUGADOR = REGISTRO.register("jugador",
            () -> AttachmentType.builder(DatosJugador::new)
                    .serialize(DatosJugador.CODEC)
                    .copyOnDeath()
                    .build());

    private Adjuntos() {
    }

    public static DatosJugador de(ServerPlayer p) {
        // getData creates and stores a default instance when the player has none yet, so this
        // never returns null.
        return p.getData(JUGADOR);
    }

    public static void guardar(ServerPlayer p, DatosJugador d) {
        p.setData(JUGADOR, d);
    }
}
