/*
 * Walks through each view of the terminal that the server builds. vista sends the same
 * "vista:<id>" action the tiles send, captures the screen and returns its text. Each test then
 * clicks buttons and checks the effect on the bank balance (through banco), the inventory, the
 * chips or the chat lines other players receive. Operators set up state through commands such as
 * /eco addmoney and /fichas dar, and h.usar makes the client play the player being checked before
 * the terminal key is pressed. Every test closes the screen and disconnects its players at the
 * end.
 */
package com.welvatec.c;

import static org.junit.jupiter.api.Assertions.*;

import com.welvatec.Arranque;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.red.Red;
import com.welvatec.core.secciones.Secciones;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** C17–C30: each view of the terminal opened from the server's state, saved, and its buttons clicked. */
class VistasTest {
    /** Asks for a view as the terminal's tiles do, and saves it. */
    private static String vista(String id) throws Exception {
        PacketDistributor.sendToServer(new Red.Accion("vista:" + id));
        Pantalla.captura("v_" + id);
        return Pantalla.texto();
    }

    /**
     * Reads the bank balance kept by Economia, not the cash the player holds.
     */
    private static long banco(ServerPlayer p) {
        return Economia.get().saldo(p.getUUID());
    }

    @Test
    void c17c18c19c20DiariasFichasCajasYBolsa() throws Exception {
        var h = Arranque.host();
        ServerPlayer p = Arranque.jugador("C_Vera", false);
        ServerPlayer op = Arranque.jugador("C_Admin", true);
        // Gives C_Vera money and 10 chips; the money later pays for the $500 key and the share.
        Arranque.comando(op, "/eco addmoney C_Vera 5000");
        Arranque.comando(op, "/fichas dar C_Vera 10");
        // The admin joined last, so the client is switched back to C_Vera and the terminal opened
        // belongs to her.
        h.usar("C_Vera");
        h.tecla("key.clubzcore.terminal");
        // C17: after 20 minutes of play the claim still waits; at 30 it pays day 1 ($100)
        p.getStats().setValue(p, Stats.CUSTOM.get(Stats.PLAY_TIME), 20 * 1200);
        assertTrue(vista("diarias").contains("JUEGA 10 MIN MÁS"), Pantalla.texto());
        p.getStats().setValue(p, Stats.CUSTOM.get(Stats.PLAY_TIME), 30 * 1200);
        vista("diarias");
        long antes = banco(p);
        Pantalla.clic("RECLAMAR");
        assertEquals(antes + 100, banco(p));
        assertTrue(Pantalla.texto().contains("Racha actual: 1"), Pantalla.texto());
        // C18: a golden apple for 3 chips, twice
        vista("fichas");
        // "+" raises the amount to two apples; at 3 chips each, 6 of the 10 chips go, which leaves
        // 4.
        Pantalla.clic("+");
        Pantalla.clic("COMPRAR");
        assertEquals(4, Secciones.fichas(p));
        assertEquals(2, p.getInventory().countItem(Items.GOLDEN_APPLE));
        assertTrue(Pantalla.texto().contains("FICHAS 4"));
        // C19: a key for $500, then the box opens with its reel
        vista("cajas");
        antes = banco(p);
        Pantalla.clic("COMPRAR LLAVE");
        // ABRIR (1) counts the keys held, so buying one makes the open button usable.
        assertEquals(antes - 500, banco(p));
        Pantalla.clic("ABRIR (1)");
        Pantalla.captura("v_cajas_abriendo");
        // 5.5 s lets the reel finish, and the used key brings the count down to ABRIR (0).
        h.esperar(5.5);
        Pantalla.captura("v_cajas_abierta");
        assertTrue(Pantalla.texto().contains("ABRIR (0)"), Pantalla.texto());
        // C20: one share of the first company, then sold back
        vista("bolsa");
        antes = banco(p);
        // The share price is not set by the test, so the check only requires the bank to drop.
        Pantalla.clic("COMPRAR $");
        assertTrue(Pantalla.texto().contains("TIENES 1"), Pantalla.texto());
        assertTrue(banco(p) < antes);
        Pantalla.clic("VENDER 1");
        assertTrue(Pantalla.texto().contains("TIENES 0"), Pantalla.texto());
        Minecraft.getInstance().setScreen(null);
        h.salir("C_Vera");
        h.salir("C_Admin");
    }

