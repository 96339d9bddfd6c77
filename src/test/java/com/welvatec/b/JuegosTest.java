/*
 * Covers the mod's creative tab, the server shop imported from a prices file, the casino's daily
 * free spin, roulette and slots with their cooldown, and text blackjack. Shop and casino actions
 * go from the client as Red.Accion packets after a command opens the terminal. Balances come from
 * BancoTest.saldo and item totals from cuenta. Random games are checked against the full set of
 * possible outcomes rather than a single value.
 */
package com.welvatec.b;

import static com.welvatec.Arranque.dice;
import static com.welvatec.b.BancoTest.saldo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.welvatec.Arranque;
import com.welvatec.core.economia.Casino;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.economia.Registro;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.red.Red;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** B6–B9: the creative tab, the server shop, the casino and blackjack. */
class JuegosTest {
    /**
     * Totals the item across the main inventory list only, adding up stack counts; other slots are
     * not counted.
     */
    static int cuenta(ServerPlayer p, net.minecraft.world.item.Item it) {
        int n = 0;
        for (ItemStack s : p.getInventory().items) if (s.is(it)) n += s.getCount();
        return n;
    }

    @Test
    void pestanaCreativaListaLosItemsDelMod() throws Exception {
        // Starting the host makes sure the registries and the tab exist.
        Arranque.host();
        CreativeModeTab tab = Registro.PESTANA.get();
        // the creative screen builds the tab's contents from its generator
        var f = CreativeModeTab.class.getDeclaredField("displayItemsGenerator");
        f.setAccessible(true);
        List<String> ids = new ArrayList<>();
        ((CreativeModeTab.DisplayItemsGenerator) f.get(tab)).accept(new CreativeModeTab.ItemDisplayParameters(),
                st -> ids.add(BuiltInRegistries.ITEM.getKey(st.getItem()).toString()));
        assertTrue(ids.containsAll(Set.of("clubzcore:billete_100", "clubzcore:billete_1", "clubzcore:billetera",
                "clubzcore:ficha", "clubzcore:cajero", "clubzcore:puesto_mando")), ids.toString());
        // Beyond the six checked ids, the tab must list more than 20 items.
        assertTrue(ids.size() > 20);
    }

    @Test
    void tiendaImportadaCompraYVendeConTope() throws Exception {
        ServerPlayer op = Arranque.jugador("B_TiendaOp", true);
        Path ec = FMLPaths.GAMEDIR.get().resolve("config/economycraft/prices.json");
        Files.createDirectories(ec.getParent());
        // A unit_buy of 0 marks an item that cannot be bought, as the diamond purchase below
        // shows.
        Files.writeString(ec, """
                {"_categories":{"comida":{"name":"Comida","icon":"minecraft:bread"},"gemas":{"name":"Gemas"}},
                 "minecraft:bread":{"unit_buy":5,"unit_sell":2,"stack":16,"category":"comida"},
                 "minecraft:diamond":{"unit_buy":0,"unit_sell":1000,"category":"gemas"},
                 "minecraft:dirt":{"unit_buy":1,"unit_sell":1,"removed":true}}""");
        Files.deleteIfExists(Rangos.carpeta().resolve("tienda.json"));
        assertTrue(dice(Arranque.comando(op, "/terminalz recargar"), "recargadas"));
        assertTrue(Files.readString(Rangos.carpeta().resolve("tienda.json")).contains("minecraft:diamond"));
        ServerPlayer a = Arranque.jugador("B_Tienda", false);
        Arranque.comando(a, "/shop");
        int pan = cuenta(a, Items.BREAD), diamantes = cuenta(a, Items.DIAMOND);
        // 10 bread at $5 each: 250 − 50 = 200.
        PacketDistributor.sendToServer(new Red.Accion("comprar:minecraft:bread:10"));
        assertEquals(pan + 10, cuenta(a, Items.BREAD));
        assertEquals(200, saldo(a));
        PacketDistributor.sendToServer(new Red.Accion("comprar:minecraft:diamond:1"));   // not for sale
        // Neither refused purchase changes the balance: diamonds cost 0 (not for sale), and 100
        // bread would cost 500 against 200.
        PacketDistributor.sendToServer(new Red.Accion("comprar:minecraft:bread:100"));  // $500: too little money
        assertEquals(200, saldo(a));
        // Selling 4 bread at $2 each: 200 + 8 = 208, and the bread count drops from pan + 10 to
        // pan + 6.
        PacketDistributor.sendToServer(new Red.Accion("vender:minecraft:bread:4"));
        assertEquals(pan + 6, cuenta(a, Items.BREAD));
        assertEquals(208, saldo(a));
        // daily sell cap 1500: of 2 diamonds only one sells, then nothing more today
        a.getInventory().add(new ItemStack(Items.DIAMOND, 2));
        // 8 already sold plus 1000 for one diamond is 1008. A second diamond would reach 2008,
        // over 1500, so only one sells and the bank reaches 1208.
        PacketDistributor.sendToServer(new Red.Accion("vender:minecraft:diamond:2"));
        assertEquals(1208, saldo(a));
        PacketDistributor.sendToServer(new Red.Accion("vender:minecraft:diamond:1"));
        // Of the two diamonds added, one stays after both sell attempts.
        assertEquals(diamantes + 1, cuenta(a, Items.DIAMOND));
        assertEquals(1008, Economia.get().vendidoHoy(a.getUUID()));
        // /vender is only run; its output is not checked.
        Arranque.comando(a, "/vender");
    }

