/*
 * Exercises monster cleanup, the ID card and its reprint, the engine core and blueprint checks,
 * the starter kit and the day-counter reset through commands on the shared host. The tests place
 * their players and mobs near 1500 and 1700 on x and z, away from the spawn area other tests use.
 */
package com.welvatec.a;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvatec.Arranque;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import standin.Host;

/** A17–A22: cleanup, ID card, engine core, starter kit, day counter. */
class ExtrasTest {

    /**
     * Returns the zombie so the test can check isAlive afterwards.
     */
    private static Zombie zombi(Host h, double x, double z) {
        Zombie m = EntityType.ZOMBIE.create(h.mundo);
        m.moveTo(x, 64, z, 0, 0);
        h.mundo.addFreshEntity(m);
        return m;
    }

    @Test
    void a17a18LimpiezaDeMonstruos() {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("A_Limpia", true);
        op.teleportTo(h.mundo, 1500.5, 64, 1500.5, 0, 0);
        // lejos is 100 blocks east of the operator, cerca 10 blocks, and guardia is also far but
        // tagged; only lejos must go, so cleanup spares mobs near a player and tagged guards.
        Zombie lejos = zombi(h, 1600.5, 1500.5), cerca = zombi(h, 1510.5, 1500.5), guardia = zombi(h, 1600.5, 1510.5);
        guardia.addTag("welvatec_guardia");
        // Replies come in small capitals, so the expected text is written the same way.
        assertTrue(dice(Arranque.comando(op, "/limpieza ahora"), "ᴍᴏɴꜱᴛʀᴜᴏꜱ"));
        assertFalse(lejos.isAlive());
        assertTrue(cerca.isAlive() && guardia.isAlive());
        // x stays a plain letter in ᴘʀᴏxɪᴍᴀ because the small-capital table has no x; § codes
        // colour the minutes.
        assertTrue(dice(Arranque.comando(op, "/limpieza info"), "ᴘʀᴏxɪᴍᴀ ᴇɴ §f10§7 ᴍɪɴ"));
        // 5 s after a death, mobs around the dead player go
        ServerPlayer p = Arranque.jugador("A_Muere", false);
        p.teleportTo(h.mundo, 1700.5, 64, 1700.5, 0, 0);
        Zombie z = zombi(h, 1720.5, 1700.5);
        p.kill();
        // 50 ticks is 2.5 s, still under the 5 s delay, so the zombie 20 blocks away lives.
        h.ticks(50);
        assertTrue(z.isAlive());
        h.ticks(60);
        // 60 more ticks make 110 in all, 5.5 s, past the delay.
        assertFalse(z.isAlive());
        // Respawned so later tests on the shared host don't meet a dead player.
        h.server.getPlayerList().respawn(p);
    }

    @Test
    void a19a20a21a22DocumentosKitYDias() throws Exception {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("A_Banco", true);
        ServerPlayer p = Arranque.jugador("A_Doc", false);
        assertTrue(dice(Arranque.comando(p, "/dni"), "Tarjeta de identificación emitida"));
        assertTrue(dice(Arranque.comando(p, "/identificacion"), "Necesitas $500 en el banco."));
        Arranque.comando(op, "/eco addmoney A_Doc 20000");
        // After $20000 is added the reprint charges $500.
        assertTrue(dice(Arranque.comando(p, "/identificacion"), "Tarjeta reimpresa con tus datos al día (-$500)."));
        List<String> n = Arranque.comando(p, "/nucleo comprar");
        assertFalse(dice(n, "Necesitas"), n.toString());
        // A second purchase on the same day is refused.
        assertTrue(dice(Arranque.comando(p, "/nucleo comprar"), "ya te vendió un núcleo hoy"));
        assertTrue(dice(Arranque.comando(p, "/plano campo"), "Solo un Mecánico nivel 5"));
        // starter kit: given at the first login, resent or reset by an admin
        assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("clubzcore/kit_entregado.json")).contains(p.getUUID().toString()));
        assertTrue(dice(Arranque.comando(op, "/kitinicial dar A_Doc"), "Kit inicial entregado a A_Doc"));
        assertTrue(dice(Arranque.comando(op, "/kitinicial reiniciar A_Doc"), "volverá a recibir el kit"));
        assertTrue(dice(Arranque.comando(p, "/kitinicial dar A_Doc"), "Unknown or incomplete command"));
        // day counter back to 0, hour kept
        h.mundo.setDayTime(5 * 24000L + 6000);
        assertTrue(dice(Arranque.comando(op, "/reiniciardias"), "del día 5 al día 0"));
        assertEquals(6000, h.mundo.getDayTime());
    }
}
