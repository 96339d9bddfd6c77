/*
 * Exercises the combat features on a running server host: friendly and ranked duels, the combat
 * tag that kills a player who logs out mid-fight, reduced zombie damage for new players,
 * kill-streak messages and the one-corpse rule. Each test places its players at their own
 * coordinates. It drives them through chat commands or direct damage calls, then checks what they
 * were told by reading the shared output list from a recorded starting index. Steps that depend on
 * timing first advance the host clock with esperar or ticks.
 */
package com.welvatec.h;

import static com.welvatec.Arranque.comando;
import static com.welvatec.Arranque.de;
import static com.welvatec.Arranque.host;
import static com.welvatec.Arranque.jugador;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.welvatec.core.combate.PvpLogger;
import com.welvatec.core.duelos.Duelos;
import com.welvatec.core.social.Karma;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import standin.Salida;

/** H17, H19–H22: duels, one corpse per player, softer zombies, the combat tag and kill streaks. */
class CombateTest {

    /**
     * Joins the messages into one string, so a single contains check searches across all lines.
     */
    static String todo(List<String> l) { return String.join("\n", l); }

    /**
     * Gets a player from jugador with the given name and op flag, then moves them to (x, 64, z).
     */
    static ServerPlayer en(String nombre, boolean op, double x, double z) {
        ServerPlayer p = jugador(nombre, op);
        p.teleportTo(x, 64, z);
        return p;
    }

    /**
     * Deals d damage to v as a mob-style attack attributed to k, which these tests use as k
     * hitting v.
     */
    static void golpe(ServerPlayer v, ServerPlayer k, float d) { v.hurt(v.damageSources().mobAttack(k), d); }

    @Test
    void dueloAmistosoMarcadorDelGanador() {
        ServerPlayer a = en("H_DuelA", false, 9500, 9000);
        ServerPlayer b = en("H_DuelB", false, 9505, 9000);
        a.getInventory().add(new ItemStack(Items.STICK, 7));
        // Both refusals happen before any real challenge exists: challenging yourself, and
        // accepting a challenge that was never sent.
        assertTrue(todo(comando(a, "/duelo H_DuelA")).contains("No puedes retarte a ti mismo"));
        assertTrue(todo(comando(b, "/duelo aceptar H_DuelA")).contains("Ese reto ya venció"));
        assertTrue(todo(comando(a, "/duelo H_DuelB francotirador")).contains("Reto enviado a H_DuelB"));
        assertTrue(todo(comando(b, "/duelo aceptar H_DuelA")).contains("Duelo amistoso de Francotirador contra H_DuelA · gana el primero a 2 rondas"));
        assertTrue(Duelos.enDuelo(a) && Duelos.enDuelo(b));
        // countdown: nobody can hit
        golpe(b, a, 5);
        // Health is still full, so the hit during the countdown did nothing.
        assertEquals(b.getMaxHealth(), b.getHealth(), 0.01);
        // Waits past the countdown so the next hit counts.
        host().esperar(3.2);
        int karma = Karma.de(a);
        golpe(b, a, 1000);                   // round 1 to A (side a)
        // A lethal hit inside a duel ends the round instead of killing the player.
        assertTrue(b.isAlive());
        // Waits out the pause between rounds before the next lethal hit.
        host().esperar(3.2);
        golpe(a, b, 1000);                   // round 2 to B
        host().esperar(3.2);
        // Records the output size so only messages after the deciding hit are read.
        int desde = Salida.LINEAS.size();
        golpe(a, b, 1000);                   // round 3 to B: B wins 2-1
        String fin = todo(de(a, desde));
        assertTrue(fin.contains("Duelo de Francotirador: H_DuelB venció a H_DuelA 2-1"), fin);
        assertFalse(Duelos.enDuelo(a));
        assertEquals(karma, Karma.de(a), "duel kills cost no karma");
        assertEquals(7, OficiosTestUtil.cuenta(a, Items.STICK), "inventory back after the duel");
        // The player is returned to the x where the duel started.
        assertEquals(9500, a.getX(), 0.01);
    }

    @Test
    void colaRankedYRendicion() {
        ServerPlayer a = en("H_RankA", false, 9600, 9000);
        ServerPlayer b = en("H_RankB", false, 9600, 9010);
        // An unknown mode is answered with the valid ones, and the first player in the queue
        // starts at ELO 1000.
        assertTrue(todo(comando(a, "/duelo cola escopeta")).contains("Modos: revolver, francotirador"));
        assertTrue(todo(comando(a, "/duelo cola revolver")).contains("Buscando rival de Revólver (ELO 1000)"));
        int desde = Salida.LINEAS.size();
        comando(b, "/duelo cola revolver");
        // Gives the queue 21 ticks to pair the two waiting players.
        host().ticks(21);
        assertTrue(todo(de(b, desde)).contains("Duelo RANKED de Revólver contra H_RankA"));
        desde = Salida.LINEAS.size();
        assertTrue(todo(comando(b, "/duelo salir")).contains("Te rendiste"));
        String fin = todo(de(a, desde));
        // A surrender hands the win to the other side at 0-0. Worked: 1000 + 20 = 1020 for A and
        // 1000 - 20 = 980 for B, checked next.
        assertTrue(fin.contains("H_RankA venció a H_RankB 0-0 (+20 / -20 ELO) · +2 fichas · se rindió"), fin);
        assertEquals(1020, Duelos.elo(a.getUUID(), "revolver"));
        assertEquals(980, Duelos.elo(b.getUUID(), "revolver"));
        // Once the duel is over, b is in neither a queue nor a duel.
        assertTrue(todo(comando(b, "/duelo salir")).contains("No estás en ninguna cola ni duelo"));
    }

