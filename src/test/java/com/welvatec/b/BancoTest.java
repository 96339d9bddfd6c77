/*
 * Covers the bank economy, where each new player starts with $250 in the bank and no cash. It
 * tests commands and aliases to check, pay, claim the daily reward and edit balances as an admin.
 * It also tests cash withdrawn at an ATM block and carried in a wallet item, terminal buttons sent
 * as client packets after /banco or the ATM opens the terminal, and the EconomiaAPI facade. saldo
 * reads the bank balance straight from the Economia singleton and is reused by the other test
 * classes in this package.
 */
package com.welvatec.b;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvatec.Arranque;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.economia.EconomiaAPI;
import com.welvatec.core.economia.Registro;
import com.welvatec.core.red.Red;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import standin.Salida;

/** B1–B5, B10: bank balance, pay, daily, admin edits, cash at an ATM and in a wallet, the API. */
class BancoTest {

    static long saldo(ServerPlayer p) {
        return Economia.get().saldo(p.getUUID());
    }

    @Test
    void saldoPropioYAjeno() {
        ServerPlayer ana = Arranque.jugador("B_SaldoAna", false);
        ServerPlayer op = Arranque.jugador("B_SaldoOp", true);
        assertTrue(dice(Arranque.comando(ana, "/saldo"), "Banco: $250 · efectivo encima: $0"));
        assertTrue(dice(Arranque.comando(ana, "/bal"), "Banco: $250"));
        assertTrue(dice(Arranque.comando(ana, "/eco bal"), "Banco: $250"));
        assertTrue(dice(Arranque.comando(op, "/dinero B_SaldoAna"), "B_SaldoAna: $250 en el banco"));
        // another's balance needs perm 2
        assertTrue(dice(Arranque.comando(ana, "/saldo B_SaldoOp"), "Incorrect argument"));
    }

    @Test
    void pagarAOtro() {
        ServerPlayer a = Arranque.jugador("B_PagaA", false);
        ServerPlayer b = Arranque.jugador("B_PagaB", false);
        int d = Salida.LINEAS.size();
        assertTrue(dice(Arranque.comando(a, "/pay B_PagaB 100"), "Le transferiste $100 a B_PagaB."));
        assertTrue(dice(Arranque.de(b, d), "B_PagaA te transfirió $100 al banco."));
        Arranque.comando(a, "/eco pay B_PagaB 25");
        // 250 − 100 − 25 leaves A with 125; B receives the same 125 and ends at 375.
        assertEquals(125, saldo(a));
        assertEquals(375, saldo(b));
        // 126 is one more than the 125 A holds.
        assertTrue(dice(Arranque.comando(a, "/pagar B_PagaB 126"), "No tienes $126 en el banco."));
        assertTrue(dice(Arranque.comando(a, "/pagar B_PagaA 5"), "No puedes pagarte a ti mismo."));
        // The amount must be at least 1.
        assertTrue(dice(Arranque.comando(a, "/pay B_PagaB 0"), "Long must not be less than 1"));
        assertEquals(125, saldo(a));
    }

    @Test
    void diariaUnaVezPorDia() {
        ServerPlayer a = Arranque.jugador("B_Diaria", false);
        assertTrue(dice(Arranque.comando(a, "/daily"), "Cobraste tu diaria: $75"));
        assertTrue(dice(Arranque.comando(a, "/diaria"), "Ya cobraste tu diaria de hoy"));
        assertTrue(dice(Arranque.comando(a, "/eco daily"), "Ya cobraste"));
        // 250 plus one $75 claim; the two repeats added nothing.
        assertEquals(325, saldo(a));
        // the Banco tab's "diaria" button
        ServerPlayer b = Arranque.jugador("B_DiariaTab", false);
        // /banco opens the terminal on the client, so the packets below have a screen to come
        // from.
        Arranque.comando(b, "/banco");
        PacketDistributor.sendToServer(new Red.Accion("diaria"));
        PacketDistributor.sendToServer(new Red.Accion("diaria"));
        // Two button presses pay once: 250 + 75 = 325.
        assertEquals(325, saldo(b));
        assertFalse(Economia.get().puedeDiaria(b.getUUID()));
    }

