/*
 * Drives the terminal screen end to end against a running host: Arranque.host() gives the harness
 * that presses keys, switches which player the client plays as, waits and disconnects players, and
 * Arranque.jugador joins a named player, with true making them an operator. Pantalla reads, clicks
 * and captures whatever screen is open, while the effects on the server are checked directly on
 * the ServerPlayer, on Economia or in the config files. Every test joins its own C_ players and
 * disconnects them at the end. Tests that edit terminal.json or tienda.json write the saved text
 * back and reload, so later tests see the original config.
 */
package com.welvatec.c;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.welvatec.Arranque;
import com.welvatec.core.cliente.PantallaTerminal;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.red.Red;
import com.welvatec.core.terminal.TerminalAPI;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** C1, C2, C6–C9, C11, C13–C16: the terminal opened by key and command, its tabs, buttons, panels and staff view. */
class TerminalTest {
    /**
     * Fails the test unless the open client screen is the terminal, and returns it cast; c1 calls
     * it only to assert that the key brought up the terminal and no other screen.
     */
    private static PantallaTerminal pantalla() {
        return assertInstanceOf(PantallaTerminal.class, Minecraft.getInstance().screen);
    }

    @Test
    void c1c9TeclaJAbreInicioYPestanasYEscCierra() throws Exception {
        var h = Arranque.host();
        ServerPlayer p = Arranque.jugador("C_Ines", false);
        h.tecla("key.clubzcore.terminal");
        // The keybinding id opens the terminal, and pantalla() fails if some other screen, or
        // none, came up.
        pantalla();
        Pantalla.captura("c1_inicio");
        String t = Pantalla.texto();
        // A fresh player's home tile greets them by their upper-cased name and shows the $250 they
        // start with and no clan.
        assertTrue(t.contains("HOLA, C_INES") && t.contains("$250") && t.contains("Sin clan"), t);
        assertFalse(t.contains("STAFF"), "a player without staff rank gets no Staff tab");
        Pantalla.clic("BANCO");           // a quick tile of Inicio leads to the bank tab
        assertTrue(Pantalla.texto().contains("SALDO EN EL BANCO"));
        Pantalla.clic("INICIO");
        Pantalla.clic("EVENTOS");          // a tile that asks the server for a view
        assertTrue(Pantalla.texto().contains("< VOLVER"), Pantalla.texto());
        h.escribir("", false);
        Minecraft.getInstance().screen.keyPressed(256, 1, 0);   // ESC leaves the view
        assertTrue(Pantalla.texto().contains("HOLA, C_INES"));
        Minecraft.getInstance().screen.keyPressed(256, 1, 0);   // ESC closes
        assertNull(Minecraft.getInstance().screen);
        h.salir("C_Ines");
    }

    @Test
    void c2AbrirterminalEnPestanaYParaOtroSoloOp() {
        var h = Arranque.host();
        ServerPlayer otro = Arranque.jugador("C_Otro", false);
        ServerPlayer op = Arranque.jugador("C_Jefa", true);
        h.usar("C_Otro");
        // Run by the client's own player, the command opens straight on the requested tab, which
        // is shown as "> BANCO".
        Arranque.comando(otro, "/abrirterminal banco");
        assertTrue(Pantalla.texto().contains("> BANCO"));
        Minecraft.getInstance().setScreen(null);
        // a player without permission cannot open someone else's terminal
        h.usar("C_Jefa");   // the client is now the target's
        // The target is the player the client now plays, so a null screen shows nothing opened;
        // the reply is the command parser's "Incorrect argument" error, so a non-op's command does
        // not accept the extra player argument.
        List<String> r = Arranque.comando(otro, "/abrirterminal casino C_Jefa");
        assertNull(Minecraft.getInstance().screen, r.toString());
        assertTrue(r.toString().contains("Incorrect argument"), r.toString());
        h.usar("C_Otro");
        // An operator can open another player's terminal on a tab; the client was switched back to
        // C_Otro first, so the screen that appears is the target's.
        Arranque.comando(op, "/abrirterminal tienda C_Otro");
        assertTrue(Pantalla.texto().contains("> TIENDA"), Pantalla.texto());
        Minecraft.getInstance().setScreen(null);
        // A fourth argument picks one mission inside the misiones tab, and that mission's text
        // must be on screen.
        Arranque.comando(op, "/abrirterminal misiones C_Otro c1_primer_paso");
        assertTrue(Pantalla.texto().contains("Consigue 16 troncos"), Pantalla.texto());
        h.salir("C_Otro");
        h.salir("C_Jefa");
    }

