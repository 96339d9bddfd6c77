/*
 * Sends typed commands through the game's dispatcher and checks the replies that Arranque.comando
 * collects for that player: an operator-only command, an integer argument out of range, and two
 * registrations of the same literal.
 */
package com.welvatec;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Typed commands run through the dispatcher as in the game: permitted, refused, bad arguments, merged trees. */
class ComandosTest {

    @Test
    void reiniciardiasSoloParaOperadores() {
        ServerPlayer op = Arranque.jugador("OpDias", true);
        ServerPlayer no = Arranque.jugador("SinOpDias", false);
        assertTrue(dice(Arranque.comando(op, "/reiniciardias"), "Días reiniciados"));
        // Without operator rights the node is hidden, so the player gets the dispatcher's
        // unknown-command reply.
        assertTrue(dice(Arranque.comando(no, "/reiniciardias"), "Unknown or incomplete command"));
    }

    @Test
    void unNumeroFueraDeRangoEsUnErrorDeSintaxis() {
        ServerPlayer op = Arranque.jugador("OpRango", true);
        // The nivel argument is integer(0, 3), so 9 fails while parsing and executes never runs;
        // no chest is marked.
        assertTrue(dice(Arranque.comando(op, "/cofres poner 1 64 1 9"), "Integer must not be more than 3, found 9"));
    }

    @Test
    void dosRegistrosDelMismoLiteralSeJuntan() {
        ServerPlayer op = Arranque.jugador("OpHub", true);
        // Both /hub branches must reach their handlers, so neither registration replaced the
        // other.
        assertTrue(dice(Arranque.comando(op, "/hub actualizar 10"), "NPC actualizados"));
        assertTrue(dice(Arranque.comando(op, "/hub tabla pvp"), "Tabla pvp puesta"));
    }
}
