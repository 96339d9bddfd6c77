/*
 * Covers the terminal's sections as they ship by default, driving each the way a player would. ver
 * switches the single client to a player and opens a section with /abrirvista. clic sends an
 * action string "v:<section>:<verb>:…" as a Red.Accion packet. vista reads the JSON view held by
 * the open client screen. Its "aviso" field carries the last result, and a leading "!" marks a
 * refusal. Packets come from whichever player Host.usar last chose, so each test selects its
 * player before clicking, then checks money, items, chips and persistent data against what each
 * section charges or grants.
 */
package com.welvatec.b;

import static com.welvatec.Arranque.dice;
import static com.welvatec.b.BancoTest.saldo;
import static com.welvatec.b.JuegosTest.cuenta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;
import com.welvatec.Arranque;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.economia.Registro;
import com.welvatec.core.red.Red;
import com.welvatec.core.secciones.Secciones;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import standin.Salida;

/** B14–B25: the terminal's sections on the bundled defaults: boxes, market, auctions, daily rewards,
 *  chip shops, chips, titles, events, player picker, profiles, info pages and /abrirvista. */
class SeccionesTest {
    /**
     * Looks up an item in the registry from an id string such as "minecraft:wheat".
     */
    static net.minecraft.world.item.Item it(String id) {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(id));
    }

    /** The view the player's terminal shows now. */
    static JsonObject vista() throws Exception {
        var s = Minecraft.getInstance().screen;
        // The screen's private field "vista" is read by reflection. It throws if no screen is open
        // or the open screen lacks that field.
        var f = s.getClass().getDeclaredField("vista");
        f.setAccessible(true);
        return (JsonObject) f.get(s);
    }

    static String aviso() throws Exception {
        JsonObject v = vista();
        // Returns an empty string when the view carries no notice.
        return v.has("aviso") ? v.get("aviso").getAsString() : "";
    }

    /** The player opens a section as by command, on his own client. */
    static void ver(ServerPlayer p, String id) {
        // The client is switched first, so the view opens on this player's screen and later clicks
        // come from them.
        Arranque.host().usar(p.getGameProfile().getName());
        Arranque.comando(p, "/abrirvista " + id);
    }

    /** A click in the open view: the client sends the action. */
    static void clic(String accion) {
        // The packet goes out from the current client, so the acting player is whoever ver or
        // Host.usar selected last.
        PacketDistributor.sendToServer(new Red.Accion(accion));
    }

    @Test
    void cajasCompraYApertura() throws Exception {
        ServerPlayer op = Arranque.jugador("B_CajasOp", true);
        ServerPlayer a = Arranque.jugador("B_Cajas", false);
        ver(a, "cajas");
        // The default config defines two boxes.
        assertEquals(2, vista().getAsJsonArray("cajas").size());
        int pan = cuenta(a, Items.BREAD), hierro = cuenta(a, Items.IRON_INGOT), diam = cuenta(a, Items.DIAMOND);
        clic("v:cajas:abrir:comun");
        assertEquals("!No tienes la llave de esta caja.", aviso());
        // Two common keys cost $1,000, well above the starting 250.
        clic("v:cajas:comprar:comun:2");
        assertEquals("!No te alcanza: $1,000.", aviso());
        // 250 + 750 is exactly 1000, so the purchase leaves 0.
        Arranque.comando(op, "/eco addmoney B_Cajas 750");
        clic("v:cajas:comprar:comun:2");
        assertEquals("Compraste 2 llaves.", aviso());
        assertEquals(0, saldo(a));
        // Keys are tripwire hooks, two after the purchase and one after opening.
        assertEquals(2, cuenta(a, it("minecraft:tripwire_hook")));
        clic("v:cajas:comprar:grande:1");
        // The big box's key cannot be bought.
        assertEquals("!Esta llave no se vende: se gana en misiones y premios.", aviso());
        clic("v:cajas:abrir:comun");
        assertEquals(1, cuenta(a, it("minecraft:tripwire_hook")));
        JsonObject u = vista().getAsJsonObject("ultima");
        // The opening animation strip has 34 entries.
        assertEquals(34, u.getAsJsonArray("tira").size());
        int ganado = cuenta(a, Items.BREAD) - pan + cuenta(a, Items.IRON_INGOT) - hierro + cuenta(a, Items.DIAMOND) - diam;
        // The gain in bread, iron and diamonds together must equal the prize amount "n" that the
        // view reports.
        assertEquals(u.get("n").getAsInt(), ganado);
        clic("v:cajas:abrir:dorada");
        assertEquals("!Esa caja no existe.", aviso());
    }

    @Test
    void mercadoDeProveedores() throws Exception {
        ServerPlayer op = Arranque.jugador("B_MercOp", true);
        ServerPlayer prov = Arranque.jugador("B_Proveedor", false);
        ServerPlayer comp = Arranque.jugador("B_Comprador", false);
        int panProv = cuenta(prov, Items.BREAD), panComp = cuenta(comp, Items.BREAD);
        ver(prov, "mercado");
        // The default market lists three products.
        assertEquals(3, vista().getAsJsonArray("productos").size());
        clic("v:mercado:tomar:pan");
        // Taking the bread contract requires 32 wheat as proof.
        assertTrue(aviso().startsWith("!Te falta prueba: 32 de"), aviso());
        prov.getInventory().add(new ItemStack(it("minecraft:wheat"), 32));
        clic("v:mercado:tomar:pan");
        assertTrue(aviso().startsWith("¡Contrato firmado! Tu prueba se volvió 8"), aviso());
        // Signing the contract consumes all of that wheat.
        assertEquals(0, cuenta(prov, it("minecraft:wheat")));
        // The contract id from the supplier's own list is used by the price, restock and cancel
        // actions.
        long cid = vista().getAsJsonArray("mis").get(0).getAsJsonObject().get("cid").getAsLong();
        clic("v:mercado:precio:" + cid + ":5");
        assertEquals("Precio de Pan: $5 c/u.", aviso());
        clic("v:mercado:surtir:" + cid);
        // Restocking reports success exactly when the supplier had bread to put in.
        assertEquals(panProv > 0, aviso().startsWith("Surtiste"));
        // the buyer takes the cheapest first: the supplier at $5, then the server at $10
        int stockProv = vista().getAsJsonArray("mis").get(0).getAsJsonObject().get("stock").getAsInt();
        ver(comp, "mercado");
        clic("v:mercado:comprar:pan:" + (stockProv + 2));
        // With stockProv 8, the buyer pays 8 × 5 from the supplier plus 2 × 10 from the server:
        // 250 − 40 − 20 = 190.
        assertEquals(250 - 5L * stockProv - 20, saldo(comp));
        assertEquals(panComp + stockProv + 2, cuenta(comp, Items.BREAD));
        // The supplier receives 70% of the sales, rounded: 8 × 5 = 40 gives 28, so 278.
        assertEquals(250 + Math.round(stockProv * 5 * 0.7), saldo(prov));
        clic("v:mercado:comprar:queso:1");
        assertEquals("!Ese producto ya no está.", aviso());
        // staff acts for a player; restock
        assertTrue(dice(Arranque.comando(op, "/mercado reponer"), "tienda del servidor repuesta"));
        // "/mercado accion" runs a market action for the named player, who gets the 3 coal.
        Arranque.comando(op, "/mercado accion B_Comprador comprar:carbon:3");
        assertEquals(3, cuenta(comp, it("minecraft:coal")));
        // Restocking is refused to non-operators.
        assertTrue(dice(Arranque.comando(comp, "/mercado reponer"), "Incorrect argument"));
        ver(prov, "mercado");
        clic("v:mercado:cancelar:" + cid);
        assertTrue(aviso().startsWith("Contrato cancelado."), aviso());
        assertEquals(0, vista().getAsJsonArray("mis").size());
        // weekly restock on the configured day, announced with that day
        var hoy = java.time.LocalDate.now(java.time.ZoneId.of("America/Lima")).getDayOfWeek();
        java.nio.file.Path f = com.welvatec.core.rangos.Rangos.carpeta().resolve("mercado.json");
        // Replacing the first brace inserts diaReposicion as the file's first key without parsing
        // the JSON.
        java.nio.file.Files.writeString(f, java.nio.file.Files.readString(f).replaceFirst("\\{", "{ \"diaReposicion\": \"" + hoy + "\","));
        Arranque.comando(op, "/terminalz recargar");
        int d = Salida.LINEAS.size();
        // One minute of ticks lets the periodic check perform the restock and announce it.
        Arranque.host().ticks(1200);
        // DayOfWeek.getValue runs from 1 (Monday) to 7, so subtracting 1 indexes the Spanish
        // names.
        String dia = new String[]{"lunes", "martes", "miércoles", "jueves", "viernes", "sábado", "domingo"}[hoy.getValue() - 1];
        assertTrue(dice(Arranque.de(prov, d), "Hasta el próximo " + dia + " solo venden los proveedores."), Arranque.de(prov, d).toString());
    }

    @Test
    void subastasVenderComprarCancelar() throws Exception {
        ServerPlayer v = Arranque.jugador("B_Subasta", false);
        ServerPlayer c = Arranque.jugador("B_Postor", false);
        // The client is switched to the seller before /ah, so the auction view opens on their
        // screen.
        Arranque.host().usar("B_Subasta");
        Arranque.comando(v, "/ah");
        v.getInventory().selected = 7;
        v.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(it("minecraft:diamond_sword")));
        // Prices must lie between $10 and $10,000,000.
        clic("v:subastas:vender:5");
        assertEquals("!Pon un precio entre $10 y $10,000,000.", aviso());
        // A valid listing takes the item out of the hand.
        clic("v:subastas:vender:200");
        assertTrue(v.getMainHandItem().isEmpty());
        v.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD, 3));
        clic("v:subastas:vender:50");
        // The emerald listing is first in the offers and the sword second.
        var ofertas = vista().getAsJsonArray("ofertas");
        long esmeraldas = ofertas.get(0).getAsJsonObject().get("id").getAsLong();
        long espada = ofertas.get(1).getAsJsonObject().get("id").getAsLong();
        // A player cannot buy their own listing.
        clic("v:subastas:comprar:" + espada);
        assertEquals("!Es tuya: usa CANCELAR.", aviso());
        // Cancelling returns the 3 emeralds.
        clic("v:subastas:cancelar:" + esmeraldas);
        assertEquals(3, cuenta(v, Items.EMERALD));
        Arranque.host().usar("B_Postor");
        Arranque.comando(c, "/subastas");
        int d = Salida.LINEAS.size();
        clic("v:subastas:comprar:" + espada);
        String nombre = new ItemStack(it("minecraft:diamond_sword")).getHoverName().getString();
        assertEquals("Compraste " + nombre + ".", aviso());
        assertTrue(dice(Arranque.de(v, d), "B_Postor compró tu " + nombre + " por $200."), Arranque.de(v, d).toString());
        assertEquals(1, cuenta(c, it("minecraft:diamond_sword")));
        // 250 − 200 leaves the buyer 50.
        assertEquals(50, saldo(c));
        // The seller receives 190 of the 200.
        assertEquals(250 + 190, saldo(v));
        // A second purchase of the sold listing is refused.
        clic("v:subastas:comprar:" + espada);
        assertEquals("!Alguien se adelantó: ya no está.", aviso());
        clic("v:subastas:recoger");
        assertEquals("!No tienes nada por recoger.", aviso());
    }

    @Test
    void diariasConRachaYMinutos() throws Exception {
        ServerPlayer a = Arranque.jugador("B_Diarias", false);
        ver(a, "diarias");
        // The reward cycle has seven days.
        assertEquals(7, vista().getAsJsonArray("dias").size());
        clic("v:diarias:reclamar");
        assertTrue(aviso().startsWith("!Juega 30 min más"), aviso());
        // welvatec_min holds the minutes played; 31 is over the 30 required.
        a.getPersistentData().putInt("welvatec_min", 31); // written by the server's scripts
        clic("v:diarias:reclamar");
        assertEquals("Día 1 reclamado.", aviso());
        // Day 1 pays 100: 250 becomes 350.
        assertEquals(350, saldo(a));
        clic("v:diarias:reclamar");
        assertEquals("!Ya reclamaste hoy: vuelve mañana.", aviso());
        // a six-day streak up to yesterday: today is day 7, the big box
        ServerPlayer b = Arranque.jugador("B_Racha", false);
        b.getPersistentData().putInt("welvatec_min", 40);
        // A last claim yesterday with a six-day streak makes today day 7.
        b.getPersistentData().putString("welvatec_dia_ult", java.time.LocalDate.now(java.time.ZoneId.of("America/Lima")).minusDays(1).toString());
        b.getPersistentData().putInt("welvatec_dia_racha", 6);
        ver(b, "diarias");
        assertEquals(7, vista().get("dia").getAsInt());
        int d = Salida.LINEAS.size();
        clic("v:diarias:reclamar");
        // Day 7 pays 1000 (250 + 1000), 10 chips and a nether star.
        assertEquals(1250, saldo(b));
        assertEquals(10, Secciones.fichas(b));
        assertEquals(1, cuenta(b, it("minecraft:nether_star")));
        // Completing the streak is announced to other players.
        assertTrue(dice(Arranque.de(a, d), "B_Racha completó una racha de 7 días"));
    }

    @Test
    void tiendasDeFichasYArsenal() throws Exception {
        ServerPlayer op = Arranque.jugador("B_FichasOp", true);
        ServerPlayer a = Arranque.jugador("B_Fichero", false);
        Arranque.comando(op, "/fichas dar B_Fichero 11");
        ver(a, "fichas");
        // The default chip shop has three products.
        assertEquals(3, vista().getAsJsonArray("productos").size());
        clic("v:fichas:comprar:manzana_dorada:2");
        assertEquals("Compraste 2x Manzana dorada.", aviso());
        assertEquals(2, cuenta(a, Items.GOLDEN_APPLE));
        clic("v:fichas:comprar:dinero_500:1");
        // dinero_500 turns chips into $500: 250 + 500 = 750, and the 11 chips are spent along with
        // the two apples.
        assertEquals(750, saldo(a));
        assertEquals(0, Secciones.fichas(a));
        clic("v:fichas:comprar:experiencia:1");
        // Experience costs 1 chip, and none are left.
        assertEquals("!No te alcanza: cuesta 1 fichas.", aviso());
        ver(a, "arsenal");
        // The arsenal is priced in dollars: a machete costs $2,500 against 750.
        clic("v:arsenal:comprar:machete:3");
        assertEquals("!No te alcanza: cuesta $2,500.", aviso());
        Arranque.comando(op, "/eco addmoney B_Fichero 2000");
        int d = Salida.LINEAS.size();
        // The quantity is capped at one: 750 + 2000 − 2500 = 250.
        clic("v:arsenal:comprar:machete:3"); // max 1
        assertEquals("Compraste 1x Machete.", aviso());
        assertEquals(250, saldo(a));
        // Staff are told of arsenal purchases.
        assertTrue(dice(Arranque.de(op, d), "B_Fichero compró Machete."));
        clic("v:arsenal:comprar:lanzallamas:1");
        // An id that does not exist in the arsenal is refused.
        assertEquals("!Ese producto ya no existe.", aviso());
    }

    @Test
    void fichasEnCuentaYFisicas() {
        ServerPlayer op = Arranque.jugador("B_FichOp", true);
        ServerPlayer a = Arranque.jugador("B_Fichas", false);
        assertTrue(dice(Arranque.comando(op, "/fichas dar B_Fichas 30"), "B_Fichas ahora tiene 30 fichas."));
        // 30 − 5 leaves 25.
        assertTrue(dice(Arranque.comando(op, "/fichas quitar B_Fichas 5"), "ahora tiene 25 fichas."));
        assertTrue(dice(Arranque.comando(a, "/fichas dar B_Fichas 5"), "Incorrect argument"));
        // 26 is one more than the 25 held.
        assertTrue(dice(Arranque.comando(a, "/fichas sacar 26"), "No tienes 26 fichas."));
        // 20 chips become physical items and 5 stay on the account.
        assertTrue(dice(Arranque.comando(a, "/fichas sacar 20"), "Sacaste 20 fichas físicas."));
        assertTrue(dice(Arranque.comando(a, "/fichas"), "Tienes 5 fichas."));
        assertEquals(20, cuenta(a, Registro.FICHA.get()));
        int slot = 0;
        while (!a.getInventory().items.get(slot).is(Registro.FICHA.get())) slot++;
        a.getInventory().selected = slot;
        int d = Salida.LINEAS.size();
        // Using the chips returns them to the account: 5 + 20 = 25, and none remain as items.
        a.getMainHandItem().getItem().use(Arranque.host().mundo, a, InteractionHand.MAIN_HAND);
        assertTrue(dice(Arranque.de(a, d), "Guardaste 20 fichas · ahora tienes 25."));
        assertEquals(0, cuenta(a, Registro.FICHA.get()));
        assertEquals(25, Secciones.fichas(a));
    }

    @Test
    void titulosComprarUsarQuitar() throws Exception {
        ServerPlayer op = Arranque.jugador("B_TitOp", true);
        ServerPlayer a = Arranque.jugador("B_Titulos", false);
        ver(a, "titulos");
        // Four titles are defined by default.
        assertEquals(4, vista().getAsJsonArray("lista").size());
        clic("v:titulos:comprar:superviviente");
        // Superviviente costs $5,000.
        assertEquals("!No te alcanza: $5,000.", aviso());
        // Héroe can only be earned, not bought.
        clic("v:titulos:comprar:heroe");
        assertEquals("!Ese título no se vende: se gana jugando.", aviso());
        clic("v:titulos:usar:heroe");
        assertEquals("!Todavía no tienes ese título.", aviso());
        assertTrue(dice(Arranque.comando(op, "/titulo dar B_Titulos heroe"), "Título heroe dado a B_Titulos"));
        // Secciones.darTitulo grants a title directly, without a command.
        Secciones.darTitulo(a, "conquistador"); // as a war win grants it
        // 250 + 4750 makes exactly the 5000 needed, leaving 0.
        Arranque.comando(op, "/eco addmoney B_Titulos 4750");
        ver(a, "titulos");
        clic("v:titulos:comprar:superviviente");
        assertEquals("Compraste el título y ya lo estás usando.", aviso());
        assertEquals(0, saldo(a));
        // Owned titles are stored comma-separated in persistent data, in the order they were
        // granted.
        assertEquals("heroe,conquistador,superviviente", a.getPersistentData().getString("welvatec_titulos"));
        clic("v:titulos:comprar:superviviente");
        assertEquals("!Ya lo tienes.", aviso());
        clic("v:titulos:usar:heroe");
        // Any owned title can be made the active one.
        assertEquals("heroe", vista().get("activo").getAsString());
        clic("v:titulos:quitar");
        // Removing the title clears the active entry to an empty string.
        assertEquals("", a.getPersistentData().getString("welvatec_titulo"));
    }

    @Test
    void eventosEnVivoYEntrar() throws Exception {
        ServerPlayer a = Arranque.jugador("B_Eventos", false);
        ver(a, "eventos");
        // The schedule covers seven days; with no live event, "actual" is empty.
        assertEquals(7, vista().getAsJsonArray("semana").size());
        assertEquals("", vista().get("actual").getAsString());
        // The arguments are the event name, its description and whether it is an arena, which the
        // view exposes as actualArena.
        Secciones.fijarEvento("Arena de hordas", "Oleadas cada 30 s", true); // a script marks the live event
        ver(a, "eventos");
        assertEquals("Arena de hordas", vista().get("actual").getAsString());
        assertTrue(vista().get("actualArena").getAsBoolean());
        int d = Salida.LINEAS.size();
        clic("v:eventos:entrar");          // runs eventos.json's comandoEntrar as the player
        // The entry command is recognised when the player runs it.
        assertFalse(dice(Arranque.de(a, d), "Unknown or incomplete command"), Arranque.de(a, d).toString());
        clic("v:eventos:fichas");
        // The chips action switches the screen to the chip shop view.
        assertEquals("fichas", vista().get("id").getAsString());
        // Clearing the live event keeps other tests from seeing it.
        Secciones.fijarEvento(null, null, false);
    }

    @Test
    void elegirJugadorParaTpaOTradeo() throws Exception {
        ServerPlayer b = Arranque.jugador("B_Destino", false);
        ServerPlayer a = Arranque.jugador("B_Viajero", false);
        ver(a, "tpa");
        assertTrue(vista().getAsJsonArray("jugadores").toString().contains("B_Destino"));
        int d = Salida.LINEAS.size();
        // Choosing an online player sends a travel request, which reaches them.
        clic("v:tpa:elegir:B_Destino");
        assertEquals("Solicitud de viaje enviada a B_Destino.", aviso());
        assertFalse(Arranque.de(b, d).isEmpty());
        // A name that is not online is refused.
        clic("v:tpa:elegir:B_Nadie");
        assertEquals("!Ese jugador ya no está conectado.", aviso());
        ver(a, "tradeo");
        d = Salida.LINEAS.size();
        clic("v:tradeo:elegir:B_Destino");
        // The trade picker also sends something to the chosen player.
        assertFalse(Arranque.de(b, d).isEmpty(), Arranque.de(a, d).toString());
    }

    @Test
    void perfilPropioYAjeno() throws Exception {
        ServerPlayer b = Arranque.jugador("B_Perfilado", false);
        ServerPlayer a = Arranque.jugador("B_Perfil", false);
        Arranque.comando(a, "/perfil");
        // Your own profile and someone else's use different view ids.
        assertEquals("perfil", vista().get("id").getAsString());
        Arranque.comando(a, "/perfil B_Perfilado");
        assertEquals("perfilde", vista().get("id").getAsString());
        int d = Salida.LINEAS.size();
        // The first button on another player's profile acts on that player.
        clic("v:perfilde:boton:0");
        assertFalse(Arranque.de(b, d).isEmpty());
        // For an unknown player, the reply names the player asked for.
        assertTrue(dice(Arranque.comando(a, "/perfil B_Fantasma"), "B_Fantasma"));
    }

    @Test
    void paginasYAbrirvista() throws Exception {
        ServerPlayer op = Arranque.jugador("B_VistaOp", true);
        ServerPlayer a = Arranque.jugador("B_Paginas", false);
        ver(a, "vip");
        assertEquals("Tienda VIP", vista().get("titulo").getAsString());
        // The VIP page's first button opens the chip shop.
        clic("v:vip:boton:0");                 // "abrirvista fichas"
        assertEquals("fichas", vista().get("id").getAsString());
        ver(a, "discord");
        assertEquals("pagina", vista().get("tipo").getAsString());
        // A non-operator cannot open a view for someone else.
        assertTrue(dice(Arranque.comando(a, "/abrirvista cajas B_VistaOp"), "Incorrect argument"));
        // The client is switched to the target first, so the screen inspected is the one the
        // operator opened for them.
        Arranque.host().usar("B_Paginas");
        Arranque.comando(op, "/abrirvista cajas B_Paginas");
        assertEquals("cajas", vista().get("id").getAsString());
        assertNotNull(vista().get("saldo"));
    }

    @Test
    void bolsaDesdeLaVistaYDesdeDiscord() throws Exception {
        ServerPlayer bot = Arranque.jugador("B_BolsaBot", true);
        ServerPlayer a = Arranque.jugador("B_Bolsista", false);
        // 200 ticks is 10 s, enough for the first price move, so each company's history has at
        // least two points.
        Arranque.host().ticks(200); // the first check after the start moves the prices
        ver(a, "bolsa");
        JsonObject armas = null;
        for (var e : vista().getAsJsonArray("empresas")) if (e.getAsJsonObject().get("id").getAsString().equals("ARMAS")) armas = e.getAsJsonObject();
        assertTrue(armas.getAsJsonArray("hist").size() >= 2);
        long precio = armas.get("precio").getAsLong();
        clic("v:bolsa:comprar:ARMAS:1");
        // Buying adds a 2% fee, rounded: a price of 100 costs 102.
        long total = Math.round(precio * 1.02);
        assertEquals("Compraste 1 acciones de ARMAS por $" + total + ".", aviso());
        // The fee-inclusive total comes out of the bank.
        assertEquals(250 - total, saldo(a));
        clic("v:bolsa:vender:MINA:1");
        assertEquals("!No tienes acciones de esa empresa.", aviso());
        clic("v:bolsa:comprar:ZZZ:1");
        assertEquals("!Esa empresa no existe.", aviso());
        // The operator-only /bolsad commands answer in one line starting with "BD OK" or "BD ERR".
        List<String> l = Arranque.comando(bot, "/bolsad cartera B_Bolsista");
        // The portfolio lists the bank balance, then each holding as company:quantity:cost paid.
        assertTrue(dice(l, "BD OK cartera " + (250 - total) + " ARMAS:1:" + total), l.toString());
        assertTrue(dice(Arranque.comando(bot, "/bolsad precios"), "ARMAS=" + precio));
        assertTrue(dice(Arranque.comando(bot, "/bolsad hist armas"), "BD OK hist ARMAS "));
        // 500 shares exceeds the quantity limit; 100 passes that check but fails on funds.
        assertTrue(dice(Arranque.comando(bot, "/bolsad comprar B_Bolsista VACUZ 500"), "BD ERR cantidad"));
        assertTrue(dice(Arranque.comando(bot, "/bolsad comprar B_Bolsista VACUZ 100"), "BD ERR fondos"));
        // Selling returns the plain price, with no fee deducted.
        assertTrue(dice(Arranque.comando(bot, "/bolsad vender B_Bolsista ARMAS 1"), "BD OK vender ARMAS 1 " + precio));
        assertTrue(dice(Arranque.comando(bot, "/bolsad comprar B_Nadie ARMAS 1"), "BD ERR jugador"));
        assertTrue(dice(Arranque.comando(bot, "/bolsad ranking"), "BD OK ranking"));
        assertTrue(dice(Arranque.comando(a, "/bolsad precios"), "Unknown or incomplete command"));
        // B12: game hooks (toxic air, red moon, jobs) push a sector and publish a headline
        com.welvatec.core.secciones.BolsaReal.actividad("MINA", 30, a);
        com.welvatec.core.secciones.BolsaReal.evento("MINA", 4, "Veta de prueba");
        com.welvatec.core.secciones.BolsaReal.evento("NADA", 4, "sin empresa");
        ver(a, "bolsa");
        assertEquals("+4% MINA: Veta de prueba", vista().getAsJsonArray("noticias").get(0).getAsString());
    }

    @Test
    void actividadRealEmpujaUnRubroYDaTitular() {
        ServerPlayer a = Arranque.jugador("B_Ferroviario", false);
        // 6000 ticks is one 5-minute cycle.
        Arranque.host().ticks(6000);   // one quiet 5-minute cycle sets the sector's average
        com.welvatec.core.secciones.BolsaReal.actividad("FERRO", 20, a);   // e.g. many mounts
        int d = Salida.LINEAS.size();
        // The next cycle compares the reported 20 against the average and raises FERRO 6% with a
        // headline that every player sees.
        Arranque.host().ticks(6000);
        assertTrue(dice(Arranque.de(a, d), "Bolsa Z · +6% FERRO: Rutas llenas de viajeros: Ferro Z sube"),
                Arranque.de(a, d).toString());
    }
}
