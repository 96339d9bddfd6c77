/*
 * Runs a text blackjack game through /blackjack. A bet starts a hand, and "pedir" and "plantarse",
 * also sent as clickable buttons, continue it. Each hand, with its own shuffled 52-card deck,
 * lives in MANOS under the player's UUID from empezar until terminar removes it. The stake leaves
 * the bank when the hand starts, and terminar pays back the full amount owed, stake included, or
 * feeds the casino pot on a loss.
 */
package com.welvatec.core.economia;

import com.welvatec.core.util.Msg;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Blackjack en el casino: cartas con texto y botones [Pedir]/[Plantarse].
 *  Cada jugador tiene como mucho una mano en curso. Mazo único barajado
 *  por mano; manos naturales pagan 3:2. */
public final class Blackjack {

    private Blackjack() {
    }

    /**
     * The command argument enforces these limits, so bets outside 5..500 are rejected before
     * empezar runs.
     */
    static final int MIN = 5;
    static final int MAX = 500;

    /**
     * Cards are numbers from 0 to 51. c % 13 picks the rank and c / 13 the suit, so 14 is 2♥.
     */
    static final String[] PALOS = {"♠", "♥", "♦", "♣"};
    static final String[] VALORES = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};

    static final Random AZAR = new Random();

    /** Mano en curso: mazo, cartas y apuesta. */
    static final class Mano {
        /**
         * mazo holds the undealt cards, yo the player's cards and casa the dealer's.
         */
        final List<Integer> mazo = new ArrayList<>();
        final List<Integer> yo = new ArrayList<>();
        final List<Integer> casa = new ArrayList<>();
        int apuesta;

        int sacar() {
            // The int argument selects remove-by-index, which returns the last card of the deck
            // instead of removing a matching value.
            return mazo.remove(mazo.size() - 1);
        }
    }

    /**
     * Held only in memory, with at most one hand per player.
     */
    private static final Map<UUID, Mano> MANOS = new HashMap<>();

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("blackjack")
                .executes(c -> {
                    c.getSource().getPlayerOrException().sendSystemMessage(
                            Msg.gris("Uso: /blackjack <apuesta> ($" + MIN + "-$" + MAX + ")"));
                    return 1;
                })
                .then(Commands.argument("apuesta", IntegerArgumentType.integer(MIN, MAX))
                        .executes(c -> empezar(c.getSource().getPlayerOrException(),
                                IntegerArgumentType.getInteger(c, "apuesta"))))
                .then(Commands.literal("pedir")
                        .executes(c -> pedir(c.getSource().getPlayerOrException())))
                .then(Commands.literal("plantarse")
                        .executes(c -> plantarse(c.getSource().getPlayerOrException()))));
    }

    /**
     * Index 0 is the ace, 1..9 score 2..10, and J, Q and K are capped at 10. Aces first count 11
     * and drop to 1, one at a time, while the total is over 21. For example, A, A, 9 scores 31 and
     * becomes 21 after one ace drops.
     */
    static int valor(List<Integer> m) {
        int t = 0;
        int ases = 0;
        for (int c : m) {
            int v = c % 13;
            if (v == 0) {
                ases++;
                t += 11;
            } else {
                t += Math.min(10, v + 1);
            }
        }
        while (t > 21 && ases-- > 0) {
            t -= 10;
        }
        return t;
    }

    static String texto(List<Integer> m, boolean ocultar) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.size(); i++) {
            // Index 1 is hidden, which for the dealer is the second card dealt.
            if (ocultar && i == 1) {
                sb.append("[??] ");
            } else {
                int c = m.get(i);
                sb.append("[").append(VALORES[c % 13]).append(PALOS[c / 13]).append("] ");
            }
        }
        return sb.toString();
    }

    static int empezar(ServerPlayer p, int apuesta) {
        // An open hand is shown again instead of starting a new one, and no money is taken.
        if (MANOS.containsKey(p.getUUID())) {
            mostrar(p, MANOS.get(p.getUUID()), true);
            return 0;
        }
        // The stake is withdrawn first. If the withdrawal fails, no hand is created.
        if (!Economia.get().quitar(p.getUUID(), apuesta)) {
            p.sendSystemMessage(Msg.error("No tienes $" + apuesta + " en el banco."));
            return 0;
        }
        Mano m = new Mano();
        for (int i = 0; i < 52; i++) {
            m.mazo.add(i);
        }
        Collections.shuffle(m.mazo, AZAR);
        m.apuesta = apuesta;
        // Cards are dealt alternately, player first.
        m.yo.add(m.sacar());
        m.casa.add(m.sacar());
        m.yo.add(m.sacar());
        m.casa.add(m.sacar());
        MANOS.put(p.getUUID(), m);
        // A two-card 21 settles at once without offering any actions.
        if (valor(m.yo) == 21) {
            return terminar(p, m); // blackjack natural
        }
        mostrar(p, m, true);
        return 1;
    }

    static void mostrar(ServerPlayer p, Mano m, boolean ocultar) {
        p.sendSystemMessage(Msg.resaltado("🃏 BLACKJACK · apuesta $" + m.apuesta));
        p.sendSystemMessage(Msg.gris("Casa: " + texto(m.casa, ocultar)
                + (ocultar ? "" : "(" + valor(m.casa) + ")")));
        p.sendSystemMessage(Msg.ok("Tú:   " + texto(m.yo, false) + "(" + valor(m.yo) + ")"));
        if (ocultar) {
            p.sendSystemMessage(Msg.boton("Pedir", 0x5CFF8A, "/blackjack pedir", "Otra carta")
                    .append(Component.literal("  "))
                    .append(Msg.boton("Plantarse", 0xFFC267, "/blackjack plantarse", "Quedarte con lo que tienes")));
        }
    }

    static int pedir(ServerPlayer p) {
        Mano m = MANOS.get(p.getUUID());
        if (m == null) {
            p.sendSystemMessage(Msg.error("No tienes una mano. /blackjack <apuesta>"));
            return 0;
        }
        m.yo.add(m.sacar());
        p.playNotifySound(SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1f, 1.4f);
        // Reaching 21 or going over ends the hand at once.
        if (valor(m.yo) >= 21) {
            return terminar(p, m);
        }
        mostrar(p, m, true);
        return 1;
    }

    static int plantarse(ServerPlayer p) {
        Mano m = MANOS.get(p.getUUID());
        if (m == null) {
            p.sendSystemMessage(Msg.error("No tienes una mano. /blackjack <apuesta>"));
            return 0;
        }
        return terminar(p, m);
    }

    /** La casa juega (pide hasta 17) y se liquida. */
    static int terminar(ServerPlayer p, Mano m) {
        // The hand is removed first, so a repeated click on an old button finds no hand and gets
        // an error instead of settling twice.
        MANOS.remove(p.getUUID());
        int yo = valor(m.yo);
        // Only a two-card 21 counts as natural; a 21 reached by hitting is paid at even money.
        boolean natural = yo == 21 && m.yo.size() == 2;
        // The dealer draws to 17 only when the outcome still depends on it. Against a bust or a
        // natural, the dealer keeps two cards.
        if (yo <= 21 && !natural) {
            while (valor(m.casa) < 17) {
                m.casa.add(m.sacar());
            }
        }
        int casa = valor(m.casa);
        long paga;
        String res;
        if (yo > 21) {
            paga = 0;
            res = "Te pasaste. Pierdes.";
        } else if (natural && !(casa == 21 && m.casa.size() == 2)) {
            // The payout includes the stake already taken. A bet of 5 pays 5 + 15/2 = 12 by
            // integer division, a profit of 7.
            paga = m.apuesta + m.apuesta * 3L / 2L; // 3:2
            res = "¡BLACKJACK! Cobras 3:2.";
        } else if (casa > 21 || yo > casa) {
            paga = m.apuesta * 2L;
            res = "¡Ganaste!";
        } else if (yo == casa) {
            paga = m.apuesta;
            res = "Empate: te devuelven la apuesta.";
        } else {
            paga = 0;
            res = "La casa gana.";
        }
        mostrar(p, m, false);
        if (paga > 0) {
            Economia.get().sumar(p.getUUID(), paga);
        } else {
            // A loss adds a twentieth of the bet to the casino pot, at least 1: a bet of 5 adds 1
            // and a bet of 500 adds 25.
            Casino.fijarBote(Casino.bote() + Math.max(1, m.apuesta / 20));
        }
        // paga is compared with the stake to choose the win, push or loss wording. The profit
        // shown is paga minus the stake.
        p.sendSystemMessage(paga > m.apuesta
                ? Msg.ok(res + " +$" + (paga - m.apuesta))
                : paga == m.apuesta ? Msg.gris(res) : Msg.error(res + " -$" + m.apuesta));
        p.sendSystemMessage(Msg.boton("Otra mano $" + m.apuesta, 0x5CFF8A,
                "/blackjack " + m.apuesta, "Jugar otra vez"));
        p.playNotifySound(paga > m.apuesta ? SoundEvents.PLAYER_LEVELUP : SoundEvents.VILLAGER_NO,
                SoundSource.PLAYERS, 0.8f, 1f);
        return 1;
    }
}
