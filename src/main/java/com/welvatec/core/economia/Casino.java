/*
 * Runs the roulette and slot machine games against players' bank balances kept by Economia, along
 * with the shared jackpot and one free spin per day. accion is the single entry point: it parses
 * the action string, applies the per-player cooldown, takes the stake or uses up the free spin
 * before drawing, credits any win back to the bank, and stores the result JSON. estado builds the
 * status JSON for the client and hands over that stored result only once. Cooldown times, last
 * results and the play counter are held only in static in-memory fields, while the jackpot and
 * free-spin days live in Economia and are marked dirty on each change.
 */
package com.welvatec.core.economia;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * El casino del sv: ruleta y tragamonedas contra el saldo del banco. Bote
 * compartido que crece con el 5% de cada apuesta perdida.
 */
public final class Casino {

    private Casino() {}

    public static final int MIN = 5;
    public static final int MAX = 250;
    public static final int GRATIS = 25;
    public static final long BOTE_BASE = 500L;
    private static final double CORTE = 0.05; // 5% de cada apuesta al bote

    // Ruleta europea
    public static final int[] ROJOS = {1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36};

    // Tragamonedas
    public static final String[] SIMBOLOS = {"zombi", "bio", "arma", "diamante", "trebol", "siete"};
    /**
     * Relative weights for SIMBOLOS, in the same order; they sum to 83, so siete shows on about 2
     * of every 83 reel draws.
     */
    private static final int[] PESOS = {30, 22, 16, 8, 5, 2};
    /**
     * Multiplier for three of a symbol; the 0 for siete is never read because three sevens pay the
     * whole jackpot instead.
     */
    private static final int[] PAGOS = {3, 5, 8, 15, 25, 0}; // 0 = jack-pot
    private static final Random AZAR = new Random();

    // Espera mínima entre jugadas de un mismo jugador.
    private static final long ESPERA_MS = 3000;
    /**
     * Time of the last accepted play per player; attempts that are refused never update it.
     */
    private static final Map<UUID, Long> ULTIMA = new HashMap<>();
    // Último resultado por jugador, para mandarlo en el siguiente estado.
    private static final Map<UUID, JsonObject> RESULTADO = new HashMap<>();
    private static long jugadas = 0;

    /**
     * A stored value of zero or less, such as a fresh save, is reported as BOTE_BASE.
     */
    public static long bote() {
        long v = Economia.get().bote;
        return v > 0 ? v : BOTE_BASE;
    }

    public static void fijarBote(long n) {
        Economia eco = Economia.get();
        eco.bote = Math.max(BOTE_BASE, n);
        eco.setDirty();
    }

    public static boolean tieneGratis(UUID u) {
        // A player with no entry gets -1; the spin is available whenever the stored day is less
        // than Economia.hoy().
        return Economia.get().casinoGratis.getOrDefault(u, -1L) < Economia.hoy();
    }

    public static void usarGratis(UUID u) {
        Economia eco = Economia.get();
        eco.casinoGratis.put(u, Economia.hoy());
        eco.setDirty();
    }

    public static boolean esRojo(int n) {
        for (int c : ROJOS) if (c == n) return true;
        return false;
    }

    /** Estado del casino para el jugador: saldo, bote, gratis del día y lo último jugado. */
    public static JsonObject estado(ServerPlayer p) {
        JsonObject j = new JsonObject();
        j.addProperty("saldo", Economia.get().saldo(p.getUUID()));
        j.addProperty("bote", bote());
        j.addProperty("gratis", tieneGratis(p.getUUID()));
        j.addProperty("min", MIN);
        j.addProperty("max", MAX);
        j.addProperty("montoGratis", GRATIS);
        JsonObject ultimo = RESULTADO.remove(p.getUUID()); // se consume al mostrarse
        if (ultimo != null) j.add("ultimo", ultimo);
        return j;
    }

