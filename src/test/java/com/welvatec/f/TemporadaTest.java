/*
 * Tests capture points, achievements, weekly challenges and the season through commands, ticks and
 * the terminal's view messages. The capture test keeps two clan members inside a new zone until it
 * is captured. It then ages the point's stored payout time, reaching Puntos' private A holder by
 * reflection, so the next ticks pay the clan. vistas wraps Red.alRecibirTerminal to record every
 * view JSON sent while a Runnable runs. clic sends a button action from the client. The season
 * test fixes this week's challenges by writing into Semanales' stored file and runs a Red Moon
 * with kills. It then checks achievements, weekly progress, cashing from the terminal page and
 * closing the season.
 */
package com.welvatec.f;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;
import com.welvatec.Arranque;
import com.welvatec.core.clanes.Clanes;
import com.welvatec.core.contenido.Puntos;
import com.welvatec.core.economia.Economia;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Salida;

/** F18 capture points, F15 achievements, F20 weeklies, F21 season, F22 season pages. */
class TemporadaTest {
    @Test
    void F18_puntoCapturadoPagaAlTesoroCadaHora() throws Exception {
        ServerPlayer p = Arranque.jugador("F_Punto", true);
        ServerPlayer q = Arranque.jugador("F_Punta", false);
        Arranque.comando(p, "/clan crear FPU Puntero F");
        Arranque.comando(p, "/clan invitar F_Punta");
        Arranque.comando(q, "/clan aceptar");
        p.teleportTo(6800.5, 64, 0.5);
        Arranque.comando(p, "/zona crear gasolinera ciudad 20 Gasolinera F");
        q.teleportTo(6801.5, 64, 1.5);
        int desde = Salida.LINEAS.size();
        // 32 seconds of ticks with a clan member in the zone are allowed for the capture.
        Arranque.host().ticks(20 * 32);
        assertTrue(dice(Arranque.de(q, desde), "El clan [FPU] capturó Gasolinera F"));
        assertTrue(dice(Arranque.comando(q, "/puntos"), "[FPU]"));
        // an hour goes by: the stored payout time is an hour old
        var f = Puntos.class.getDeclaredField("A");
        f.setAccessible(true);
        Object a = f.get(null);
        // The payout time is set 3,600,001 ms back, one millisecond past an hour, so the hourly
        // check treats it as due.
        var obj = a.getClass().getDeclaredMethod("obj", String.class);
        obj.setAccessible(true);
        ((JsonObject) obj.invoke(a, "puntos")).getAsJsonObject("gasolinera").addProperty("cobrado", System.currentTimeMillis() - 3_600_001L);
        desde = Salida.LINEAS.size();
        // Two seconds of ticks let the due payout run and reach the clan's chat.
        Arranque.host().ticks(40);
        assertTrue(dice(Arranque.de(q, desde), "Gasolinera F pagó $"), Arranque.de(q, desde).toString());
        // Releasing a point name that has no owner is refused.
        assertTrue(dice(Arranque.comando(p, "/puntos admin liberar nada"), "Ese punto no tiene dueño"));
        // Both players leave the point before it is released, so /puntos can then show it free.
        p.teleportTo(0.5, 64, 0.5);
        q.teleportTo(0.5, 64, 0.5);
        assertTrue(dice(Arranque.comando(p, "/puntos admin liberar gasolinera"), "perdió Gasolinera F"));
        assertTrue(dice(Arranque.comando(q, "/puntos"), "libre"));
    }

    /** The view JSON the client gets while {@code r} runs. */
    static List<String> vistas(Runnable r) {
        List<String> l = new java.util.ArrayList<>();
        // The old handler is kept and still called, so normal delivery goes on while lines are
        // recorded.
        var antes = com.welvatec.core.red.Red.alRecibirTerminal;
        com.welvatec.core.red.Red.alRecibirTerminal = j -> { l.add(j); antes.accept(j); };
        try {
            r.run();
        } finally {
            // Restored in finally, so a failing Runnable can't leave the recorder installed for
            // later tests.
            com.welvatec.core.red.Red.alRecibirTerminal = antes;
        }
        return l;
    }