    @Test
    void casinoRuletaTragamonedasYGratis() {
        var h = Arranque.host();
        ServerPlayer a = Arranque.jugador("B_Casino", false);
        Arranque.comando(a, "/banco");
        PacketDistributor.sendToServer(new Red.Accion("casino:gratis"));
        long tras = saldo(a);
        // A free spin either wins nothing, wins one of six fixed prizes, or wins at least the
        // jackpot base.
        assertTrue(Set.of(250L, 250L + 30, 250L + 75, 250L + 125, 250L + 200, 250L + 375, 250L + 625).contains(tras)
                || tras >= 250 + Casino.BOTE_BASE, "gratis " + tras);
        assertFalse(Casino.tieneGratis(a.getUUID()));
        // Waiting 3.1 s clears the 3-second gap between plays.
        h.esperar(3.1);
        PacketDistributor.sendToServer(new Red.Accion("casino:gratis"));       // already used today
        // A bet of 300 is over the slot limit; neither refused action changes the balance.
        PacketDistributor.sendToServer(new Red.Accion("casino:tragamonedas:300")); // above the max
        assertEquals(tras, saldo(a));
        long bote = Casino.bote();
        PacketDistributor.sendToServer(new Red.Accion("casino:ruleta:rojo:100"));
        long r = saldo(a) - tras;
        // Red pays even money, so the change is exactly ±100.
        assertTrue(r == -100 || r == 100, "ruleta " + r);
        // A loss adds $5 to the jackpot, which is 5% of the 100 bet.
        if (r < 0) assertEquals(bote + 5, Casino.bote());
        PacketDistributor.sendToServer(new Red.Accion("casino:ruleta:negro:100")); // within 3 s: refused
        assertEquals(tras + r, saldo(a));
        h.esperar(3.1);
        long antes = saldo(a);
        PacketDistributor.sendToServer(new Red.Accion("casino:tragamonedas:20"));
        long t = saldo(a) - antes;
        // The set holds net changes for a $20 bet: −20 for a loss, or a profit from a payout
        // table; a jackpot nets at least BOTE_BASE − 20.
        assertTrue(Set.of(-20L, 4L, 40L, 80L, 140L, 280L, 480L).contains(t) || t >= Casino.BOTE_BASE - 20, "slots " + t);
    }

    @Test
    void blackjackBotonesYLiquidacion() {
        ServerPlayer a = Arranque.jugador("B_Blackjack", false);
        // Actions before dealing report that there is no hand.
        assertTrue(dice(Arranque.comando(a, "/blackjack pedir"), "No tienes una mano."));
        // The minimum bet is 5.
        assertTrue(dice(Arranque.comando(a, "/blackjack 3"), "Integer must not be less than 5"));
        List<String> l = Arranque.comando(a, "/blackjack 40");
        assertTrue(dice(l, "BLACKJACK · apuesta $40"), l.toString());
        // With a natural, the hand settles on the deal and no [Pedir] button is shown.
        boolean natural = !dice(l, "[Pedir]");
        if (!natural) {
            // The buttons appear once each, not doubly bracketed.
            assertTrue(dice(l, "[Pedir]  [Plantarse]") && !dice(l, "[[Pedir]]"), l.toString());
            l = Arranque.comando(a, "/blackjack plantarse");
        }
        // A finished hand offers a rematch at the same bet.
        assertTrue(dice(l, "[Otra mano $40]") && !dice(l, "[[Otra"), l.toString());
        long fin = saldo(a);
        String res = String.join("\n", l);
        // From 250 with a $40 bet, a loss leaves 210 and a push 250. A 3:2 natural pays 60, giving
        // 310; any other win pays 40, giving 290.
        if (res.contains("Pierdes") || res.contains("La casa gana")) assertEquals(210, fin);
        else if (res.contains("Empate")) assertEquals(250, fin);
        else if (res.contains("3:2")) assertEquals(310, fin);
        else assertEquals(290, fin);
        assertTrue(dice(Arranque.comando(a, "/blackjack plantarse"), "No tienes una mano."));
        // 500 exceeds the 210 to 310 the player can hold at this point.
        assertTrue(dice(Arranque.comando(a, "/blackjack 500"), "No tienes $500 en el banco."));
    }
}