    @Test
    void c21c22SubastasYMercado() throws Exception {
        var h = Arranque.host();
        ServerPlayer p = Arranque.jugador("C_Sara", false);
        // /subastas opens the auction house directly in the terminal.
        Arranque.comando(p, "/subastas");
        assertTrue(Pantalla.texto().contains("CASA DE SUBASTAS"), Pantalla.texto());
        // The item auctioned is whatever is in the main hand, here two diamonds.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 2));
        vista("subastas");
        Pantalla.clic("+100");
        Pantalla.clic("PUBLICAR");
        Pantalla.captura("v_subastas_publicada");
        String t = Pantalla.texto();
        // One +100 step must lead to the $1,100 shown after publishing, together with the seller's
        // name.
        assertTrue(t.contains("$1,100") && t.contains("VENDE C_Sara"), t);
        // Publishing takes the stack out of the hand, and cancelling gives both diamonds back to
        // the inventory.
        assertTrue(p.getMainHandItem().isEmpty());
        Pantalla.clic("CANCELAR VENTA");
        assertTrue(Pantalla.texto().contains("Venta cancelada"), Pantalla.texto());
        assertEquals(2, p.getInventory().countItem(Items.DIAMOND));
        // C22: buy one bread from the cheapest seller, then the "my contracts" tab
        Arranque.comando(p, "/mercado");
        long antes = banco(p);
        int pan = p.getInventory().countItem(Items.BREAD);
        Pantalla.clic("COMPRAR", 1);
        // The cheapest seller's bread costs $10, and the bank drops by exactly that.
        assertEquals(antes - 10, banco(p));
        assertEquals(pan + 1, p.getInventory().countItem(Items.BREAD));
        Pantalla.clic("MIS CONTRATOS");
        Pantalla.captura("v_mercado_contratos");
        // The contracts tab replaces the list of sellers.
        assertFalse(Pantalla.texto().contains("VENDEDORES"), Pantalla.texto());
        Minecraft.getInstance().setScreen(null);
        h.salir("C_Sara");
    }

    @Test
    void c23c24c30TitulosEventosYPaginas() throws Exception {
        var h = Arranque.host();
        ServerPlayer p = Arranque.jugador("C_Tita", false);
        ServerPlayer otro = Arranque.jugador("C_Lejano", false);
        h.usar("C_Tita");
        h.tecla("key.clubzcore.terminal");
        // C23: a title costs $5,000: refused with $250, bought after a transfer
        vista("titulos");
        // Clicking the price tries to buy, and with the starting $250 it is refused.
        Pantalla.clic("$5,000");
        assertTrue(Pantalla.texto().contains("No te alcanza"), Pantalla.texto());
        // Adding straight to the bank makes 5,250, which covers the $5,000 title.
        Economia.get().sumar(p.getUUID(), 5000);
        vista("titulos");
        Pantalla.clic("$5,000");
        String t = Pantalla.texto();
        // After the purchase, one of the four titles is owned.
        assertTrue(t.contains("TIENES 1 DE 4") && t.contains("Compraste el título"), t);
        Pantalla.clic("QUITAR TÍTULO");
        assertTrue(Pantalla.texto().contains("Título quitado"));
        // C24: the week calendar leads to the chip shop
        assertTrue(vista("eventos").contains("HOY:"));
        // The calendar's button must lead to the chip shop, whose list includes Manzana.
        Pantalla.clic("TIENDA DE FICHAS");
        assertTrue(Pantalla.texto().contains("Manzana"), Pantalla.texto());
        // C30: an info page with a button, the season pass, and another player's profile
        assertTrue(vista("vip").contains("RANGOS PREMIUM Y DORADO"));
        assertTrue(vista("pase").contains("NIVEL 0 DE 50"));
        Arranque.comando(p, "/perfil C_Lejano");
        Pantalla.captura("v_perfilde");
        t = Pantalla.texto();
        assertTrue(t.contains("C_LEJANO") || t.contains("C_Lejano"), t);
        // Lines after this index are what C_Lejano receives once the TPA button is clicked.
        int d = standin.Salida.LINEAS.size();
        Pantalla.clic("TPA");
        assertTrue(Arranque.de(otro, d).toString().contains("C_Tita quiere ir"), Arranque.de(otro, d).toString());
        Minecraft.getInstance().setScreen(null);
        h.salir("C_Tita");
        h.salir("C_Lejano");
    }

