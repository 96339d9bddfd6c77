/*
 * Builds vertex-colored 3D geometry on a flat white texture, so every shape's color comes only
 * from its vertices. Opaque and glass shapes go through quad(), which computes a face normal and
 * writes full entity-format vertices with light and overlay; caja() and cilindro() are built on
 * it. Glowing shapes go through quadBrillo(), which writes only position and color, scales alpha
 * by the shared LUZ and emits both windings; rings, arcs, sparkles, lines and flames are built on
 * it. Callers take the matching buffer from FUENTE, whose fixed buffers stay open together until
 * endBatch().
 */
package com.welvatec.core.cliente;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Toolkit de dibujo 3D con color por vértice: cajas sólidas, vidrio translúcido
 *  y geometría brillante (aros, arcos, destellos, líneas, llamas).
 *
 *  Sólo RenderTypes oficiales:
 *   · SOLIDO / VIDRIO — caja(), cilindro(), quad().
 *   · BRILLO (LIGHTNING) — quadBrillo() y derivados.
 *  FUENTE reserva un buffer fijo para cada uno de los tres. */
public final class Dibujo {
    /** Textura blanca lisa: el color lo pone cada vértice. */
    public static final ResourceLocation BLANCO =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    /** Sólido tintable (vertex-color), sin cull de cara. */
    public static final RenderType SOLIDO = RenderType.entityCutoutNoCull(BLANCO);
    /** Translúcido con blend real. Para vidrio. */
    public static final RenderType VIDRIO = RenderType.entityTranslucent(BLANCO);
    /** Additivo (LIGHTNING) — llamas, halos, haces de luz. */
    public static final RenderType BRILLO = RenderType.lightning();

    /** Interruptor global de detalle para los renders del mod. */
    public static boolean DETALLE = true;

    /** Fuente con buffers fijos para SOLIDO, VIDRIO y BRILLO; el resto de tipos
     *  comparte un buffer genérico. */
    public static final MultiBufferSource.BufferSource FUENTE = crearFuente();

    /**
     * Relies on static initialization order: SOLIDO, VIDRIO and BRILLO are declared above FUENTE,
     * so they are already set when this runs; moving FUENTE above them would put null keys in the
     * map. Each listed type gets its own builder, so requesting one does not end another's batch
     * mid-draw, while any other RenderType shares the small fallback builder.
     */
    private static MultiBufferSource.BufferSource crearFuente() {
        var fijos = new java.util.LinkedHashMap<RenderType, com.mojang.blaze3d.vertex.ByteBufferBuilder>();
        fijos.put(SOLIDO, new com.mojang.blaze3d.vertex.ByteBufferBuilder(65536));
        fijos.put(VIDRIO, new com.mojang.blaze3d.vertex.ByteBufferBuilder(32768));
        fijos.put(BRILLO, new com.mojang.blaze3d.vertex.ByteBufferBuilder(65536));
        return MultiBufferSource.immediateWithBuffers(fijos,
                new com.mojang.blaze3d.vertex.ByteBufferBuilder(4096));
    }

    /** Brillo uniforme [0..1] aplicado al alfa de los brillantes. */
    public static float LUZ = 1f;

    /** Brillo del punto a partir de la luz cruda del nivel [0..15], llevado a
     *  [0.15..1]: nada queda del todo apagado. */
    public static float luzEn(net.minecraft.world.level.Level l, net.minecraft.core.BlockPos p) {
        // Linear mapping: raw 0 gives 0.15, raw 15 gives 1.0, raw 9 gives 0.15 + 0.85 × 0.6 =
        // 0.66.
        int raw = l.getMaxLocalRawBrightness(p);
        return 0.15f + 0.85f * (raw / 15f);
    }

