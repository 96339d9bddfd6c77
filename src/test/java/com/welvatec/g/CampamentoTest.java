/*
 * Tests the command post, its camp panel and hired workers. suelo lays a stone floor under a
 * player, gente finds hired workers near them, tiene and cuenta scan the inventory, and aviso
 * reads the panel's notice. contratar does a hire's steps in order: act as the player on the
 * client, build a floor, place the post, open its panel with an empty hand, add money, click hire.
 * The first test covers placement, the money check, ownership, the notebook, orders, calling a
 * worker, dismissal and the deposit. The second test backdates the stored wage date so days pass,
 * then checks a paid wage, a missed one and quitting.
 */
package com.welvatec.g;

import static com.welvatec.Arranque.comando;
import static com.welvatec.Arranque.de;
import static com.welvatec.Arranque.hastaQue;
import static com.welvatec.Arranque.host;
import static com.welvatec.Arranque.jugador;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.welvatec.core.campamento.Campamento;
import com.welvatec.core.campamento.Contratado;
import com.welvatec.core.cliente.PantallaCampamento;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import standin.Salida;

/** G1–G4: the command post, its camp panel, hiring, orders, dismissal and wages. */
class CampamentoTest {

    /** A stone floor at y=63 around (x, z), the player standing on it. */
    static void suelo(ServerPlayer p, int x, int z, int r) {
        // The floor spans 2r+1 blocks each way, 25×25 for r=12, and flag 3 sends each change to
        // clients.
        for (int i = -r; i <= r; i++)
            for (int k = -r; k <= r; k++)
                host().mundo.setBlock(new BlockPos(x + i, 63, z + k), Blocks.STONE.defaultBlockState(), 3);
        // The player stands at y=64, directly on the floor at y=63.
        p.teleportTo(x + 0.5, 64, z + 0.5);
    }

    static List<Contratado> gente(ServerPlayer p, int r) {
        // The box around the player's block grows by r in every direction, 6 in these tests.
        return p.level().getEntitiesOfClass(Contratado.class, new AABB(p.blockPosition()).inflate(r));
    }

    static boolean tiene(ServerPlayer p, net.minecraft.world.item.Item it) {
        // Scans every slot of the player's inventory container, armour and offhand included.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (p.getInventory().getItem(i).is(it)) return true;
        return false;
    }

