/*
 * Runs one rescue from start to finish through commands on the shared host. The test clears the
 * four default rescue points and adds one at z 8010. It creates a spawn-type refuge of radius 5
 * around z 8000 and forces a scientist onto the point. The op then right-clicks the scientist and
 * stands inside the refuge while ticks run until the scientist is removed. Rewards are judged
 * against the balance and chip count taken just before that walk, and the status reply then shows
 * the cooldown.
 */
package com.welvatec.e;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvatec.Arranque;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.secciones.Secciones;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Salida;

/** E18: a scientist placed at a rescue point follows the player who right-clicks him back to the refuge. */
class RescateTest {
    @Test
    void elCientificoSigueAlGuiaHastaElRefugio() {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("E_Rescatista", true);
        Lugar.suelo(5000, 8000, 14);
        // The area starts empty, so quitar finds no point within 15 blocks.
        assertTrue(dice(Arranque.comando(op, "/rescate quitar"), "No hay un punto de rescate a menos de 15 bloques."));
        // leave only this area's point: the four default points are taken away where they stand
        for (int[] d : new int[][]{{-937, 58, 207}, {-1145, 76, -22}, {-1420, 56, 822}, {-131, 70, 1049}}) {
            op.teleportTo(d[0], d[1], d[2]);
            Arranque.comando(op, "/rescate quitar");
        }
        op.teleportTo(5000.5, 64, 8010.5);
        assertTrue(dice(Arranque.comando(op, "/rescate punto"), "Punto de rescate agregado (1 en total)."));
        assertTrue(dice(Arranque.comando(op, "/rescate lista"), "Rescate en 5000 64 8010"));
        op.teleportTo(5000.5, 64, 8000.5);
        Arranque.comando(op, "/zona crear e_refugio3 spawn 5 Refugio Siete");
        try {
            assertTrue(dice(Arranque.comando(op, "/rescate forzar"), "Científico colocado."));
            Villager v = null;
            for (Entity e : h.mundo.getAllEntities()) if (e.getTags().contains("welvatec_cientifico") && e.isAlive()) v = (Villager) e;
            // The scientist stands on the rescue point's z, 8010.5.
            assertEquals(8010.5, v.getZ());
            assertTrue(dice(Arranque.comando(op, "/rescate estado"), "esperando"));
            // Two blocks from the scientist, close enough for the interaction.
            op.teleportTo(5000.5, 64, 8008.5);
            int desde = Salida.LINEAS.size();
            // The interaction is posted directly on the bus; its cancellation shows the villager
            // trade screen is blocked.
            var ev = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(op, InteractionHand.MAIN_HAND, v));
            assertTrue(ev.isCanceled(), "no villager trading");
            assertTrue(dice(Arranque.de(op, desde), "Te sigue. Llévalo vivo al Refugio"));
            assertTrue(dice(Arranque.comando(op, "/rescate estado"), "lo guía alguien"));
            long antes = Economia.get().saldo(op.getUUID());
            int fichas = Secciones.fichas(op);
            // z 8001.5 is one block from the refuge centre, inside its radius of 5.
            op.teleportTo(5000.5, 64, 8001.5);
            desde = Salida.LINEAS.size();
            Villager c = v;
            // Up to 600 ticks (30 s), ending early once the scientist is removed on reaching the
            // refuge.
            for (int i = 0; i < 600 && !c.isRemoved(); i++) h.ticks(1);
            assertTrue(dice(Arranque.de(op, desde), "Rescate completado: +1 Filtro de grado laboratorio, +$400 y +3 fichas."));
            // At least 400, since other rewards may add to the same balance.
            assertTrue(Economia.get().saldo(op.getUUID()) >= antes + 400);
            assertEquals(fichas + 3, Secciones.fichas(op));
            assertTrue(op.getInventory().items.stream().anyMatch(s -> s.toString().contains("clubzcore:filtro_laboratorio")));
            // After a rescue the next scientist is 25 min away.
            assertTrue(dice(Arranque.comando(op, "/rescate estado"), "Sin científico. El próximo en 25 min."));
        } finally {
            Arranque.comando(op, "/zona borrar e_refugio3");
        }
    }
}