    /** Escala el alfa del color por LUZ; el RGB queda igual. */
    private static int conLuz(int argb) {
        // Only the top byte changes: alpha 200 with LUZ 0.5 becomes 100, and the cast truncates
        // any fraction.
        int a = (int) (((argb >>> 24) & 0xFF) * LUZ);
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    private Dibujo() {}

    /** ARGB compacto con el alfa acotado a [0..255]. */
    public static int argb(int a, int rgb) {
        // Alpha is clamped, not wrapped, so argb(300, c) gives 255 and argb(-5, c) gives 0; any
        // alpha bits already in rgb are discarded.
        return (Mth.clamp(a, 0, 255) << 24) | (rgb & 0x00FFFFFF);
    }

    /** Interpolación de dos colores RGB. */
    public static int mezcla(int c1, int c2, float t) {
        // Each channel is lerped then truncated, so red 255 mixed with 0 at t = 0.5 gives 127. The
        // result carries no alpha byte, so pass it through argb() before drawing.
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, (c1 >> 16) & 0xFF, (c2 >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (c1 >> 8) & 0xFF, (c2 >> 8) & 0xFF);
        int b = (int) Mth.lerp(t, c1 & 0xFF, c2 & 0xFF);
        return (r << 16) | (g << 8) | b;
    }

    /** Color del arcoíris saturado a partir de un tono [0..1). */
    public static int arcoiris(float h) {
        // Wraps any hue, negatives included, into [0..1): -0.25 becomes 0.75 and 1.25 becomes
        // 0.25, so an ever-growing time value can drive the cycle.
        return Mth.hsvToRgb(((h % 1f) + 1f) % 1f, 0.75f, 1f);
    }

    /** Quad en 3D con la normal de cara calculada; si el quad es degenerado,
     *  la normal queda en +Y. */
    public static void quad(PoseStack.Pose p, VertexConsumer vc,
                            Vector3f a, Vector3f b, Vector3f c, Vector3f d,
                            int argb, int luz) {
        // The normal is (b − a) × (d − a), so its direction follows the winding a→b→c→d. Collinear
        // or repeated corners give a near-zero product that cannot be normalized, hence the +Y
        // fallback.
        Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a));
        if (n.lengthSquared() < 1.0e-9f) n.set(0f, 1f, 0f); else n.normalize();
        int al = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, bl = argb & 0xFF;
        v(p, vc, a, r, g, bl, al, 0f, 0f, luz, n);
        v(p, vc, b, r, g, bl, al, 1f, 0f, luz, n);
        v(p, vc, c, r, g, bl, al, 1f, 1f, luz, n);
        v(p, vc, d, r, g, bl, al, 0f, 1f, luz, n);
    }

    /**
     * Writes one full entity-format vertex, as SOLIDO and VIDRIO expect: position and normal
     * transformed by the pose, vertex color, UV, no overlay and packed light.
     */
    private static void v(PoseStack.Pose p, VertexConsumer vc, Vector3f q,
                          int r, int g, int b, int a, float u, float vv, int luz, Vector3f n) {
        vc.addVertex(p, q.x, q.y, q.z).setColor(r, g, b, a).setUv(u, vv)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(luz)
                .setNormal(p, n.x, n.y, n.z);
    }

    /** Caja sólida con caras oscurecidas según su dirección (sombreado vía
     *  vertex-color + canal de luz plano). */
    public static void caja(PoseStack.Pose p, VertexConsumer vc,
                            float x1, float y1, float z1, float x2, float y2, float z2,
                            int argb, int luz) {
        // a–d are the bottom face at y1 and e–h the top at y2. With x1<x2, y1<y2 and z1<z2 each
        // winding gives an outward normal; the top e,h,g,f yields (0, dz·dx, 0), pointing +Y.
        Vector3f a = new Vector3f(x1, y1, z1), b = new Vector3f(x2, y1, z1);
        Vector3f c = new Vector3f(x2, y1, z2), d = new Vector3f(x1, y1, z2);
        Vector3f e = new Vector3f(x1, y2, z1), f = new Vector3f(x2, y2, z1);
        Vector3f g = new Vector3f(x2, y2, z2), h = new Vector3f(x1, y2, z2);
        // Fake directional shading on top of the flat light: a channel of 100 stays 100 on top,
        // becomes 86 on the ±z faces and 72 on the bottom and ±x faces.
        int osc = oscurecer(argb, 0.72f), med = oscurecer(argb, 0.86f);
        quad(p, vc, e, h, g, f, argb, luz);   // arriba (lit)
        quad(p, vc, a, b, c, d, osc, luz);    // abajo
        quad(p, vc, a, e, f, b, med, luz);    // -z
        quad(p, vc, c, g, h, d, med, luz);    // +z
        quad(p, vc, d, h, e, a, osc, luz);    // -x
        quad(p, vc, b, f, g, c, osc, luz);    // +x
    }

    /** Cilindro vertical sólido aproximado con pares de cajas cruzadas, rotadas
     *  de a 22.5°. */
    public static void cilindro(PoseStack ps, VertexConsumer vc, float r, float y1, float y2,
                         int argb, int luz) {
        // Four turns of 22.5° with two perpendicular slabs each give eight slab directions, 0° to
        // 157.5°, so the outline reads as sixteen-sided. Each slab spans ±s lengthwise and ±0.42·s
        // across.
        float s = r * 0.92f;
        for (int k = 0; k < 4; k++) {
            ps.pushPose();
            ps.mulPose(Axis.YP.rotationDegrees(k * 22.5f));
            caja(ps.last(), vc, -s, y1, -s * 0.42f, s, y2, s * 0.42f, argb, luz);
            caja(ps.last(), vc, -s * 0.42f, y1, -s, s * 0.42f, y2, s, argb, luz);
            ps.popPose();
        }
    }

    /** Multiplica el RGB por factor, conserva el alfa (sombreado de caras). */
    public static int oscurecer(int argb, float f) {
        // Alpha is copied unchanged; each color channel is multiplied and truncated, so 200 with f
        // = 0.72 gives 144.
        int a = argb >>> 24, r = (int) (((argb >> 16) & 0xFF) * f),
            g = (int) (((argb >> 8) & 0xFF) * f), b = (int) ((argb & 0xFF) * f);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Quad plano de posición-color. 8 vértices = las dos caras, visible de frente
     *  y de espaldas sin depender del cull. */
    public static void quadBrillo(Matrix4f m, VertexConsumer vc,
                                  Vector3f a, Vector3f b, Vector3f c, Vector3f d, int argb) {
        argb = conLuz(argb);
        // The last four vertices repeat the corners as d,c,b,a, the same quad with opposite
        // winding, so one copy always faces the camera. Alpha was already scaled by LUZ, so every
        // glowing helper inherits it.
        vc.addVertex(m, a.x, a.y, a.z).setColor(argb);
        vc.addVertex(m, b.x, b.y, b.z).setColor(argb);
        vc.addVertex(m, c.x, c.y, c.z).setColor(argb);
        vc.addVertex(m, d.x, d.y, d.z).setColor(argb);
        vc.addVertex(m, d.x, d.y, d.z).setColor(argb);
        vc.addVertex(m, c.x, c.y, c.z).setColor(argb);
        vc.addVertex(m, b.x, b.y, b.z).setColor(argb);
        vc.addVertex(m, a.x, a.y, a.z).setColor(argb);
    }

    /** Aro horizontal brillante. */
    public static void anillo(Matrix4f m, VertexConsumer vc, float y, float radio, float grosor,
                              int segmentos, int argb) {
        // Radii straddle radio: radio 2 with grosor 0.4 gives 1.8 and 2.2. The ring lies flat at
        // height y around the pose origin.
        float ri = radio - grosor / 2f, re = radio + grosor / 2f;
        for (int i = 0; i < segmentos; i++) {
            // Segment i covers the fraction i/segmentos to (i+1)/segmentos of a full turn in
            // radians, so 8 segments are 45° each; zero segments draws nothing.
            float a1 = 6.2831855f * i / segmentos;
            float a2 = 6.2831855f * (i + 1) / segmentos;
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1), c2 = Mth.cos(a2), s2 = Mth.sin(a2);
            quadBrillo(m, vc,
                    new Vector3f(c1 * ri, y, s1 * ri), new Vector3f(c1 * re, y, s1 * re),
                    new Vector3f(c2 * re, y, s2 * re), new Vector3f(c2 * ri, y, s2 * ri), argb);
        }
    }

    /** Arco horizontal brillante entre dos ángulos. */
    public static void arco(Matrix4f m, VertexConsumer vc, float y, float radio, float grosor,
                            float a1, float a2, int segmentos, int argb) {
        float ri = radio - grosor / 2f, re = radio + grosor / 2f;
        for (int i = 0; i < segmentos; i++) {
            // a1 and a2 are radians stepped linearly, so a span of 2π with the same segment count
            // matches anillo().
            float b1 = Mth.lerp(i / (float) segmentos, a1, a2);
            float b2 = Mth.lerp((i + 1) / (float) segmentos, a1, a2);
            float c1 = Mth.cos(b1), s1 = Mth.sin(b1), c2 = Mth.cos(b2), s2 = Mth.sin(b2);
            quadBrillo(m, vc,
                    new Vector3f(c1 * ri, y, s1 * ri), new Vector3f(c1 * re, y, s1 * re),
                    new Vector3f(c2 * re, y, s2 * re), new Vector3f(c2 * ri, y, s2 * ri), argb);
        }
    }

    /** Destello de estrella de 3 planos cruzados (se lee desde cualquier dirección). */
    public static void destello(Matrix4f m, VertexConsumer vc, float x, float y, float z,
                                float t, int argb) {
        // Three squares of half-size t centered on the point, one each in the XY, YZ and XZ
        // planes.
        quadBrillo(m, vc, new Vector3f(x - t, y - t, z), new Vector3f(x + t, y - t, z),
                new Vector3f(x + t, y + t, z), new Vector3f(x - t, y + t, z), argb);
        quadBrillo(m, vc, new Vector3f(x, y - t, z - t), new Vector3f(x, y - t, z + t),
                new Vector3f(x, y + t, z + t), new Vector3f(x, y + t, z - t), argb);
        quadBrillo(m, vc, new Vector3f(x - t, y, z - t), new Vector3f(x + t, y, z - t),
                new Vector3f(x + t, y, z + t), new Vector3f(x - t, y, z + t), argb);
    }

    /** Segmento de luz entre dos puntos: dos planos cruzados sobre el eje. */
    public static void linea(Matrix4f m, VertexConsumer vc,
                             Vector3f a, Vector3f b, float g, int argb) {
        Vector3f dir = new Vector3f(b).sub(a);
        // Endpoints closer than 1e-4 give no direction to build a ribbon from, so nothing is
        // drawn.
        if (dir.lengthSquared() < 1.0e-8f) return;
        // dir × Y is perpendicular to the segment but vanishes for a vertical one, so X is used
        // then. Scaling to g/2 makes each ribbon g wide.
        Vector3f p1 = new Vector3f(dir).cross(0f, 1f, 0f);
        if (p1.lengthSquared() < 1.0e-6f) p1 = new Vector3f(dir).cross(1f, 0f, 0f);
        p1.normalize(g / 2f);
        // p2 is perpendicular to both dir and p1, so the two ribbons cross at right angles.
        Vector3f p2 = new Vector3f(dir).cross(p1).normalize(g / 2f);
        quadBrillo(m, vc, new Vector3f(a).sub(p1), new Vector3f(a).add(p1),
                new Vector3f(b).add(p1), new Vector3f(b).sub(p1), argb);
        quadBrillo(m, vc, new Vector3f(a).sub(p2), new Vector3f(a).add(p2),
                new Vector3f(b).add(p2), new Vector3f(b).sub(p2), argb);
    }

    /** Llama hacia +Y desde la base (x,y,z): dos rombos cruzados, uno con el
     *  color de base y otro con el de punta. */
    public static void llama(Matrix4f m, VertexConsumer vc, float x, float y, float z,
                             float ancho, float alto, int base, int punta) {
        int c1 = base, c2 = punta;
        Vector3f b0 = new Vector3f(x, y, z);
        Vector3f top = new Vector3f(x, y + alto, z);
        // Side corners sit at 35% of the height, so with alto 1 they are at y + 0.35, ancho from
        // the axis.
        Vector3f l = new Vector3f(x - ancho, y + alto * 0.35f, z);
        Vector3f r = new Vector3f(x + ancho, y + alto * 0.35f, z);
        Vector3f f = new Vector3f(x, y + alto * 0.35f, z - ancho);
        Vector3f k = new Vector3f(x, y + alto * 0.35f, z + ancho);
        // Each quad runs base, side, tip, other side: the first rhombus lies in XY with the base
        // color, the second in ZY with the tip color.
        quadBrillo(m, vc, b0, r, top, l, c1);
        quadBrillo(m, vc, b0, k, top, f, c2);
    }
}
