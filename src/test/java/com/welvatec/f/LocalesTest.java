/*
 * Checks bars, discos and refuge building through commands and chat. servicio runs an operator
 * command aimed at a player and returns only the lines that player got afterwards. The first test
 * builds a bar and a disco at two spots, lists them and travels to each. It then tries the paid
 * services with balances set to fail and then to succeed. The second test rejects an oversized
 * decoration, builds a path, confirms a backup file and the placed block, and undoes the build
 * once.
 */
package com.welvatec.f;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import com.welvatec.Arranque;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Salida;

/** F13 bars and discos, F14 barman and DJ services, F19 refuge decoration. */
class LocalesTest {
    /** A service the barman's or DJ's dialogue runs for the player; lines the player got. */
    static List<String> servicio(ServerPlayer op, ServerPlayer p, String cmd) {
        // The marker is taken before the command so earlier chat doesn't count.
        int d = Salida.LINEAS.size();
        Arranque.comando(op, cmd);
        return Arranque.de(p, d);
    }

    @Test
    void F13_F14_barYDiscoConstruidosYServicios() {
        ServerPlayer op = Arranque.jugador("F_Barman", true);
        ServerPlayer p = Arranque.jugador("F_Cliente", false);
        // Before any disco is built, /disco reports none open.
        assertTrue(dice(Arranque.comando(p, "/disco"), "Todavía no hay discotecas abiertas"));
        op.teleportTo(7000.5, 64, 0.5);
        assertTrue(dice(Arranque.comando(op, "/local construir bar bar_f Bar Efe"), "Bar «Bar Efe» armado y registrado como «bar_f»"));
        op.teleportTo(7100.5, 64, 0.5);
        assertTrue(dice(Arranque.comando(op, "/local construir discoteca disco_f Disco Efe"), "registrad"));
        assertTrue(dice(Arranque.comando(op, "/local lista"), "bar_f · Bar Efe (bar)"));
        assertTrue(dice(Arranque.comando(op, "/local quitar nada"), "No existe"));
        assertTrue(dice(Arranque.comando(p, "/locales"), "Bar Efe [Ir]"));
        // A song request is refused while the player is not in the disco.
        assertTrue(dice(servicio(op, p, "/local cancion F_Cliente"), "Tienes que estar en la discoteca"));
        assertTrue(dice(Arranque.comando(p, "/locales bar_f"), "Viajando a 🍺 Bar Efe en 3 s"));
        // Travel is announced as 3 seconds, so waiting 4 lets the teleport finish before the
        // position check.
        Arranque.host().esperar(4);
        assertTrue(Math.abs(p.getX() - 7000) < 20, "en el bar: " + p.position());
        Arranque.comando(op, "/eco setmoney F_Cliente 100");
        // With $100 a $40 beer succeeds, but a round needs $300 and is refused until the balance
        // is raised.
        assertTrue(dice(servicio(op, p, "/local vender cerveza F_Cliente"), "Compraste Cerveza artesanal por $40"));
        assertTrue(dice(servicio(op, p, "/local ronda F_Cliente"), "No te alcanza: necesitas $300 en el banco"));
        Arranque.comando(op, "/eco setmoney F_Cliente 5000");
        assertTrue(dice(servicio(op, p, "/local ronda F_Cliente"), "invitó una ronda para todo Bar Efe"));
        List<String> cacho = servicio(op, p, "/local cacho 10 F_Cliente");
        // The dice game's outcome varies, so a loss, a win or a tie are all accepted.
        assertTrue(dice(cacho, "Perdiste $10.") || dice(cacho, "Ganaste $") || dice(cacho, "Empate"), cacho.toString());
        assertTrue(dice(servicio(op, p, "/local rumor F_Cliente"), "Barman, en voz baja"));
        Arranque.comando(p, "/disco");
        Arranque.host().esperar(4);
        assertTrue(Math.abs(p.getX() - 7100) < 20, "en la disco: " + p.position());
        assertTrue(dice(servicio(op, p, "/local cancion F_Cliente"), "pidió otra canción"));
        assertTrue(dice(servicio(op, p, "/local pagarfiesta F_Cliente"), "¡FIESTA en Disco Efe!"));
    }

    @Test
    void F19_refugioDecorarCaminoYDeshacer() {
        ServerPlayer op = Arranque.jugador("F_Deco", true);
        op.teleportTo(7300.5, 64, 0.5);
        // 90 is the argument's upper bound, so 200 fails before the command runs.
        assertTrue(dice(Arranque.comando(op, "/refugio decorar 200"), "must not be more than 90"));
        assertTrue(dice(Arranque.comando(op, "/refugio camino 7300 64 0 7320 64 0"), "Camino de 20 bloques construido"));
        // The 20-block path along z=0 from x=7300 to 7320 lays blocks at y=63, so the midpoint
        // x=7310 must be solid.
        assertTrue(Arranque.host().mundo.getBlockState(new net.minecraft.core.BlockPos(7310, 63, 0)).isSolid());
        // Building leaves at least one file in the refugio_respaldos folder under config.
        assertTrue(new File("config/clubzcore/refugio_respaldos").list().length > 0);
        assertTrue(dice(Arranque.comando(op, "/refugio deshacer"), "Deshecho"));
        // Undo turns the midpoint back to air; a second undo finds nothing left.
        assertTrue(Arranque.host().mundo.getBlockState(new net.minecraft.core.BlockPos(7310, 63, 0)).isAir());
        assertTrue(dice(Arranque.comando(op, "/refugio deshacer"), "No hay obras para deshacer"));
    }
}
