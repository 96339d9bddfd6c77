/*
 * Exercises the market features through commands and menu actions: founding and trading company
 * shares, granting and buying cosmetics and sending them to clients, and the two-player trade
 * window. Balances are read from Economia before and after each step, so the assertions check
 * exact amounts, including commission. The trade tests click the shared ChestMenu by raw slot
 * index: 0–53 form the 6×9 window and higher indices are the clicking player's own inventory.
 * clicEnMiInventario finds the right inventory slot by item.
 */
package com.welvatec.h;

import static com.welvatec.Arranque.comando;
import static com.welvatec.Arranque.host;
import static com.welvatec.Arranque.jugador;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.welvatec.core.cliente.CosmeticosRender;
import com.welvatec.core.cosmeticos.Cosmeticos;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.secciones.Secciones;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** H16 companies, H18 cosmetics, H23 the two-player trade window. */
class MercadoTest {

    static String todo(List<String> l) { return String.join("\n", l); }

    /**
     * Reads p's balance by UUID from the Economia instance.
     */
    static long saldo(ServerPlayer p) { return Economia.get().saldo(p.getUUID()); }

    static ServerPlayer en(String nombre, boolean op, double x, double z) {
        ServerPlayer p = jugador(nombre, op);
        p.teleportTo(x, 64, z);
        return p;
    }

