package com.welvatec.g;

import static com.welvatec.Arranque.de;
import static com.welvatec.Arranque.host;
import static com.welvatec.Arranque.jugador;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welvatec.core.construccion.Construccion;
import com.welvatec.core.construccion.PiezaBloque;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import standin.Salida;

/** G17, G20, G21: the building plan, the hammer and raiding. */
class ObraTest {

    static List<BlockPos> piezas(int x, int z, int r) {
        List<BlockPos> l = new ArrayList<>();
        for (int i = -r; i <= r; i++)
            for (int k = -r; k <= r; k++)
                for (int y = 62; y <= 68; y++) {
                    BlockPos p = new BlockPos(x + i, y, z + k);
                    if (host().mundo.getBlockState(p).is(Construccion.PIEZA.get())) l.add(p);
                }
        return l;
    }

    static int nivel(BlockPos p) { return host().mundo.getBlockState(p).getValue(PiezaBloque.NIVEL); }

    @Test
    void g17g20_planoColocaCimientoYMartilloLoMejoraYDemuele() throws Exception {
        ServerPlayer iris = jugador("G_Iris", false);
        host().usar("G_Iris");
        CampamentoTest.suelo(iris, 7600, 7000, 8);
        BlockPos suelo = new BlockPos(7600, 63, 7003);

        // shift + use in the air cycles the piece; nine rounds bring it back to the foundation
        Mano.tener(iris, new ItemStack(Construccion.PLANO.get()));
        iris.setShiftKeyDown(true);
        int desde = Salida.LINEAS.size();
        Mano.aire(iris);
        assertTrue(de(iris, desde).stream().anyMatch(l -> l.contains("Plano: Cimiento triangular")), de(iris, desde).toString());
        for (int i = 0; i < 13; i++) Mano.aire(iris);
        iris.setShiftKeyDown(false);

        // G18: in the air (the client's half of the click) the radial picker opens; the piece below the centre is picked
        var mc = net.minecraft.client.Minecraft.getInstance();
        Mano.aire(iris);
        var menu = mc.screen;
        assertTrue(menu instanceof com.welvatec.core.cliente.MenuPlano, String.valueOf(menu));
        host().clic(menu.width / 2.0, menu.height / 2.0 + 60);
        assertEquals(7, com.welvatec.core.construccion.PlanoItem.tipo(iris.getMainHandItem()));
        assertTrue(mc.screen == null);
        com.welvatec.core.construccion.PlanoItem.fijarTipo(iris.getMainHandItem(), 0);

        // two sticks are not enough for a 9-block foundation
        iris.getInventory().setItem(5, new ItemStack(Items.STICK, 2));
        desde = Salida.LINEAS.size();
        Mano.bloque(iris, suelo);
        assertTrue(de(iris, desde).stream().anyMatch(l -> l.contains("Te faltan 7")), de(iris, desde).toString());
        assertTrue(piezas(7600, 7003, 4).isEmpty());

        iris.getInventory().setItem(6, new ItemStack(Items.STICK, 20));
        desde = Salida.LINEAS.size();
        Mano.bloque(iris, suelo);
        assertTrue(de(iris, desde).stream().anyMatch(l -> l.contains("Cimiento de paja colocada")), de(iris, desde).toString());
        List<BlockPos> bl = piezas(7600, 7003, 4);
        assertEquals(9, bl.size());
        assertEquals(13, CampamentoTest.cuenta(iris, Items.STICK));

        // the hammer: straw → wood for 2 planks a block
        Mano.tener(iris, new ItemStack(Construccion.MARTILLO.get()));
        iris.getInventory().setItem(7, new ItemStack(Blocks.OAK_PLANKS.asItem(), 30));
        desde = Salida.LINEAS.size();
        Mano.bloque(iris, bl.getFirst());
        assertTrue(de(iris, desde).stream().anyMatch(l -> l.contains("mejorada a Madera")), de(iris, desde).toString());
        assertEquals(1, nivel(bl.getFirst()));
        assertEquals(12, CampamentoTest.cuenta(iris, Blocks.OAK_PLANKS.asItem()));
        // stone is out of reach with no cobblestone
        desde = Salida.LINEAS.size();
        Mano.bloque(iris, bl.getFirst());
        assertTrue(de(iris, desde).stream().anyMatch(l -> l.contains("Te faltan 18")), de(iris, desde).toString());

        // G21: a stranger's bare hand can't hurt wood; a pickaxe can, and then the owner can't repair it at once
        ServerPlayer juan = jugador("G_Juan", false);
        juan.teleportTo(7602.5, 64, 7001.5);
        desde = Salida.LINEAS.size();
        Mano.golpe(juan, bl.getFirst());
        assertTrue(de(juan, desde).stream().anyMatch(l -> l.contains("Necesitas un pico")), de(juan, desde).toString());
        host().ticks(10);
        Mano.tener(juan, new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("iron_pickaxe"))));
        desde = Salida.LINEAS.size();
        Mano.golpe(juan, bl.getFirst());
        assertTrue(de(juan, desde).stream().anyMatch(l -> l.contains("Cimiento de Madera · 2494/2500")), de(juan, desde).toString());
        desde = Salida.LINEAS.size();
        Mano.bloque(iris, bl.getFirst());
        assertTrue(de(iris, desde).stream().anyMatch(l -> l.contains("La atacaron hace poco")), de(iris, desde).toString());
        // shift + hammer: the owner demolishes it
        iris.setShiftKeyDown(true);
        Mano.bloque(iris, bl.getFirst());
        iris.setShiftKeyDown(false);
        assertTrue(piezas(7600, 7003, 4).isEmpty());
        assertTrue(host().mundo.getBlockState(suelo).is(Blocks.STONE));
    }

    @Test
    void g24_sacoDeDormirComoPuntoDeReaparicion() throws Exception {
        ServerPlayer kim = jugador("G_Kim", false);
        host().usar("G_Kim");
        CampamentoTest.suelo(kim, 7700, 7000, 4);
        assertTrue(Arranque_comando(kim, "/saco").stream().anyMatch(l -> l.contains("No tienes sacos de dormir")));
        Mano.tener(kim, new ItemStack(Construccion.SACO_ITEM.get(), 2));
        Mano.bloque(kim, new BlockPos(7701, 63, 7001));
        assertTrue(host().mundo.getBlockState(new BlockPos(7701, 64, 7001)).is(Construccion.SACO.get()));
        List<String> l = Arranque_comando(kim, "/saco lista");
        assertTrue(l.stream().anyMatch(x -> x.contains("Tus sacos (1/10)")), l.toString());
        assertTrue(l.stream().anyMatch(x -> x.contains("Saco 1 · 7701 64 7001")), l.toString());
        // too early: only right after a respawn
        int desde = Salida.LINEAS.size();
        Arranque_comando(kim, "/saco usar 1");
        assertTrue(de(kim, desde).stream().anyMatch(x -> x.contains("justo después de reaparecer")));
        desde = Salida.LINEAS.size();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(kim, false));
        assertTrue(de(kim, desde).stream().anyMatch(x -> x.contains("Saco 1") && x.contains("listo en 0:5")), de(kim, desde).toString());
        desde = Salida.LINEAS.size();
        Arranque_comando(kim, "/saco usar 1");
        assertTrue(de(kim, desde).stream().anyMatch(x -> x.contains("todavía no está listo")), de(kim, desde).toString());
        // breaking it gives the bag back
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(
                host().mundo, new BlockPos(7701, 64, 7001), host().mundo.getBlockState(new BlockPos(7701, 64, 7001)), kim));
        host().mundo.destroyBlock(new BlockPos(7701, 64, 7001), false);
        assertTrue(Arranque_comando(kim, "/saco").stream().anyMatch(x -> x.contains("No tienes sacos de dormir")));
        assertEquals(2, CampamentoTest.cuenta(kim, Construccion.SACO_ITEM.get()));
    }

    @Test
    void g23_puertaDePiezaSoloParaSuDueno() throws Exception {
        ServerPlayer pia = jugador("G_Pia", false);
        host().usar("G_Pia");
        CampamentoTest.suelo(pia, 7650, 7050, 4);
        ItemStack plano = new ItemStack(Construccion.PLANO.get());
        com.welvatec.core.construccion.PlanoItem.fijarTipo(plano, 11);
        Mano.tener(pia, plano);
        pia.getInventory().setItem(5, new ItemStack(Items.STICK, 10));
        int desde = Salida.LINEAS.size();
        Mano.bloque(pia, new BlockPos(7650, 63, 7052));
        assertTrue(de(pia, desde).stream().anyMatch(l -> l.contains("de paja colocada")), de(pia, desde).toString());
        BlockPos puerta = null;
        for (BlockPos b : BlockPos.betweenClosed(new BlockPos(7646, 64, 7046), new BlockPos(7654, 66, 7054)))
            if (host().mundo.getBlockState(b).is(Construccion.PUERTA.get())) { puerta = b.immutable(); break; }
        assertTrue(puerta != null);
        var OPEN = net.minecraft.world.level.block.DoorBlock.OPEN;
        Mano.tener(pia, ItemStack.EMPTY);
        Mano.bloque(pia, puerta);
        assertTrue(host().mundo.getBlockState(puerta).getValue(OPEN));
        ServerPlayer quim = jugador("G_Quim", false);
        quim.teleportTo(7651.5, 64, 7049.5);
        desde = Salida.LINEAS.size();
        Mano.bloque(quim, puerta);
        assertTrue(de(quim, desde).stream().anyMatch(l -> l.contains("Cerrada: solo la abre su dueño")), de(quim, desde).toString());
        assertTrue(host().mundo.getBlockState(puerta).getValue(OPEN));
        Mano.bloque(pia, puerta);
        assertTrue(!host().mundo.getBlockState(puerta).getValue(OPEN));
    }

    @Test
    void g25_deNocheElZombiTrabadoGolpeaLaPieza() throws Exception {
        ServerPlayer sol = jugador("G_Sol", false);
        host().usar("G_Sol");
        CampamentoTest.suelo(sol, 8100, 7000, 6);
        Mano.tener(sol, new ItemStack(Construccion.PLANO.get()));
        sol.getInventory().setItem(5, new ItemStack(Items.STICK, 9));
        Mano.bloque(sol, new BlockPos(8100, 63, 7003));
        assertEquals(9, piezas(8100, 7003, 3).size());
        // the zombie is stuck against the foundation's side (x 8102), Sol beyond it
        var m = host().mundo;
        var z = new net.minecraft.world.entity.monster.Zombie(net.minecraft.world.entity.EntityType.ZOMBIE, m);
        BlockPos borde = piezas(8100, 7003, 3).stream().max(java.util.Comparator.comparingInt(BlockPos::getX)).orElseThrow();
        z.setPos(borde.getX() + 1.5, borde.getY(), borde.getZ() + 0.5);
        m.addFreshEntity(z);
        z.setNoAi(true);
        z.setTarget(sol);
        sol.teleportTo(borde.getX() - 4.5, borde.getY(), borde.getZ() + 0.5);
        long dia = m.getDayTime();
        int desde = Salida.LINEAS.size();
        try {
            m.setDayTime(1000);
            host().ticks(60);
            assertTrue(de(sol, desde).stream().noneMatch(l -> l.contains("Están atacando tu cimiento")));
            m.setDayTime(18000);
            com.welvatec.Arranque.hastaQue(() -> de(sol, desde).stream().anyMatch(l -> l.contains("Están atacando tu cimiento")));
        } finally {
            m.setDayTime(dia);
            z.discard();
        }
    }

    static List<String> Arranque_comando(ServerPlayer p, String c) { return com.welvatec.Arranque.comando(p, c); }
}
