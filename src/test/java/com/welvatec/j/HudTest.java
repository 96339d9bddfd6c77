/*
 * Checks the client side of the game through the Host. It logs players in, sends server payloads
 * or runs commands, and then reads private static state of client classes with the J reflection
 * helpers. The login test steers the screen with key codes, typing and clicks. It first renders a
 * frame with GuiGraphics.capture so that widget positions exist. The HUD tests fill titles, the
 * health panel and the notice queue from the server side, then look at what the client stored and
 * save screenshots with h.captura.
 */
package com.welvatec.j;

import com.welvatec.core.cliente.NombreAlMirar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.welvatec.Arranque;
import com.welvatec.core.cliente.AvisosCliente;
import com.welvatec.core.cliente.CosmeticosRender;
import com.welvatec.core.cliente.Helicoptero;
import com.welvatec.core.cliente.PantallaAcceso;
import com.welvatec.core.cliente.TituloWelvaTec;
import com.welvatec.core.cliente.VidaHud;
import com.welvatec.core.contenido.Cine;
import com.welvatec.core.red.Red;
import com.welvatec.core.util.Titulos;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;
import standin.Salida;

/** J1, J9–J14: the login screen, and what the server's payloads show on the HUD. */
class HudTest {

    @Test
    void j1_pantallaDeAccesoRegistroConErroresTabYEnter() throws Exception {
        Host h = Arranque.host();
        ServerPlayer p = h.entrar("J_Nuevo", false);
        var mc = Minecraft.getInstance();
        PantallaAcceso s = assertInstanceOf(PantallaAcceso.class, mc.screen);
        h.captura(J.png("j1-acceso.png"));
        s.keyPressed(256, 0, 0);                       // Esc does not close it
        assertTrue(mc.screen instanceof PantallaAcceso);
        h.escribir("ab", true);                        // Enter on the first field moves to the second
        h.escribir("ab", true);                        // too short: the server's error comes back
        // The server's rejection text is copied into the screen's error field.
        assertEquals("La clave debe tener al menos 4 caracteres.", J.campo(mc.screen, "error"));
        h.escribir("clave99", false);
        mc.screen.keyPressed(258, 0, 0);               // Tab to the repeat field
        h.escribir("clave98", true);                   // not the same
        assertNotNull(J.campo(mc.screen, "error"));
        assertTrue(mc.screen instanceof PantallaAcceso);
        int desde = Salida.LINEAS.size();
        h.escribir("clave99", false);
        mc.screen.keyPressed(258, 0, 0);
        h.escribir("clave99", false);
        GuiGraphics.capture(0, 0);                     // a frame lays out the button
        // Rebuilds the dialog layout: the width is at most 280 and at least 20 less than the
        // screen width, horizontally centred, and the 200-tall box is centred vertically. The
        // button's centre is 40 above the box bottom; for example, a 320-wide screen gives w = 280
        // and x0 = 20.
        int w = Math.min(280, mc.screen.width - 20), x0 = (mc.screen.width - w) / 2, y0 = (mc.screen.height - 200) / 2;
        h.clic(x0 + w / 2.0, y0 + 200 - 40);           // CREAR CUENTA
        // Polls until this player receives the account-created line, then gives the screen two
        // ticks to close.
        Arranque.hastaQue(() -> Arranque.de(p, desde).stream().anyMatch(l -> l.contains("Cuenta creada")));
        h.ticks(2);
        assertFalse(mc.screen instanceof PantallaAcceso);
        // back within 24 h from the same address: no screen at all
        h.salir("J_Nuevo");
        h.entrar("J_Nuevo", false);
        h.ticks(2);
        assertFalse(mc.screen instanceof PantallaAcceso);
    }

