/*
 * Gives other code read-only clan lookups through a singleton holding a stateless Gestor, plus a
 * static clan-mate check. Each method returns empty or false on null input and otherwise delegates
 * to Clanes, so it can be used only after the server has started.
 */
package com.welvatec.core.clanes;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * API pública de clanes para otras mods.
 * Punto de entrada: {@code ClanesAPI.mismoClan(a, b)} o
 * {@code ClanesAPI.api().getManager().getTeamForPlayer(player)}.
 */
public final class ClanesAPI {

    /**
     * Both instances are created when the class loads and are never replaced.
     */
    private static final ClanesAPI API = new ClanesAPI();
    private static final Gestor GESTOR = new Gestor();

    private ClanesAPI() {}

    public static ClanesAPI api() {
        return API;
    }

    public Gestor getManager() {
        return GESTOR;
    }

    public static final class Gestor {

        public Optional<Clan> getTeamForPlayer(ServerPlayer p) {
            return p == null ? Optional.empty() : Clanes.get().dePlayer(p.getUUID());
        }

        public Optional<Clan> getTeamForPlayerID(UUID u) {
            return u == null ? Optional.empty() : Clanes.get().dePlayer(u);
        }

        public Optional<Clan> getTeamByID(UUID id) {
            // Direct lookup by clan id, not by member.
            return id == null ? Optional.empty() : Optional.ofNullable(Clanes.get().clanes.get(id));
        }

        /** Snapshot de todos los clanes (seguro de iterar desde otras mods). */
        public List<Clan> getTeams() {
            // A new list on every call; the Clan objects in it are the live instances.
            return Clanes.todos();
        }
    }

    /** True si ambos jugadores están en un mismo clan (false si alguno no tiene clan). */
    public static boolean mismoClan(ServerPlayer a, ServerPlayer b) {
        // Same player twice gives false, as in Clanes.mismoClan.
        return a != null && b != null && Clanes.mismoClan(a.getUUID(), b.getUUID());
    }
}
