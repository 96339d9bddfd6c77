/*
 * Registered on the NeoForge game bus, it runs on every level render stage but draws only after
 * translucent blocks. It also needs a PlanoItem in the main hand and the crosshair on a block. It
 * asks Piezas where the piece of the held type would land and whether that spot is free, then
 * outlines each of its blocks in one colour that reports the result.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.construccion.Piezas;
import com.welvatec.core.construccion.PlanoItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * La vista de la obra: mientras el jugador sostiene un plano, dibuja el
 * contorno de cada bloque de la pieza que se colocaría contra el bloque que
 * mira. Cian si encaja con otra pieza, verde si cabe, roja si algo estorba.
 */
public final class VistaObra {

    private VistaObra() {}

    public static void registrar() {
        NeoForge.EVENT_BUS.addListener(VistaObra::dibujar);
    }

    private static void dibujar(RenderLevelStageEvent e) {
        // The event fires once per stage, so filtering to one stage draws the outline once per
        // frame, after translucent geometry.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui) return;
        ItemStack s = mc.player.getMainHandItem();
        if (!(s.getItem() instanceof PlanoItem)) return;
        if (!(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) return;

        int tipo = PlanoItem.tipo(s);
        // Dónde y con qué orientación cae la pieza según la cara mirada.
        Piezas.Lugar lu = Piezas.encajar(mc.level, tipo, hit.getBlockPos(),
                hit.getDirection(), hit.getLocation(), mc.player.getDirection(),
                mc.player.getEyePosition());
        BlockPos origen = lu.origen();
        boolean ok = Piezas.libre(mc.level, tipo, origen, lu.f());
        // Resulting RGB: fits and joins a piece (0.3,1,1), fits alone (0.35,1,0.45), blocked
        // (1,0.3,0.3).
        float r = ok ? (lu.encajado() ? 0.3f : 0.35f) : 1f;
        float g = ok ? 1f : 0.3f;
        float b = ok ? (lu.encajado() ? 1f : 0.45f) : 0.3f;

        Vec3 cam = e.getCamera().getPosition();
        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        // Boxes are in world coordinates while the pose is camera-relative, so the camera position
        // is subtracted once for all boxes.
        pose.translate(-cam.x, -cam.y, -cam.z);
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buf.getBuffer(RenderType.lines());

        Direction f = lu.f();
        for (Piezas.B pb : Piezas.tipo(tipo).bloques()) {
            BlockPos p = Piezas.donde(origen, f, pb);
            AABB caja;
            try {
                VoxelShape forma = Piezas.estado(pb, f, 0).getShape(mc.level, p);
                // The outline follows the block state's shape at that spot. An empty shape or any
                // exception falls back to a full cube.
                caja = forma.isEmpty() ? new AABB(p) : forma.bounds().move(p);
            } catch (Exception ex) {
                caja = new AABB(p);
            }
            // Shrinking by 0.01 keeps the lines just inside the block bounds.
            LevelRenderer.renderLineBox(pose, vc, caja.deflate(0.01), r, g, b, 0.85f);
        }
        pose.popPose();
        // Flushes the line buffer so the boxes are drawn during this stage.
        buf.endBatch(RenderType.lines());
    }
}
