/*
 * Exercises bosses end to end on the shared host. A summoned boss plays an intro shot and music,
 * fights, changes phase at health thresholds, dies, and pays the players near it. A zone's
 * mini-boss appears on its own, drops loot, and stays away after death. The static summon call is
 * tested together with /jefe matar. Lugar.oir wraps the client payload hooks so the tests can scan
 * Lugar.CLIENTE from a saved index, and server messages are read from Salida.LINEAS the same way.
 * Reflection reaches the client's music object to read its fade level and whether it stopped.
 */
package com.welvatec.e;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import com.welvatec.Arranque;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.zonas.Jefes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Salida;

/** E14–E17: a boss is summoned, fights by ticks, enters phase 2, dies and pays; a zone's mini-boss comes back in 12 h. */
class JefesTest {
    /**
     * Returns the first living entity tagged welvatec_jefe_<id>, or null when none is alive, which
     * the tests use to check a boss is gone; the cast assumes only mobs carry the tag.
     */
    private static Mob jefe(Host h, String id) {
        for (Entity e : h.mundo.getAllEntities()) if (e.getTags().contains("welvatec_jefe_" + id) && e.isAlive()) return (Mob) e;
        return null;
    }

    /**
     * Adds up stack counts where either the item's text equals the id or the stack's text ends
     * with a space and the id, so either printed form counts.
     */
    private static int cuantos(ServerPlayer p, String item) {
        int n = 0;
        for (ItemStack s : p.getInventory().items) if (s.getItem().toString().equals(item) || s.toString().endsWith(" " + item)) n += s.getCount();
        return n;
    }

