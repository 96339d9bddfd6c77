/*
 * Keeps the latest list of custom flags sent by the server and draws each one as a colored mesh
 * after entities render. recibir swaps in a whole new list, so drawing always sees a complete
 * snapshot. dibujar filters by distance, loaded chunk, block state and frustum. tela then emits
 * 16×11 quads into Dibujo.SOLIDO, and the shared buffer is flushed once if anything was drawn.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.clanes.Bandera;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/**
 * Pinta en el cliente las banderas con diseño propio que manda el servidor y, si están
 * cerca de la cámara, las hace ondear.
 *
 * El trapo es una malla: rejilla de quads cuya z ondula de columna en columna.
 */
public final class BanderasRender {

    /**
     * colores holds 176 colors in row-major order, with the top row first.
     */
    private record Tela(BlockPos pos, int[] colores) {}

    /**
     * Always replaced whole, never mutated in place.
     */
    private static List<Tela> telas = List.of();

    private BanderasRender() {}

    public static void registrar() {
        NeoForge.EVENT_BUS.addListener(BanderasRender::dibujar);
    }

    public static void recibir(String json) {
        try {
            List<Tela> l = new ArrayList<>();
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                // Entries without a position or pixel string are skipped.
                if (!o.has("bp") || !o.has("px")) continue;
                String px = o.get("px").getAsString();
                int[] c = new int[176];   // 16 de ancho × 11 de alto, índice y*16+x
                for (int i = 0; i < c.length; i++)
                    c[i] = PantallaBandera.rgb(i < px.length() ? Character.digit(px.charAt(i), 16) & 0xF : 0);
                l.add(new Tela(BlockPos.of(o.get("bp").getAsLong()), c));
            }
            // Assigned only after the loop finishes, so any exception keeps the previous list.
            telas = l;
        } catch (Exception ignored) {}
    }

    private static void dibujar(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || telas.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 cam = e.getCamera().getPosition();
        // Game time wraps every 72000 ticks, keeping the float small. The partial tick smooths the
        // wave between ticks.
        float t = (mc.level.getGameTime() % 72000L) + e.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack ps = e.getPoseStack();
        MultiBufferSource.BufferSource buf = Dibujo.FUENTE;
        boolean algo = false;
        for (Tela tela : telas) {
            BlockPos p = tela.pos();
            // Flags farther than 128 blocks (compared squared) or in unloaded chunks are skipped.
            // The block must also still be a Bandera with DISENO set to PROPIA.
            if (p.distToCenterSqr(cam) > 128 * 128 || !mc.level.isLoaded(p)) continue;
            BlockState st = mc.level.getBlockState(p);
            if (!(st.getBlock() instanceof Bandera)
                    || st.getValue(Bandera.DISENO) != Bandera.PROPIA)
                continue;
            // caja que cubre el trapo
            if (!e.getFrustum().isVisible(new AABB(p).expandTowards(1.5, 1.0, 0))) continue;
            // Light is sampled from the block above the flag's position.
            int luz = LevelRenderer.getLightColor(mc.level, p.above());
            ps.pushPose();
            ps.translate(p.getX() - cam.x, p.getY() - cam.y, p.getZ() - cam.z);
            // The phase offset (x*7 + z*13) % 40 keeps neighbouring flags out of step; at x 3, z 5
            // it adds 6. Flags only wave within 40 blocks.
            tela(ps, buf.getBuffer(Dibujo.SOLIDO), tela.colores(),
                    t + (p.getX() * 7 + p.getZ() * 13) % 40, luz, p.distToCenterSqr(cam) < 40 * 40);
            ps.popPose();
            algo = true;
        }
        // Flushed only when at least one flag was queued.
        if (algo) buf.endBatch();
    }

    /** El trapo como malla: 16 columnas × 11 filas, cada vértice con su z ondulada.
     *  La columna del mástil queda quieta y la punta es la que más se mueve. */
    private static void tela(PoseStack ps, VertexConsumer vc, int[] col, float t, int luz, boolean ondea) {
        // xs and zs have 17 entries, one per column edge. Adjacent quads share them, so the mesh
        // has no gaps.
        final int an = 16, al = 11;
        float[] xs = new float[an + 1], zs = new float[an + 1];
        for (int i = 0; i <= an; i++) {
            float f = i / (float) an;
            xs[i] = (8.5f + 13.5f * f) / 16f;                 // del mástil (x=8.5) a la punta (x=22)
            // Amplitude grows with f, so edge 0 at the mast stays at z = 0.5 and edge 16 swings
            // ±0.05.
            zs[i] = 0.5f + (ondea ? Mth.sin(t * 0.12f - i * 0.45f) * 0.05f * f : 0);   // solo ondea de cerca
        }
        PoseStack.Pose pose = ps.last();
        for (int y = 0; y < al; y++) {
            // Rows run from 30/16 down to 19/16 in block units, which is 11 pixels.
            float y1 = (30 - y) / 16f, y2 = (29 - y) / 16f;   // arriba a abajo, 1 px por fila
            for (int x = 0; x < an; x++) {
                // Corners go bottom-left, bottom-right, top-right, top-left, matching the shared
                // edge arrays.
                Dibujo.quad(pose, vc,
                        new Vector3f(xs[x],     y2, zs[x]),     new Vector3f(xs[x + 1], y2, zs[x + 1]),
                        new Vector3f(xs[x + 1], y1, zs[x + 1]), new Vector3f(xs[x],     y1, zs[x]),
                        col[y * an + x], luz);
            }
        }
    }
}
