/*
 * Drives the hub features end to end through a running Host. Each test takes the shared host from
 * Arranque, creates operator and ordinary players, and issues chat commands with Arranque.comando,
 * checking the reply lines with dice. It then inspects world entities, player state, or private
 * static fields reached by reflection. Time-dependent behaviour, such as the table refresh, NPC
 * tagging and parkour detection, is advanced with h.ticks. The hub objects are placed around x and
 * z 9000 to 9400, so the entity scans and the 5-block lookups of one test meet only that test's
 * objects.
 */
package com.welvatec.i;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvatec.Arranque;
import com.welvatec.core.hub.Hub;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.Host;

/** I1–I5: hub signs and tables, hub NPCs and their voices, surface/bunker, parkour. */
class HubTest {

    /**
     * Scans every entity in the host world and returns the first text display that carries the
     * tag, or null if none does. With several tagged displays, the result depends on iteration
     * order.
     */
    private static Display.TextDisplay letrero(Host h, String tag) {
        for (var en : h.mundo.getAllEntities())
            if (en instanceof Display.TextDisplay d && d.getTags().contains(tag)) return d;
        return null;
    }

    /**
     * Reads the display's text by serialising it to NBT and taking the "text" key. The result is
     * therefore the stored component JSON, not plain text, which is why later checks look for
     * escaped sequences.
     */
    private static String texto(Display.TextDisplay d) {
        CompoundTag t = new CompoundTag();
        d.saveWithoutId(t);
        return t.getString("text");
    }

    @Test
    void i1TablasYLetreros() {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("I_Letras", true);
        ServerPlayer pk = Arranque.jugador("I_Pistolero", false);
        // The operator stands where the table will be placed. The other player's kill stat is set
        // directly to 7 so the pvp table has a known entry.
        op.teleportTo(h.mundo, 9000.5, 64, 9000.5, 0, 0);
        pk.getStats().setValue(pk, Stats.CUSTOM.get(Stats.PLAYER_KILLS), 7);
        // An unknown table name is refused, and the reply lists the valid names.
        assertTrue(dice(Arranque.comando(op, "/hub tabla nada"), "Tablas: zombis, pvp, ricos, horas"));
        assertTrue(dice(Arranque.comando(op, "/hub tabla pvp"), "Tabla pvp puesta"));
        Display.TextDisplay d = letrero(h, "tabla_pvp");
        assertNotNull(d);
        assertTrue(texto(d).contains("I_Pistolero") && texto(d).contains("7"), texto(d));
        // the minute refresh rewrites the table from the live stats
        pk.getStats().setValue(pk, Stats.CUSTOM.get(Stats.PLAYER_KILLS), 9);
        // Counts the ticks until the tick count modulo 1200 next equals 300. For example, at tick
        // 1250 (remainder 50), falta = 1450 % 1200 = 250, which reaches tick 1500. The extra tick
        // in the next line lets that tick run. At remainder exactly 300, falta is 0.
        int falta = (1200 + 300 - h.server.getTickCount() % 1200) % 1200;
        h.ticks(falta + 1);
        assertTrue(texto(d).contains("9"), texto(d));
        String json = String.join("", Arranque.comando(op, "/hub rankingjson"));
        // The name appears with its underscore escaped. The Java literal yields two backslashes,
        // which is one escaped backslash inside the JSON text.
        assertTrue(json.contains("Jugadores eliminados") && json.contains("I\\\\_Pistolero"), json);
        assertTrue(dice(Arranque.comando(op, "/hub bienvenida"), "Cartel de bienvenida puesto"));
        op.teleportTo(h.mundo, 9020.5, 64, 9000.5, 0, 0);
        assertTrue(dice(Arranque.comando(op, "/hub texto Hola|mundo"), "Título puesto"));
        Display.TextDisplay t = letrero(h, "texto");
        // The bar splits the title into two lines, rendered in small capitals. The check looks for
        // a literal backslash followed by n, because texto returns serialised JSON.
        assertTrue(texto(t).contains("ʜᴏʟᴀ\\nᴍᴜɴᴅᴏ"), texto(t));
        assertTrue(dice(Arranque.comando(op, "/hub tamano 2"), "Tamaño 2.0"));
        Arranque.comando(op, "/hub subir 1");
        // The expected 66.2 combines the height at which the title was placed, for the operator at
        // y 64, with the one-block raise.
        assertEquals(66.2, t.getY(), 1e-6);
        op.teleportTo(h.mundo, 9023.5, 64, 9001.5, 0, 0);
        // The sign is 3 blocks away, within reach, so mover brings its X to the operator's 9023.5.
        assertTrue(dice(Arranque.comando(op, "/hub mover"), "Letrero movido aquí"));
        assertEquals(9023.5, t.getX(), 1e-6);
        assertTrue(dice(Arranque.comando(op, "/hub quitar"), "Quitado"));
        assertTrue(t.isRemoved());
        // Far from every hub object, quitar finds nothing within its 5-block reach.
        op.teleportTo(h.mundo, 9100.5, 64, 9100.5, 0, 0);
        assertTrue(dice(Arranque.comando(op, "/hub quitar"), "No hay nada del hub a 5 bloques"));
        // players without permission don't see /hub
        assertFalse(dice(Arranque.comando(pk, "/hub tabla pvp"), "puesta"));
    }

