/*
 * Tests the social layer with player kills, balances and timed broadcasts: karma shifts from
 * killing innocents or bandits, bounties paid in advance and collected by a third party, the
 * newspaper headline that follows, and contracts whose money is held until paid or settled. Kills
 * are done by matar, a 1000 damage hit credited to the killer followed by reaparecer. Messages
 * sent outside a command are read with Arranque.de from an index of Salida.LINEAS taken just
 * before the action. Periodic notices are reached by ticking the server until the tick count
 * reaches a given remainder.
 */
package com.welvatec.h;

import static com.welvatec.Arranque.comando;
import static com.welvatec.Arranque.de;
import static com.welvatec.Arranque.host;
import static com.welvatec.Arranque.jugador;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.welvatec.core.economia.Economia;
import com.welvatec.core.social.Karma;

import net.minecraft.server.level.ServerPlayer;
import standin.Salida;

/** H12–H15: karma, bounties, the newspaper and escrow contracts. */
class SocialTest {

    /**
     * Joins reply lines with newlines so contains checks can span all of them.
     */
    static String todo(List<String> l) { return String.join("\n", l); }

    /**
     * Reads the player's balance from Economia by UUID.
     */
    static long saldo(ServerPlayer p) { return Economia.get().saldo(p.getUUID()); }

    /**
     * Every player made here stands at height 64.
     */
    static ServerPlayer en(String nombre, boolean op, double x, double z) {
        ServerPlayer p = jugador(nombre, op);
        p.teleportTo(x, 64, z);
        return p;
    }

    /** A player kill, as a melee hit from the killer. */
    static void matar(ServerPlayer v, ServerPlayer k) {
        // The 1000 damage hit is credited to k through a mob-attack source, so it counts as k's
        // kill.
        v.hurt(v.damageSources().mobAttack(k), 1000f);
        v.reaparecer();
    }

    @Test
    void karmaBandidoYHeroe() {
        ServerPlayer k = en("H_Asesino", false, 9000, 9000);
        ServerPlayer otro = en("H_Testigo", false, 9001, 9000);
        for (int i = 0; i < 2; i++) {
            ServerPlayer v = en("H_Inocente" + i, false, 9002, 9000);
            int desde = Salida.LINEAS.size();
            matar(v, k);
            assertTrue(todo(de(k, desde)).contains("Mataste a un inocente. -15 de karma"), todo(de(k, desde)));
        }
        // Two innocent kills at -15 each give -30, which marks the player as a bandit and prefixes
        // the name with ☠.
        assertEquals(-30, Karma.de(k));
        assertTrue(Karma.esBandido(k));
        assertTrue(k.getDisplayName().getString().startsWith("☠ H_Asesino"));
        assertTrue(todo(comando(otro, "/karma H_Asesino")).contains("H_Asesino: karma -30 · ☠ BANDIDO"));
        // Asking about a player who is not online gets the "not connected" reply.
        assertTrue(todo(comando(otro, "/karma H_Nadie")).contains("No está conectado"));
        // killing the bandit raises the killer's karma
        int desde = Salida.LINEAS.size();
        matar(k, otro);
        // Killing the bandit gives the killer +10 karma, from 0 to 10.
        assertTrue(todo(de(otro, desde)).contains("Mataste a un bandido buscado. +10"));
        assertEquals(10, Karma.de(otro));
        // 10 + 20 = 30 karma shows the ✦ hero prefix and label.
        Karma.sumar(otro, 20);
        assertTrue(otro.getDisplayName().getString().startsWith("✦ H_Testigo"));
        assertTrue(todo(comando(otro, "/karma")).contains("✦ HÉROE"));
        // the periodic notice tells where each bandit is
        desde = Salida.LINEAS.size();
        while (host().server.getTickCount() % 12000 != 600) host().ticks(1);
        assertTrue(todo(de(otro, desde)).contains("☠ El bandido H_Asesino anda por"));
    }

