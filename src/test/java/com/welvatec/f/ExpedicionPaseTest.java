/*
 * Drives two end-to-end scenarios through chat commands and server ticks, then checks chat output,
 * bank balance and item count. The expedition test creates a level-2 city zone and starts an
 * expedition. It reads the assigned destination from chat, waits out the hold inside that zone,
 * then returns to the spawn zone to collect money and loot. The pass test grants pass XP, checks
 * the level and claims rewards. It then makes the player premium and claims again.
 */
package com.welvatec.f;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.welvatec.Arranque;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.zonas.Zonas;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Salida;

/** F9 expedition, F17 season pass: both pay loot out of Cofres.botinNivel into the inventory. */
class ExpedicionPaseTest {
    static int objetos(ServerPlayer p) {
        // Sums stack counts, not stacks: stacks of 3 and 1 give 4. Loot that merges into an
        // existing stack still raises the total.
        return p.getInventory().items.stream().mapToInt(s -> s.getCount()).sum();
    }

    @Test
    void F9_expedicionIdaAguanteYVuelta() {
        ServerPlayer op = Arranque.jugador("F_Exa", true);
        ServerPlayer p = Arranque.jugador("F_Explo", false);
        // The zone is created where the operator stands, so moving first places the city far from
        // the origin.
        op.teleportTo(6600.5, 64, 0.5);
        Arranque.comando(op, "/zona crear ciudad_f ciudad 30 Ciudad F");
        Arranque.comando(op, "/zona nivel ciudad_f 2");
        op.teleportTo(0.5, 64, 0.5);
        List<String> l = Arranque.comando(p, "/expedicion");
        String linea = l.stream().filter(s -> s.contains("Destino: ")).findFirst().orElseThrow(() -> new AssertionError(l));
        // Each known zone's name is matched followed by " (", so a zone whose name is a prefix of
        // another's can't match by mistake.
        Zonas.Zona z = Zonas.todas().stream().filter(x -> linea.contains("Destino: " + x.nombre() + " (")).findFirst().orElseThrow();
        // A second /expedicion while one is pending answers with the instruction to reach the
        // zone.
        assertTrue(dice(Arranque.comando(p, "/expedicion"), "llega a la zona"));
        p.teleportTo(z.x() + 0.5, 64, z.z() + 0.5);
        // Chat lines are appended to Salida.LINEAS, so its size here marks where the lines from
        // this wait begin for Arranque.de.
        int desde = Salida.LINEAS.size();
        // 20 ticks per second × 125 gives 2500 ticks inside the destination before success is
        // expected.
        Arranque.host().ticks(20 * 125);
        assertTrue(dice(Arranque.de(p, desde), "¡Aguantaste! Ahora vuelve vivo al Refugio"));
        int antes = objetos(p);
        long plata = Economia.get().saldo(p.getUUID());
        Zonas.Zona refugio = Zonas.buscar("spawn");
        p.teleportTo(refugio.x() + 0.5, 64, refugio.z() + 0.5);
        // Two seconds of ticks let the server notice the return to the spawn zone and pay out.
        Arranque.host().ticks(40);
        // Only a lower bound of 250 is checked, not an exact amount.
        assertTrue(Economia.get().saldo(p.getUUID()) - plata >= 250);
        assertTrue(objetos(p) > antes, "botín de la zona en el inventario");
        // Right after returning, a new expedition is refused while the team recovers, and
        // cancelling finds none active.
        assertTrue(dice(Arranque.comando(p, "/expedicion"), "Tu equipo todavía se recupera"));
        assertTrue(dice(Arranque.comando(p, "/expedicion cancelar"), "No tienes ninguna expedición"));
    }

    @Test
    void F17_paseXpNivelesYReclamoConBotin() {
        ServerPlayer op = Arranque.jugador("F_Pasa", true);
        ServerPlayer p = Arranque.jugador("F_Paso", false);
        assertTrue(dice(Arranque.comando(p, "/pase reclamar"), "No tienes premios pendientes"));
        // An amount of 0 fails the command's argument check, whose minimum is 1.
        assertTrue(dice(Arranque.comando(op, "/pase xp F_Paso 0"), "must not be less than 1"));
        // 1200 XP puts the player on level 3 of 50, leaving three rewards to claim.
        Arranque.comando(op, "/pase xp F_Paso 1200");
        assertTrue(dice(Arranque.comando(p, "/pase"), "Nivel 3/50"));
        int antes = objetos(p);
        long plata = Economia.get().saldo(p.getUUID());
        List<String> r = Arranque.comando(p, "/pase reclamar");
        assertTrue(dice(r, "Cobraste 3 premios del pase"), r.toString());
        // Levels 1 to 3 pay 175, 200 and 225, a total of 600 added to the bank.
        assertEquals(175 + 200 + 225, Economia.get().saldo(p.getUUID()) - plata);
        assertTrue(objetos(p) > antes, "2 de botín del nivel 3");
        assertTrue(dice(Arranque.comando(p, "/pase reclamar"), "No tienes premios pendientes"));
        assertTrue(dice(Arranque.comando(op, "/pase premium F_Paso"), ""));
        assertTrue(dice(Arranque.comando(p, "/pase"), "PREMIUM"));
        List<String> prem = Arranque.comando(p, "/pase reclamar");
        // Becoming premium opens rewards for the levels already reached, so this claim must find
        // something pending.
        assertTrue(!dice(prem, "No tienes premios pendientes"), prem.toString());
    }
}
