/*
 * Drives the mission system end to end on a shared host from `Arranque.host()`, with named players
 * it creates and logs out again. Progress is fed by inventory contents, crafting, kills, visits,
 * block breaks and direct counter calls, and is claimed through the terminal screen or
 * `Red.Accion` packets. A mission chapter is written as JSON under `CFG` and then reloaded, and a
 * separate test checks that stages block placing blocks. Before an action whose chat output is
 * asserted, the size of `standin.Salida.LINEAS` is saved as `d` and passed with the player to
 * `Arranque.de`, so only later messages are checked.
 */
package com.welvatec.c;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.welvatec.Arranque;
import com.welvatec.core.cliente.PantallaTerminal;
import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.red.Red;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** C3, C4, C5, C10: missions from the JSON chapters, their claim from the Misiones tab, the focus, and stages. */
class MisionesTest {
    /**
     * Config folder whose `misiones` subfolder holds the chapter JSON files; the second test
     * writes and deletes one there.
     */
    private static final Path CFG = FMLPaths.CONFIGDIR.get().resolve("clubzcore");

    /**
     * Covers the first chapter: having items, crafting a table, killing ten zombies, each claimed
     * for its reward.
     */
    @Test
    void c3c4c10ObtenerCraftearMatarYCobrarConClic() throws Exception {
        var h = Arranque.host();
        ServerPlayer p = Arranque.jugador("C_Mia", false);
        // two kinds of log of the game's #minecraft:logs tag (absent from the stand-in's item list)
        Item roble = new Item(new Item.Properties()), abedul = new Item(new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace("c_oak_log"), roble);
        BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace("c_birch_log"), abedul);
        // Both logs join the `logs` tag, giving 16 logs in all, which the first mission is
        // expected to count as done.
        BuiltInRegistries.ITEM.addToTag(ResourceLocation.withDefaultNamespace("logs"), roble, abedul);
        p.getInventory().add(new ItemStack(roble, 10));
        p.getInventory().add(new ItemStack(abedul, 6));
        int d = standin.Salida.LINEAS.size();
        // The server ticks before the assertion, because the "mission ready" message comes from
        // the tick-driven check, not from the inventory add.
        h.ticks(41);
        assertTrue(Arranque.de(p, d).toString().contains("Misión lista: Primer paso"), Arranque.de(p, d).toString());
        // Opens the terminal with its key binding so the `MISIONES` tab can be clicked.
        h.tecla("key.clubzcore.terminal");
        Pantalla.clic("MISIONES");
        Pantalla.captura("c10_misiones");
        assertTrue(Pantalla.texto().contains("¡COBRAR!"));
        // New mark so the claim's messages are read apart from the earlier "ready" line.
        d = standin.Salida.LINEAS.size();
        Pantalla.clic("COBRAR PREMIO");
        // The claim must leave the terminal screen open, so later screen reads still see the
        // mission list.
        PantallaTerminal t = assertInstanceOf(PantallaTerminal.class, Minecraft.getInstance().screen);
        Pantalla.captura("c4_cobrada");
        String lineas = Arranque.de(p, d).toString();
        assertTrue(lineas.contains("¡Misión cumplida! Primer paso") && lineas.contains("Nueva misión: Manos a la obra"), lineas);
        // `>=` rather than `==`, since the reward adds to whatever bread the player already had.
        assertTrue(p.getInventory().countItem(Items.BREAD) >= 3);
        assertTrue(Adjuntos.de(p).reclamadas.contains("c1_primer_paso"));
        // the focus of the claimed mission passes to the next pending one of its chapter
        String texto = Pantalla.texto();
        assertTrue(texto.contains("Craftea una mesa") && texto.contains("EN CURSO"), texto);
        // a claim before its mission is done is refused (the screen has no button for it)
        PacketDistributor.sendToServer(new Red.Accion("reclamar:c1_mesa"));
        // Sent straight as a packet because the screen shows no claim button for an unfinished
        // mission; the refusal text is read from the screen.
        assertTrue(Pantalla.texto().contains("Todavía no terminas esa misión"), Pantalla.texto());
        // crafting and killing feed the next missions
        ResourceLocation mesa = ResourceLocation.withDefaultNamespace("crafting_table");
        // Registers the item only if the key is missing, so the test runs whether or not the
        // registry already has a crafting table.
        if (!BuiltInRegistries.ITEM.containsKey(mesa)) BuiltInRegistries.ITEM.register(mesa, new Item(new Item.Properties()));
        // Posting the crafted event stands in for a real craft and is what feeds the `c1_mesa`
        // progress.
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, new ItemStack(BuiltInRegistries.ITEM.get(mesa))));
        PacketDistributor.sendToServer(new Red.Accion("reclamar:c1_mesa"));
        assertTrue(p.getInventory().countItem(Items.IRON_NUGGET) >= 8);
        for (int i = 0; i < 10; i++) {
            // Each zombie is only created, never added to the world; its death event, blamed on
            // the player, is what counts toward `c1_cazador`.
            var z = EntityType.ZOMBIE.create(h.mundo);
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(z, p.damageSources().mobAttack(p)));
        }
        long antes = com.welvatec.core.economia.Economia.get().saldo(p.getUUID());
        PacketDistributor.sendToServer(new Red.Accion("reclamar:c1_cazador"));
        // An exact rise of 60 shows this reward is paid as money through the economy, not as
        // items.
        assertEquals(antes + 60, com.welvatec.core.economia.Economia.get().saldo(p.getUUID()), "reward command eco addmoney");
        // Closes the screen so the next test does not start with the terminal still open.
        Minecraft.getInstance().setScreen(null);
        h.salir("C_Mia");
    }

    /**
     * Covers a chapter added at runtime: focusing it without accents, visit, mine, daily reset,
     * stage requirement and a claim after removal.
     */
    @Test
    void c6c10CapituloNuevoRecargadoFocoSinTildesYVisitar() throws Exception {
        var h = Arranque.host();
        // The chapter has four missions. `c9_picar` requires `c9_llegar`, `c9_reparar` is daily
        // and `c9_charla` requires the stage `ie`.
        Files.writeString(CFG.resolve("misiones/09_c_tuneles.json"), """
                {"capitulo": "Capítulo 9 · Túneles C", "misiones": [
                  {"id": "c9_llegar", "titulo": "Bajo tierra", "descripcion": "Llega a la boca del túnel.",
                   "tipo": "visitar", "objetivo": "9100 9100 4", "premio": {"items": ["minecraft:torch 5"], "texto": "5 antorchas"}},
                  {"id": "c9_picar", "titulo": "Picar piedra", "descripcion": "Rompe 3 piedras.",
                   "tipo": "minar", "objetivo": "minecraft:stone", "cantidad": 3, "requiere": ["c9_llegar"]},
                  {"id": "c9_reparar", "titulo": "Arreglos del día", "descripcion": "Repara 2 cosas.", "diaria": true,
                   "tipo": "reparar", "cantidad": 2, "premio": {"items": ["minecraft:bread 1"]}},
                  {"id": "c9_charla", "titulo": "Consulta", "descripcion": "Habla con el médico.",
                   "tipo": "hablar", "objetivo": "medico", "requiere": ["etapa:ie"]}
                ]}""");
        ServerPlayer op = Arranque.jugador("C_Cartografa", true);
        // Only an operator can reload; the reply must confirm it so the new chapter is live before
        // the player joins.
        assertTrue(Arranque.comando(op, "/terminalz recargar").toString().contains("recargadas"));
        Minecraft.getInstance().setScreen(null);
        ServerPlayer p = Arranque.jugador("C_Tunel", false);
        Arranque.comando(p, "/misiones tuneles");        // the chapter is written with accents, the focus without
        Pantalla.captura("c10_foco");
        String t = Pantalla.texto();
        // The chapter is expected as "9 · TÚNELES C" in capitals, without its "Capítulo" word.
        assertTrue(t.contains("- 9 · TÚNELES C") && t.contains("Llega a la boca del túnel."), t);
        // One block off in x and z from the 9100 9100 of the visit goal, so the next ticks mark
        // `c9_llegar` ready.
        p.teleportTo(9101, 64, 9101);
        int d = standin.Salida.LINEAS.size();
        h.ticks(41);
        assertTrue(Arranque.de(p, d).toString().contains("Misión lista: Bajo tierra"));
        // Opens the screen focused on that one mission so its `COBRAR PREMIO` button can be
        // clicked.
        Arranque.comando(p, "/misiones c9_llegar");
        Pantalla.clic("COBRAR PREMIO");
        assertTrue(p.getInventory().countItem(Items.TORCH) >= 5);
        BlockPos pos = new BlockPos(9100, 60, 9100);
        for (int i = 0; i < 3; i++)
            NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(h.mundo, pos, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), p));
        Arranque.comando(p, "/misiones c9_picar");
        assertTrue(Pantalla.texto().contains("COBRAR PREMIO"), Pantalla.texto());
        // a daily counter fed by the trades, claimed, and open again on the next Lima day
        com.welvatec.core.misiones.Misiones.contar(p, "reparar", 2);
        PacketDistributor.sendToServer(new Red.Accion("reclamar:c9_reparar"));
        assertTrue(Adjuntos.de(p).reclamadas.contains("c9_reparar"));
        var datos = Adjuntos.de(p);
        // Moving the stored daily day back one makes the saved state look like it comes from the
        // day before.
        datos.diaDiarias -= 1;
        Adjuntos.guardar(p, datos);
        var m = com.welvatec.core.misiones.Misiones.estadoJson(p).toString();
        // Building the state JSON is what clears the old claim: the daily mission is still listed
        // but no longer counted as claimed.
        assertTrue(m.contains("\"id\":\"c9_reparar\"") && !Adjuntos.de(p).reclamadas.contains("c9_reparar"), m);
        // a stage requirement keeps a talk mission blocked until the stage is given
        com.welvatec.core.misiones.Misiones.hablar(p, "medico");
        // Talking before the stage is given adds nothing: progress stays 0 of 1 and the state is
        // `BLOQUEADA`.
        assertTrue(com.welvatec.core.misiones.Misiones.estadoJson(p).toString().contains("\"id\":\"c9_charla\",\"titulo\":\"Consulta\",\"descripcion\":\"Habla con el médico.\",\"lore\":\"\",\"icono\":\"minecraft:paper\",\"progreso\":0,\"cantidad\":1,\"estado\":\"BLOQUEADA\""),
                com.welvatec.core.misiones.Misiones.estadoJson(p).toString());
        // Once the operator grants `ie`, the same talk counts and the claim below succeeds.
        Arranque.comando(op, "/etapa dar C_Tunel ie");
        com.welvatec.core.misiones.Misiones.hablar(p, "medico");
        PacketDistributor.sendToServer(new Red.Accion("reclamar:c9_charla"));
        assertTrue(Adjuntos.de(p).reclamadas.contains("c9_charla"));
        // Deleting the file and reloading removes the whole chapter while `c9_picar` is still
        // unclaimed.
        Files.delete(CFG.resolve("misiones/09_c_tuneles.json"));
        Arranque.comando(op, "/terminalz recargar");
        // a claim of a mission that no longer exists
        PacketDistributor.sendToServer(new Red.Accion("reclamar:c9_picar"));
        // That claim is refused because the mission is unknown, not because it is unfinished.
        assertTrue(Pantalla.texto().contains("Esa misión ya no existe"), Pantalla.texto());
        Minecraft.getInstance().setScreen(null);
        h.salir("C_Tunel");
        h.salir("C_Cartografa");
    }

    /**
     * Checks that a block in the `oritech` namespace cannot be placed until that stage is granted,
     * and is blocked again after it is taken away.
     */
    @Test
    void c5EtapasBloqueanColocarHastaDarlas() {
        var h = Arranque.host();
        Block maquina = BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("oritech", "maquina_c"),
                new Block(BlockBehaviour.Properties.of()));
        ServerPlayer p = Arranque.jugador("C_Etapa", false);
        ServerPlayer op = Arranque.jugador("C_Maestra", true);
        BlockPos pos = new BlockPos(9200, 64, 9200);
        // A cancelled place event is how the block is refused; no block is actually set in the
        // world.
        var e = NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(h.mundo, pos, maquina.defaultBlockState(), p));
        assertTrue(e.isCanceled(), "blocked without the stage");
        String l = Arranque.comando(p, "/etapa").toString();
        assertTrue(l.contains("Oritech: bloqueado"), l);
        // A non-operator using `dar` gets a command parse error, so stages can only be granted by
        // an operator.
        l = Arranque.comando(p, "/etapa dar C_Etapa oritech").toString();
        assertTrue(l.contains("Unknown or incomplete") || l.contains("Incorrect argument"), l);
        int d = standin.Salida.LINEAS.size();
        Arranque.comando(op, "/etapa dar C_Etapa oritech");
        // The unlock message goes to the target player, read from the mark taken before the
        // operator's command.
        assertTrue(Arranque.de(p, d).toString().contains("¡Desbloqueaste Oritech!"));
        assertFalse(NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(h.mundo, pos, maquina.defaultBlockState(), p)).isCanceled());
        assertTrue(Arranque.comando(p, "/etapa").toString().contains("Oritech: desbloqueado"));
        // Removing the stage brings the block back, so the check is made on each placement, not
        // once.
        Arranque.comando(op, "/etapa quitar C_Etapa oritech");
        assertTrue(NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(h.mundo, pos, maquina.defaultBlockState(), p)).isCanceled());
        h.salir("C_Etapa");
        h.salir("C_Maestra");
    }
}