    /** The client's boss track (MusicaJefe keeps it in a package field). */
    private static Object pista() throws Exception {
        // The class is loaded by name and its static field actual is read with a null target.
        Field f = Class.forName("com.welvatec.core.cliente.MusicaJefe").getDeclaredField("actual");
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class; an inherited field
     * throws NoSuchFieldException.
     */
    private static Object campo(Object o, String n) throws Exception {
        Field f = o.getClass().getDeclaredField(n);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void unJefeInvocadoPeleaEntraEnFase2MuereYPaga() throws Exception {
        Host h = Arranque.host();
        Lugar.oir();
        ServerPlayer ayudante = Arranque.jugador("E_Escudero", false);
        ServerPlayer heroe = Arranque.jugador("E_Heroe", true);
        Lugar.suelo(5000, 7000, 6);
        ayudante.teleportTo(5004.5, 64, 7000.5);
        heroe.teleportTo(5000.5, 64, 7000.5);
        // An unknown id answers with the list of valid boss ids.
        assertTrue(dice(Arranque.comando(heroe, "/jefe invocar dragon"), "Jefes: coloso, carnicero, reina, titan, segador, guardian, sargento, bombero, vomiton"));
        // The client index is saved before summoning, so the shot and music payloads sent on spawn
        // are counted.
        int cliente = Lugar.CLIENTE.size();
        List<String> l = Arranque.comando(heroe, "/jefe invocar carnicero");
        assertTrue(dice(l, "☠ El Carnicero despertó en prueba. Su botín es único."));
        Mob m = jefe(h, "carnicero");
        // The boss starts at 600 health; the hits below are sized against that figure.
        assertEquals(600f, m.getHealth());
        int desde = Salida.LINEAS.size();
        h.ticks(40);
        assertTrue(dice(Arranque.de(heroe, desde), "El Carnicero: «Carne fresca... justo a tiempo para la cena.»"));
        assertTrue(Lugar.recibio(cliente, "\"cine\"", "EL CARNICERO"));
        assertTrue(Lugar.recibio(cliente, "\"musica\"", "\"tocar\"", "\"carnicero\""));
        Object pista = pista();
        // once the intro shot is over, its hits land, with the butcher's wither
        Arranque.hastaQue(() -> heroe.getEffect(MobEffects.WITHER) != null);
        assertTrue(dice(Arranque.de(heroe, desde), "(jefe) ☠ El Carnicero 100%"), "the boss bar, once the shot is over");
        // A level above 0.9 means the fight track has nearly finished fading in.
        assertTrue((float) campo(pista, "nivel") > 0.9f, "the track fades in");
        assertTrue(heroe.getHealth() < 20f);
        // Health is topped up so the hero survives the next phase of the fight.
        heroe.setHealth(20f);
        // below half health: phase 2 and the horde; below a quarter: fury
        desde = Salida.LINEAS.size();
        // 320 damage takes the boss from 600 to 280, below half (300), which should trigger phase
        // 2 and the horde.
        m.hurt(heroe.damageSources().mobAttack(heroe), 320);
        h.ticks(20);
        // A further 150 takes it from 280 to 130, below a quarter (150), which should trigger fury
        // and its strength effect.
        m.hurt(heroe.damageSources().mobAttack(heroe), 150);
        h.ticks(20);
        l = Arranque.de(heroe, desde);
        assertTrue(dice(l, "¡Te voy a cortar en pedacitos!") && dice(l, "El Carnicero llama a su horda.") && dice(l, "El Carnicero entra en FURIA."), l.toString());
        assertNotNull(m.getEffect(MobEffects.DAMAGE_BOOST));
        assertTrue(Lugar.recibio(cliente, "FASE 2"));
        assertTrue(Lugar.recibio(cliente, "\"tocar\"", "\"fase2\""));
        // the kill: money to the bank, chips picked up, title and victory music
        long antesH = Economia.get().saldo(heroe.getUUID()), antesA = Economia.get().saldo(ayudante.getUUID());
        // The boss is moved onto the hero so that what it drops lands where the hero picks it up.
        m.moveTo(heroe.getX(), 64, heroe.getZ());
        desde = Salida.LINEAS.size();
        heroe.setHealth(20f);
        // 500 more damage exceeds the roughly 130 health left, so this hit kills it.
        m.hurt(heroe.damageSources().mobAttack(heroe), 500);
        h.ticks(20);
        // The killer gets at least 1,500; the helper standing 4 blocks away gets exactly 500, so
        // the payout reaches bystanders too.
        assertTrue(Economia.get().saldo(heroe.getUUID()) >= antesH + 1500, "the killer's $1,500 (achievements may add more)");
        assertEquals(antesA + 500, Economia.get().saldo(ayudante.getUUID()));
        int fichas = cuantos(heroe, "clubzcore:ficha");
        assertTrue(fichas >= 15 && fichas <= 25, "chips picked up: " + fichas);
        l = Arranque.de(heroe, desde);
        assertTrue(dice(l, "Derrotaron a El Carnicero: +$1,500.") && dice(l, "fue derrotado por E_Heroe. Vuelve mañana."), l.toString());
        assertTrue(dice(Arranque.de(ayudante, desde), "Derrotaron a El Carnicero: +$500."));
        assertTrue(heroe.getPersistentData().getString("welvatec_titulos").contains("carnicero"), "the boss's title");
        assertTrue(Lugar.recibio(cliente, "\"victoria\""));
        // 100 ticks is 5 s for the fade-out; isStopped is called by reflection because the track's
        // type is not imported here.
        h.ticks(100);
        assertTrue((boolean) pista.getClass().getMethod("isStopped").invoke(pista), "the fight track faded out");
        assertNull(jefe(h, "carnicero"));
    }

    @Test
    void elMinijefeDeUnaZonaApareceCaeConBotinYVuelveEn12Horas() {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("E_Pontonero", true);
        Lugar.suelo(5000, 7300, 4);
        op.teleportTo(5000.5, 64, 7300.5);
        Arranque.comando(op, "/zona crear e_puente peligro 20 Puente Cinco");
        Arranque.comando(op, "/zona jefe e_puente guardian");
        try {
            int desde = Salida.LINEAS.size();
            // Ticks one at a time, up to 100, and stops as soon as the guardian exists.
            for (int i = 0; i < 100 && jefe(h, "guardian") == null; i++) h.ticks(1);
            assertTrue(dice(Arranque.de(op, desde), "⚔ El Guardián del Puente bloquea el paso en Puente Cinco."));
            assertTrue(dice(Arranque.comando(op, "/jefe lista"), "Puente Cinco: guardian (VIVO)"));
            Mob m = jefe(h, "guardian");
            m.moveTo(op.getX(), 64, op.getZ());
            long antes = Economia.get().saldo(op.getUUID());
            int objetos = op.getInventory().items.stream().mapToInt(ItemStack::getCount).sum();
            desde = Salida.LINEAS.size();
            // 1000 damage kills the guardian in one hit.
            m.hurt(op.damageSources().mobAttack(op), 1000);
            h.ticks(20);
            assertTrue(Economia.get().saldo(op.getUUID()) >= antes + 400);
            assertTrue(dice(Arranque.de(op, desde), "Cayó El Guardián del Puente: +$400. Vuelve en 12 horas."));
            int ahora = op.getInventory().items.stream().mapToInt(ItemStack::getCount).sum();
            // The inventory must grow by at least six items, counting chips and chest loot
            // together.
            assertTrue(ahora - objetos >= 4 + 2, "chips and chest loot picked up: " + (ahora - objetos));
            // Twelve hours is 720 min; one second of ticks has passed since the kill, so the whole
            // minutes left read 719.
            assertTrue(dice(Arranque.comando(op, "/jefe lista"), "Puente Cinco: guardian (vuelve en 719 min)"));
            // Ten more seconds of ticks must not bring the guardian back.
            h.ticks(200);
            assertNull(jefe(h, "guardian"), "no comeback before 12 h");
        } finally {
            // The zone is deleted even when an assertion fails, so later tests on the host do not
            // find it.
            Arranque.comando(op, "/zona borrar e_puente");
        }
    }

    @Test
    void invocarParaYMatarDesdeElComando() {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("E_Domador", true);
        Lugar.suelo(5000, 7600, 2);
        // An unknown id returns null instead of throwing.
        assertNull(Jefes.invocarPara(h.mundo, "nadie", new Vec3(5000.5, 64, 7600.5), "e_x"));
        Mob m = Jefes.invocarPara(h.mundo, "reina", new Vec3(5000.5, 64, 7600.5), "e_x");
        assertTrue(m.getTags().contains("welvatec_jefe") && m.getTags().contains("welvatec_jefe_reina"));
        assertEquals(650f, m.getMaxHealth());
        assertTrue(dice(Arranque.comando(op, "/jefe matar"), "Jefes eliminados."));
        assertTrue(m.isRemoved());
        // Killing bosses by command pays nothing; the check only bounds the op's balance at
        // 10,000.
        assertFalse(Economia.get().saldo(op.getUUID()) > 10_000);
    }
}