    @Test
    void j11_j13_j14_tituloPanelDeVidaYAvisosConTeclaY() throws Exception {
        Host h = Arranque.host();
        ServerPlayer p = Arranque.jugador("J_Hud", true);
        // Sends a title card with key racha, colour 0xFFAA00 and a 4000 duration. The client keeps
        // it in actual, and its text form includes the key and subtitle.
        Titulos.enviar(p, "racha", "RACHA", "x5 zombis", "sigue así", 0xFFAA00, 4000);
        Object t = J.estatico(TituloWelvaTec.class, "actual");
        assertNotNull(t);
        assertTrue(t.toString().contains("racha") && t.toString().contains("x5 zombis"));
        // the base-block health panel, with the keys VidaMira sends
        PacketDistributor.sendToPlayer(p, new Red.VidaPaq(
                "{\"tk\":\"block.minecraft.stone\",\"n\":\"Base\",\"nv\":-1,\"hp\":30,\"max\":120,\"mio\":true,\"a\":\"Martillo: reparar\",\"ok\":true}"));
        assertNotNull(J.estatico(VidaHud.class, "actual"));
        // notices: /aviso from staff, duplicates dropped, at most 4 waiting (after any the server's schedule sent)
        J.<ArrayDeque<?>>estatico(AvisosCliente.class, "COLA").clear();
        J.fijarEstatico(AvisosCliente.class, "actual", null);
        Arranque.comando(p, "/aviso jugador J_Hud Reinicio a las 18:00");
        // Sends six notices with a command, then a second Aviso 5 without one, along with the
        // staff notice. After duplicates are dropped and the queue is capped, four notices wait.
        for (int i = 0; i < 6; i++)
            com.welvatec.core.contenido.Avisos.enviar(p, com.welvatec.core.contenido.Avisos.aviso("minecraft:compass",
                    "Aviso " + i, "texto " + i, 0x55FF55, "cmd:/saldo", "Ver saldo", 5));
        com.welvatec.core.contenido.Avisos.enviar(p, com.welvatec.core.contenido.Avisos.aviso("minecraft:compass",
                "Aviso 5", "otra vez", 0x55FF55, null, null, 5));
        ArrayDeque<?> cola = J.estatico(AvisosCliente.class, "COLA");
        assertEquals(4, cola.size());
        h.captura(J.png("j11-hud.png"));               // the first card comes on screen
        Object actual = J.estatico(AvisosCliente.class, "actual");
        assertTrue(actual.toString().contains("Reinicio a las 18:00") || actual.toString().contains("Aviso"), actual.toString());
        // clear the card on screen until one with a command shows, then press Y
        while (J.<Object>estatico(AvisosCliente.class, "actual").toString().contains("accion=null")) {
            J.fijarEstatico(AvisosCliente.class, "actual", null);
            GuiGraphics.capture(0, 0);
        }
        h.esperar(0.5);
        h.captura(J.png("j14-aviso.png"));
        int desde = Salida.LINEAS.size();
        // Pressing the notice key runs the card's /saldo command. The server's balance reply is
        // expected in this player's new output.
        h.tecla("key.clubzcore.aviso");
        assertTrue(Arranque.de(p, desde).stream().anyMatch(l -> l.contains("$") || l.toLowerCase().contains("saldo")),
                Arranque.de(p, desde).toString());
    }

    @Test
    void j9_j10_j12_cosmeticosHelicopteroYLista() throws Exception {
        Host h = Arranque.host();
        ServerPlayer p = Arranque.jugador("J_Heli", true);
        // wings picked in the terminal's cosmetics view (an op owns them all)
        PacketDistributor.sendToServer(new Red.Accion("v:cosmeticos:cos:alas:1"));
        Map<?, String[]> puestos = J.estatico(CosmeticosRender.class, "PUESTOS");
        assertFalse(puestos.get(p.getUUID())[0].isEmpty());
        p.teleportTo(10000.5, 64, 10000.5);
        // Spawns a helicopter with id ext_J. A second call with quitar removes it by the same id.
        Cine.heli(h.mundo, "ext_J", 10000, 64, 10020, "llega", 9000);
        Map<?, ?> helis = J.estatico(Helicoptero.class, "HELIS");
        assertTrue(helis.containsKey("ext_J"));
        h.ticks(3);
        Cine.heli(h.mundo, "ext_J", 10000, 64, 10020, "quitar", 1);
        assertFalse(helis.containsKey("ext_J"));
        // the tab list while Tab is held
        Minecraft.getInstance().options.keyPlayerList.setDown(true);
        h.captura(J.png("j12-tab.png"));
        Minecraft.getInstance().options.keyPlayerList.setDown(false);
        p.teleportTo(0.5, 64, 0.5);
    }

    @Test
    void j15ElNombreDelJugadorQueMirasSeMuestra() {
        Host h = Arranque.host();
        ServerPlayer otro = Arranque.jugador("J_Mirado", false);
        ServerPlayer yo = Arranque.jugador("J_Mira", false);
        yo.teleportTo(9000.5, 64, 9000.5);
        // The other player, 3 blocks along +Z, becomes the target. At 8 blocks the target falls
        // back to -1, so the reach lies between those distances.
        otro.teleportTo(9000.5, 64, 9003.5);
        h.ticks(1);
        assertEquals(otro.getId(), (int) J.<Integer>estatico(NombreAlMirar.class, "objetivo"));
        otro.teleportTo(9000.5, 64, 9008.5);
        h.ticks(1);
        assertEquals(-1, (int) J.<Integer>estatico(NombreAlMirar.class, "objetivo"));
    }
}
