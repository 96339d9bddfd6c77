package com.welvatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvatec.core.clanes.Clanes;

import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import org.junit.jupiter.api.Test;
import standin.Host;

/** What the mods save comes back as they load it: a clan from the world's data, a player's home and inventory from his file. */
class PersistenciaTest {
    @Test
    void elClanLaCasaYElInventarioVuelvenAlCargar() throws Exception {
        Host h = Arranque.host();
        ServerPlayer p = Arranque.jugador("P_Ana", true);
        Arranque.comando(p, "/clan crear PER Los Persistentes");
        Arranque.comando(p, "/sethome base");
        p.getInventory().add(new ItemStack(Items.DIAMOND, 3));
        h.salir("P_Ana");
        h.server.saveEverything();
        // a new storage on the same folder reads the clans back through the mod's own loader
        var f = Clanes.class.getDeclaredField("FABRICA");
        f.setAccessible(true);
        @SuppressWarnings("unchecked") var fabrica = (SavedData.Factory<Clanes>) f.get(null);
        Path datos = h.server.getServerDirectory().resolve("world").resolve("data");
        Clanes leidos = new DimensionDataStorage(datos).computeIfAbsent(fabrica, "clubzcore_clanes");
        assertTrue(leidos.save(new CompoundTag(), RegistryAccess.BUILT_IN).toString().contains("Los Persistentes"));
        // the same name logging in again gets its file back
        ServerPlayer q = h.entrar("P_Ana", true);
        assertNotSame(p, q);
        assertEquals(3, q.getInventory().items.stream().filter(s -> s.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum());
        assertTrue(Arranque.dice(Arranque.comando(q, "/homes"), "[base]"));
    }
}
