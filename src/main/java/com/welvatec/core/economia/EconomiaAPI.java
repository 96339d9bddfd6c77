/*
 * Wraps Economia's bank balance in balance, add, remove, set and format methods with the names a
 * compatible economy API expects. Every call goes through Economia.get(), so the server must
 * already be running; the server argument is ignored and the same shared Gestor is always
 * returned. Each change returns a Resultado that wraps one boolean.
 */
package com.welvatec.core.economia;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * API de compatibilidad (balance / add / remove / set / format).
 * Actualiza SOLO el SALDO BANCARIO; nunca toca el efectivo físico
 * (billetes/billeteras).
 */
public final class EconomiaAPI {
    /**
     * Holds no state of its own; all balances live in Economia.
     */
    private static final Gestor GESTOR = new Gestor();

    private EconomiaAPI() {
    }

    /** El servidor se ignora: el saldo vive en la SavedData compartida. */
    public static Gestor get(MinecraftServer s) {
        return GESTOR;
    }

    /** Acceso sin servidor (mismo gestor compartido). */
    public static Gestor get() {
        return GESTOR;
    }

    public static final class Gestor {
        /** Devuelve el mismo gestor. */
        public Gestor balances() {
            return this;
        }

        /** Saldo del jugador; crea la cuenta con la dotación si no existe. */
        public long getBalance(UUID u) {
            return Economia.get().saldo(u);
        }

        public Resultado addMoney(UUID u, long n) {
            // Negative amounts become 0, so addMoney never subtracts; the account is still created
            // and the call always reports success.
            Economia.get().sumar(u, Math.max(0, n));
            return new Resultado(true);
        }

        public Resultado removeMoney(UUID u, long n) {
            // Success matches quitar: false for a negative amount or an insufficient balance.
            return new Resultado(Economia.get().quitar(u, n));
        }

        public Resultado setMoney(UUID u, long n) {
            // A negative amount is stored as 0; the call always reports success.
            Economia.get().fijar(u, n);
            return new Resultado(true);
        }

        public String formatMoney(long n) {
            return Economia.formato(n);
        }
    }

    /**
     * Resultado de una mutación, con dos accesores equivalentes
     * ({@code successful()} e {@code isSuccess()}).
     */
    public record Resultado(boolean ok) {
        public boolean successful() {
            return ok;
        }

        public boolean isSuccess() {
            return ok;
        }
    }
}