    /** The entity type Easy NPC's preset import gives (Easy NPC itself stays outside). */
    private static EntityType<Villager> tipoEasyNpc() {
        // Reuses the type if the id is already registered. Otherwise it registers a plain villager
        // type under that id, so the hub sees an entity with the expected type id.
        var id = ResourceLocation.fromNamespaceAndPath("easy_npc", "humanoid");
        if (BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            @SuppressWarnings("unchecked") var t = (EntityType<Villager>) BuiltInRegistries.ENTITY_TYPE.get(id);
            return t;
        }
        return BuiltInRegistries.ENTITY_TYPE.register(id,
                EntityType.Builder.<Villager>of(Villager::new, MobCategory.MISC).build("humanoid"));
    }

    @Test
    void i2i3NpcsDelHubYSusVoces() throws Exception {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("I_Npcs", true);
        // The operator faces yaw 90 here. The DJ spawned on this spot later ends up turned to the
        // same 90.
        op.teleportTo(h.mundo, 9200.5, 64, 9200.5, 90, 0);
        assertTrue(dice(Arranque.comando(op, "/hub npc nadie"), "vega, doctora"));
        assertTrue(dice(Arranque.comando(op, "/hub npc dj"), "DJ · canciones y fiestas (en la cabina de la discoteca) puesto"));
        // what Easy NPC's import would place there: the hub tags and turns it 5 ticks later
        Villager dj = tipoEasyNpc().create(h.mundo);
        dj.moveTo(9200.5, 64, 9200.5, 0, 0);
        dj.setCustomName(net.minecraft.network.chat.Component.literal("DJ Estática"));
        h.mundo.addFreshEntity(dj);
        // A vanilla villager with the same name, one block away, must stay unrecognised. This
        // shows the match depends on the entity type, not on the name alone.
        Villager otro = EntityType.VILLAGER.create(h.mundo);
        otro.moveTo(9201.5, 64, 9200.5, 0, 0);
        otro.setCustomName(net.minecraft.network.chat.Component.literal("DJ Estática"));
        h.mundo.addFreshEntity(otro);
        // Six ticks cover the 5-tick delay before tagging and turning.
        h.ticks(6);
        assertTrue(dj.getTags().contains("welvatec_hub"));
        assertEquals(90f, dj.getYRot(), 1e-3);
        assertEquals("dj", Hub.idNpc(dj));
        assertNull(Hub.idNpc(otro));
        // right click: the DJ's voice plays once, then waits ~6 s
        var f = Class.forName("com.welvatec.core.hub.VocesNpc").getDeclaredField("ESPERA");
        f.setAccessible(true);
        @SuppressWarnings("unchecked") Map<UUID, Long> espera = (Map<UUID, Long>) f.get(null);
        h.usarEntidad(op, otro);
        assertFalse(espera.containsKey(otro.getUUID()));
        h.usarEntidad(op, dj);
        // The wait is 120 ticks, about 6 s at 20 ticks per second. The equality holds only if
        // usarEntidad does not advance game time.
        assertEquals(h.mundo.getGameTime() + 120, espera.get(dj.getUUID()));
        // /hub actualizar without a radius refreshes the tables and leaves the NPCs
        assertTrue(dice(Arranque.comando(op, "/hub actualizar"), "Tablas actualizadas"));
        assertFalse(dj.isRemoved());
        // /hub actualizar <radio> puts each recognised NPC back from its preset
        Villager raro = tipoEasyNpc().create(h.mundo);
        raro.moveTo(9203.5, 64, 9200.5, 0, 0);
        raro.setCustomName(net.minecraft.network.chat.Component.literal("Fulano"));
        raro.addTag("welvatec_hub");
        h.mundo.addFreshEntity(raro);
        List<String> r = Arranque.comando(op, "/hub actualizar 10");
        assertTrue(dice(r, "1 NPC actualizados. Sin reconocer: fulano"), r.toString());
        assertTrue(dj.isRemoved() && !raro.isRemoved());
    }

    @Test
    void i4SuperficieYBunker() {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("I_Compuerta", true);
        ServerPlayer p = Arranque.jugador("I_Viajera", false);
        op.teleportTo(h.mundo, 9300.5, 70, 9300.5, 45, 0);
        // The closed-gate message is checked only when no superficie.json exists yet, because a
        // file left from an earlier run already sets the exit.
        var cfg = com.welvatec.core.rangos.Rangos.carpeta().resolve("superficie.json");
        if (!java.nio.file.Files.exists(cfg))
            assertTrue(dice(Arranque.comando(p, "/superficie"), "La compuerta todavía está cerrada"));
        assertTrue(dice(Arranque.comando(op, "/superficie fijar"), "Salida a la superficie fijada aquí"));
        assertFalse(dice(Arranque.comando(p, "/superficie fijar"), "fijada"));
        // Travel applies the stored position and yaw 45, and adds blindness.
        Arranque.comando(p, "/superficie");
        assertEquals(9300.5, p.getX(), 1e-6);
        assertEquals(45f, p.getYRot(), 1e-3);
        assertNotNull(p.getEffect(MobEffects.BLINDNESS));
        // The ordinary player's /bunker leaves X unchanged. The operator's /bunker lands on the
        // point -936.5, 205.5.
        Arranque.comando(p, "/bunker");
        assertEquals(9300.5, p.getX(), 1e-6);
        Arranque.comando(op, "/bunker");
        assertEquals(-936.5, op.getX(), 1e-6);
        assertEquals(205.5, op.getZ(), 1e-6);
    }

