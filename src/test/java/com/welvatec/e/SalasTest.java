/*
 * Covers several zone kinds on the shared host, each test with its own zone near x 5000 at a
 * different z, deleted in finally. A laboratory zone gives radiation, and gas masks from another
 * mod reduce it. The AFK zone has a travel command and pays into the bank up to a daily cap. Trade
 * adverts work only inside the trade zone and have a cooldown. ZonasAPI answers level and type
 * queries, and a zombie hotspot fills only when the player is some distance away. The masks are
 * registered at run time under the other mod's ids so the laboratory check can recognise them.
 */
package com.welvatec.e;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvatec.Arranque;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.zonas.ZonasAPI;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Salida;

/** E5 radiation and masks, E6 AFK room and travel, E7 trade adverts, E11 ZonasAPI, E12 zombie hotspots. */
class SalasTest {
    @Test
    void laRadiacionDanaSegunLaMascara() {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("E_Radiologo", true);
        ServerPlayer p = Arranque.jugador("E_Expuesto", false);
        Lugar.suelo(5000, 6000, 2);
        op.teleportTo(5000.5, 64, 6000.5);
        Arranque.comando(op, "/zona crear e_lab laboratorio 15 Lab Cinco");
        try {
            Lugar.ir(p, 5000.5, 6000.5);
            h.ticks(20);
            // Amplifier 1 is poison level 2, the radiation level without any mask.
            assertEquals(1, p.getEffect(MobEffects.POISON).getAmplifier(), "radiation 2 without a mask");
            assertNotNull(p.getEffect(MobEffects.CONFUSION));
            // another mod's masks: any gas mask is level 1, CM7M level 2
            Item simple = BuiltInRegistries.ITEM.register(ResourceLocation.parse("marbledsarsenal:gas_mask"), new Item(new Item.Properties()));
            Item cm7m = BuiltInRegistries.ITEM.register(ResourceLocation.parse("marbledsarsenal:cm7m_gas_mask"), new Item(new Item.Properties()));
            // Effects are cleared so any poison found afterwards comes from the following ticks.
            p.removeAllEffects();
            p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(simple));
            h.ticks(40);
            assertNotNull(p.getEffect(MobEffects.POISON), "a plain mask is not enough for level 2");
            p.removeAllEffects();
            p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(cm7m));
            h.ticks(40);
            assertNull(p.getEffect(MobEffects.POISON));
            assertTrue(ZonasAPI.esLaboratorio(5000, 6000) && ZonasAPI.esPeligro(5000, 6000));
        } finally {
            // The mask is taken off even when an assertion fails.
            p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            Arranque.comando(op, "/zona borrar e_lab");
        }
    }

    @Test
    void laSalaAfkPagaYSeViajaALasSalas() {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("E_Conserje", true);
        Lugar.suelo(5000, 6200, 2);
        assertTrue(dice(Arranque.comando(op, "/comercio"), "Todavía no hay la zona de comercio."));
        // The zone is created at y 70; /zonaafk later puts the op back at x 5000.5, y 70.
        op.teleportTo(5000.5, 70, 6200.5);
        Arranque.comando(op, "/zona crear e_afk afk 6 Sala de Espera");
        try {
            op.teleportTo(0.5, 64, 0.5);
            Arranque.comando(op, "/zonaafk");
            h.ticks(2);
            assertEquals(5000.5, op.getX());
            assertEquals(70.0, op.getY());
            // the 600th second in the room pays $40 into the bank
            op.getPersistentData().putLong("welvatec_afk_dia", Economia.hoy());
            op.getPersistentData().putInt("welvatec_afk_seg", 598);
            long antes = Economia.get().saldo(op.getUUID());
            int desde = Salida.LINEAS.size();
            h.ticks(40);
            assertEquals(antes + 40, Economia.get().saldo(op.getUUID()));
            assertTrue(dice(Arranque.de(op, desde), "Zona AFK: +$40 al banco."));
            // past the day's three hours nothing more is paid
            op.getPersistentData().putInt("welvatec_afk_seg", 180 * 60);
            h.ticks(1200);
            assertEquals(antes + 40, Economia.get().saldo(op.getUUID()));
        } finally {
            Arranque.comando(op, "/zona borrar e_afk");
        }
    }

    @Test
    void losAnunciosSoloDesdeLaZonaDeComercioYCadaDosMinutos() {
        ServerPlayer op = Arranque.jugador("E_Tendero", true);
        ServerPlayer otro = Arranque.jugador("E_Cliente", false);
        Lugar.suelo(5000, 6400, 2);
        // Before any trade zone exists, the advert is refused.
        assertTrue(dice(Arranque.comando(op, "/vendo pan"), "Solo puedes anunciar dentro de la zona de comercio"));
        op.teleportTo(5000.5, 64, 6400.5);
        Arranque.comando(op, "/zona crear e_feria comercio 8 Feria");
        try {
            int desde = Salida.LINEAS.size();
            Arranque.comando(op, "/vendo pan y agua a buen precio");
            // The other player sees the advert with two spaces before the command hint.
            assertTrue(dice(Arranque.de(otro, desde), "E_Tendero » pan y agua a buen precio  [/comercio]"));
            // A second advert right away is refused by the cooldown.
            assertTrue(dice(Arranque.comando(op, "/vendo otra vez"), "para anunciar otra vez"));
        } finally {
            Arranque.comando(op, "/zona borrar e_feria");
        }
    }

    @Test
    void laApiYLosFocosDeZombis() {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("E_Cazador", true);
        // the red moon, if another test's ticks brought it, raises every level by one
        Arranque.comando(op, "/lunaroja parar");
        // outside the traced map everything is danger level 3, and a zombie type is always given
        assertTrue(ZonasAPI.esPeligro(5000, 6600));
        // Outside every mapped zone, the level is 3.
        assertEquals(3, ZonasAPI.nivel(5000, 6600));
        assertFalse(ZonasAPI.esCiudad(5000, 6600) || ZonasAPI.esSpawn(5000, 6600));
        assertTrue(ZonasAPI.zombiAzar(5000, 6600).contains(":"));
        Lugar.suelo(5000, 6600, 12);
        op.teleportTo(5000.5, 64, 6600.5);
        Arranque.comando(op, "/zona crear e_pueblo2 ciudad 30 Villa");
        assertTrue(ZonasAPI.esCiudad(5000, 6600));
        // Inside the city zone the level drops to 1.
        assertEquals(1, ZonasAPI.nivel(5000, 6600));
        // Searching from y 66 finds 64, the standing height just above the stone floor at 63.
        assertEquals(64, ZonasAPI.sueloCerca(5000, 66, 6600));
        Arranque.comando(op, "/zona borrar e_pueblo2");
        assertTrue(dice(Arranque.comando(op, "/zona foco quitar"), "No hay ningún foco a menos de 15 bloques."));
        assertTrue(dice(Arranque.comando(op, "/zona foco agregar 2"), "Foco de zombis nivel 2 agregado en 5000 64 6600"));
        assertTrue(dice(Arranque.comando(op, "/zona foco lista"), "Foco 5000 64 6600 · nivel 2 · a 0 bloques"));
        try {
            // too close: nothing; 30 blocks away: the hotspot fills up
            h.ticks(200);
            assertEquals(0, focos(h));
            op.teleportTo(5030.5, 64, 6600.5);
            // 1000 ticks (50 s) with the op 30 blocks away fill the hotspot with between 1 and 9
            // zombies.
            h.ticks(1000);
            int n = focos(h);
            assertTrue(n >= 1 && n <= 7 + 2, "hotspot level 2 fills up to 7 (+2 at night): " + n);
        } finally {
            op.teleportTo(5000.5, 64, 6600.5);
            assertTrue(dice(Arranque.comando(op, "/zona foco quitar"), "Foco quitado (5000 64 6600)."));
            // Zombies tagged by the hotspot are discarded so later entity scans on the host do not
            // count them.
            for (Entity e : h.mundo.getAllEntities()) if (e.getTags().contains("welvatec_foco")) e.discard();
        }
    }

    /**
     * Counts every entity tagged welvatec_foco, the hotspot's zombies.
     */
    private static int focos(Host h) {
        int n = 0;
        for (Entity e : h.mundo.getAllEntities()) if (e.getTags().contains("welvatec_foco")) n++;
        return n;
    }
}
