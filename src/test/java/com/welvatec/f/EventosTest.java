/*
 * Checks random events with votes, the weekend bonus and weekend events, and the red moon kill
 * race. matarZombis spawns zombies beside a player and kills them with damage credited to that
 * player, which drives the kill-based payouts and rankings. The vote's end is forced by setting
 * the private static finVoto through reflection, instead of waiting for the clock.
 */
package com.welvatec.f;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.welvatec.Arranque;
import com.welvatec.core.contenido.EventosAleatorios;
import com.welvatec.core.contenido.FinDeSemana;
import com.welvatec.core.economia.Economia;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;
import standin.Salida;

/** F8 random events and votes, F11 weekend bonus, F12 weekend events, F16 red moon. */
class EventosTest {
    static void matarZombis(ServerPlayer p, int n) {
        for (int i = 0; i < n; i++) {
            Zombie z = EntityType.ZOMBIE.create(p.serverLevel());
            // Each zombie is placed 2 blocks east at the player's height; the mob-attack damage
            // source makes the player the killer.
            z.moveTo(p.getX() + 2, p.getY(), p.getZ(), 0, 0);
            p.serverLevel().addFreshEntity(z);
            z.hurt(p.damageSources().mobAttack(p), 1000f);
        }
    }

    @Test
    void F8_votacionConEfectoYEfectosDeAdmin() throws Exception {
        ServerPlayer op = Arranque.jugador("F_Eva", true);
        ServerPlayer p = Arranque.jugador("F_Evo", false);
        assertTrue(dice(Arranque.comando(p, "/votar a"), "No hay ninguna votación"));
        // Starting the disputa event by name opens a vote.
        assertTrue(dice(Arranque.comando(op, "/eventoazar admin iniciar disputa"), "Evento iniciado"));
        assertTrue(dice(Arranque.comando(p, "/votar b"), "Votaste"));
        // Voting again replaces the earlier vote, so both players end on a, which gives 2 to 0.
        assertTrue(dice(Arranque.comando(p, "/votar a"), "Cambiaste tu voto"));
        Arranque.comando(op, "/votar a");
        assertTrue(dice(Arranque.comando(p, "/eventoazar"), "Votación en curso"));
        // the vote's closing time comes: three minutes on the clock
        var fin = EventosAleatorios.class.getDeclaredField("finVoto");
        fin.setAccessible(true);
        // A closing time 1 ms in the past makes the next ticks close the vote.
        fin.setLong(null, System.currentTimeMillis() - 1);
        long antes = Economia.get().saldo(p.getUUID());
        int desde = Salida.LINEAS.size();
        Arranque.host().ticks(40);
        List<String> l = Arranque.de(p, desde);
        assertTrue(dice(l, "Ganó «") && dice(l, "(2 a 0)"), l.toString());
        // Being on the winning side pays exactly 200.
        assertTrue(dice(l, "Tu bando ganó la disputa: +$200"));
        assertEquals(200, Economia.get().saldo(p.getUUID()) - antes);
        antes = Economia.get().saldo(p.getUUID());
        Arranque.comando(op, "/eventoazar admin efecto pago_zombi");
        assertTrue(dice(Arranque.comando(p, "/eventoazar"), "Activo:"));
        matarZombis(p, 3);
        // While pago_zombi is active, 3 kills pay 12, which is $4 each.
        assertEquals(12, Economia.get().saldo(p.getUUID()) - antes);
        Arranque.comando(op, "/eventoazar admin parar");
        assertTrue(!dice(Arranque.comando(p, "/eventoazar"), "Activo:"));
        // After the event stops, no effect is shown, and the admin command from a non-operator
        // fails as an argument.
        assertTrue(dice(Arranque.comando(p, "/eventoazar admin parar"), "Incorrect argument"));
    }

    @Test
    void F11_F12_findeCaceriaYBonoDeFinDeSemana() {
        ServerPlayer op = Arranque.jugador("F_Fina", true);
        ServerPlayer p = Arranque.jugador("F_Fino", false);
        boolean finde = FinDeSemana.activo();
        // FinDeSemana.activo depends on the current day, so both outcomes are accepted: 25 becomes
        // 38 during an active weekend and stays 25 otherwise.
        assertEquals(finde ? 38 : 25, FinDeSemana.aplicar(25));
        // An unknown event type makes the reply list the four valid types.
        assertTrue(dice(Arranque.comando(op, "/finde admin iniciar torneo"), "Tipos: furia, suministros, caceria, segador"));
        int desde = Salida.LINEAS.size();
        Arranque.comando(op, "/finde admin iniciar caceria");
        assertTrue(dice(Arranque.de(p, desde), "Empezó: La Cacería"), Arranque.de(p, desde).toString());
        assertTrue(dice(Arranque.comando(p, "/finde"), "EN CURSO"));
        matarZombis(p, 25);
        long antes = Economia.get().saldo(p.getUUID());
        Arranque.comando(op, "/finde admin terminar");
        // The result line and the 5000 prize for first place are checked after 40 more ticks.
        Arranque.host().ticks(40);
        List<String> l = Arranque.de(p, desde);
        assertTrue(dice(l, "Terminó La Cacería: 1. F_Fino (25)"), l.toString());
        assertEquals(5000, Economia.get().saldo(p.getUUID()) - antes);
    }

    @Test
    void F16_lunaRojaCarreraDeBajas() {
        ServerPlayer op = Arranque.jugador("F_Luna", true);
        ServerPlayer p = Arranque.jugador("F_Lobo", false);
        assertTrue(dice(Arranque.comando(p, "/lunaroja iniciar"), "Unknown or incomplete command"));
        int desde = Salida.LINEAS.size();
        Arranque.comando(op, "/lunaroja iniciar");
        assertTrue(dice(Arranque.comando(op, "/lunaroja estado"), "ACTIVA"));
        // 30 kills put the player alone at the top of the red moon ranking, earning $2 a kill.
        matarZombis(p, 30);
        long antes = Economia.get().saldo(p.getUUID());
        Arranque.comando(op, "/lunaroja parar");
        List<String> l = Arranque.de(p, desde);
        assertTrue(dice(l, "Terminó la luna roja. Top: 1. F_Lobo (30)"), l.toString());
        assertTrue(Economia.get().saldo(p.getUUID()) - antes >= 60); // $2 a kill (+ the Sobreviviente achievement)
    }
}
