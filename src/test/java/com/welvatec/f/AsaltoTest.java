/*
 * Runs a clan raid on a laboratory zone, from being refused outside it to capture, reward, loot
 * and the once-a-day limit. A two-member clan is formed and a laboratorio zone is created around
 * the raiders. A loop then kills every tagged raid mob and refills both players' health each
 * quarter second until the capture message appears. Admin subcommands then reset the clan's daily
 * limit and try to cancel a raid where none is running.
 */
package com.welvatec.f;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.welvatec.Arranque;
import com.welvatec.core.economia.Economia;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Salida;

/** F4 clan lab raid: waves, boss, lab loot out of Cofres.botinNivel, daily limit, admin. */
class AsaltoTest {
    @Test
    void F4_asaltoConOleadasJefeYBotinDeLaboratorio() {
        ServerPlayer jefe = Arranque.jugador("F_Asa", true);
        ServerPlayer m = Arranque.jugador("F_Ase", false);
        Arranque.comando(jefe, "/clan crear FAS Asaltantes F");
        Arranque.comando(jefe, "/clan invitar F_Ase");
        Arranque.comando(m, "/clan aceptar");
        assertTrue(dice(Arranque.comando(m, "/asalto iniciar"), "Tienes que estar dentro de un laboratorio"));
        jefe.teleportTo(6200.5, 64, 0.5);
        // The radius of 40 around x 6200 covers the member standing at 6203.5, 2.5; radiation is
        // then set to 0 for the raid.
        Arranque.comando(jefe, "/zona crear laboratorio laboratorio 40 Laboratorio F");
        Arranque.comando(jefe, "/zona radiacion laboratorio 0");
        m.teleportTo(6203.5, 64, 2.5);
        long antes = Economia.get().saldo(m.getUUID());
        int desde = Salida.LINEAS.size();
        assertTrue(dice(Arranque.comando(m, "/asalto iniciar"), "está asaltando Laboratorio Principal"));
        // A second start while a raid is running is refused.
        assertTrue(dice(Arranque.comando(m, "/asalto iniciar"), "Ya hay un asalto en curso"));
        // At most 300 rounds of 0.25 seconds, 75 seconds in all. Health is refilled each round so
        // that neither player dies before the boss falls.
        for (int s = 0; s < 300 && !dice(Arranque.de(m, desde), "tomó Laboratorio Principal"); s++) {
            for (Mob x : ArenaTest.conTag("welvatec_asalto")) x.hurt(m.damageSources().mobAttack(m), 5000f);
            m.setHealth(m.getMaxHealth());
            jefe.setHealth(jefe.getMaxHealth());
            Arranque.host().esperar(0.25);
        }
        List<String> l = Arranque.de(m, desde);
        assertTrue(dice(l, "tomó Laboratorio Principal (2 participantes)"));
        assertTrue(Economia.get().saldo(m.getUUID()) - antes >= 3000);
        // At least one of the laboratory loot items must be in the member's inventory.
        assertTrue(m.getInventory().items.stream().anyMatch(st -> st.is(Items.GOLDEN_APPLE) || st.is(Items.ENDER_PEARL)
                || st.is(Items.DIAMOND) || st.is(Items.GLASS_BOTTLE)), "botín de laboratorio");
        assertTrue(dice(Arranque.comando(m, "/asalto iniciar"), "ya hizo su asalto de hoy"));
        assertTrue(dice(Arranque.comando(jefe, "/asalto admin reiniciar FAS"), "puede volver a asaltar"));
        assertTrue(dice(Arranque.comando(jefe, "/asalto admin cancelar bunker"), "No hay asalto ahí"));
        assertTrue(dice(Arranque.comando(m, "/asalto"), "Laboratorio Principal"));
    }
}