    @Test
    void recompensaCobradaSinCastigoDeKarma() {
        ServerPlayer a = en("H_Mecenas", false, 9100, 9000);
        ServerPlayer obj = en("H_Cabeza", false, 9101, 9000);
        ServerPlayer caz = en("H_Cazadora", false, 9102, 9000);
        ServerPlayer ed = en("H_Editora", true, 9100, 9000);
        // The operator funds the sponsor with 2000 before any bounty is placed.
        comando(ed, "/eco addmoney H_Mecenas 2000");
        // A bounty on oneself is refused, as is one larger than the current balance.
        assertTrue(todo(comando(a, "/recompensa poner H_Mecenas 500")).contains("tu propia cabeza"));
        long tiene = saldo(a);
        assertTrue(todo(comando(a, "/recompensa poner H_Cabeza " + (tiene + 1000))).contains("No tienes"));
        List<String> r = comando(a, "/recompensa poner H_Cabeza 300");
        assertTrue(todo(r).contains("Se busca: H_Cabeza · recompensa $300"), todo(r));
        // Placing the bounty takes exactly $300 from the sponsor up front.
        assertEquals(tiene - 300, saldo(a));
        assertTrue(todo(comando(caz, "/recompensa lista")).contains("H_Cabeza · $300"));
        // whoever put it up can't collect it
        int desde = Salida.LINEAS.size();
        // The sponsor's own kill leaves the bounty unpaid.
        matar(obj, a);
        assertTrue(todo(de(a, desde)).contains("Esta muerte no cobra la recompensa"));
        long antes = saldo(caz);
        int karma = Karma.de(caz);
        desde = Salida.LINEAS.size();
        // The target is an innocent player, yet collecting the bounty leaves the hunter's karma
        // unchanged.
        matar(obj, caz);
        assertTrue(todo(de(caz, desde)).contains("H_Cazadora cobró la recompensa por la cabeza de H_Cabeza: $300"));
        assertTrue(saldo(caz) - antes >= 300);
        assertEquals(karma, Karma.de(caz), "a collected bounty costs no karma");
        assertTrue(!todo(comando(caz, "/recompensa")).contains("H_Cabeza"));
        // the headline reaches the newspaper
        desde = Salida.LINEAS.size();
        // The operator publishes the newspaper, and the bounty headline reaches other online
        // players.
        comando(ed, "/noticiero publicar");
        String n = todo(de(caz, desde));
        assertTrue(n.contains("📰 NOTICIERO Z") && n.contains("🎯 H_Cazadora cobró $300 por la cabeza de H_Cabeza."), n);
        assertTrue(todo(comando(caz, "/noticiero")).contains("☣ Chris IA:"));
        // big bounties are called out now and then, with the zone the target is in
        comando(a, "/recompensa poner H_Cazadora 1000");
        desde = Salida.LINEAS.size();
        while (host().server.getTickCount() % 6000 != 3000) host().ticks(1);
        host().ticks(1);
        assertTrue(todo(de(obj, desde)).contains("🎯 Se busca: H_Cazadora ($1,000) fue visto en"), todo(de(obj, desde)));
    }

    @Test
    void contratoConDineroRetenido() {
        ServerPlayer jefe = en("H_Patron", false, 9200, 9000);
        ServerPlayer obr = en("H_Albanil", false, 9201, 9000);
        ServerPlayer adm = en("H_Juez", true, 9202, 9000);
        // The employer gets 1000 before contracts are created.
        comando(adm, "/eco addmoney H_Patron 1000");
        long s0 = saldo(jefe), o0 = saldo(obr);
        // A contract with oneself is refused.
        assertTrue(todo(comando(jefe, "/contrato crear H_Patron 100 nada")).contains("contratarte a ti mismo"));
        String r = todo(comando(jefe, "/contrato crear H_Albanil 200 construir un muro de piedra"));
        // The id is read from the creation reply and reused by the later commands.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("Contrato #(\\d+) creado").matcher(r);
        assertTrue(m.find(), r);
        String id = m.group(1);
        // Creating the contract holds the $200 back from the employer at once.
        assertEquals(s0 - 200, saldo(jefe));
        assertTrue(todo(comando(obr, "/contrato lista")).contains("#" + id + " · $200 · H_Patron → H_Albanil · OFRECIDO · construir un muro de piedra"));
        // Paying before the worker accepts is refused, and the employer cannot cancel an accepted
        // contract.
        assertTrue(todo(comando(jefe, "/contrato pagar " + id)).contains("No hay un contrato aceptado"));
        assertTrue(todo(comando(obr, "/contrato aceptar " + id)).contains("Aceptaste el contrato #" + id));
        assertTrue(todo(comando(jefe, "/contrato cancelar " + id)).contains("solo lo cancela el trabajador"));
        assertTrue(todo(comando(jefe, "/contrato pagar " + id)).contains("Pagaste el contrato"));
        // The worker receives exactly the $200 held back; the employer is not charged again.
        assertEquals(o0 + 200, saldo(obr));
        // a second one, settled by staff back to the employer
        r = todo(comando(jefe, "/contrato crear H_Albanil 150 vigilar"));
        m = java.util.regex.Pattern.compile("Contrato #(\\d+) creado").matcher(r);
        assertTrue(m.find());
        // Staff return the 150 to the employer.
        assertTrue(todo(comando(adm, "/contrato resolver " + m.group(1) + " devolver")).contains("devuelto a quien encargó"));
        // s0 - 200 - 150 + 150 = s0 - 200, so only the first contract's money has left the
        // employer.
        assertEquals(s0 - 200, saldo(jefe));
        // A contract already settled is no longer open, so resolving it again is refused.
        assertTrue(todo(comando(adm, "/contrato resolver " + m.group(1) + " pagar")).contains("no está abierto"));
    }
}
