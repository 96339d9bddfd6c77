/*
 * Keeps an in-memory set of players flagged as connected from a phone and appends a grey ✆ to
 * their display name. marcar adds the UUID and refreshes the names so that alNombre runs and adds
 * the mark. alSalir removes the UUID on logout, so the flag lasts only for the session.
 */
package com.welvatec.core.extras;

import com.welvatec.core.WelvaTecCore;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Marca de los jugadores que entraron desde el celular.
 *
 * El jugador marcado queda guardado solo en memoria y su nombre lleva un ✆
 * gris después. Solo decorativo: no da permisos ni privilegios.
 * Las marcas no se guardan en disco y se borran al cerrar sesión.
 */
public final class MovilServidor {
    private MovilServidor() {}

    /**
     * Shared by marcar, the name event and the logout handler; nothing here writes it to disk.
     */
    private static final Set<UUID> MOVILES = new HashSet<>();

    public static boolean es(ServerPlayer p) {
        return MOVILES.contains(p.getUUID());
    }

    /** Marca al jugador como conectado desde el celular. Si ya estaba marcado
     *  no hace nada. */
    public static void marcar(ServerPlayer p) {
        // Set.add returns false for a duplicate, so repeated calls neither refresh names nor log
        // again.
        if (!MOVILES.add(p.getUUID())) return;   // ya estaba
        // Forces the display name to be worked out again, so alNombre can add the mark straight
        // away.
        p.refreshDisplayName();
        p.refreshTabListName();
        WelvaTecCore.LOG.info("[MOVIL] {} entró desde el celular", p.getGameProfile().getName());
    }

    // ============================================================ el ✆ del nombre

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void alNombre(PlayerEvent.NameFormat e) {
        if (!MOVILES.contains(e.getEntity().getUUID())) return;
        // Low priority makes this run after normal-priority name handlers, so the mark lands at
        // the end of their result.
        e.setDisplayname(e.getDisplayname().copy()
            .append(Component.literal(" ✆").withStyle(ChatFormatting.GRAY)));
    }

    /** Cerró sesión → la marca se va con él. */
    @SubscribeEvent
    public static void alSalir(PlayerEvent.PlayerLoggedOutEvent e) {
        MOVILES.remove(e.getEntity().getUUID());
    }
}