    static void clic(String accion) {
        // Sent from the client, so the action goes over the same network path as a real button
        // press.
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.welvatec.core.red.Red.Accion(accion));
    }

    @Test
    void F15_F20_F21_F22_logrosSemanalesTemporadaYPaginas() throws Exception {
        ServerPlayer op = Arranque.jugador("F_Tempo", true);
        ServerPlayer p = Arranque.jugador("F_Tempa", false);
        // this week's draw, as the weekly rollover stores it
        var f = com.welvatec.core.contenido.Semanales.class.getDeclaredField("archivo");
        f.setAccessible(true);
        Object arch = f.get(null);
        var get = arch.getClass().getDeclaredMethod("get");
        get.setAccessible(true);
        com.google.gson.JsonArray retos = new com.google.gson.JsonArray();
        for (String id : new String[]{"zombis_500", "misiones_8", "expediciones_3", "lunas_1", "repartos_15"}) retos.add(id);
        ((JsonObject) get.invoke(arch)).add("retos", retos);
        Arranque.comando(op, "/lunaroja iniciar");
        // 100 kills during the Red Moon give progress 100/500 on zombis_500.
        EventosTest.matarZombis(p, 100);
        long antes = Economia.get().saldo(p.getUUID());
        int desde = Salida.LINEAS.size();
        // Stopping the Red Moon awards the survival achievement and completes the lunas_1 weekly.
        Arranque.comando(op, "/lunaroja parar");
        List<String> l = Arranque.de(p, desde);
        assertTrue(dice(l, "consiguió el logro Sobreviviente") && dice(l, "Reto semanal listo: Sobrevive una Luna Roja"), l.toString());
        assertTrue(dice(Arranque.comando(p, "/logros"), "Limpieza"));
        // Another player's achievements can be viewed; the operator has 0 of 23.
        assertTrue(dice(Arranque.comando(p, "/logros F_Tempo"), "Logros de F_Tempo · 0/23"));
        assertTrue(dice(Arranque.comando(p, "/semanales"), "Mata 500 zombis  100/500"), Arranque.comando(p, "/semanales").toString());
        assertTrue(dice(Arranque.comando(p, "/semanales cobrar zombis_500"), "Todavía no completas ese reto"));
        assertTrue(dice(Arranque.comando(p, "/semanales cobrar nada"), "Ese reto no es de esta semana"));
        // F22: the pass page in the terminal lists the weekly ready to cash; its button cashes it
        Arranque.host().usar("F_Tempa");
        String sem = String.join("", vistas(() -> Arranque.comando(p, "/abrirvista semanales")));
        assertTrue(sem.contains("Cobrar: Sobrevive una Luna Roja"), sem);
        // Button 0 of the weeklies page cashes the ready Red Moon challenge.
        String tras = String.join("", vistas(() -> clic("v:semanales:boton:0")));
        assertTrue(tras.contains("Reto cobrado"), tras);
        // Cashing that challenge adds at least 5000 to the bank.
        assertTrue(Economia.get().saldo(p.getUUID()) - antes >= 5000);
        assertTrue(dice(Arranque.comando(p, "/semanales cobrar lunas_1"), "Ya cobraste ese reto"));
        String hub = String.join("", vistas(() -> Arranque.comando(p, "/abrirvista temporada")));
        assertTrue(hub.contains("Leer la historia") && hub.contains("Carrera"), hub);
        assertTrue(String.join("", vistas(() -> clic("v:temporada:boton:0"))).contains("t3historia"));
        assertTrue(String.join("", vistas(() -> Arranque.comando(p, "/abrirvista pase"))).contains("Retos de la semana"));
        // F21
        assertTrue(dice(Arranque.comando(p, "/temporada"), "Tus puntos:"));
        // Month 13, day 40 fails validation and the expected format is shown.
        assertTrue(dice(Arranque.comando(op, "/temporada fin 2027-13-40"), "Fecha AAAA-MM-DD"));
        assertTrue(dice(Arranque.comando(op, "/temporada fin 2027-03-01"), "Fin de temporada: 2027-03-01"));
        desde = Salida.LINEAS.size();
        Arranque.comando(op, "/temporada cerrar");
        // Closing season 3 announces one Hall of Fame entry and writes temporada_final.json, which
        // must name the player.
        assertTrue(dice(Arranque.de(p, desde), "Terminó la Temporada 3. Salón de la Fama: 1."));
        String fin = AlbumCarreraTest.leer("temporada_final.json");
        assertTrue(fin.contains("F_Tempa"), fin);
    }
}