    @Test
    void c25c26c27c28c29PerfilDuelosAsistenteCosmeticosYJugadores() throws Exception {
        var h = Arranque.host();
        ServerPlayer amigo = Arranque.jugador("C_Pepa", false);
        ServerPlayer op = Arranque.jugador("C_Vales", true);
        ServerPlayer p = Arranque.jugador("C_Lalo", false);
        // With no name, /perfil opens the player's own profile.
        Arranque.comando(p, "/perfil");
        assertTrue(Pantalla.texto().contains("C_LALO"));
        int d = standin.Salida.LINEAS.size();
        // Marking AFK is announced to the other players, and C_Pepa must see it.
        Pantalla.clic("AFK");
        assertTrue(Arranque.de(amigo, d).toString().contains("C_Lalo está AFK"));
        // C26: into the ranked queue and out again
        Arranque.comando(p, "/duelo");
        // Joining the ranked queue swaps the button to SALIR DE LA COLA, and leaving swaps it
        // back.
        Pantalla.clic("BUSCAR RIVAL");
        assertTrue(Pantalla.texto().contains("SALIR DE LA COLA"), Pantalla.texto());
        Pantalla.clic("SALIR DE LA COLA");
        assertTrue(Pantalla.texto().contains("BUSCAR RIVAL"));
        // C27: a colour too dear, then the assistant's voice muted
        vista("asistente");
        Pantalla.clic("Negro táctico");
        assertTrue(Pantalla.texto().contains("No te alcanza") || Pantalla.texto().contains("!"), Pantalla.texto());
        Pantalla.clic("SILENCIAR");
        Pantalla.captura("v_asistente_mudo");
        // Once muted, the mute button's label is no longer shown.
        assertFalse(Pantalla.texto().contains("SILENCIAR SU VOZ"), Pantalla.texto());
        // C28: wings cost $150,000; with a voucher they are free
        Arranque.comando(p, "/cosmeticos");
        Pantalla.clic("Alas de hueso");
        assertTrue(Pantalla.texto().contains("No te alcanza"));
        // The voucher comes from an operator, so the client is switched back to C_Lalo and the
        // terminal reopened before the cosmetics view is read.
        Arranque.comando(op, "/cosmeticos vale C_Lalo 1");
        h.usar("C_Lalo");
        h.tecla("key.clubzcore.terminal");
        vista("cosmeticos");
        assertTrue(Pantalla.texto().contains("EL PRÓXIMO QUE ELIJAS ES GRATIS"), Pantalla.texto());
        Pantalla.clic("Alas de hueso");
        // The wings are now worn: [PUESTO] appears, but not on the "Sin alas" entry.
        assertTrue(Pantalla.texto().contains("[PUESTO]") && !Pantalla.texto().contains("Sin alas | [PUESTO]"), Pantalla.texto());
        // C29: the picker lists the others online and sends the request
        vista("tpa");
        d = standin.Salida.LINEAS.size();
        // C_Pepa's name is a button in the picker, and clicking it sends her the request.
        Pantalla.clic("C_Pepa");
        assertTrue(Arranque.de(amigo, d).toString().contains("C_Lalo quiere ir"));
        Minecraft.getInstance().setScreen(null);
        h.salir("C_Pepa");
        h.salir("C_Vales");
        h.salir("C_Lalo");
    }
}
