/*
 * Tests territory flags: claiming, per-minute tax, flag protection, the clan bank and treasury,
 * flag designs, the pixel editor, the cloth renderer and the Xaero map highlight. It also holds
 * the static helpers RaidsGuerrasTest imports. poner and romper act like a player through NeoForge
 * block events, clan builds a clan with chat commands, hastaTick steps to a given tick phase, and
 * alCliente records what reaches the client. alCliente replaces Red's client callbacks only while
 * its steps run, then puts back the previous ones.
 */
package com.welvatec.d;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.welvatec.Arranque;
import com.welvatec.core.clanes.Bandera;
import com.welvatec.core.clanes.Raids;
import com.welvatec.core.clanes.Territorios;
import com.welvatec.core.cliente.PantallaBandera;
import com.welvatec.core.cliente.xaero.MapaClanes;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.economia.Registro;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.red.Red;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;
import standin.Salida;

/** D11–D17: flags claim land, tax, protection, treasury, designs, the editor, cloth and the map. */
class TerritoriosTest {
    /** The player places a clan flag at pos, as the game does: the block is set, then the place event may undo it. */
    static boolean poner(ServerPlayer p, BlockPos pos) {
        var l = Arranque.host().mundo;
        BlockState st = Registro.BANDERA.get().defaultBlockState();
        // Flag 3 updates neighbours and sends the change to clients; the block is set before the
        // event so handlers see it in place, and it is reverted to air if they cancel.
        l.setBlock(pos, st, 3);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(l, pos, st, p)).isCanceled()) {
            l.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            return false;
        }
        // Only a successful placement gets one tick before returning.
        Arranque.host().ticks(1);
        return true;
    }

    /** The player breaks the block at pos: the break event may stop it. */
    static boolean romper(ServerPlayer p, BlockPos pos) {
        var l = Arranque.host().mundo;
        // The break event is posted while the block is still there; if it is cancelled the block
        // stays and false is returned.
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(l, pos, l.getBlockState(pos), p)).isCanceled()) return false;
        l.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        return true;
    }

    interface Paso { void run() throws Exception; }

    /** What the client got as titles and terminal partials (cine, clanhud…) while the steps ran. */
    static List<String> alCliente(Paso pasos) throws Exception {
        List<String> l = new ArrayList<>();
        var t = Red.alRecibirTitulo;
        var m = Red.alRecibirTerminal;
        // Each payload is recorded, then passed on to the previous handler so the client still
        // reacts normally.
        Red.alRecibirTitulo = j -> { l.add(j); t.accept(j); };
        Red.alRecibirTerminal = j -> { l.add(j); m.accept(j); };
        try {
            pasos.run();
        } finally {
            // Restored in finally so a failing step does not leave the recording handlers
            // installed for later tests.
            Red.alRecibirTitulo = t;
            Red.alRecibirTerminal = m;
        }
        return l;
    }

    static void clan(ServerPlayer lider, String tag, ServerPlayer... otros) {
        // The display name is "Clan " plus the tag, e.g. "Clan KIR"; command replies are not
        // checked.
        Arranque.comando(lider, "/clan crear " + tag + " Clan " + tag);
        for (ServerPlayer o : otros) {
            // Each member is invited by the leader and accepts at once.
            Arranque.comando(lider, "/clan invitar " + o.getGameProfile().getName());
            Arranque.comando(o, "/clan aceptar");
        }
    }

    static void hastaTick(int cada, int resto) {
        var s = Arranque.host().server;
        // Always ticks at least once, then stops when the tick count modulo cada equals resto;
        // hastaTick(1200, 8) stops 8 ticks after a minute boundary.
        do Arranque.host().ticks(1); while (s.getTickCount() % cada != resto);
    }

    @Test
    void d11ReclamarCobrarYTitulos() throws Exception {
        ServerPlayer a = Arranque.jugador("D_Kira", false), m = Arranque.jugador("D_Leo", false), x = Arranque.jugador("D_Mia", false);
        // Without a clan the placement is cancelled and the block reverts to air.
        assertFalse(poner(a, new BlockPos(4000, 64, 0)));
        assertTrue(dice(Arranque.de(a, 0), "Necesitas un clan para reclamar territorio"));
        clan(a, "KIR", m);
        assertFalse(poner(m, new BlockPos(4000, 64, 0)));
        assertTrue(dice(Arranque.de(m, 0), "Solo el líder u oficiales del clan ponen banderas"));
        int i = Salida.LINEAS.size();
        assertTrue(poner(a, new BlockPos(4000, 64, 0)));
        assertTrue(dice(Arranque.de(x, i), "Clan KIR reclamó territorio cerca de 4000 0"));
        // The first claim is shown as one of four.
        assertTrue(dice(Arranque.de(a, i), "Territorio reclamado (1/4)"));
        // A flag 40 blocks from the clan's own flag is refused as too close.
        assertFalse(poner(a, new BlockPos(4040, 64, 0)));
        assertTrue(dice(Arranque.de(a, i), "Muy cerca de otro territorio (Clan KIR)"));
        assertTrue(dice(Arranque.comando(a, "/territorio lista"), "⚑ 4000 64 0 · impuesto $5/min"));
        assertTrue(dice(Arranque.comando(m, "/territorio impuesto 7"), "Solo el líder u oficiales"));
        // The tax argument accepts at most 100.
        assertTrue(dice(Arranque.comando(a, "/territorio impuesto 101"), "must not be more than 100"));
        assertTrue(dice(Arranque.comando(a, "/territorio impuesto 8"), "Impuesto de tus territorios: $8 por minuto"));
        assertTrue(Files.readString(Rangos.carpeta().resolve("territorios_web.json")).contains("\"tag\":\"KIR\""));
        // an outsider walks in: title, then the tax each minute; without money, slowness
        Economia.get().sumar(x.getUUID(), 10 - Economia.get().saldo(x.getUUID()));
        x.teleportTo(4010, 64, 10);
        // The clan member stands in the same spot; only the outsider is expected to pay.
        m.teleportTo(4010, 64, 10);
        Arranque.host().usar("D_Mia");   // titles show on the client
        i = Salida.LINEAS.size();
        // The tax falls once per 1200 ticks, so stepping to phase 8 passes one charge and the
        // title.
        assertTrue(dice(alCliente(() -> hastaTick(1200, 8)), "Impuesto: $8 por minuto"));
        assertTrue(dice(Arranque.de(x, i), "Impuesto a Clan KIR: -$8"));
        assertEquals(2, Economia.get().saldo(x.getUUID()));
        assertTrue(dice(Arranque.comando(x, "/territorio"), "Territorio de Clan KIR · bandera en 4000 64 0 · impuesto $8/min · raid: sáb-dom"));
        i = Salida.LINEAS.size();
        // One more minute: 2 is less than 8, so the charge is refused and slowness is applied.
        Arranque.host().ticks(1200);
        assertTrue(dice(Arranque.de(x, i), "No te alcanza para el impuesto de Clan KIR"));
        assertTrue(x.getEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN) != null);
        // The treasury holds the one $8 that was collected.
        assertTrue(dice(Arranque.comando(a, "/territorio tesoro"), "Tesoro de Clan KIR: $8"));
        i = Salida.LINEAS.size();
        x.teleportTo(0.5, 64, 0.5);
        Arranque.host().ticks(20);
        // Leaving the area is noticed within 20 ticks.
        assertTrue(dice(Arranque.de(x, i), "Saliste del territorio"));
    }

    @Test
    void d12BanderaProtegida() {
        ServerPlayer a = Arranque.jugador("D_Nico", false), x = Arranque.jugador("D_Omar", false);
        clan(a, "NIC");
        BlockPos pos = new BlockPos(4300, 64, 0);
        assertTrue(poner(a, pos));
        // On raid days anyone may break a flag, so the refusal is checked only outside them.
        if (!Raids.abierto()) {
            assertFalse(romper(x, pos));
            assertTrue(dice(Arranque.de(x, 0), "solo se derriban en días de raid: sábado y domingo"));
        }
        x.setGameMode(GameType.CREATIVE);
        int i = Salida.LINEAS.size();
        // Creative mode breaks the flag even outside raid days, and the owner is told who did it.
        assertTrue(romper(x, pos));
        assertTrue(dice(Arranque.de(a, i), "¡D_Omar derribó una bandera de Clan NIC!"));
        assertNull(Territorios.duenoEn(a.server, pos));
        assertTrue(poner(a, pos));
        // The owner's own break is reported as lifting a flag, not as losing one.
        assertTrue(romper(a, pos));
        assertTrue(dice(Arranque.de(a, i), "Clan NIC levantó una de sus banderas"));
    }

    @Test
    void d13TesoroDelClan() {
        ServerPlayer a = Arranque.jugador("D_Pia", false), m = Arranque.jugador("D_Ruy", false), x = Arranque.jugador("D_Sara", false);
        clan(a, "PIA", m);
        // Sets the member's balance to exactly 500.
        Economia.get().sumar(m.getUUID(), 500 - Economia.get().saldo(m.getUUID()));
        assertTrue(dice(Arranque.comando(x, "/clan banco"), "No tienes clan"));
        assertTrue(dice(Arranque.comando(m, "/clan depositar 900"), "No tienes $900 en el banco"));
        assertTrue(dice(Arranque.comando(m, "/clan depositar 0"), "must not be less than 1"));
        int i = Salida.LINEAS.size();
        Arranque.comando(m, "/clan depositar 400");
        assertTrue(dice(Arranque.de(a, i), "D_Ruy depositó $400 en el banco del clan"));
        // 500 - 400 deposited = 100.
        assertEquals(100, Economia.get().saldo(m.getUUID()));
        assertTrue(dice(Arranque.comando(a, "/clan banco"), "Banco de Clan PIA: $400"));
        assertTrue(dice(Arranque.comando(m, "/clan sacar 100"), "Solo el líder u oficiales sacan"));
        assertTrue(dice(Arranque.comando(a, "/clan sacar 1000"), "El banco del clan tiene $400"));
        long antes = Economia.get().saldo(a.getUUID());
        assertTrue(dice(Arranque.comando(a, "/clan sacar 150"), "D_Pia sacó $150 del banco del clan"));
        // The leader's balance grows by the 150 taken out.
        assertEquals(antes + 150, Economia.get().saldo(a.getUUID()));
        assertTrue(dice(Arranque.comando(x, "/clan ranking"), "[PIA] Clan PIA · 22 pts · 0 banderas · 2 miembros"));
        assertTrue(dice(Arranque.comando(m, "/territorio retirar"), "Solo el líder u oficiales retiran"));
        assertTrue(dice(Arranque.comando(a, "/territorio retirar"), "Pasaste $250 del tesoro del clan a tu banco"));
        // The second withdrawal finds the treasury empty.
        assertTrue(dice(Arranque.comando(a, "/territorio retirar"), "El tesoro está vacío"));
    }

    @Test
    void d14a17DisenosEditorTelaYMapa() throws Exception {
        var host = Arranque.host();
        ServerPlayer a = Arranque.jugador("D_Tina", false), m = Arranque.jugador("D_Ugo", false);
        clan(a, "TIN", m);
        Arranque.comando(a, "/clan color red");
        List<String> recibidos = new ArrayList<>();
        var antes = Red.alRecibirTerritorios;
        Red.alRecibirTerritorios = j -> { recibidos.add(j); antes.accept(j); };
        try {
            BlockPos pos = new BlockPos(4600, 64, 0);
            assertTrue(poner(a, pos));
            host.ticks(2);
            BlockState st = host.mundo.getBlockState(pos);
            // Setting the clan colour first makes the new flag take it at once.
            assertEquals(12, st.getValue(Bandera.COLOR));   // red
            assertEquals(0, st.getValue(Bandera.DISENO));
            assertTrue(dice(Arranque.comando(m, "/clan bandera"), "Diseños de bandera: color, pe, ve"));
            assertTrue(dice(Arranque.comando(m, "/clan bandera pe"), "Solo el líder u oficiales eligen"));
            assertTrue(dice(Arranque.comando(a, "/clan bandera xx"), "Ese diseño no existe"));
            assertTrue(dice(Arranque.comando(a, "/clan bandera propia"), "Primero dibújala con /clan bandera editar"));
            // The design name is matched without case; "pe" is design 1.
            assertTrue(dice(Arranque.comando(a, "/clan bandera PE"), "Bandera del clan: pe. 1 banderas cambiadas"));
            assertEquals(1, host.mundo.getBlockState(pos).getValue(Bandera.DISENO));
            // D15: the editor, on the leader's client
            host.usar("D_Tina");
            assertTrue(dice(Arranque.comando(m, "/clan bandera editar"), "Solo el líder u oficiales editan"));
            Arranque.comando(a, "/clan bandera editar");
            host.ticks(1);
            PantallaBandera s = assertInstanceOf(PantallaBandera.class, Minecraft.getInstance().screen);
            // The 300×222 editor is centred; the grid starts 10,28 inside with 11-pixel cells, the
            // tools column is 188 to the right, its tool rows start 106 below the grid 18 apart,
            // and the swatches are 22 apart.
            int x0 = (s.width - 300) / 2, y0 = (s.height - 222) / 2, gx = x0 + 10, gy = y0 + 28, ox = gx + 188, hy = gy + 106;
            host.clic(gx + 5, gy + 5);                          // pencil, black (15) at (0,0)
            host.clic(ox + 5, hy + 18 + 5);                     // mirror on
            // With mirror on, (2,0) is also painted at 15 - 2 = 13 on the 16-wide grid.
            host.clic(gx + 2 * 11 + 5, gy + 5);                 // (2,0) and (13,0)
            host.clic(ox + 5, hy + 18 + 5);                     // mirror off
            host.clic(gx + 5 * 11 + 5, gy + 5 * 11 + 5);        // (5,5)…
            host.clic(ox + 46 + 5, hy + 18 + 5);                // …undone
            host.clic(ox + 3 * 22 + 5, gy + 2 + 5);             // colour 3 (light blue)
            host.clic(ox + 46 + 5, hy + 5);                     // bucket
            // The fill starts at (0,10), still in the start colour, and repaints that colour with
            // 3.
            host.clic(gx + 5, gy + 10 * 11 + 5);                // fills the start colour from (0,10)
            host.captura(new File(Rangos.carpeta().toFile(), "d_bandera.png"));
            // The save button sits 98 from the right edge and 22 from the bottom.
            host.clic(x0 + 300 - 98 + 5, y0 + 222 - 22 + 5);    // save
            host.ticks(2);
            assertNull(Minecraft.getInstance().screen);
            assertTrue(dice(Arranque.de(a, 0), "Bandera del clan guardada. 1 banderas ya la muestran"));
            assertEquals(Bandera.PROPIA, host.mundo.getBlockState(pos).getValue(Bandera.DISENO));
            // The last territory payload is a JSON array; the entry whose bp equals pos.asLong()
            // carries px, one hex digit per cell, 16 per row over 11 rows (176).
            String ultimo = recibidos.get(recibidos.size() - 1);
            String px = com.google.gson.JsonParser.parseString(ultimo).getAsJsonArray().asList().stream()
                    .map(e -> e.getAsJsonObject()).filter(o -> o.has("bp") && o.get("bp").getAsLong() == pos.asLong())
                    .findFirst().orElseThrow().get("px").getAsString();
            // 'f' is black (15) at cells 0, 2 and 13.
            assertEquals('f', px.charAt(0));
            assertEquals('f', px.charAt(2));
            assertEquals('f', px.charAt(13));
            // Cell 1 between the black pixels, cell 5*16+5 whose stroke was undone and the last
            // cell 175 all took colour 3 from the fill.
            assertEquals('3', px.charAt(1));
            assertEquals('3', px.charAt(5 * 16 + 5));
            assertEquals('3', px.charAt(175));
            // D16: the cloth renderer keeps that flag's colours
            var f = Class.forName("com.welvatec.core.cliente.BanderasRender").getDeclaredField("telas");
            f.setAccessible(true);
            // Exactly one cloth in the renderer's private list names this flag's position.
            assertEquals(1, ((List<?>) f.get(null)).stream().filter(t -> t.toString().contains(pos.toString())).count());
            // D17: the Xaero highlighter fills from the same JSON
            MapaClanes.actualizar(ultimo);
            MapaClanes mapa = new MapaClanes();
            // 4600 >> 4 = 287; the highlight covers chunk 289, two chunks over, but not 290.
            assertTrue(mapa.chunkIsHighlit(Level.OVERWORLD, (4600 >> 4) + 2, 0));
            assertFalse(mapa.chunkIsHighlit(Level.OVERWORLD, (4600 >> 4) + 3, 0));
            assertEquals("⚑ Territorio de Clan TIN · $5/min", mapa.getChunkHighlightSubtleTooltip(Level.OVERWORLD, 4600 >> 4, 0).getString());
            // a bad save is ignored, a member's save is refused
            Territorios.accionEditor(a, "bandera:guardar:zz");
            Territorios.accionEditor(m, "bandera:guardar:" + "0".repeat(176));
            assertTrue(dice(Arranque.de(m, 0), "Solo el líder u oficiales editan la bandera"));
        } finally {
            Red.alRecibirTerritorios = antes;
        }
    }
}
