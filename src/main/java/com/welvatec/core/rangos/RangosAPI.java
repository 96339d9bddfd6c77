/*
 * Static entry point that other mods use to query ranks and permissions without touching Rangos
 * directly. Every method first checks for a null player and then returns a neutral result: an
 * empty string, "white", an empty list or an empty Valor. Prefix and chat colour both come from
 * the principal rank returned by Rangos.principal. Valor wraps the raw JSON permission value and
 * turns it into a typed result, with a fallback for any value that is missing or of the wrong
 * kind.
 */
package com.welvatec.core.rangos;

import com.google.gson.JsonElement;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * API publica de rangos para otras mods; delega en el modulo Rangos.
 */
public final class RangosAPI {
    /**
     * One shared instance is returned by manager(). It keeps no state of its own, so all callers
     * can share it.
     */
    private static final Gestor GESTOR = new Gestor();

    private RangosAPI() {}

    public static Gestor manager() {
        return GESTOR;
    }

    /**
     * A null player gives a Valor that wraps null, so isEmpty() is true and every accessor returns
     * its fallback.
     */
    public static Valor getPermissionValue(ServerPlayer jugador, String nodo) {
        return new Valor(jugador == null ? null : Rangos.valor(jugador, nodo));
    }

    public static boolean puede(ServerPlayer jugador, String nodo) {
        return jugador != null && Rangos.puede(jugador, nodo);
    }

    public static String principal(ServerPlayer jugador) {
        Rango rango = jugador == null ? null : Rangos.principal(jugador);
        return rango == null ? "" : rango.id();
    }

    public static String prefijo(ServerPlayer jugador) {
        if (jugador == null) {
            return "";
        }
        Rango rango = Rangos.principal(jugador);
        // With no principal rank, the bare profile name is returned; otherwise Formato.aLegacy
        // applies the rank's formato to that name.
        return rango == null ? jugador.getGameProfile().getName()
                : Formato.aLegacy(rango.formato(), jugador.getGameProfile().getName());
    }

    /** Color de chat del rango principal; "white" si no tiene. */
    public static String colorChat(ServerPlayer jugador) {
        Rango rango = jugador == null ? null : Rangos.principal(jugador);
        return rango == null ? "white" : rango.colorChat();
    }

    public static final class Gestor {
        public List<Rango> getRanks(ServerPlayer jugador) {
            return jugador == null ? List.of() : Rangos.de(jugador);
        }
    }

    /** Envuelve el valor crudo de un permiso. */
    public static final class Valor {
        private final JsonElement valor;

        Valor(JsonElement valor) {
            this.valor = valor;
        }

        /**
         * True only for a JSON boolean true. A string "true", a number or a missing value all give
         * false.
         */
        public boolean asBooleanOrFalse() {
            return valor != null && valor.isJsonPrimitive() && valor.getAsJsonPrimitive().isBoolean()
                    && valor.getAsBoolean();
        }

        /**
         * The mirror of asBooleanOrFalse: false only for a JSON boolean false, so a missing value
         * or the string "false" gives true.
         */
        public boolean asBooleanOrTrue() {
            return valor == null || !valor.isJsonPrimitive() || !valor.getAsJsonPrimitive().isBoolean()
                    || valor.getAsBoolean();
        }

        public int asIntegerOrDefault(int defecto) {
            // The number goes through getAsInt, so 2.7 becomes 2; strings, booleans and
            // non-primitives give the default.
            return valor != null && valor.isJsonPrimitive() && valor.getAsJsonPrimitive().isNumber()
                    ? valor.getAsInt() : defecto;
        }

        public String asStringOrDefault(String defecto) {
            // Any primitive is returned in string form, so a boolean true gives "true"; objects,
            // arrays and missing values give the default.
            return valor != null && valor.isJsonPrimitive() ? valor.getAsString() : defecto;
        }

        public boolean isEmpty() {
            return valor == null;
        }
    }
}