    @Test
    void edicionesDeAdmin() {
        ServerPlayer op = Arranque.jugador("B_EcoOp", true);
        ServerPlayer a = Arranque.jugador("B_EcoA", false);
        // 250 + 1000 is shown with a thousands separator.
        assertTrue(dice(Arranque.comando(op, "/eco addmoney B_EcoA 1000"), "B_EcoA: $1,250"));
        // Removing more than the balance leaves it at 0, not negative.
        assertTrue(dice(Arranque.comando(op, "/eco removemoney B_EcoA 2000"), "B_EcoA: $0"));
        assertTrue(dice(Arranque.comando(op, "/eco setmoney B_EcoA 42"), "B_EcoA: $42"));
        assertTrue(dice(Arranque.comando(op, "/eco setmoney B_EcoA -1"), "Long must not be less than 0"));
        // A non-operator cannot set money, even their own, and the balance stays 42.
        assertTrue(dice(Arranque.comando(a, "/eco setmoney B_EcoA 9999"), "Incorrect argument"));
        assertEquals(42, saldo(a));
    }

    @Test
    void efectivoEnCajeroYBilletera() throws Exception {
        var h = Arranque.host();
        ServerPlayer a = Arranque.jugador("B_Cajero", false);
        // The player is far from any ATM, so withdrawing is refused.
        a.setPos(3000.5, 64, 3000.5);
        assertTrue(dice(Arranque.comando(a, "/retirar 10"), "Tienes que estar junto a un cajero"));
        BlockPos c = new BlockPos(3002, 64, 3000);
        // The ATM is placed two blocks away, within reach of the player.
        h.mundo.setBlock(c, Registro.CAJERO.get().defaultBlockState(), 3);
        // right-click the ATM: the bank tab opens
        h.mundo.getBlockState(c).useWithoutItem(h.mundo, a, new BlockHitResult(Vec3.atCenterOf(c), Direction.UP, c, false));
        assertTrue(Minecraft.getInstance().screen.getClass().getSimpleName().startsWith("PantallaTerminal"));
        // 250 − 187 leaves 63 in the bank and 187 as cash.
        assertTrue(dice(Arranque.comando(a, "/retirar 187"), "Retiraste $187 en efectivo"));
        assertEquals(63, saldo(a));
        assertEquals(187, Economia.efectivo(a));
        assertTrue(dice(Arranque.comando(a, "/retirar 1000"), "No tienes $1,000 en el banco."));
        // wallet: right-click sweeps the notes in, shift + right-click hands them out again
        ItemStack bill = new ItemStack(Registro.BILLETERA.get());
        // Hotbar slot 8 is selected so the wallet goes into that slot.
        a.getInventory().selected = 8;
        a.setItemInHand(InteractionHand.MAIN_HAND, bill);
        int d = Salida.LINEAS.size();
        // The first use moves the 187 in notes into the wallet; Economia.efectivo still counts
        // 187, so wallet money counts as cash on hand.
        bill.getItem().use(h.mundo, a, InteractionHand.MAIN_HAND);
        assertTrue(dice(Arranque.de(a, d), "Guardaste $187 · en la billetera: $187"));
        assertEquals(187, Economia.efectivo(a));
        a.setShiftKeyDown(true);
        // Shift-use hands the notes back out; total cash stays 187. The plain use after it sweeps
        // them in again.
        bill.getItem().use(h.mundo, a, InteractionHand.MAIN_HAND);
        a.setShiftKeyDown(false);
        assertEquals(187, Economia.efectivo(a));
        bill.getItem().use(h.mundo, a, InteractionHand.MAIN_HAND);
        // depositing at the ATM from the bank tab takes the wallet's money and the notes
        PacketDistributor.sendToServer(new Red.Accion("depositar"));
        assertEquals(250, saldo(a));
        assertEquals(0, Economia.efectivo(a));
        assertTrue(dice(Arranque.comando(a, "/depositar todo"), "No tienes efectivo encima."));
        // Withdrawing 50 through the terminal leaves 200 in the bank, and /depositar with no
        // amount returns the 50.
        PacketDistributor.sendToServer(new Red.Accion("retirar:50"));
        assertEquals(200, saldo(a));
        assertTrue(dice(Arranque.comando(a, "/depositar"), "Depositaste $50 · banco: $250"));
    }

    @Test
    void apiParaScripts() {
        ServerPlayer a = Arranque.jugador("B_Api", false);
        var api = EconomiaAPI.get(Arranque.host().server);
        assertEquals(250, api.getBalance(a.getUUID()));
        // The result object answers successful, isSuccess and ok.
        assertTrue(api.addMoney(a.getUUID(), 50).successful());
        // After +50 the balance is 300, so removing 301 fails and 100 succeeds, leaving 200.
        assertFalse(api.removeMoney(a.getUUID(), 301).isSuccess());
        assertTrue(api.removeMoney(a.getUUID(), 100).ok());
        assertEquals(200, EconomiaAPI.get().balances().getBalance(a.getUUID()));
        api.setMoney(a.getUUID(), 1234567);
        // formatMoney adds a dollar sign and groups digits by thousands.
        assertEquals("$1,234,567", api.formatMoney(api.getBalance(a.getUUID())));
    }
}
