/*
 * Tests raid alerts and history, Clan Plus, the script hooks, clan wars and the clan HUD on the
 * shared test host. Players act through chat commands, and their replies are read from
 * Salida.LINEAS starting at an index recorded beforehand. Clans, flag placing, tick stepping and
 * client-title capture come from TerritoriosTest's helpers. Timed changes are forced by
 * reflection: the private static raid sessions and war records are rewritten, then ticks let the
 * periodic checks act on them. Economy, clans and those static collections are global, so each
 * test uses its own player names and map positions.
 */
package com.welvatec.d;

import static com.welvatec.Arranque.dice;
import static com.welvatec.d.TerritoriosTest.alCliente;
import static com.welvatec.d.TerritoriosTest.clan;
import static com.welvatec.d.TerritoriosTest.hastaTick;
import static com.welvatec.d.TerritoriosTest.poner;
import static com.welvatec.d.TerritoriosTest.romper;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.welvatec.Arranque;
import com.welvatec.core.clanes.Clanes;
import com.welvatec.core.clanes.Guerras;
import com.welvatec.core.clanes.Raids;
import com.welvatec.core.cliente.HudClan;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.rangos.Rangos;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Salida;

/** D18–D21: raid alerts and history, Clan Plus, the hooks for scripts, clan wars and the clan HUD. */
class RaidsGuerrasTest {
    /** Moves every open raid session's last hit back past the 10-minute close, then lets the 20-s check run. */
    static void cerrarSesiones() throws Exception {
        // SESIONES is a private static map; only its values are touched, so the key type does not
        // matter here.
        Field f = Raids.class.getDeclaredField("SESIONES");
        f.setAccessible(true);
        for (Object s : ((Map<?, ?>) f.get(null)).values()) {
            Field u = s.getClass().getDeclaredField("ultimo");
            u.setAccessible(true);
            // Eleven minutes back is one minute past the 10-minute close, so the next check treats
            // every open session as finished.
            u.setLong(s, System.currentTimeMillis() - 11 * 60_000L);
        }
        Arranque.host().ticks(1);
        // At 20 ticks per second, 400 ticks is the 20-second check; hastaTick stops one tick after
        // a multiple of 400, so that check has just run.
        hastaTick(400, 1);
    }

    static UUID clanId(ServerPlayer p) {
        // orElseThrow fails the test if the player is not in a clan.
        return Clanes.get().dePlayer(p.getUUID()).orElseThrow().id;
    }

