/*
 * Checks the card album, the clan race with its schedule and prize, and the day-based story, along
 * with their JSON exports. A card is used by posting a right-click event with the card in the main
 * hand. Race and story start times are built relative to now in the America/Lima zone, so the
 * server's schedule check sees them as already past. The race and story tests reset their state
 * first, and the exports are read from Rangos' data folder.
 */
package com.welvatec.f;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import com.welvatec.Arranque;
import com.welvatec.core.contenido.Album;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.rangos.Rangos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;
import standin.Salida;

/** F1 album, F2 clan race, F7 story, F23 export files. */
class AlbumCarreraTest {

    /** Right-click with the stack in the main hand; lines the player got. */
    static List<String> usar(ServerPlayer p, ItemStack st) {
        // The card goes in the main hand because the event is posted for that hand only.
        p.setItemInHand(InteractionHand.MAIN_HAND, st);
        // The output size is marked first so that de returns only the lines this use produced.
        int desde = Salida.LINEAS.size();
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND));
        return Arranque.de(p, desde);
    }

    @Test
    void F1_cartasSePeganUnaVezYLaPaginaLlenaPaga() {
        ServerPlayer p = Arranque.jugador("F_Alba", true);
        assertTrue(dice(Arranque.comando(p, "/album dar"), "Conseguiste la carta"));
        ItemStack carta = p.getInventory().items.stream()
                .filter(s -> s.getHoverName().getString().contains("🃏")).findFirst().orElseThrow();
        assertTrue(dice(usar(p, carta.copy()), "Pegaste"));
        // Using a copy of the same card a second time is refused, so each card counts once.
        assertTrue(dice(usar(p, carta.copy()), "Ya tienes"));
        assertTrue(dice(Arranque.comando(p, "/album"), "1/40 cartas"));
        long antes = Economia.get().saldo(p.getUUID());
        boolean llena = false;
        // Random cards are used until a page is completed, up to 400 tries, and the loop stops on
        // the first page reward.
        for (int i = 0; i < 400 && !llena; i++) llena = dice(usar(p, Album.item(Album.azar(2, 0))), "Completaste la página");
        assertTrue(llena);
        // A completed page pays at least 6000.
        assertTrue(Economia.get().saldo(p.getUUID()) - antes >= 6000);
        assertTrue(dice(Arranque.comando(p, "/album 3"), "Lugares"));
        // Page numbers above 5 are refused by the argument bound.
        assertTrue(dice(Arranque.comando(p, "/album 6"), "must not be more than 5"));
    }

    static String leer(String archivo) throws Exception {
        return Files.readString(Rangos.carpeta().resolve(archivo));
    }

    static String haceHoras(int h) {
        // Seconds and nanoseconds are zeroed, so toString ends at the minutes: one hour back from
        // 10:30 gives a value ending in T09:30.
        return java.time.LocalDateTime.now(java.time.ZoneId.of("America/Lima")).minusHours(h).withSecond(0).withNano(0).toString();
    }

    @Test
    void F2_F23_carreraSumaPremiaYExporta() throws Exception {
        ServerPlayer p = Arranque.jugador("F_Cora", true);
        Arranque.comando(p, "/clan crear FCA Corredores F");
        // The reset comes first so that no race from another run is still open.
        assertTrue(dice(Arranque.comando(p, "/carrera admin reiniciar"), "Carrera reiniciada"));
        // A start that is not a date and time is refused with a format hint, and ending a race
        // that is not running is refused as well.
        assertTrue(dice(Arranque.comando(p, "/carrera admin inicio mañana"), "Formato"));
        assertTrue(dice(Arranque.comando(p, "/carrera admin terminar"), "no está en curso"));
        // the schedule: a start an hour ago opens the race at the next check
        Arranque.comando(p, "/carrera admin inicio " + haceHoras(1).replace('T', ' '));
        int desde = Salida.LINEAS.size();
        Arranque.host().ticks(40);
        assertTrue(dice(Arranque.de(p, desde), "Empezó la Carrera de Clanes"));
        // After one supply the clan stands at 80 points and is credited with the first-supply
        // bonus of +50.
        Arranque.comando(p, "/carrera suministro F_Cora 1");
        List<String> ver = Arranque.comando(p, "/carrera");
        assertTrue(dice(ver, "[FCA] Corredores F · 80 pts"), ver.toString());
        assertTrue(dice(ver, "abrir el primer suministro (+50): [FCA]"));
        long antes = Economia.get().saldo(p.getUUID());
        desde = Salida.LINEAS.size();
        Arranque.comando(p, "/carrera admin terminar");
        assertTrue(dice(Arranque.de(p, desde), "Premio de la Carrera de Clanes"));
        assertTrue(dice(Arranque.de(p, desde), "Terminó la Carrera de Clanes: 1. [FCA]"));
        // Ending the race pays the only member of the winning clan exactly 15000.
        assertEquals(15000, Economia.get().saldo(p.getUUID()) - antes);
        String exp = leer("apertura_export.json");
        assertTrue(exp.contains("\"estado\": \"cerrada\"") && exp.contains("\"tag\": \"FCA\""), exp);
        // a start more than 7 days back opens and closes the race at once
        Arranque.comando(p, "/carrera admin reiniciar");
        // Eight days back is longer than the 7-day race, so a single check both opens and closes
        // it; this time the T is kept.
        Arranque.comando(p, "/carrera admin inicio " + haceHoras(24 * 8));
        desde = Salida.LINEAS.size();
        Arranque.host().ticks(60);
        assertTrue(dice(Arranque.de(p, desde), "Empezó la Carrera"));
        assertTrue(dice(Arranque.de(p, desde), "Terminó la Carrera"));
    }

    @Test
    void F7_F23_historiaPorDiasYExport() throws Exception {
        ServerPlayer p = Arranque.jugador("F_Clio", true);
        ServerPlayer no = Arranque.jugador("F_Clon", false);
        Arranque.comando(p, "/historia admin reiniciar");
        assertTrue(dice(Arranque.comando(p, "/historia admin inicio ayer"), "AAAA-MM-DD"));
        // 71 hours back is just under three days. Within 600 ticks (30 seconds) this opens the
        // first two chapters but not the radio one.
        Arranque.comando(p, "/historia admin inicio " + haceHoras(24 * 3 - 1));
        int desde = Salida.LINEAS.size();
        Arranque.host().ticks(600);
        List<String> l = Arranque.de(p, desde);
        assertTrue(dice(l, "Nuevo capítulo de la historia: El Despertar"));
        assertTrue(dice(l, "Nuevo capítulo de la historia: La primera ventilación"));
        assertTrue(!dice(l, "Señal en la radio"));
        // Opened chapters can be read by a non-operator, while a locked one gets a not-yet reply.
        assertTrue(dice(Arranque.comando(no, "/historia"), "2/15 capítulos"));
        assertTrue(dice(Arranque.comando(no, "/historia despertar"), "Chris IA"));
        assertTrue(dice(Arranque.comando(no, "/historia radio"), "todavía no se desbloquea"));
        assertTrue(dice(Arranque.comando(no, "/historia admin desbloquear radio"), "Incorrect argument"));
        // An unknown chapter id makes the reply list the valid ids; opening origen by hand also
        // puts it into the export.
        assertTrue(dice(Arranque.comando(p, "/historia admin desbloquear nada"), "despertar, ventilacion"));
        Arranque.comando(p, "/historia admin desbloquear origen");
        assertTrue(dice(Arranque.comando(no, "/historia origen"), "El Origen"));
        assertTrue(leer("cronica_export.json").contains("El Origen"));
    }
}