    static int cuenta(ServerPlayer p, net.minecraft.world.item.Item it) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (p.getInventory().getItem(i).is(it)) n += p.getInventory().getItem(i).getCount();
        return n;
    }

    static String aviso() throws Exception {
        return Mano.pantalla("aviso").toString();
    }

    /** Places a post, opens the panel and hires one worker with money the admin gave. */
    static Contratado contratar(ServerPlayer admin, ServerPlayer p, int x, int z) throws Exception {
        // The client must act as this player before the panel clicks below go to the right screen.
        host().usar(p.getGameProfile().getName());
        suelo(p, x, z, 12);
        Mano.tener(p, new ItemStack(Campamento.PUESTO_ITEM.get()));
        // The post goes on top of the floor block at x+2, so it stands at y=64.
        Mano.bloque(p, new BlockPos(x + 2, 63, z));
        Mano.tener(p, ItemStack.EMPTY);
        Mano.bloque(p, new BlockPos(x + 2, 64, z));
        comando(admin, "/eco addmoney " + p.getGameProfile().getName() + " 10000");
        Mano.clicAccion("camp:contratar");
        // getFirst throws if nobody was hired, failing the calling test.
        return gente(p, 6).getFirst();
    }

    @Test
    void g1g2_puestoPanelContratarOrdenesDespedir() throws Exception {
        ServerPlayer admin = jugador("G_Admin", true);
        ServerPlayer ana = jugador("G_Ana", false);
        host().usar("G_Ana");
        suelo(ana, 7000, 7000, 12);
        BlockPos puesto = new BlockPos(7002, 64, 7000);
        int desde = Salida.LINEAS.size();
        Mano.tener(ana, new ItemStack(Campamento.PUESTO_ITEM.get()));
        Mano.bloque(ana, puesto.below());
        assertTrue(host().mundo.getBlockState(puesto).is(Campamento.PUESTO.get()));
        assertTrue(de(ana, desde).stream().anyMatch(l -> l.contains("Puesto de mando listo")), de(ana, desde).toString());

        Mano.tener(ana, ItemStack.EMPTY);
        Mano.bloque(ana, puesto);
        assertInstanceOf(PantallaCampamento.class, Minecraft.getInstance().screen);
        // no money yet: the panel says so and nobody is hired
        Mano.clicAccion("camp:contratar");
        // Without money, hiring is refused with a notice starting "!" that asks for $2500.
        assertTrue(aviso().startsWith("!Necesitas $2500"), aviso());
        assertTrue(gente(ana, 6).isEmpty());

        comando(admin, "/eco addmoney G_Ana 10000");
        Mano.clicAccion("camp:contratar");
        assertTrue(aviso().contains("se unió"), aviso());
        Contratado c = gente(ana, 6).getFirst();
        host().ticks(20);
        host().captura(new java.io.File(System.getProperty("standin.gamedir", "run"), "g-campamento.png"));
        // 10,000 was added and the bank shows 7,750, so this hire cost 2,250.
        assertTrue(comando(ana, "/eco bal").stream().anyMatch(l -> l.contains("Banco: $7,750")));

        // another player can't use Ana's post
        ServerPlayer beto = jugador("G_Beto", false);
        beto.teleportTo(7001.5, 64, 7000.5);
        desde = Salida.LINEAS.size();
        // Another player clicking the post is refused with a message naming the owner.
        Mano.bloque(beto, puesto);
        assertTrue(de(beto, desde).stream().anyMatch(l -> l.contains("es de G_Ana")), de(beto, desde).toString());
        // The client switches back to the owner, who reopens the panel.
        host().usar("G_Ana");
        Mano.bloque(ana, puesto);

        // notebook, once
        Mano.clicAccion("camp:cuaderno");
        assertTrue(tiene(ana, Campamento.CUADERNO.get()));
        // A second notebook is refused while the player holds one.
        Mano.clicAccion("camp:cuaderno");
        assertTrue(aviso().contains("Ya tienes un Cuaderno"), aviso());

        // guard, then follow
        String id = c.getUUID().toString();
        Mano.clicAccion("camp:orden:" + id + ":guardia");
        assertTrue(aviso().contains("cuida donde está parado"), aviso());
        // The saved Orden tag records the order: 1 after guard, 0 after follow.
        assertEquals(1, c.saveWithoutId(new net.minecraft.nbt.CompoundTag()).getInt("Orden"));
        Mano.clicAccion("camp:orden:" + id + ":seguir");
        assertEquals(0, c.saveWithoutId(new net.minecraft.nbt.CompoundTag()).getInt("Orden"));

        // admin list
        List<String> l = comando(admin, "/campamento lista");
        assertTrue(l.stream().anyMatch(x -> x.contains(" · soldado · ") && x.contains("dueño G_Ana")), l.toString());
        // A normal player running the admin list gets no worker list.
        assertTrue(comando(ana, "/campamento lista").stream().noneMatch(x -> x.contains("Contratados:")));

        // G7 from the panel: far away it says so and the panel stays alive; near, the sheet replaces it
        c.teleportTo(7020.5, 64, 7000.5);
        Mano.clicAccion("camp:equipo:" + id);
        assertTrue(aviso().contains("Acércate a"), aviso());
        Mano.clicAccion("camp:llamar:" + id);
        assertTrue(aviso().contains("viene contigo"), aviso());
        c.teleportTo(7003.5, 64, 7001.5);
        Mano.clicAccion("camp:equipo:" + id);
        // Close to the player, the equipment sheet replaces the panel.
        assertInstanceOf(com.welvatec.core.cliente.PantallaEquipo.class, Minecraft.getInstance().screen);
        // The sheet is closed and the post clicked again to get back to the camp panel.
        ana.closeContainer();
        Mano.bloque(ana, puesto);

        // dismiss: two clicks on ✖
        Mano.clicAccion("camp:despedir:" + id);
        // The first ✖ click leaves the worker alive; only the second removes them.
        assertTrue(c.isAlive());
        Mano.clicAccion("camp:despedir:" + id);
        assertTrue(c.isRemoved());
        assertTrue(aviso().contains("ya no trabaja para ti"), aviso());

        // the deposit opens as a chest
        Mano.clicAccion("camp:deposito");
        // The deposit shows up as a chest menu on the player's server-side containerMenu.
        assertInstanceOf(ChestMenu.class, ana.containerMenu);
    }

    /** A day goes by for that worker's contract: its wage falls due, then the minute tick runs. */
    static void pasaUnDia(ServerPlayer p, Contratado c) {
        // proximo set one millisecond in the past makes this contract's wage due.
        var k = com.welvatec.core.contenido.Archivo.leer("contratados").getAsJsonObject("c").getAsJsonObject(c.getUUID().toString());
        k.addProperty("proximo", System.currentTimeMillis() - 1);
        // 1200 ticks are one minute at 20 per second, long enough for the minute tick to run.
        host().ticks(1200);
    }

    @Test
    void g4_sueldoDiarioYRenunciaSinPaga() throws Exception {
        ServerPlayer admin = jugador("G_Admin5", true);
        ServerPlayer fede = jugador("G_Fede", false);
        Contratado c = contratar(admin, fede, 7400, 7000);
        Minecraft.getInstance().setScreen(null);
        int desde = Salida.LINEAS.size();
        pasaUnDia(fede, c);
        // A daily wage of $200: 7,750 − 200 = 7,550.
        assertTrue(de(fede, desde).stream().anyMatch(l -> l.contains("Pagaste $200 de sueldo")), de(fede, desde).toString());
        assertTrue(comando(fede, "/eco bal").stream().anyMatch(l -> l.contains("Banco: $7,550")));

        comando(admin, "/eco setmoney G_Fede 100");
        desde = Salida.LINEAS.size();
        // With only $100 the wage can't be paid, yet the worker stays; a second unpaid day makes
        // them quit.
        pasaUnDia(fede, c);
        assertTrue(de(fede, desde).stream().anyMatch(l -> l.contains("No tienes $200 en el banco")), de(fede, desde).toString());
        assertTrue(c.isAlive());
        pasaUnDia(fede, c);
        assertTrue(de(fede, desde).stream().anyMatch(l -> l.contains("renunció")), de(fede, desde).toString());
        // Removal is waited for rather than checked at once.
        hastaQue(c::isRemoved);
        // A worker who quit no longer appears in the admin list.
        assertTrue(comando(admin, "/campamento lista").stream().noneMatch(l -> l.contains("dueño G_Fede")));
    }
}