    @Test
    void d18AlertasHistorialYClanPlus() throws Exception {
        // D_Xan joins no clan and is the outside raider; D_Wen joins D_Vic's clan.
        ServerPlayer v = Arranque.jugador("D_Vic", false), w = Arranque.jugador("D_Wen", false), x = Arranque.jugador("D_Xan", false);
        ServerPlayer op = Arranque.jugador("D_Jefa", true);
        clan(v, "VIC", w);
        var l = Arranque.host().mundo;
        // Titles go to D_Wen's client, so cli below shows what a clan mate, not the base owner,
        // sees.
        Arranque.host().usar("D_Wen");
        // Every later Arranque.de(p, i) reads only the lines printed after this index.
        int i = Salida.LINEAS.size();
        Raids.campo(l, new BlockPos(4800, 64, 0), v.getUUID(), w);   // a mate's hit is no raid
        assertFalse(dice(Arranque.de(v, i), "RAIDEANDO"));
        List<String> cli = alCliente(() -> {
            // Two hits by the outsider on the same base; /raids later reports them as one entry
            // with "2 golpes".
            Raids.campo(l, new BlockPos(4800, 64, 0), v.getUUID(), x);
            Raids.campo(l, new BlockPos(4800, 64, 0), v.getUUID(), x);
            Arranque.host().ticks(1);
        });
        // Without Clan Plus the alert withholds the raider's name and suggests the upgrade
        // instead.
        assertTrue(dice(Arranque.de(v, i), "¡TE ESTÁN RAIDEANDO LA BASE! (zona salvaje) · Con Clan Plus sabrías quién es."));
        assertTrue(dice(cli, "¡RAID!"), cli.toString());
        // Exactly one alert line for two hits, and the raider himself is not told.
        assertEquals(1, Arranque.de(w, i).stream().filter(s -> s.contains("RAIDEANDO")).count());
        assertFalse(dice(Arranque.de(x, i), "RAID"));
        // While the session is still open the history is empty; it lists an entry only after
        // cerrarSesiones.
        assertTrue(dice(Arranque.comando(v, "/raids"), "Nadie te raideó todavía."));
        cerrarSesiones();
        List<String> r = Arranque.comando(w, "/raids");
        // The hits broke no blocks, hence "0 rotos", and the raider's name stays hidden.
        assertTrue(dice(r, "zona salvaje · 0 rotos"), r.toString());
        assertFalse(dice(r, "D_Xan"));
        assertTrue(dice(r, "Con Clan Plus (USD 4) ves quién te raideó"));
        // A non-operator is told the command does not exist at all, not that permission was
        // refused.
        assertTrue(dice(Arranque.comando(v, "/clanplus ver"), "Unknown or incomplete command"));
        assertTrue(dice(Arranque.comando(op, "/clanplus dar D_Nadie"), "No conozco a D_Nadie"));
        i = Salida.LINEAS.size();
        // Granting through one member's name activates the whole clan for 30 days and notifies the
        // other members.
        assertTrue(dice(Arranque.comando(op, "/clanplus dar D_Vic 30"), "Clan Plus activado para el clan [VIC] por 30 días."));
        assertTrue(dice(Arranque.de(w, i), "CLAN PLUS ACTIVADO"));
        r = Arranque.comando(w, "/raids");
        // With Clan Plus the same closed session now shows the raider's name and the hit count.
        assertTrue(dice(r, "Clan Plus ✔") && dice(r, "⚔ D_Xan · ") && dice(r, " · 2 golpes"), r.toString());
        assertTrue(dice(Arranque.comando(op, "/clanplus ver"), "[VIC] hasta"));
        // Removing through D_Wen ends the clan's Plus, so the later call through D_Vic finds
        // nothing to remove.
        assertTrue(dice(Arranque.comando(op, "/clanplus quitar D_Wen"), "Clan Plus quitado."));
        assertTrue(dice(Arranque.comando(op, "/clanplus quitar D_Vic"), "No tenía Clan Plus."));
    }