    @Test
    void empresaAccionesRubroYDividendo() {
        ServerPlayer adm = en("H_Bolsa", true, 8800, 9000);
        ServerPlayer f = en("H_Fundador", false, 8800, 9000);
        ServerPlayer s = en("H_Socia", false, 8801, 9000);
        // Without funds the founding is refused and the $10,000 price is quoted; the admin then
        // grants money and the transportista job.
        assertTrue(todo(comando(f, "/empresa crear HTRAN Transportes")).contains("Fundar una empresa cuesta $10,000"));
        comando(adm, "/eco addmoney H_Fundador 12000");
        comando(adm, "/eco addmoney H_Socia 2000");
        comando(adm, "/oficio dar H_Fundador transportista");
        // "X1" breaks the 3-to-5-letter rule for the symbol.
        assertTrue(todo(comando(f, "/empresa crear X1 Mala")).contains("La sigla son 3 a 5 letras"));
        // A lowercase symbol is accepted and shown in upper case; the founder gets 1000 shares and
        // the FERRO sector.
        String r = todo(comando(f, "/empresa crear htran Transportes del Sur"));
        assertTrue(r.contains("Nueva empresa: Transportes del Sur (HTRAN)") && r.contains("Tienes 1000 acciones de HTRAN")
                && r.contains("Rubro: FERRO"), r);
        // A founder can't start a second company.
        assertTrue(todo(comando(f, "/empresa crear HOTRA Otra")).contains("Ya fundaste HTRAN"));
        assertTrue(todo(comando(f, "/empresa vender HTRAN 100 12")).contains("Pusiste en venta 100 acciones a $12"));
        // Worked: 1000 shares minus the 100 already listed leaves 900, so 950 is too many.
        assertTrue(todo(comando(f, "/empresa vender HTRAN 950 12")).contains("Solo tienes 900 acciones"));
        long f0 = saldo(f), s0 = saldo(s);
        // Worked: 50 × $12 = $600 goes to the seller, and the buyer pays $612, the extra $12 being
        // a 2% commission.
        assertTrue(todo(comando(s, "/empresa comprar HTRAN 50")).contains("Compraste 50 acciones por $612 (con comisión)"));
        assertEquals(s0 - 612, saldo(s));
        assertEquals(f0 + 600, saldo(f));
        String info = todo(comando(s, "/empresa info HTRAN"));
        assertTrue(info.contains("H_Fundador: 900 acciones") && info.contains("H_Socia: 50 acciones")
                && info.contains("En venta: 50 a $12"), info);
        assertTrue(todo(comando(s, "/empresa cartera")).contains("HTRAN · 50 acciones"));
        // The unsold 50 come off the listing, bringing the founder back to 950.
        assertTrue(todo(comando(f, "/empresa retirar HTRAN")).contains("50 acciones vuelven a tu cartera"));
        assertTrue(todo(comando(s, "/empresa rubro HTRAN AGRO")).contains("Solo el fundador"));
        // PESCA is not a sector, so the reply lists the valid ones.
        assertTrue(todo(comando(f, "/empresa rubro HTRAN PESCA")).contains("Rubros: VACUZ"));
        assertTrue(todo(comando(f, "/empresa rubro HTRAN AGRO")).contains("Rubro de la empresa: AGRO"));
        // A second sector change within the week is refused.
        assertTrue(todo(comando(f, "/empresa rubro HTRAN MINA")).contains("una vez por semana"));
        s0 = saldo(s);
        // Worked: $1,000 spread over 950 + 50 = 1000 shares is $1 a share, so s gets +50.
        assertTrue(todo(comando(f, "/empresa dividendo HTRAN 1000")).contains("HTRAN repartió $1,000 en dividendos"));
        assertEquals(s0 + 50, saldo(s));
        assertTrue(todo(comando(s, "/empresa lista")).contains("HTRAN · Transportes del Sur · AGRO"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void cosmeticoConValeYCompraVistoPorLosClientes() throws Exception {
        ServerPlayer adm = en("H_Tienda", true, 8850, 9000);
        ServerPlayer p = en("H_Coqueta", false, 8850, 9000);
        comando(p, "/cosmeticos");
        assertTrue(todo(comando(adm, "/cosmeticos vale H_Coqueta")).contains("Vales dados a H_Coqueta"));
        assertEquals(1, Cosmeticos.vales(p));
        // The menu action buys wings item 1 with the voucher, so the voucher count drops from 1 to
        // 0 and the item is worn.
        Secciones.accion(p, "s:cosmeticos:cos:alas:1");
        assertEquals(1, Cosmeticos.puesto(p, "alas"));
        assertEquals(0, Cosmeticos.vales(p));
        // One comma-separated entry per category (alas, cabeza, aura), with only alas filled.
        assertEquals("esqueleto,,", Cosmeticos.equipados(p));
        // Refusals come back as text starting with "!", unlike the success message.
        assertEquals("!No te alcanza: $80,000.", Cosmeticos.usar(p, "cabeza", 1));
        assertEquals("!Es exclusivo del rango Benefactor (tienda VIP).", Cosmeticos.usar(p, "aura", 7));
        assertTrue(todo(comando(adm, "/cosmeticos dar H_Coqueta aura galaxia")).contains("Cosmético dado"));
        assertEquals("Ahora llevas: Galaxia.", Cosmeticos.usar(p, "aura", 6));
        // capa is not a category, so the reply lists the three that are.
        assertTrue(todo(comando(adm, "/cosmeticos dar H_Coqueta capa roja")).contains("Categorías: alas, cabeza, aura"));
        // every client hears what each player wears
        host().ticks(2);
        // Reads the client renderer's private static PUESTOS map through reflection; it maps a
        // player UUID to an array in the same category order as equipados.
        var f = CosmeticosRender.class.getDeclaredField("PUESTOS");
        f.setAccessible(true);
        String[] puestos = ((Map<UUID, String[]>) f.get(null)).get(p.getUUID());
        assertEquals(List.of("esqueleto", "", "galaxia"), List.of(puestos));
    }

    /** Clicks the slot of the menu that shows the player's own stack of that item. */
    static void clicEnMiInventario(ServerPlayer p, Item it, ClickType tipo) {
        var menu = p.containerMenu;
        for (Slot s : menu.slots)
            if (s.index >= 54 && s.getItem().is(it)) { menu.clicked(s.index, 0, tipo, p); return; }
        throw new AssertionError("no hay " + it);
    }

    @Test
    void tradeoEnVentanaCompartida() {
        ServerPlayer a = en("H_TradA", false, 8900, 9000);
        ServerPlayer b = en("H_TradB", false, 8902, 9000);
        // Emptied so the counts below cover only the stacks added here.
        a.getInventory().clearContent();
        b.getInventory().clearContent();
        a.getInventory().add(new ItemStack(Items.STICK, 5));
        a.getInventory().add(new ItemStack(Items.DIAMOND, 2));
        b.getInventory().add(new ItemStack(Items.PAPER, 3));
        assertTrue(todo(comando(a, "/tradear H_TradA")).contains("No puedes tradear contigo mismo"));
        assertTrue(todo(comando(b, "/tradear aceptar H_TradA")).contains("Esa solicitud ya venció"));
        // the player picker of the terminal asks for the trade
        int desde = standin.Salida.LINEAS.size();
        // The picker action sends the same request as /tradear.
        Secciones.accion(a, "s:tradeo:elegir:H_TradB");
        assertTrue(todo(com.welvatec.Arranque.de(b, desde)).contains("H_TradA quiere tradear contigo. [ACEPTAR]"));
        comando(b, "/tradear aceptar H_TradA");
        assertInstanceOf(ChestMenu.class, a.containerMenu);
        assertInstanceOf(ChestMenu.class, b.containerMenu);
        // A picks up the sticks and drops them on the left; shift-clicks the diamonds
        clicEnMiInventario(a, Items.STICK, ClickType.PICKUP);
        // Slot 0, top-left, is on A's offering side.
        a.containerMenu.clicked(0, 0, ClickType.PICKUP, a);
        clicEnMiInventario(a, Items.DIAMOND, ClickType.QUICK_MOVE);
        // A can't put anything on B's side nor press B's button
        a.containerMenu.clicked(51, 0, ClickType.PICKUP, a);
        clicEnMiInventario(b, Items.PAPER, ClickType.QUICK_MOVE);
        // B's shift-click puts the paper at slot 5, column 5 of the top row, in the right half.
        assertTrue(b.containerMenu.slots.get(5).getItem().is(Items.PAPER));
        // Slot 47 (5×9+2) is A's button, which turns lime once pressed.
        a.containerMenu.clicked(47, 0, ClickType.PICKUP, a);
        assertTrue(a.containerMenu.slots.get(47).getItem().is(Items.LIME_CONCRETE));
        // B pressing its button after A completes the swap: sticks and diamonds go to B, paper
        // goes to A.
        b.containerMenu.clicked(51, 0, ClickType.PICKUP, b);
        assertEquals(3, OficiosTestUtil.cuenta(a, Items.PAPER));
        assertEquals(0, OficiosTestUtil.cuenta(a, Items.STICK));
        assertEquals(5, OficiosTestUtil.cuenta(b, Items.STICK));
        assertEquals(2, OficiosTestUtil.cuenta(b, Items.DIAMOND));
        assertEquals(0, OficiosTestUtil.cuenta(b, Items.PAPER));
        // A's trade window is closed once the swap is done.
        assertFalse(a.containerMenu instanceof ChestMenu);
    }

    @Test
    void tradeoCanceladoDevuelveLasCosas() {
        ServerPlayer a = en("H_CancA", false, 8950, 9000);
        ServerPlayer b = en("H_CancB", false, 8951, 9000);
        a.getInventory().clearContent();
        ServerPlayer c = en("H_CancC", false, 8952, 9000);
        a.getInventory().add(new ItemStack(Items.EMERALD, 4));
        // A has open requests to both B and C.
        comando(a, "/tradear H_CancB");
        comando(a, "/tradear H_CancC");
        comando(b, "/tradear aceptar H_CancA");
        // a second target accepting while the first trade is open is refused
        assertTrue(todo(comando(c, "/tradear aceptar H_CancA")).contains("Alguno ya está en un tradeo"));
        clicEnMiInventario(a, Items.EMERALD, ClickType.QUICK_MOVE);
        assertEquals(0, OficiosTestUtil.cuenta(a, Items.EMERALD));
        // B changes nothing but accepts, then A closes the window
        b.containerMenu.clicked(51, 0, ClickType.PICKUP, b);
        List<String> r = comando(b, "/tradear H_CancA");
        assertTrue(todo(r).contains("Alguno ya está en un tradeo"), todo(r));
        // Closing the window cancels the trade: A gets the 4 emeralds back and B gains no gray
        // glass panes.
        a.closeContainer();
        assertEquals(4, OficiosTestUtil.cuenta(a, Items.EMERALD));
        assertEquals(0, OficiosTestUtil.cuenta(b, Items.GRAY_STAINED_GLASS_PANE));
        // Looks at the last five output lines for the cancel notice sent to b.
        assertTrue(todo(com.welvatec.Arranque.de(b, standin.Salida.LINEAS.size() - 5)).contains("H_CancA canceló el tradeo"));
    }
}
