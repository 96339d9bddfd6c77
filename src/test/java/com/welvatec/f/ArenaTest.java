/*
 * Runs the horde arena from start to finish: an operator builds the coliseum, enters, clears wave
 * 1, falls in wave 2, and the weekly podium is paid once the stored week is changed. conTag finds
 * the arena's mobs by their entity tag, so the test can kill them and count the next wave.
 * Announcements are read from standard error, which is swapped for a buffer and restored in
 * finally.
 */
package com.welvatec.f;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import com.welvatec.Arranque;
import com.welvatec.core.contenido.Archivo;
import com.welvatec.core.economia.Economia;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;
import standin.Salida;

/** F3 horde arena: build, lobby, waves, fall, record, weekly prizes. */
class ArenaTest {
    /**
     * Collects the living mobs in the host world that carry the tag; dead ones are skipped, so a
     * cleared wave counts as empty.
     */
    static List<Mob> conTag(String tag) {
        List<Mob> l = new ArrayList<>();
        for (Entity e : Arranque.host().mundo.getAllEntities())
            if (e instanceof Mob m && m.isAlive() && m.getTags().contains(tag)) l.add(m);
        return l;
    }

    @Test
    void F3_arenaOleadasRecordYPremioSemanal() {
        ServerPlayer p = Arranque.jugador("F_Ares", true);
        ServerPlayer no = Arranque.jugador("F_Aries", false);
        assertTrue(dice(Arranque.comando(no, "/arena construir"), "Incorrect argument"));
        p.teleportTo(6000.5, 64, 0.5);
        assertTrue(dice(Arranque.comando(p, "/arena construir"), "Coliseo construido"));
        assertTrue(dice(Arranque.comando(p, "/arena entrar"), "Empieza en 15 s"));
        // Building again is refused while a match is running.
        assertTrue(dice(Arranque.comando(p, "/arena construir"), "Hay una partida en curso"));
        int desde = Salida.LINEAS.size();
        // 300 ticks are the 15-second countdown at 20 ticks a second, and 180 more give the first
        // wave time to spawn.
        Arranque.host().ticks(300 + 180);
        List<Mob> ola = conTag("welvatec_arena");
        assertTrue(ola.size() >= 4, "oleada 1: " + ola.size());
        assertTrue(dice(Arranque.comando(no, "/arena entrar"), "Hay una partida en curso (oleada 1)"));
        long antes = Economia.get().saldo(p.getUUID());
        // 1000 damage credited to the player kills each mob, and clearing the wave pays exactly
        // $15.
        for (Mob m : ola) m.hurt(p.damageSources().mobAttack(p), 1000f);
        Arranque.host().ticks(100);
        assertTrue(dice(Arranque.de(p, desde), "Oleada 1 superada · +$15"));
        assertEquals(15, Economia.get().saldo(p.getUUID()) - antes);
        assertTrue(conTag("welvatec_arena").size() > ola.size(), "oleada 2 más grande");
        // the wave's zombies (or, after the opening camera shot and its shield, this hit) give a lethal
        // blow: the fighter is thrown out to the refuge instead of dying
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // 6.5 seconds covers the opening camera shot and its shield. If the wave has not dealt
            // a lethal hit by then, a generic 1000-damage hit does.
            Arranque.host().esperar(6.5);
            if (!dice(Arranque.de(p, desde), "Caíste en la arena")) p.hurt(p.damageSources().generic(), 1000f);
        } finally {
            System.setErr(err);
        }
        // The player survives and is back near x 0, away from the arena at x 6000.
        assertTrue(p.isAlive() && p.getX() < 100, "vuelve al refugio vivo");
        assertTrue(dice(Arranque.de(p, desde), "Llegaste a la oleada 2"));
        // The record is wave 1, the last wave cleared, even though the player reached wave 2.
        assertTrue(dice(Arranque.de(p, desde), "¡Récord de la arena! F_Ares llegó a la oleada 1"));
        assertTrue(log.toString().contains("[DISCORD-ANUNCIO] ⚔ Nuevo récord semanal"), log.toString());
        assertTrue(conTag("welvatec_arena").isEmpty());
        assertTrue(dice(Arranque.comando(no, "/arena ranking"), "1. oleada 1 · F_Ares"));
        // the week changes: the stored week is last week's, so the podium is paid and cleared
        Archivo.leer("arena").addProperty("semana", 200001);
        antes = Economia.get().saldo(p.getUUID());
        List<String> r = Arranque.comando(p, "/arena ranking");
        assertTrue(dice(r, "Terminó la semana de la arena. Campeones: F_Ares"));
        assertTrue(dice(r, "Nadie todavía"));
        assertEquals(10000, Economia.get().saldo(p.getUUID()) - antes);
    }
}
