/*
 * Runs one paid extraction from start to payout and checks the money, the chat lines and the run's
 * internal state. run reads Extraccion's private static RUNS map by reflection to get this
 * player's run, and campo reads the run's botin, barriles and salida fields. The test follows the
 * order the run needs: pay, reach the loot point, open a barrel, reach the exit, then wait for the
 * helicopter. Pauses in between cover each camera shot.
 */
package com.welvatec.f;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.welvatec.Arranque;
import com.welvatec.core.contenido.Extraccion;
import com.welvatec.core.economia.Economia;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Salida;

/** F10 paid extraction run: loot point, barrels, helicopter exit, prize. */
class ExtraccionTest {
    static Object run(ServerPlayer p) throws Exception {
        var f = Extraccion.class.getDeclaredField("RUNS");
        f.setAccessible(true);
        // Null once the player's run has ended, which the test uses to confirm the run was
        // removed.
        return ((Map<?, ?>) f.get(null)).get(p.getUUID());
    }

    static Object campo(Object o, String n) throws Exception {
        // Only fields declared on the run's own class are found, not inherited ones.
        var f = o.getClass().getDeclaredField(n);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void F10_extraccionBotinBarrilYHelicoptero() throws Exception {
        ServerPlayer op = Arranque.jugador("F_Exto", true);
        ServerPlayer p = Arranque.jugador("F_Extra", false);
        op.teleportTo(9200.5, 64, 0.5);
        Arranque.comando(op, "/zona crear ciudad_x ciudad 30 Ciudad X");
        Arranque.comando(op, "/eco setmoney F_Extra 100");
        p.teleportTo(9000.5, 64, 0.5);
        // With $100 the start is refused because $250 is needed.
        assertTrue(dice(Arranque.comando(p, "/extraccion empezar"), "Necesitas $250 en el banco"));
        Arranque.comando(op, "/eco setmoney F_Extra 1000");
        int desde = Salida.LINEAS.size();
        Arranque.comando(p, "/extraccion empezar");
        // Starting charges 250: 1000 − 250 = 750.
        assertEquals(750, Economia.get().saldo(p.getUUID()));
        assertTrue(dice(Arranque.comando(p, "/extraccion empezar"), "Ya estás en una extracción"));
        Object r = run(p);
        BlockPos botin = (BlockPos) campo(r, "botin");
        // The loot point must lie within the 30-block radius of the zone created at x=9200, z=0.
        assertTrue(Math.hypot(botin.getX() - 9200, botin.getZ()) <= 30, "botín en Ciudad X: " + botin);
        Arranque.host().esperar(7); // the opening camera shot puts the player back where it began
        p.teleportTo(botin.getX() + 0.5, 64, botin.getZ() + 0.5);
        // A second of ticks lets the server register the player at the loot point.
        Arranque.host().ticks(20);
        @SuppressWarnings("unchecked")
        List<BlockPos> barriles = (List<BlockPos>) campo(r, "barriles");
        assertTrue(!barriles.isEmpty());
        Arranque.host().usarBloque(p, barriles.get(0)); // opening a barrel rolls its loot
        Arranque.host().esperar(5.5); // the loot's camera shot
        BlockPos salida = (BlockPos) campo(r, "salida");
        assertTrue(salida != null, "se abre la salida");
        // The exit announcement is looked for in the operator's lines, proving it reaches players
        // other than the runner.
        assertTrue(dice(Arranque.de(op, desde), "F_Extra va a extraer un botín cerca de"), "todo el server sabe de la salida");
        Arranque.host().esperar(6); // the helicopter's camera shot
        p.teleportTo(salida.getX() + 0.5, salida.getY(), salida.getZ() + 0.5);
        // 440 ticks, 22 seconds, at the exit before success is expected.
        Arranque.host().ticks(440);
        assertTrue(dice(Arranque.de(p, desde), "¡EXTRACCIÓN EXITOSA! +$600"), Arranque.de(p, desde).toString());
        // 750 left after paying, plus the 600 prize, gives 1350.
        assertEquals(1350, Economia.get().saldo(p.getUUID()));
        assertTrue(run(p) == null);
        // Straight after, a new start is told to wait and abandoning finds no active run.
        assertTrue(dice(Arranque.comando(p, "/extraccion empezar"), "Espera"));
        assertTrue(dice(Arranque.comando(p, "/extraccion abandonar"), "No estás en una extracción"));
    }
}