    @Test
    void c6c14BotonesDeSeccionYRecarga() throws Exception {
        var h = Arranque.host();
        ServerPlayer p = Arranque.jugador("C_Boton", false);
        // Placing the player far from spawn, at 9000.5, means that ending up more than 100 blocks
        // away along x can only come from the teleport.
        p.teleportTo(9000.5, 70, 9000.5);
        h.tecla("key.clubzcore.terminal");
        Pantalla.clic("MI BASE");
        Pantalla.captura("c14_seccion");
        Pantalla.clic("Ir al spawn");      // a button that runs a command: the screen closes, the warm-up starts
        assertNull(Minecraft.getInstance().screen);
        // Six seconds covers the warm-up before the teleport fires.
        h.esperar(6);
        assertTrue(Math.abs(p.getX() - 9000.5) > 100, "went to spawn: " + p.getX());
        h.tecla("key.clubzcore.terminal");
        Pantalla.clic("FICHAS Y VIP");
        Pantalla.clic("Tienda de fichas");  // a button with a native view
        assertTrue(Pantalla.texto().contains("TIENDA DE FICHAS"), Pantalla.texto());
        // a stale button index is refused politely
        int d = standin.Salida.LINEAS.size();
        PacketDistributor.sendToServer(new Red.Accion("boton:40:0"));
        assertTrue(Arranque.de(p, d).toString().contains("no está disponible"));
        // /terminalz recargar: only operators; a broken terminal.json is reported and the old sections stay
        assertTrue(Arranque.comando(p, "/terminalz recargar").toString().contains("Unknown or incomplete"));
        ServerPlayer op = Arranque.jugador("C_Recarga", true);
        var f = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get().resolve("clubzcore/terminal.json");
        // The current file is kept so it can be written back and reloaded at the end.
        String antes = java.nio.file.Files.readString(f);
        java.nio.file.Files.writeString(f, "{ roto");
        assertTrue(Arranque.comando(op, "/terminalz recargar").toString().contains("Error"));
        // Well-formed JSON holding only an empty "seciones" array is also reported as an error.
        java.nio.file.Files.writeString(f, "{\"seciones\": []}");
        assertTrue(Arranque.comando(op, "/terminalz recargar").toString().contains("Error"));
        // Only one title is edited; the home tile must then show it upper-cased as MI BASE C,
        // which proves the reload reached the screen.
        java.nio.file.Files.writeString(f, antes.replace("Mi base y viajes", "Mi base C"));
        assertTrue(Arranque.comando(op, "/terminalz recargar").toString().contains("recargadas"));
        Arranque.comando(op, "/abrirterminal inicio");
        assertTrue(Pantalla.texto().contains("MI BASE C"), Pantalla.texto());
        // Restoring and reloading keeps later tests on the original sections.
        java.nio.file.Files.writeString(f, antes);
        Arranque.comando(op, "/terminalz recargar");
        Minecraft.getInstance().setScreen(null);
        h.salir("C_Boton");
        h.salir("C_Recarga");
    }

    @Test
    void c7c16PanelDeScriptConManejadorYVolver() throws Exception {
        var h = Arranque.host();
        ServerPlayer p = Arranque.jugador("C_Panel", false);
        h.tecla("key.clubzcore.terminal");
        List<Integer> clics = new java.util.ArrayList<>();
        // The handler receives the player and the clicked slot; recording every slot lets the last
        // assertion check the order, and slot 11 closes the panel from inside the handler.
        TerminalAPI.setManejador((j, slot) -> {
            clics.add(slot);
            if (slot == 11) TerminalAPI.cerrar(j);
        });
        List<ItemStack> items = new java.util.ArrayList<>();
        // Fifty-four filler panes make a six-by-nine grid; only slots 10, 11 and 49 are replaced,
        // and they are the ones listed in the slot string passed to panel.
        for (int i = 0; i < 54; i++) items.add(new ItemStack(Items.GRAY_STAINED_GLASS_PANE));
        ItemStack a = new ItemStack(Items.DIAMOND);
        // The name carries a §b colour code, yet clic must still find the tile by "Premio C".
        a.set(DataComponents.CUSTOM_NAME, Component.literal("§bPremio C"));
        ItemStack b = new ItemStack(Items.BARRIER);
        b.set(DataComponents.CUSTOM_NAME, Component.literal("Salir C"));
        items.set(10, a);
        items.set(11, b);
        ItemStack atras = new ItemStack(Items.ARROW);   // a script's back item, named in small capitals
        atras.set(DataComponents.CUSTOM_NAME, Component.literal("« ᴀᴛʀᴀꜱ"));
        items.set(49, atras);
        TerminalAPI.panel(p, "Panel C", "[{\"t\":\"Linea C\"}]", items, "10,11,49");
        assertTrue(TerminalAPI.abierto(p));
        Pantalla.captura("c16_panel");
        String t = Pantalla.texto();
        // The title may be shown as given or upper-cased, and either passes.
        assertTrue(t.contains("PANEL C") || t.contains("Panel C"), t);
        assertFalse(t.contains("ᴀᴛʀᴀꜱ"), "the back item is the back button, not a tile");
        Pantalla.clic("Premio C");
        Minecraft.getInstance().screen.keyPressed(256, 1, 0);   // ESC asks the script for its back slot
        Pantalla.clic("Salir C");
        // The order is 10 from Premio C, then 49 from ESC through the back item, then 11 from
        // Salir C.
        assertEquals(List.of(10, 49, 11), clics);
        assertFalse(TerminalAPI.abierto(p));
        // After cerrar, the terminal no longer shows the panel's tiles.
        assertFalse(Pantalla.texto().contains("Premio C"), "the panel left the terminal");
        TerminalAPI.setManejador(null);
        Minecraft.getInstance().setScreen(null);
        h.salir("C_Panel");
    }