    @SuppressWarnings("unchecked")
    private static <T> T campo(String n) throws Exception {
        // Reads a static field of the Parkour class by reflection. The generic return type lets
        // each call site choose the expected type; a wrong choice fails only with a
        // ClassCastException where the value is used.
        var f = Class.forName("com.welvatec.core.hub.Parkour").getDeclaredField(n);
        f.setAccessible(true);
        return (T) f.get(null);
    }

    /** Walks in steps of at most 3 blocks, 4 ticks each, and lands on the block. */
    private static void pisar(Host h, ServerPlayer p, BlockPos b) {
        double x0 = p.getX(), y0 = p.getY(), z0 = p.getZ();
        double x1 = b.getX() + 0.5, y1 = b.getY() + 1, z1 = b.getZ() + 0.5;
        // The number of hops is the straight distance divided by 3, rounded up, plus one. For
        // example, a 7-block move gives ceil(7/3)+1 = 4 hops of 1.75 blocks.
        int n = (int) Math.ceil(Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) + (z1 - z0) * (z1 - z0)) / 3) + 1;
        for (int i = 1; i <= n; i++) {
            // Every hop except the last is one block above the straight line, so only the final
            // hop puts the feet on top of the target block.
            p.teleportTo(x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n + (i == n ? 0 : 1), z0 + (z1 - z0) * i / n);
            // Each teleport is followed by a small downward velocity, as if the player were
            // landing.
            p.setDeltaMovement(0, -0.1, 0);
            h.ticks(4);
        }
    }

    @Test
    void i5Parkour() throws Exception {
        Host h = Arranque.host();
        ServerPlayer op = Arranque.jugador("I_Pk", true);
        ServerPlayer p = Arranque.jugador("I_Saltarina", false);
        // cfg is null until a course has been built, and the refusal message is expected only in
        // that state.
        if (campo("cfg") == null)
            assertTrue(dice(Arranque.comando(p, "/parkour"), "Todavía no hay parkour"));
        assertTrue(dice(Arranque.comando(op, "/parkour construir 9400 80 9400 norte"), "Parkour construido"));
        assertTrue(dice(Arranque.comando(p, "/parkour"), "tu mejor tiempo: sin tiempo"));
        // Lets the build run for 70 ticks before the start, checkpoint and finish sets are read.
        h.ticks(70);
        Set<BlockPos> inicio = campo("INICIO"), meta = campo("META");
        List<BlockPos> check = campo("CHECK");
        BlockPos ini = inicio.iterator().next();
        assertEquals(80, ini.getY(), "the pad stands on the floor (y 79), one jump below the first platform (y 81)");
        p.teleportTo(h.mundo, ini.getX() + 0.5, ini.getY() + 1, ini.getZ() + 0.5, 0, 0);
        p.setDeltaMovement(0, -0.1, 0);
        long saldo = com.welvatec.core.economia.Economia.get().saldo(p.getUUID());
        // Records the current output length, so Arranque.de returns only the lines this player
        // receives afterwards.
        int desde = standin.Salida.LINEAS.size();
        // Standing on the start pad for 24 ticks starts the run, which is announced with the
        // stopwatch symbol.
        h.ticks(24);
        assertTrue(dice(Arranque.de(p, desde), "⏱"));
        for (BlockPos c : check) pisar(h, p, c);
        pisar(h, p, meta.iterator().next());
        // Finishing raises the balance and stores a best time in persistent data, so /parkour no
        // longer reports having no time.
        assertTrue(com.welvatec.core.economia.Economia.get().saldo(p.getUUID()) > saldo, Arranque.de(p, desde).toString());
        assertTrue(p.getPersistentData().contains("welvatec_pk_mejor"));
        assertFalse(dice(Arranque.comando(p, "/parkour"), "sin tiempo"));
        // an ender pearl is refused during a run
        pisar(h, p, ini);
        p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ENDER_PEARL));
        desde = standin.Salida.LINEAS.size();
        h.usarEnAire(p);
        assertTrue(dice(Arranque.de(p, desde), "Nada de perlas en el parkour"));
        Arranque.comando(p, "/parkour salir");
        assertTrue(dice(Arranque.de(p, desde), "Parkour cancelado: saliste"));
        // Leaving the run must leave the start pad blocks in place.
        assertTrue(h.mundo.getBlockState(ini).getBlock() != Blocks.AIR);
    }
}