    /**
     * Juega. Acciones:
     * {@code x:gratis} (tirada gratis en la tragamonedas),
     * {@code x:ruleta:&lt;rojo|negro|verde|par|impar&gt;:&lt;apuesta&gt;} o
     * cualquier otra con la apuesta al final (tragamonedas).
     * Los premios se cobran al saldo del banco. Devuelve el error o null.
     */
    public static String accion(ServerPlayer p, String dato) {
        String[] ps = dato.split(":");
        // Action strings with fewer than two colon-separated parts are dropped silently, returning
        // null with no message, and so are stakes that fail to parse.
        if (ps.length < 2) return null;
        long ahora = System.currentTimeMillis();
        // The cooldown is checked before parsing or payment, so any play within 3000 ms of the
        // last accepted one is refused.
        if (ahora - ULTIMA.getOrDefault(p.getUUID(), 0L) < ESPERA_MS) {
            return "Espera a que termine la jugada.";
        }

        boolean gratis = ps[1].equals("gratis");
        int apuesta;
        try {
            // For paid plays the stake is always the last segment, e.g. x:ruleta:rojo:50 gives 50;
            // a free spin ignores the segments and uses GRATIS.
            String m = gratis ? String.valueOf(GRATIS) : ps[ps.length - 1];
            apuesta = Integer.parseInt(m);
        } catch (NumberFormatException e) {
            return null;
        }
        if (!gratis && (apuesta < MIN || apuesta > MAX)) {
            return "La apuesta va de $" + MIN + " a $" + MAX + ".";
        }
        Economia eco = Economia.get();
        // The free spin is marked used, or the stake is removed from the bank, before the draw, so
        // an error here leaves nothing to refund.
        if (gratis) {
            if (!tieneGratis(p.getUUID())) return "Ya usaste tu tirada gratis de hoy.";
            usarGratis(p.getUUID());
        } else if (!eco.quitar(p.getUUID(), apuesta)) {
            return "No te alcanza: tienes " + Economia.formato(eco.saldo(p.getUUID())) + " en el banco.";
        }
        ULTIMA.put(p.getUUID(), ahora);

        long gano;
        JsonObject j = new JsonObject();
        j.addProperty("id", ++jugadas);
        j.addProperty("apuesta", apuesta);

        // Roulette needs both a bet word and a stake; x:ruleta:50 has only three parts, so it
        // falls through to the slot machine with a stake of 50.
        if (ps[1].equals("ruleta") && ps.length >= 4) {
            String apuestaR = ps[2];
            int n = AZAR.nextInt(37); // 0-36
            String color = n == 0 ? "verde" : esRojo(n) ? "rojo" : "negro";
            // Zero is green and loses both par and impar; any other word is compared with the
            // drawn color, so a word that matches no color never wins.
            boolean acierto = switch (apuestaR) {
                case "par" -> n != 0 && n % 2 == 0;
                case "impar" -> n % 2 == 1;
                default -> apuestaR.equals(color);
            };
            // Winnings include the stake already taken: 10 on rojo that hits credits 20, a net
            // gain of 10, while a hit on verde credits 360.
            gano = acierto ? (apuestaR.equals("verde") ? apuesta * 36L : apuesta * 2L) : 0;
            j.addProperty("juego", "ruleta");
            j.addProperty("n", n);
            j.addProperty("color", color);
            j.addProperty("eleccion", apuestaR);
        } else {
            int[] sim = {girar(), girar(), girar()};
            JsonArray arr = new JsonArray();
            for (int s : sim) arr.add(SIMBOLOS[s]);
            j.addProperty("juego", "tragamonedas");
            j.add("rodillos", arr);
            if (sim[0] == sim[1] && sim[1] == sim[2]) {
                // Index 5 is siete: three sevens pay the current jackpot and reset it to
                // BOTE_BASE, with a message to every player and a log line.
                if (sim[0] == 5) {
                    gano = bote();
                    fijarBote(BOTE_BASE);
                    j.addProperty("bote", true);
                    p.server.getPlayerList().broadcastSystemMessage(
                        Msg.ok("¡" + p.getGameProfile().getName() + " ganó el BOTE del casino: ")
                            .append(Msg.resaltado(Economia.formato(gano))).append(Component.literal("!")), false);
                    WelvaTecCore.LOG.info("[DISCORD-ANUNCIO] 🎰 {} ganó el BOTE del casino: {}",
                        p.getGameProfile().getName(), Economia.formato(gano));
                } else {
                    // Other triples pay the stake times PAGOS, e.g. three diamante on 20 gives 20
                    // * 15 = 300.
                    gano = (long) apuesta * PAGOS[sim[0]];
                }
            } else if (sim[0] == sim[1] || sim[1] == sim[2] || sim[0] == sim[2]) {
                // Any pair pays 1.2 times the stake, rounded down, e.g. 5 gives 6 and 25 gives 30.
                gano = (long) Math.floor(apuesta * 1.2);
            } else {
                gano = 0;
            }
        }

        if (gano > 0) eco.sumar(p.getUUID(), gano);
        else if (!gratis) fijarBote(bote() + Math.round(apuesta * CORTE));
        j.addProperty("gano", gano);
        j.addProperty("saldoFinal", eco.saldo(p.getUUID()));
        RESULTADO.put(p.getUUID(), j);

        // Wins of ten times the stake or more are announced, except the jackpot, which already had
        // its own message; a verde hit at 36x qualifies, but red or black at 2x never does.
        if (gano >= apuesta * 10 && !j.has("bote")) {
            p.server.getPlayerList().broadcastSystemMessage(
                Msg.ok(p.getGameProfile().getName() + " ganó ")
                    .append(Msg.resaltado(Economia.formato(gano)))
                    .append(Msg.gris(" en el casino.")), false);
        }
        p.level().playSound(null, p.blockPosition(), SoundEvents.UI_BUTTON_CLICK.value(),
            SoundSource.PLAYERS, 0.5F, 1.2F);
        return null;
    }

    private static int girar() {
        int total = 0;
        for (int w : PESOS) total += w;
        // Draws x in 0..82 and walks the weights: x = 40 passes zombi (30) and leaves 10, which is
        // below 22, so it lands on bio (index 1).
        int x = AZAR.nextInt(total), i = 0;
        for (; i < PESOS.length; i++) {
            if (x < PESOS[i]) break;
            x -= PESOS[i];
        }
        return i < PESOS.length ? i : 0;
    }
}