    @Test
    void tagDeCombateYDesconexion() {
        ServerPlayer a = en("H_Pegon", false, 9700, 9000);
        ServerPlayer v = en("H_Huye", false, 9701, 9000);
        ServerPlayer t = en("H_Mira", false, 9702, 9000);
        int desde = Salida.LINEAS.size();
        // A single 2-point hit tags both the attacker and the victim.
        golpe(v, a, 2);
        assertTrue(todo(de(v, desde)).contains("Entraste en combate"));
        assertTrue(PvpLogger.enCombate(a) && PvpLogger.enCombate(v));
        desde = Salida.LINEAS.size();
        // Leaving while tagged kills the player and tells nearby players such as t.
        host().salir("H_Huye");
        assertTrue(todo(de(t, desde)).contains("H_Huye se desconectó en combate contra H_Pegon y murió"));
        assertFalse(v.isAlive());
    }

    @Test
    void zombisMasSuavesParaNovatos() {
        ServerPlayer nuevo = en("H_Novato", false, 9800, 9000);
        ServerPlayer viejo = en("H_Veterano", false, 9801, 9000);
        // PLAY_TIME counts ticks, and 72000 ticks is one hour at 20 ticks per second, so 720000 is
        // 10 hours, past the 2 h limit; nuevo has no play time.
        viejo.getStats().setValue(viejo, Stats.CUSTOM.get(Stats.PLAY_TIME), 72000 * 10);
        Zombie z = new Zombie(EntityType.ZOMBIE, host().mundo);
        z.setPos(9800, 64, 9002);
        host().mundo.addFreshEntity(z);
        nuevo.hurt(nuevo.damageSources().mobAttack(z), 4);
        viejo.hurt(viejo.damageSources().mobAttack(z), 4);
        // Worked: the zombie's 4 damage is halved to 2 for the newcomer.
        assertEquals(viejo.getMaxHealth() - 2, nuevo.getHealth(), 0.01, "half damage under 2 h");
        assertEquals(viejo.getMaxHealth() - 4, viejo.getHealth(), 0.01);
        viejo.hurt(viejo.damageSources().mobAttack(z), 10);
        // Worked: 4 from before plus a 10-point hit capped to 6 makes 10 lost.
        assertEquals(viejo.getMaxHealth() - 10, viejo.getHealth(), 0.01, "capped at 6");
    }

    @Test
    void rachasYCombos() {
        ServerPlayer p = en("H_Rachas", false, 9900, 9000);
        ServerPlayer o = en("H_Oye", false, 9901, 9000);
        int desde = Salida.LINEAS.size();
        // Each pass spawns a fresh zombie and kills it with 1000 damage credited to p, so the
        // streak reaches 10.
        for (int i = 0; i < 10; i++) {
            Zombie z = new Zombie(EntityType.ZOMBIE, host().mundo);
            z.setPos(9900, 64, 9003);
            host().mundo.addFreshEntity(z);
            z.hurt(z.damageSources().mobAttack(p), 1000);
        }
        String barra = todo(de(p, desde));
        // The bar shows x2 on the second kill and x10 on the tenth.
        assertTrue(barra.contains("x2  ·  racha 2") && barra.contains("x10  ·  racha 10"), barra);
        assertTrue(todo(de(o, desde)).contains("H_Rachas lleva una racha de 10 bajas sin morir: KILLING SPREE!"));
    }

    /** The corpse mod's corpse of that player (its Death tag: owner and one item), summoned at the op: true if it stays. */
    static boolean cuerpoDe(ServerPlayer op, ServerPlayer p) {
        // The UUID is split into its two longs, written as NBT long literals with an L suffix;
        // MainInventory holds one empty compound.
        List<String> r = comando(op, "/summon corpse:corpse ~ ~ ~ {Death:{PlayerUuidMost:" + p.getUUID().getMostSignificantBits()
                + "L,PlayerUuidLeast:" + p.getUUID().getLeastSignificantBits() + "L,MainInventory:[{}]}}");
        return !todo(r).contains("Unable to summon");
    }

    @Test
    void unSoloCuerpoYInventarioVaciadoAlVolver() {
        ServerPlayer op = en("H_Forense", true, 9950, 9002);
        ServerPlayer p = en("H_Muerto", false, 9950, 9000);
        assertTrue(cuerpoDe(op, p));
        assertFalse(cuerpoDe(op, p), "a second corpse within 30 s is removed");
        // a corpse made while the player is offline (the PvP logger's kill) empties the inventory on return
        host().salir("H_Muerto");
        // Lets the logout be processed before the respawn handler runs.
        host().esperar(0.1);
        host().ticks(1);
        // Calls the respawn handler directly for the logged-out player; after it, the next summon
        // is no longer refused the way the second one above was.
        com.welvatec.core.combate.CuerpoUnico.alReaparecer(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(p, false));
        assertTrue(cuerpoDe(op, p));
        int desde = Salida.LINEAS.size();
        // Rejoining returns a new player object, which the checks below use.
        ServerPlayer vuelve = host().entrar("H_Muerto", false);
        assertTrue(todo(de(vuelve, desde)).contains("Moriste mientras estabas desconectado"), todo(de(vuelve, desde)));
        assertTrue(vuelve.getInventory().isEmpty(), "the login kit is cleared too: the things are in the corpse");
        assertFalse(cuerpoDe(op, vuelve), "the copy spawned at login is removed");
    }
}
