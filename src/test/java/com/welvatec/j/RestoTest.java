package com.welvatec.j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.welvatec.Arranque;
import com.welvatec.core.cliente.CosmeticosRender;
import com.welvatec.core.cliente.Dibujo;
import com.welvatec.core.cliente.Helicoptero;
import com.welvatec.core.cliente.VidaHud;
import com.welvatec.core.construccion.Construccion;
import com.welvatec.core.contenido.Cine;
import com.welvatec.core.red.Red;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** J13 with a real piece, and J9/J10 drawn by the render events the game posts each frame. */
class RestoTest {

    static void suelo(int x, int z, int r) {
        for (int i = -r; i <= r; i++)
            for (int k = -r; k <= r; k++)
                Arranque.host().mundo.setBlock(new BlockPos(x + i, 63, z + k), Blocks.STONE.defaultBlockState(), 3);
    }

    static JsonObject panel() {
        Object o = J.estatico(VidaHud.class, "actual");
        return (JsonObject) o;
    }

    @Test
    void j13_martilloOPlanoMirandoUnaPiezaMuestraSuVida() throws Exception {
        Host h = Arranque.host();
        ServerPlayer ana = Arranque.jugador("J2_Ana", false);
        suelo(9500, 9500, 6);
        ana.teleportTo(9500.5, 64, 9500.5);
        // a straw foundation placed with the plan, three blocks ahead
        ana.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Construccion.PLANO.get()));
        ana.getInventory().setItem(5, new ItemStack(Items.STICK, 20));
        h.usarBloque(ana, new BlockPos(9500, 63, 9503));
        List<BlockPos> piezas = new ArrayList<>();
        for (int i = -3; i <= 3; i++) for (int k = 0; k <= 6; k++) for (int y = 63; y <= 65; y++) {
            BlockPos p = new BlockPos(9500 + i, y, 9500 + k);
            if (h.mundo.getBlockState(p).is(Construccion.PIEZA.get())) piezas.add(p);
        }
        assertEquals(9, piezas.size(), piezas.toString());
        // looking down at it (+z, pitched down) with the plan in hand
        ana.setYRot(0f);
        ana.setXRot(20f);
        h.ticks(4);
        JsonObject o = panel();
        assertNotNull(o);
        assertTrue(o.get("mio").getAsBoolean());
        assertEquals(0, o.get("nv").getAsInt());
        assertEquals(o.get("max").getAsInt(), o.get("hp").getAsInt());
        assertTrue(o.get("a").getAsString().startsWith("Martillo: mejorar a Madera · 18 tablas (tienes 0)"), o.toString());
        assertFalse(o.get("ok").getAsBoolean());                 // no planks yet
        assertTrue(o.get("b").getAsString().startsWith("Piezas: 1 / 600"), o.toString());
        h.captura(J.png("j13-vida.png"));
        // the hammer with enough planks: the upgrade line turns green
        ana.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Construccion.MARTILLO.get()));
        ana.getInventory().setItem(6, new ItemStack(Blocks.OAK_PLANKS.asItem(), 64));
        h.ticks(4);
        assertTrue(panel().get("ok").getAsBoolean(), panel().toString());
        // a stick in hand (neither tool): the panel goes away
        ana.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        h.ticks(4);
        assertNull(panel());
        // a stranger with a hammer sees the piece's health, but not the owner's lines
        ServerPlayer beto = Arranque.jugador("J2_Beto", false);
        beto.teleportTo(9500.5, 64, 9500.5);
        beto.setYRot(0f);
        beto.setXRot(20f);
        beto.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Construccion.MARTILLO.get()));
        h.ticks(4);
        assertNotNull(panel());
        assertFalse(panel().get("mio").getAsBoolean());
        assertFalse(panel().has("a"));
        // looking up at the sky: nothing
        beto.setXRot(-60f);
        h.ticks(4);
        assertNull(panel());
    }

    /** One frame as the game draws it: each player's renderer with its layers, then the world stage. */
    static void cuadro(PlayerRenderer pr, AbstractClientPlayer pl, Vec3 cam) throws Exception {
        PoseStack ps = new PoseStack();
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(pl, pr, ps, Dibujo.FUENTE, 0xF000F0));
        ps.pushPose();
        ps.translate(pl.getX() - cam.x, pl.getY() - cam.y, pl.getZ() - cam.z);
        for (RenderLayer<AbstractClientPlayer, ?> l : J.<List<RenderLayer<AbstractClientPlayer, ?>>>campoDe(
                LivingEntityRenderer.class, pr, "layers"))
            l.render(ps, Dibujo.FUENTE, 0xF000F0, pl, 0f, 0f, 0f, 10f, 0f, 0f);
        ps.popPose();
        var cam0 = Minecraft.getInstance().gameRenderer.getMainCamera();
        cam0.place(cam);
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                new PoseStack(), DeltaTracker.ZERO, cam0, new Frustum()));
    }

    @Test
    void j9_j10_cosmeticosYHelicopteroSeDibujanSinError() throws Exception {
        Host h = Arranque.host();
        ServerPlayer ala = Arranque.jugador("J2_Ala", true);
        ala.teleportTo(9520.5, 64, 9500.5);
        // picked in the terminal: angel wings, horns (they follow the head), frost aura
        for (String a : new String[] {"alas:2", "cabeza:2", "aura:1"})
            PacketDistributor.sendToServer(new Red.Accion("v:cosmeticos:cos:" + a));
        // another player's client sees her: she is in its level, with a helmet on
        Arranque.jugador("J2_Ojo", false);
        Minecraft mc = Minecraft.getInstance();
        Map<?, String[]> puestos = J.estatico(CosmeticosRender.class, "PUESTOS");
        assertEquals("angel,cuernos,escarcha", String.join(",", puestos.get(ala.getUUID())));
        AbstractClientPlayer vista = new AbstractClientPlayer(mc.level, ala.getGameProfile()) {};
        vista.setPos(ala.getX(), ala.getY(), ala.getZ());
        vista.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        mc.level.addFreshEntity(vista);
        // the player renderer gets the cosmetics' layer as the game adds layers
        PlayerRenderer pr = new PlayerRenderer(new EntityRendererProvider.Context(mc.getEntityRenderDispatcher()), false);
        h.modBus.post(new EntityRenderersEvent.AddLayers(Map.of(PlayerSkin.Model.WIDE, pr)));
        Vec3 cam = new Vec3(9520.5, 65.6, 9496.5);
        cuadro(pr, vista, cam);
        assertFalse(pr.getModel().hat.visible);                 // skin overlay hidden under the helmet
        assertTrue(pr.getModel().jacket.visible);
        assertFalse((boolean) J.estatico(CosmeticosRender.class, "roto"));
        Map<?, ?> anclas = J.estatico(CosmeticosRender.class, "ANCLAS");
        assertEquals((int) J.estatico(CosmeticosRender.class, "cuadro") - 1,
                (int) J.campo(anclas.get(ala.getUUID()), "cuadro"));   // the layer's pose was this frame's
        assertTrue(J.<Map<?, ?>>estatico(CosmeticosRender.class, "ESTADOS").containsKey(ala.getUUID()));
        // in the air for a while (the flying pose), then far away (not drawn, but still no error)
        for (int i = 0; i < 6; i++) {
            vista.setPos(vista.getX(), vista.getY() + 0.5, vista.getZ());
            h.ticks(1);
            cuadro(pr, vista, cam);
        }
        vista.setPos(9520.5, 64, 9600.5);
        cuadro(pr, vista, cam);
        assertFalse((boolean) J.estatico(CosmeticosRender.class, "roto"));

        // J10: the helicopter comes down near the viewer, kicks up dust, is drawn and leaves
        Map<?, ?> helis = J.estatico(Helicoptero.class, "HELIS");
        ServerPlayer ojo = h.jugador("J2_Ojo");
        ojo.teleportTo(9520.5, 64, 9480.5);
        Cine.heli(h.mundo, "ext_J2", 9520, 64, 9470, "llega", 2000);
        assertTrue(helis.containsKey("ext_J2"));
        for (int i = 0; i < 4; i++) {
            h.ticks(1);
            cuadro(pr, vista, cam);
        }
        assertTrue(helis.containsKey("ext_J2"));                // a render error would have dropped it
        Cine.heli(h.mundo, "ext_J2", 9520, 64, 9470, "seva", 1);
        Thread.sleep(5);
        h.ticks(1);
        assertFalse(helis.containsKey("ext_J2"));               // gone once it has left
    }
}