    @Test
    void d19GanchosParaScripts() throws Exception {
        ServerPlayer d = Arranque.jugador("D_Dora", false), x = Arranque.jugador("D_Elio", false), op = Arranque.jugador("D_Fito", true);
        // The hooks log their events as JSON lines prefixed "[RAID]" on System.err; stderr is
        // captured here and restored in finally even if an assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            String dim = "minecraft:overworld", yo = d.getUUID().toString();
            // The nickname lookup ignores case: "d_dora" finds D_Dora.
            assertEquals(yo, Raids.kjsUuidDeNick("d_dora"));
            assertEquals(Raids.abierto(), Raids.kjsAbierto());
            // A malformed owner id is sent before the index is taken; its output is not checked,
            // the call must only not throw.
            Raids.kjsGolpe(x, dim, 4900, 64, 0, "no-es-uuid", true);
            int i = Salida.LINEAS.size();
            Raids.kjsGolpe(x, dim, 4900, 64, 0, yo, true);
            assertTrue(dice(Arranque.de(d, i), "¡TE ESTÁN RAIDEANDO LA BASE!"));
            Raids.kjsMotorDestruido(x, dim, 4900, 64, 0, yo);
            // 2.349 hours shows up in the log as "horas":2.3.
            Raids.kjsCombustible("combustible_bajo", 4900, 64, 0, yo, 2.349);
            Raids.kjsReclamada(x, 4900, 64, 0, yo, 12);
            cerrarSesiones();
            assertTrue(dice(Arranque.comando(op, "/raids probar"), "Aviso de raid de PRUEBA enviado"));
            // Without operator rights the "probar" literal is not offered, so the parser rejects
            // it as an argument.
            assertTrue(dice(Arranque.comando(d, "/raids probar"), "Incorrect argument for command"));
        } finally {
            System.setErr(err);
        }
        String s = log.toString("UTF-8");
        assertTrue(s.contains("[RAID] {\"tipo\":\"inicio\""), s);
        assertTrue(s.contains("[RAID] {\"tipo\":\"motor_destruido\""));
        assertTrue(s.contains("\"tipo\":\"combustible_bajo\"") && s.contains("\"horas\":2.3"));
        assertTrue(s.contains("\"tipo\":\"reclamada\"") && s.contains("\"nuevo\":\"D_Elio\"") && s.contains("\"piezas\":12"));
        // The "fin" event and the "prueba":true test alert must both appear in the captured log.
        assertTrue(s.contains("\"tipo\":\"fin\"") && s.contains("\"prueba\":true"));
        // The closed session counts two broken blocks and the destroyed engine.
        assertTrue(dice(Arranque.comando(d, "/raids"), "2 rotos · MOTOR DESTRUIDO"));
    }

    @Test
    void d20GuerraDeClanes() throws Exception {
        ServerPlayer y = Arranque.jugador("D_Yan", false), ym = Arranque.jugador("D_Yuri", false);
        ServerPlayer z = Arranque.jugador("D_Zac", false), zm = Arranque.jugador("D_Zoila", false);
        clan(y, "YAN", ym);
        clan(z, "ZAC", zm);
        assertTrue(dice(Arranque.comando(y, "/clan guerra"), "No hay guerras ahora"));
        assertTrue(dice(Arranque.comando(ym, "/clan guerra ZAC"), "Solo el líder u oficiales declaran la guerra"));
        assertTrue(dice(Arranque.comando(y, "/clan guerra NOPE"), "No existe el clan NOPE"));
        assertTrue(dice(Arranque.comando(y, "/clan guerra yan"), "No puedes declararle la guerra a tu propio clan"));
        // Adds the difference so the balance is exactly 1000, short of the 2500 war cost.
        Economia.get().sumar(y.getUUID(), 1000 - Economia.get().saldo(y.getUUID()));
        assertTrue(dice(Arranque.comando(y, "/clan guerra zac"), "Declarar una guerra cuesta $2,500"));
        Economia.get().sumar(y.getUUID(), 2000);
        Arranque.host().usar("D_Zoila");
        int i = Salida.LINEAS.size();
        List<String> cli = alCliente(() -> { Arranque.comando(y, "/clan guerra zac"); Arranque.host().ticks(1); });
        // 1000 + 2000 = 3000, minus the 2500 fee, leaves 500.
        assertEquals(500, Economia.get().saldo(y.getUUID()));
        assertTrue(dice(Arranque.de(zm, i), "[YAN] Clan YAN le declaró la GUERRA a [ZAC] Clan ZAC. Empieza en 15 minutos y dura 45."));
        assertTrue(dice(cli, "¡GUERRA!"), cli.toString());
        assertTrue(dice(Arranque.comando(z, "/clan guerra estado"), "YAN 0 - 0 ZAC · empieza en 15 min"));
        // A clan with a pending war cannot declare another one back.
        assertTrue(dice(Arranque.comando(z, "/clan guerra YAN"), "ya tiene una guerra pendiente"));
        UUID a = clanId(y), b = clanId(z);
        // A declared war is not active until its start time.
        assertFalse(Guerras.enGuerra(a, b));
        // the 15 minutes pass
        Field f = Guerras.class.getDeclaredField("GUERRAS");
        f.setAccessible(true);
        // GUERRAS is the private static war list; Guerra takes both clan ids and a start time in
        // milliseconds.
        @SuppressWarnings("unchecked") List<Object> guerras = (List<Object>) f.get(null);
        Class<?> kg = Class.forName("com.welvatec.core.clanes.Guerras$Guerra");
        Constructor<?> k = kg.getDeclaredConstructor(UUID.class, UUID.class, long.class);
        k.setAccessible(true);
        // Drops the war declared above, which starts 15 minutes out, and puts in one that started
        // a second ago.
        guerras.clear();
        guerras.add(k.newInstance(a, b, System.currentTimeMillis() - 1000));
        Arranque.host().usar("D_Yuri");
        i = Salida.LINEAS.size();
        // Twenty ticks give the war check time to announce the start to D_Yuri's client.
        cli = alCliente(() -> Arranque.host().ticks(20));
        assertTrue(dice(cli, "¡EMPIEZA LA GUERRA!"), cli.toString());
        assertTrue(dice(Arranque.de(ym, i), "Empezó la guerra entre [YAN] Clan YAN y [ZAC] Clan ZAC"));
        assertTrue(Guerras.enGuerra(a, b));
        // a kill scores 1; a foreign flag scores 5 and takes a quarter of the bank
        i = Salida.LINEAS.size();
        // Lethal damage from a mob attack attributed to a YAN member counts as a kill: +1 for YAN.
        zm.hurt(zm.damageSources().mobAttack(ym), 1000f);
        assertTrue(dice(Arranque.de(ym, i), "⚔ +1 para YAN · YAN 1 - 0 ZAC"));
        BlockPos pos = new BlockPos(5200, 64, 0);
        assertTrue(poner(z, pos));
        // ZAC's bank gets 400, so taking a quarter moves 100 and leaves 300.
        com.welvatec.core.clanes.Territorios.depositar(z.server, b, 400);
        assertTrue(romper(y, pos));
        assertTrue(dice(Arranque.de(z, i), "[YAN] Clan YAN tomó una bandera de [ZAC] Clan ZAC (+5) y se llevó $100 de su banco."));
        assertTrue(dice(Arranque.comando(z, "/clan banco"), "$300"));
        // the 45 minutes end: the winner gets $5,000 and the title
        Object g = guerras.get(0);
        // A start 46 minutes ago is past the 45-minute length; pa, pb and avisoInicio are copied
        // so the replacement keeps the same scores and start state.
        Object fin = k.newInstance(a, b, System.currentTimeMillis() - 46 * 60_000L);
        for (String n : List.of("pa", "pb", "avisoInicio")) {
            Field c = kg.getDeclaredField(n);
            c.setAccessible(true);
            c.set(fin, c.get(g));
        }
        guerras.set(0, fin);
        i = Salida.LINEAS.size();
        cli = alCliente(() -> Arranque.host().ticks(20));
        assertTrue(guerras.isEmpty());
        // The final score is 1 for the kill plus 5 for the flag, so YAN 6 - 0 ZAC.
        assertTrue(dice(Arranque.de(z, i), "[YAN] Clan YAN ganó la guerra contra [ZAC] Clan ZAC (YAN 6 - 0 ZAC)."));
        assertTrue(dice(cli, "¡GANARON LA GUERRA!"), cli.toString());
        // YAN's bank holds the 100 taken with the flag plus the 5000 prize.
        assertTrue(dice(Arranque.comando(y, "/clan banco"), "$5,100"));
        // The winner's title is stored in the leader's persistent player data.
        assertTrue(y.getPersistentData().getString("welvatec_titulos").contains("conquistador"));
    }

    @Test
    void d21HudDelClanYTeclaK() throws Exception {
        var host = Arranque.host();
        ServerPlayer a = Arranque.jugador("D_Gala", false), b = Arranque.jugador("D_Hans", false);
        clan(a, "GAL", b);
        b.teleportTo(30, 64, 40);
        host.usar("D_Gala");
        // Lets the HUD refresh before the first capture.
        hastaTick(20, 1);
        File png = new File(Rangos.carpeta().toFile(), "d_hud.png");
        host.captura(png);
        // HudClan.fondo is above zero after a capture that drew the panel, and zero when none was
        // drawn.
        assertTrue(HudClan.fondo > 0, "the panel is drawn");
        png = new File(Rangos.carpeta().toFile(), "d_hud2.png");
        int i = Salida.LINEAS.size();
        host.tecla("key.clubzcore.clan");
        // The key toggles the panel and reports its new state in chat; both toggles are searched
        // from the same index.
        assertTrue(Salida.LINEAS.subList(i, Salida.LINEAS.size()).stream().anyMatch(s -> s.contains("Panel del clan: oculto")));
        host.captura(png);
        assertEquals(0, HudClan.fondo);
        host.tecla("key.clubzcore.clan");
        assertTrue(Salida.LINEAS.subList(i, Salida.LINEAS.size()).stream().anyMatch(s -> s.contains("Panel del clan: visible")));
        host.captura(png);
        assertTrue(HudClan.fondo > 0);
        // a clan alone online draws no panel
        Arranque.comando(b, "/clan salir");
        hastaTick(20, 1);
        host.captura(png);
        assertEquals(0, HudClan.fondo);
    }
}