    @Test
    void c8UnSoloTerminalPorJugador() {
        var h = Arranque.host();
        ServerPlayer p = Arranque.jugador("C_Unica", false);
        // Both stacks carry the welvatec_terminal custom-data flag: two stacks of three papers in
        // slots 20 and 21 count as terminals.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("welvatec_terminal", true);
        for (int i = 0; i < 2; i++) {
            ItemStack s = new ItemStack(Items.PAPER, 3);
            s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            p.getInventory().setItem(20 + i, s);
        }
        // After 101 ticks of server time the duplicates must be gone, with slot 20 cut to a single
        // paper and slot 21 emptied.
        h.ticks(101);
        assertEquals(1, p.getInventory().getItem(20).getCount());
        assertTrue(p.getInventory().getItem(21).isEmpty());
        // Posting the death event directly runs its handlers without killing the player.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(p, p.damageSources().generic()));
        assertTrue(p.getInventory().getItem(20).isEmpty(), "destroyed on death");
        h.salir("C_Unica");
    }

    @Test
    void c11BancoRetirarDepositarYDiaria() throws Exception {
        var h = Arranque.host();
        ServerPlayer p = Arranque.jugador("C_Banca", true);   // an operator counts as next to an ATM
        Arranque.comando(p, "/abrirterminal banco");
        Pantalla.captura("c11_banco");
        // Withdrawing $100 from the $250 bank leaves 150 in the bank and 100 as cash.
        Pantalla.clic("$100");
        assertEquals(150, Economia.get().saldo(p.getUUID()));
        assertEquals(100, Economia.efectivo(p));
        assertTrue(Pantalla.texto().contains("$150"), Pantalla.texto());
        // The action is sent as a packet because the button is disabled; 500 is more than the 150
        // left in the bank.
        PacketDistributor.sendToServer(new Red.Accion("retirar:500"));   // more than the bank holds (its button is off)
        assertTrue(Pantalla.texto().contains("No tienes $500"), Pantalla.texto());
        // Depositing everything moves the 100 cash back, giving bank 250 and cash 0.
        Pantalla.clic("DEPOSITAR TODO");
        assertEquals(250, Economia.get().saldo(p.getUUID()));
        assertEquals(0, Economia.efectivo(p));
        // The daily claim adds 75, so 250 + 75 = 325.
        Pantalla.clic("COBRAR DIARIA");
        assertEquals(325, Economia.get().saldo(p.getUUID()));
        assertTrue(Pantalla.texto().contains("DIARIA COBRADA"));
        Minecraft.getInstance().setScreen(null);
        h.salir("C_Banca");
    }

    @Test
    void c13CasinoGiroGratisYRuleta() throws Exception {
        var h = Arranque.host();
        ServerPlayer p = Arranque.jugador("C_Casino", false);
        Arranque.comando(p, "/abrirterminal casino");
        Pantalla.clic("$10");
        Pantalla.clic("PAR x2");
        Pantalla.captura("c13_ruleta");
        // The balance is read right after the bet click, before the wait, and must already be 250
        // ± 10: 240 on a loss, 260 on a win of the x2 bet.
        long s = Economia.get().saldo(p.getUUID());
        h.esperar(5.5);   // the wheel turns 5 s
        assertTrue(s == 240 || s == 260, "bet of 10 settled: " + s);
        Pantalla.clic("TRAGAMONEDAS");
        Pantalla.captura("c13_tragamonedas");
        Pantalla.clic("TIRADA GRATIS DE HOY");   // the free spin: once a day, no stake
        // The free spin takes no stake, so the balance can only stay the same or rise.
        long tras = Economia.get().saldo(p.getUUID());
        assertTrue(tras >= s, tras + " < " + s);
        h.esperar(5.5);
        Pantalla.captura("c13_tragamonedas_gratis");
        // Once used, the free-spin button is gone for the day.
        assertFalse(Pantalla.texto().contains("TIRADA GRATIS DE HOY"), Pantalla.texto());
        Minecraft.getInstance().setScreen(null);
        h.salir("C_Casino");
    }

