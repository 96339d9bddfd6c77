/*
 * Covers the battle royale and staff notices. The royale test checks that starting takes each
 * player's items and hands out a kit, drops players inside the border, eliminates and pays, and
 * gives items back after death or a win; standard error is captured to read the opening
 * announcement. The notices test sends a card to a player, opens its link with a key on the
 * client, and counts rotating tips by wrapping Red's receive hook.
 */
package com.welvatec.f;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import com.welvatec.Arranque;
import com.welvatec.core.economia.Economia;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Salida;

/** F6 battle royale, F5 notices. */
class BrAvisosTest {
    @Test
    void F6_battleRoyaleGuardaCosasEliminaYPremia() {
        ServerPlayer op = Arranque.jugador("F_Bruno", true);
        ServerPlayer a = Arranque.jugador("F_Brisa", false);
        ServerPlayer b = Arranque.jugador("F_Brea", false);
        a.getInventory().add(new ItemStack(Items.DIAMOND, 7));
        b.getInventory().add(new ItemStack(Items.EMERALD, 5));
        assertTrue(dice(Arranque.comando(a, "/br unirse"), "No hay inscripción abierta"));
        // The border radius has a lower bound of 60; the centre is the operator's position.
        assertTrue(dice(Arranque.comando(op, "/br centro 59"), "must not be less than 60"));
        op.teleportTo(6400.5, 64, 0.5);
        Arranque.comando(op, "/br centro 60");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            Arranque.comando(op, "/br abrir");
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("[DISCORD-ANUNCIO] 🪂 Se abrió la inscripción"));
        assertTrue(dice(Arranque.comando(a, "/br unirse"), "Inscrito. Empieza en 300 s"));
        Arranque.comando(b, "/br unirse");
        int desde = Salida.LINEAS.size();
        Arranque.comando(op, "/br empezar");
        Arranque.host().ticks(2);
        assertTrue(dice(Arranque.de(a, desde), "Empezó el battle royale con 2 jugadores"));
        // On start the 7 diamonds leave the inventory and 4 bread are handed out.
        assertEquals(0, a.getInventory().countItem(Items.DIAMOND));
        assertEquals(4, a.getInventory().countItem(Items.BREAD));
        // A limit of 61 leaves one block of margin over the radius of 60.
        assertTrue(Math.hypot(a.getX() - 6400, a.getZ()) < 61, "cae dentro del borde");
        long antes = Economia.get().saldo(a.getUUID());
        Arranque.host().esperar(7); // the drop-in camera shot (5.5 s) and its shield
        // The lethal hit comes after the shield ends and leaves one survivor, who is paid exactly
        // 5000.
        b.hurt(b.damageSources().magic(), 1000f);
        assertTrue(dice(Arranque.de(a, desde), "F_Brea quedó eliminado · quedan 1"));
        assertTrue(dice(Arranque.de(a, desde), "F_Brisa GANÓ EL BATTLE ROYALE"));
        assertEquals(5000, Economia.get().saldo(a.getUUID()) - antes);
        // The eliminated player gets the 5 emeralds back on respawn; the winner gets the diamonds
        // back only after the 6.5-second orbit shot.
        Arranque.host().server.getPlayerList().respawn(b);
        assertEquals(5, b.getInventory().countItem(Items.EMERALD));
        Arranque.host().esperar(6.5); // the winner's orbit shot, then his things back
        assertEquals(7, a.getInventory().countItem(Items.DIAMOND));
        // Registration is closed once the match is over.
        assertTrue(dice(Arranque.comando(b, "/br unirse"), "No hay inscripción abierta"));
    }

    @Test
    void F5_avisosDeStaffYConsejos() throws Exception {
        ServerPlayer op = Arranque.jugador("F_Avi", true);
        ServerPlayer p = Arranque.jugador("F_Aviso", false);
        // The notice command is hidden from non-operators.
        assertTrue(dice(Arranque.comando(p, "/aviso todos hola"), "Unknown or incomplete command"));
        int desde = Salida.LINEAS.size();
        // The text after the | and the link are both part of one card, and the reply counts one
        // recipient.
        Arranque.comando(op, "/aviso jugador F_Aviso Revisa tu base | Hay zombis https://club.example/mapa");
        assertTrue(dice(Arranque.de(op, desde), "Aviso enviado a 1"));
        // the card reaches the client's HUD; its key opens the link it carries
        Arranque.host().captura(new java.io.File(System.getProperty("standin.gamedir", "run"), "aviso.png"));
        Arranque.host().tecla("key.clubzcore.aviso");
        var pantalla = net.minecraft.client.Minecraft.getInstance().screen;
        // The notice key on a card that carries a link opens Minecraft's link confirmation screen,
        // which is then closed so that later steps start with no screen open.
        assertTrue(pantalla != null && pantalla.getClass().getSimpleName().equals("ConfirmLinkScreen"), String.valueOf(pantalla));
        net.minecraft.client.Minecraft.getInstance().setScreen(null);
        // the rotating tips (every 7 min) reach the client's card queue unless the player opted out
        assertTrue(dice(Arranque.comando(p, "/avisos off"), "apagados"));
        // Eight minutes of ticks is longer than the 7-minute tip period, so at least one tip
        // should arrive while tips are on and none while they are off.
        assertEquals(0, tarjetas(8));
        assertTrue(dice(Arranque.comando(p, "/avisos on"), "prendidos"));
        assertTrue(tarjetas(8) >= 1);
    }

    /** Cards the client got during that many minutes of ticks. */
    static int tarjetas(int minutos) {
        // A one-element array lets the lambda increment a count it captures.
        int[] n = {0};
        var antes = com.welvatec.core.red.Red.alRecibirAviso;
        // The wrapper still passes each card to the earlier handler, and finally restores that
        // handler even if ticking throws.
        com.welvatec.core.red.Red.alRecibirAviso = j -> { n[0]++; antes.accept(j); };
        try {
            Arranque.host().ticks(20 * 60 * minutos);
        } finally {
            com.welvatec.core.red.Red.alRecibirAviso = antes;
        }
        return n[0];
    }
}
