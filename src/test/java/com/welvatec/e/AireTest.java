/*
 * Drives the toxic-air event through commands and server ticks and checks what players receive by
 * reading the shared output log, Salida.LINEAS, only from a saved index. The event runs on
 * wall-clock time, so the tests write AireToxico's static time fields by reflection instead of
 * waiting. The first test has an op start the event. It backdates the warning so the event turns
 * on, then checks that poison reaches only the player with open sky, and stops the event. The
 * second test schedules the event 30 s ahead, stops the warning, and parses the status reply to
 * check how far away the next run is.
 */
package com.welvatec.e;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import com.welvatec.Arranque;
import com.welvatec.core.zonas.AireToxico;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Salida;

/** E13: the toxic-air event; its clock is wall time, so the test moves the event's times instead of waiting. */
class AireTest {
    /**
     * Writes a static long field of AireToxico; the null target works only because the field is
     * static, and setLong needs the field to be a long.
     */
    private static void mover(String campo, long ms) throws Exception {
        Field f = AireToxico.class.getDeclaredField(campo);
        f.setAccessible(true);
        f.setLong(null, ms);
    }

    @Test
    void avisoVenenoFueraDelTechoYFin() throws Exception {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("E_Meteorologo", true);
        ServerPlayer fuera = Arranque.jugador("E_Intemperie", false);
        ServerPlayer techo = Arranque.jugador("E_Techado", false);
        // A non-op gets the unknown-command reply, so /aire is only open to operators.
        assertTrue(dice(Arranque.comando(fuera, "/aire iniciar"), "Unknown or incomplete command"));
        Lugar.suelo(5000, 6800, 3);
        fuera.teleportTo(5000.5, 64, 6800.5);
        techo.teleportTo(5002.5, 64, 6800.5);
        // This stone at y 70 is the second player's roof; the first player stands two blocks away
        // with nothing above him.
        h.mundo.setBlock(new BlockPos(5002, 70, 6800), Blocks.STONE.defaultBlockState(), 3);
        // desde is the log size now, so later checks skip lines left by earlier tests on the same
        // host.
        int desde = Salida.LINEAS.size();
        Arranque.comando(op, "/aire iniciar");
        assertTrue(dice(Arranque.de(fuera, desde), "(titulo) ☣ ALERTA DE AIRE TÓXICO"));
        // Setting avisoEn to 61 s in the past makes the next ticks treat the warning as over and
        // switch the event on.
        mover("avisoEn", System.currentTimeMillis() - 61_000);
        desde = Salida.LINEAS.size();
        h.ticks(40);
        assertTrue(AireToxico.activo());
        assertTrue(dice(Arranque.de(fuera, desde), "(titulo) ☣ AIRE TÓXICO"));
        // desde is not reset here, so the roofed player's safe message may come from either
        // 40-tick batch.
        h.ticks(40);
        assertNotNull(fuera.getEffect(MobEffects.POISON));
        assertNull(techo.getEffect(MobEffects.POISON));
        assertTrue(dice(Arranque.de(techo, desde), "(barra) ☣ Aire tóxico · estás a salvo"));
        assertTrue(dice(Arranque.comando(op, "/aire estado"), "Aire tóxico ACTIVO, termina en"));
        desde = Salida.LINEAS.size();
        Arranque.comando(op, "/aire parar");
        assertFalse(AireToxico.activo());
        assertTrue(dice(Arranque.de(fuera, desde), "(titulo) El aire se limpió"));
        assertTrue(dice(Arranque.comando(op, "/aire estado"), "Próximo aire tóxico en"));
    }

    /** A scheduled warning stopped with /aire parar does not come back before the next scheduled time. */
    @Test
    void pararUnAvisoProgramadoLoPasaALaSiguienteVez() throws Exception {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("E_Sereno", true);
        // With proximo 30 s ahead, the coming ticks fall inside the warning window and the alert
        // is announced.
        mover("proximo", System.currentTimeMillis() + 30_000);
        int desde = Salida.LINEAS.size();
        h.ticks(40);
        assertTrue(dice(Arranque.de(op, desde), "ALERTA DE AIRE TÓXICO"));
        Arranque.comando(op, "/aire parar");
        desde = Salida.LINEAS.size();
        h.ticks(200);
        assertFalse(dice(Arranque.de(op, desde), "ALERTA DE AIRE TÓXICO"));
        String estado = Arranque.comando(op, "/aire estado").toString();
        // The whole-string pattern keeps only the captured number; a reply such as "… Próximo aire
        // tóxico en 120 min …" becomes "120". If the phrase is missing, the text stays as is and
        // parseInt throws.
        int min = Integer.parseInt(estado.replaceAll(".*Próximo aire tóxico en (\\d+) min.*", "$1"));
        // Stopping must move the next run to between 89 and 180 minutes away, not leave it at the
        // 30 s set above.
        assertTrue(min >= 89 && min <= 180, estado);
    }
}