    @Test
    void c15StaffCuraDesdeSuVista() throws Exception {
        var h = Arranque.host();
        ServerPlayer herido = Arranque.jugador("C_Herido", false);
        // Health 5 of 20 must show as 5/20 in the staff view.
        herido.setHealth(5);
        ServerPlayer op = Arranque.jugador("C_Staff", true);
        Arranque.comando(op, "/abrirterminal staff");
        Pantalla.clic("C_Herido");
        Pantalla.captura("c15_staff");
        assertTrue(Pantalla.texto().contains("5/20"), Pantalla.texto());
        Pantalla.clic("CURAR");
        assertEquals(20, herido.getHealth(), 0.01);
        assertTrue(Pantalla.texto().contains("20/20"));
        Minecraft.getInstance().setScreen(null);
        h.salir("C_Herido");
        h.salir("C_Staff");
    }
    @Test
    void c12TiendaCompraPaqueteVendeYTopeDiario() throws Exception {
        var h = Arranque.host();
        var f = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get().resolve("clubzcore/tienda.json");
        String antes = java.nio.file.Files.readString(f);
        // The shop has one product: bread bought at 4 and sold at 3, in packs of 16, with a $5
        // daily cap on sales.
        java.nio.file.Files.writeString(f, """
                {"limiteVentaDiaria": 5, "categorias": [{"id": "comida", "nombre": "Comida C", "icono": "minecraft:bread"}],
                 "productos": [{"item": "minecraft:bread", "categoria": "comida", "compra": 4, "venta": 3, "paquete": 16}]}""");
        ServerPlayer op = Arranque.jugador("C_Tendera", true);
        // The reload runs as an operator after the file is written and before the customer opens
        // the shop.
        Arranque.comando(op, "/terminalz recargar");
        ServerPlayer p = Arranque.jugador("C_Cliente", false);
        Arranque.comando(p, "/abrirterminal tienda");
        Pantalla.clic("Comida C");
        Pantalla.captura("c12_tienda");
        int pan = p.getInventory().countItem(Items.BREAD);   // the starter kit's
        Pantalla.clic("COMPRAR 1 ·");
        Pantalla.clic("COMPRAR 16 ·");
        assertEquals(pan + 17, p.getInventory().countItem(Items.BREAD));
        // One bread at 4 plus a pack of 16 at 4 each (64) are taken from the $250 start.
        assertEquals(250 - 4 - 64, Economia.get().saldo(p.getUUID()));
        Pantalla.clic("VENDER 1 ·");
        assertEquals(pan + 16, p.getInventory().countItem(Items.BREAD));
        PacketDistributor.sendToServer(new Red.Accion("vender:minecraft:bread:1"));   // $6 passes the $5 daily cap
        assertEquals(pan + 16, p.getInventory().countItem(Items.BREAD), Pantalla.texto());
        // Only the first sale counted, so $3 of the $5 cap is used.
        assertTrue(Pantalla.texto().contains("$3/$5"), Pantalla.texto());
        java.nio.file.Files.writeString(f, antes);
        Arranque.comando(op, "/terminalz recargar");
        Minecraft.getInstance().setScreen(null);
        h.salir("C_Tendera");
        h.salir("C_Cliente");
    }

    @Test
    void c1OtraConexionNoHeredaLaTerminalAnterior() {
        var h = Arranque.host();
        Arranque.jugador("C_Primera", false);
        h.tecla("key.clubzcore.terminal");
        h.salir("C_Primera");
        ServerPlayer p = Arranque.jugador("C_Segunda", false);
        // The terminal C_Primera opened before disconnecting must not carry over: the panel shown
        // for C_Segunda names only the new player.
        TerminalAPI.panel(p, "Panel C2", "[]", List.of(new ItemStack(Items.DIAMOND)), "0");
        String t = Pantalla.texto();
        assertTrue(t.contains("C_Segunda") && !t.contains("C_Primera"), t);
        Minecraft.getInstance().setScreen(null);
        h.salir("C_Segunda");
    }
}
