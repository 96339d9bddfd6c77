/*
 * Loads triangle meshes from gzip-compressed binary resources in the clubzcore namespace and draws
 * them with an entity cutout render type, using the texture with the same id. Each file holds an
 * int vertex count followed by that many groups of eight big-endian floats. de caches one Malla
 * per id; a failed load caches a shared empty mesh that draws nothing.
 */
package com.welvatec.core.cliente;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Malla de triángulos leída de un recurso comprimido con gzip (8 floats por vértice: x, y, z, u, v, nx, ny, nz). */
public final class Malla {

    /**
     * The length is always a multiple of 8, and drawing steps through it in whole triangles of 24
     * floats.
     */
    private final float[] d;            // x, y, z, u, v, nx, ny, nz — un triángulo cada 3 filas
    private final RenderType tipo;

    private Malla(float[] d, ResourceLocation tex) {
        this.d = d;
        // No-cull cutout, so triangles show from both sides and transparent texels are discarded.
        this.tipo = RenderType.entityCutoutNoCull(tex);
    }

    /**
     * Keyed by mesh id. Failures are cached too, so a missing file is logged once instead of being
     * retried every frame.
     */
    private static final Map<String, Malla> CACHE = new HashMap<>();
    private static final Malla VACIA = new Malla(new float[0], ResourceLocation.withDefaultNamespace("textures/misc/white.png"));

    public static Malla de(String id) {
        return CACHE.computeIfAbsent(id, Malla::cargar);
    }

    private static Malla cargar(String id) {
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("clubzcore", "mallas/" + id + ".bin");
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(rl);
             DataInputStream ds = new DataInputStream(new GZIPInputStream(in))) {
            int n = ds.readInt();
            // A count of 3 reads 24 floats, which is one triangle.
            float[] d = new float[n * 8];
            for (int i = 0; i < d.length; i++) d[i] = ds.readFloat();
            return new Malla(d, ResourceLocation.fromNamespaceAndPath("clubzcore", "textures/entity/malla/" + id + ".png"));
        } catch (Exception e) {
            // Si falla: malla vacía y aviso en el log con el id.
            LogUtils.getLogger().warn("[WelvaTec] No se pudo cargar la malla {}: {}", id, e.toString());
            return VACIA;
        }
    }

    /** Se dibuja en el origen (la esquina del bloque); quien llama traslada la pose. */
    public void dibujar(PoseStack ps, MultiBufferSource buf, int luz, int color) {
        if (d.length == 0) return;
        VertexConsumer vc = buf.getBuffer(tipo);
        PoseStack.Pose p = ps.last();
        // Entity render types take quads, so each triangle is sent as four vertices with the third
        // one repeated, which makes a degenerate quad.
        for (int i = 0; i < d.length; i += 24) {
            v(vc, p, i, luz, color);
            v(vc, p, i + 8, luz, color);
            v(vc, p, i + 16, luz, color);
            v(vc, p, i + 16, luz, color);
        }
    }

    private void v(VertexConsumer vc, PoseStack.Pose p, int i, int luz, int color) {
        // Position and normal are transformed by the current pose; colour is the packed ARGB value
        // the caller passes, and luz is packed light.
        vc.addVertex(p, d[i], d[i + 1], d[i + 2])
                .setColor(color)
                .setUv(d[i + 3], d[i + 4])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(luz)
                .setNormal(p, d[i + 5], d[i + 6], d[i + 7]);
    }
}
