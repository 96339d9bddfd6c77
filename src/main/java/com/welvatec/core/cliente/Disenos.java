/*
 * Draws procedural cosmetics around a figure: hats, auras, costume tints with their extra
 * geometry, and head adornments, each picked by a string id. Every public entry point switches on
 * the id and builds the design from Dibujo primitives on the PoseStack's current matrix; an id
 * with no case draws nothing. Motion depends only on the time value t, and azar turns fixed
 * indices or time buckets into repeatable noise, so the same t and seed always give the same
 * frame. Every pushPose is paired with a popPose, so callers get their pose back as they passed
 * it. Extra particles are drawn only while Dibujo.DETALLE is set.
 */
package com.welvatec.core.cliente;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Decoraciones procedurales: sombreros, auras, disfraces y adornos de cabeza.
 * Cada id es un diseño distinto, dibujado con las primitivas de {@link Dibujo}.
 * Los efectos opcionales dependen de {@link Dibujo#DETALLE}.
 */
public final class Disenos {

    /**
     * Full and quarter turn in radians as floats. Angles in this class are radians except where
     * rotationDegrees is called.
     */
    private static final float TWO_PI = 6.2831855f;
    private static final float HALF_PI = 1.5707964f;

    private Disenos() {}

    // Oscila entre 0 y 1 con la velocidad dada.
    private static float pulso(float t, float vel) {
        // Maps sin(t * vel) from [-1, 1] into [0, 1]. At t = 0 it gives 0.5. The period is 2π /
        // vel time units, so vel 0.2 repeats about every 31.4 units.
        return 0.5f + 0.5f * Mth.sin(t * vel);
    }

    // Pseudoaleatorio determinista en [0, 1] a partir de una semilla.
    private static float azar(int semilla) {
        // Mixes the seed with a multiply-add, an xor-shift, a multiply and a second xor-shift.
        // Java int arithmetic wraps on overflow, so any seed works, negative ones included, and
        // the same seed always gives the same value.
        int x = semilla * 1103515245 + 12345;
        x ^= x >>> 13;
        x *= 1540483477;
        x ^= x >>> 15;
        // Keeps the low 16 bits and divides by 65535. A result of 0 maps to 0.0 and 0xffff maps to
        // exactly 1.0, so both ends of [0, 1] can occur.
        return (x & 0xffff) / 65535f;
    }

    // ====================== SOMBREROS ======================

    public static void sombrero(String id, PoseStack ps, MultiBufferSource buf,
                                float t, int luz) {
        // Heights in every hat case are offsets from this value, so moving the hat base means
        // changing only this line.
        float y0 = 0.45f; // base del sombrero sobre la cabeza
        // Captured before any push. Cases that draw with m and never push are therefore drawn in
        // the caller's frame, and any offset they need has to go into the coordinates themselves.
        Matrix4f m = ps.last().pose();
        // The switch has no default, so an unknown id draws nothing. Java's String switch throws a
        // NullPointerException on a null id.
        switch (id) {
            // Uses the shared halo with base 0.45 + 0.28 = 0.73, radius 0.30 and scale 1.
            case "halo" -> halo(m, buf, t, y0 + 0.28f, 0.30f, 1.0f);
            case "copa" -> {
                // Chistera ligeramente ladeada con banda roja.
                ps.pushPose();
                // The -8° roll about Z is applied inside pushPose/popPose, so the brim, crown and
                // band tilt together and the tilt does not carry over to later drawing.
                ps.mulPose(Axis.ZP.rotationDegrees(-8f));
                Dibujo.cilindro(ps, buf.getBuffer(Dibujo.SOLIDO), 0.34f,
                        y0 - 0.02f, y0 + 0.02f, Dibujo.argb(255, 0x1A1A1E), luz);
                Dibujo.cilindro(ps, buf.getBuffer(Dibujo.SOLIDO), 0.21f,
                        y0 + 0.02f, y0 + 0.40f, Dibujo.argb(255, 0x202026), luz);
                Dibujo.cilindro(ps, buf.getBuffer(Dibujo.SOLIDO), 0.215f,
                        y0 + 0.05f, y0 + 0.11f, Dibujo.argb(255, 0xB0242A), luz);
                ps.popPose();
            }
            case "helice" -> {
                // mástil + propela. Sencillito, un juguete.
                Dibujo.cilindro(ps, buf.getBuffer(Dibujo.SOLIDO), 0.20f,
                        y0 - 0.03f, y0 + 0.07f, Dibujo.argb(255, 0xE23B3B), luz);
                Dibujo.cilindro(ps, buf.getBuffer(Dibujo.SOLIDO), 0.12f,
                        y0 + 0.07f, y0 + 0.11f, Dibujo.argb(255, 0x2F6FD0), luz);
                Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
                        -0.015f, y0 + 0.11f, -0.015f, 0.015f, y0 + 0.20f, 0.015f,
                        Dibujo.argb(255, 0xD0D0D0), luz);
                // The propeller gets its own pose so that only the two blades spin and the mast
                // stays still.
                ps.pushPose();
                // Moves the origin to the top of the mast (0.45 + 0.20 = 0.65), so the blades turn
                // about the mast instead of the head centre.
                ps.translate(0, y0 + 0.20f, 0);
                // The angle grows by 0.9 rad per time unit. The two crossed boxes below are both
                // drawn in this rotated frame.
                ps.mulPose(Axis.YP.rotation(t * 0.9f));
                Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
                        -0.32f, 0, -0.035f, 0.32f, 0.015f, 0.035f,
                        Dibujo.argb(255, 0xFFD54A), luz);
                Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
                        -0.035f, 0, -0.32f, 0.035f, 0.015f, 0.32f,
                        Dibujo.argb(255, 0x3DDB7A), luz);
                ps.popPose();
            }
            case "auriculares" -> {
                // Diadema en arco por encima de la cabeza.
                for (int i = 0; i < 12; i++) {
                    // The headband is 12 chords of a radius-0.5 arc running from 0.12π to 0.88π,
                    // which leaves 0.12π open at each side for the ear cups. For example, i = 0
                    // gives a1 ≈ 0.377 rad, so the point is x ≈ 0.465, y ≈ 0.184.
                    float a1 = 3.1415927f * (0.12f + 0.76f * i / 12f);
                    float a2 = 3.1415927f * (0.12f + 0.76f * (i + 1) / 12f);
                    float x = Mth.cos(a1) * 0.5f;
                    float y = Mth.sin(a1) * 0.5f;
                    float x2 = Mth.cos(a2) * 0.5f;
                    float y2 = Mth.sin(a2) * 0.5f;
                    // Each chord is drawn as the axis-aligned box spanning its two end points,
                    // widened by 0.02 in x and raised by 0.04, so neighbouring boxes overlap and
                    // no gaps show along the curve.
                    Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
                            Math.min(x, x2) - 0.02f, Math.min(y, y2), -0.05f,
                            Math.max(x, x2) + 0.02f, Math.max(y, y2) + 0.04f, 0.05f,
                            Dibujo.argb(255, 0x26262C), luz);
                }
                // Cascos con aro de color cambiante.
                int rgb = Dibujo.arcoiris(t * 0.01f);
                // s takes only -1 and +1 and mirrors each cup. The ternaries give the box x spans
                // 0.42..0.56 on the right and -0.56..-0.42 on the left.
                for (int s = -1; s <= 1; s += 2) {
                    Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
                            s > 0 ? 0.42f : -0.56f, -0.12f, -0.12f, s > 0 ? 0.56f : -0.42f, 0.12f, 0.12f,
                            Dibujo.argb(255, 0x1E1E22), luz);
                    ps.pushPose();
                    // Places the ring just outside the cup, at x = ±0.57.
                    ps.translate(s * 0.57f, 0, 0);
                    // The 90° turn about Z tips the ring out of its default orientation onto the
                    // cup's side. The pose is popped right after, so the next cup starts from the
                    // caller's frame.
                    ps.mulPose(Axis.ZP.rotationDegrees(90f));
                    Dibujo.anillo(ps.last().pose(), buf.getBuffer(Dibujo.BRILLO), 0, 0.08f, 0.03f, 20,
                            Dibujo.argb(240, rgb));
                    ps.popPose();
                }
            }
            case "mago" -> {
                // Ala ancha y copa cónica por capas, con una estrella en la punta.

                // El ala plana.
                Dibujo.cilindro(ps, buf.getBuffer(Dibujo.SOLIDO), 0.38f,
                        y0 - 0.02f, y0 + 0.01f, Dibujo.argb(255, 0x3A1F6E), luz);

                // Copa cónica: capas cada vez más pequeñas.
                float ry = y0 + 0.01f;
                // The crown is built as six stacked cylinders. ry is the bottom of the current
                // layer, rr its radius and rz its backward z offset.
                float rr = 0.24f;
                float rz = 0;
                // Cada capa se desplaza un poco más hacia atrás.
                for (int i = 0; i < 6; i++) {
                    // Each layer is drawn at the rz built up so far, and rz is updated afterwards.
                    // The layers therefore sit at z = 0, 0, -0.025, -0.075, -0.15 and -0.25, and
                    // the radius shrinks by 0.74 per layer (0.24, 0.178, 0.131, …).
                    ps.pushPose();
                    ps.translate(0, 0, rz);
                    Dibujo.cilindro(ps, buf.getBuffer(Dibujo.SOLIDO), rr, ry, ry + 0.09f,
                            Dibujo.argb(255, i % 2 == 0 ? 0x4B2A8C : 0x55309E), luz);
                    ps.popPose();
                    ry += 0.09f;
                    rr *= 0.74f;
                    // After the loop, ry = 0.46 + 6 × 0.09 = 1.00 and rz = -0.375. Those final
                    // values place the star below.
                    rz -= 0.025f * i;
                }

                // Estrella en la punta.
                float h = 0.05f + 0.02f * pulso(t, 0.2f);
                // The star uses the unpushed matrix m and takes its position from the loop's last
                // values (y = 1.03, z = -0.375). Its size pulses between 0.05 and 0.07, and a
                // second copy 2.5 times larger at alpha 60 acts as its glow.
                Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), 0, ry + 0.03f, rz, h,
                        Dibujo.argb(255, 0xFFE45C));
                Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), 0, ry + 0.03f, rz, h * 2.5f,
                        Dibujo.argb(60, 0xFFE45C));
                // Six sparks trail around the tip at angles 0.35 rad apart. Each one sits a little
                // lower (0.04 per step) and a little wider, and gets smaller and fainter with i;
                // alpha runs 230, 191, … down to about 38.
                if (Dibujo.DETALLE) for (int i = 0; i < 6; i++) {
                    float a = t * 0.12f - i * 0.35f;
                    float rr2 = 0.12f + i * 0.015f;
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * rr2,
                            ry - 0.05f - i * 0.04f, rz + Mth.sin(a) * rr2,
                            0.022f * (1 - i / 6f),
                            Dibujo.argb((int)(230 * (1 - i / 6f)), i % 2 == 0 ? 0xFFE45C : 0xC89AFF));
                }
            }
            case "corona_neon" -> {
                // Spiky: una corona baja con puntas luminosas.
                ps.pushPose();
                // Spins the whole crown about the vertical axis by 0.02 rad per time unit.
                ps.mulPose(Axis.YP.rotation(t * 0.02f));
                // m must be read again after the push, or the ring, spikes and sparks would ignore
                // the spin.
                m = ps.last().pose();
                // The colour blends between the two endpoints as pulso moves from 0 to 1. Every
                // piece of this crown shares that colour.
                int c = Dibujo.argb(230, Dibujo.mezcla(0xFF3DDB, 0x7A5CFF, pulso(t, 0.1f)));
                Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), y0 + 0.03f, 0.30f, 0.05f, 36, c);
                int puntas = 8;
                for (int i = 0; i < puntas; i++) {
                    float a = TWO_PI * i / puntas;
                    float alto = (i % 2 == 0) ? 0.26f : 0.16f; // alternando altas/bajas
                    Vector3f base = new Vector3f(Mth.cos(a) * 0.30f, y0 + 0.03f, Mth.sin(a) * 0.30f);
                    // Tips sit at radius 0.26, against 0.30 at the base, so every spike leans
                    // slightly inward. Heights alternate 0.26 and 0.16 by index parity.
                    Vector3f punta = new Vector3f(Mth.cos(a) * 0.26f, y0 + 0.03f + alto, Mth.sin(a) * 0.26f);
                    Dibujo.linea(m, buf.getBuffer(Dibujo.BRILLO), base, punta, 0.035f, c);
                    // Chispa viajera en la punta.
                    float lat = Math.max(0, Mth.sin(t * 0.18f - i * 0.8f));
                    // lat is sin clamped at zero, offset by 0.8 rad per spike, so only some tips
                    // light up at a time and the glow seems to run around the crown. The size goes
                    // from 0.03 up to 0.055 when lat = 1.
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), punta.x, punta.y, punta.z,
                            0.03f + 0.025f * lat * lat, Dibujo.argb(255, 0xFFFFFF));
                }
                ps.popPose();
            }
            case "antenas" -> {
                // KAWAII: dos antenas con bolita que late.
                for (int s = -1; s <= 1; s += 2) {
                    // s (±1) also works as a phase offset in radians, so the two antennas bob
                    // ±0.04 out of step with each other.
                    float bob = Mth.sin(t * 0.15f + s) * 0.04f;
                    Vector3f a = new Vector3f(s * 0.12f, y0 - 0.02f, 0);
                    Vector3f b = new Vector3f(s * 0.24f, y0 + 0.36f + bob, 0.06f);
                    // Each stalk runs from (±0.12, 0.43, 0) to its tip at (±0.24, 0.81 + bob,
                    // 0.06), so it leans outward and slightly forward.
                    Dibujo.linea(m, buf.getBuffer(Dibujo.BRILLO), a, b, 0.025f, Dibujo.argb(200, 0x9AF7FF));
                    // One pulse value drives the size of both blobs; the outer one is 2.2 times
                    // larger with alpha 70, which makes a halo.
                    float h = 0.04f + 0.015f * pulso(t, 0.25f);
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), b.x, b.y, b.z, h, Dibujo.argb(255, 0x5CF0FF));
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), b.x, b.y, b.z, h * 2.2f, Dibujo.argb(70, 0x5CF0FF));
                }
            }
            case "nube" -> {
                // GRACIOSO: una nube sobre la cabeza, con lluvita debajo.
                float ny = y0 + 0.36f + Mth.sin(t * 0.05f) * 0.02f;
                // Bolas cúbicas, una a una.
                float[][] bolas = {{0, 0, 0, 0.16f}, {0.16f, -0.03f, 0.02f, 0.12f},
                        {-0.16f, -0.03f, -0.02f, 0.12f}, {0.05f, 0.08f, 0.04f, 0.11f},
                        {-0.07f, 0.06f, -0.05f, 0.10f}};
                // Each row is {x offset, y offset from ny, z offset, half-size}. With ny ≈ 0.81 ±
                // 0.02, the centre ball is a box 0.32 wide and deep but only 0.224 tall, because
                // the y extent is scaled by 0.7.
                for (float[] b : bolas) {
                    Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
                            b[0] - b[3], ny + b[1] - b[3] * 0.7f, b[2] - b[3],
                            b[0] + b[3], ny + b[1] + b[3] * 0.7f, b[2] + b[3],
                            Dibujo.argb(255, 0x7A8088), luz);
                }
                // Each of the six raindrops has a fixed phase from azar(i*17) and a fixed x/z from
                // azar(i*5) and azar(i*9), so the drops stay in the same columns. As ce runs from
                // 0 to 1 a streak falls 0.5 below the cloud and fades from alpha 150 to 0.
                if (Dibujo.DETALLE) for (int i = 0; i < 6; i++) {
                    // The % 1f keeps the fall in [0, 1) for non-negative t. The wrap takes a drop
                    // back up to the cloud.
                    float ce = (t * 0.05f + azar(i * 17)) % 1f;
                    float gx = (azar(i * 5) - 0.5f) * 0.36f;
                    float gz = (azar(i * 9) - 0.5f) * 0.20f;
                    Dibujo.linea(m, buf.getBuffer(Dibujo.BRILLO), new Vector3f(gx, ny - 0.10f - ce * 0.5f, gz),
                            new Vector3f(gx, ny - 0.16f - ce * 0.5f, gz), 0.012f,
                            Dibujo.argb((int)(150 * (1 - ce)), 0x9AC8FF));
                }
                // Un rayo de vez en cuando.
                int fase = (int)(t / 2) % 50;
                // (int)(t / 2) % 50 steps once every two time units and repeats every 100 units.
                // The bolt is shown only for steps 0–2, which is 6 of every 100 units.
                if (fase < 3) {
                    // sem changes once per 100 units, the same length as the flash cycle, so the
                    // zigzag keeps one shape for a whole flash and gets a new one at the next.
                    int sem = (int)(t / 100);
                    Vector3f p = new Vector3f(0, ny - 0.10f, 0);
                    // Four segments, each dropping 0.10 with a random x/z jitter of ±0.1; each
                    // segment starts where the last one ended.
                    for (int i = 0; i < 4; i++) {
                        Vector3f q = new Vector3f(p.x + (azar(sem * 7 + i) - 0.5f) * 0.2f,
                                p.y - 0.10f, p.z + (azar(sem * 13 + i) - 0.5f) * 0.2f);
                        Dibujo.linea(m, buf.getBuffer(Dibujo.BRILLO), p, q, 0.025f, Dibujo.argb(255, 0xCFE8FF));
                        p = q;
                    }
                }
            }
            case "llama" -> {
                // Tres capas de llama superpuestas.
                for (int i = 0; i < 3; i++) {
                    // The three layers are scaled by f = 1, 0.7 and 0.4, so the inner flames are
                    // narrower and shorter. Height runs (0.42 ± 0.06) × f with a phase offset of i
                    // radians.
                    float f = 1f - i * 0.3f;
                    float alto = (0.42f + 0.06f * Mth.sin(t * 0.4f + i)) * f;
                    // The first colour is picked per layer. The second is the same for layers 1
                    // and 2, and differs only for layer 0.
                    Dibujo.llama(m, buf.getBuffer(Dibujo.BRILLO), 0, y0 - 0.02f, 0, 0.16f * f, alto,
                            Dibujo.argb(150, i == 0 ? 0xFF4A1A : (i == 1 ? 0xFF9A2A : 0xFFE47A)),
                            Dibujo.argb(150, i == 0 ? 0xFF6A1A : 0xFFD04A));
                }
                // Chispas que suben.
                if (Dibujo.DETALLE) for (int k = 0; k < 4; k++) {
                    // The four sparks are a quarter cycle apart. Over one cycle each one rises
                    // 0.55, spreads out to twice its radius through (1 + ce), and shrinks and
                    // fades to nothing.
                    float ce = (t * 0.025f + k * 0.25f) % 1f;
                    float a = k * 1.7f + t * 0.03f;
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * 0.08f * (1 + ce),
                            y0 + 0.1f + ce * 0.55f, Mth.sin(a) * 0.08f * (1 + ce), 0.025f * (1 - ce),
                            Dibujo.argb((int)(230 * (1 - ce)), 0xFFB43A));
                }
            }
            case "conejo" -> {
                // Orejas de conejo que se balancean.
                for (int s = -1; s <= 1; s += 2) {
                    ps.pushPose();
                    ps.translate(s * 0.13f, y0 - 0.04f, 0);
                    // For s = +1 a negative Z rotation tips the ear toward +x, and s = -1 mirrors
                    // that, so both ears lean outward. The lean swings between 8° and 16°, with
                    // the two sides out of phase.
                    ps.mulPose(Axis.ZP.rotationDegrees(-s * (12f + 4f * Mth.sin(t * 0.1f + s))));
                    Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
                            -0.06f, 0, -0.025f, 0.06f, 0.42f, 0.025f,
                            Dibujo.argb(255, 0xF2F2F2), luz);
                    // The inner box reaches z 0.02..0.03, past the outer box's front face at
                    // 0.025, so the inner ear shows through on the front.
                    Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
                            -0.035f, 0.05f, 0.02f, 0.035f, 0.37f, 0.03f,
                            Dibujo.argb(255, 0xFFAFC8), luz);
                    ps.popPose();
                }
            }
            case "corona_holo" -> {
                // GENIO: dos aros que escanean y puntas de luz que titilan.
                int c = Dibujo.argb((int)(150 + 80 * pulso(t, 0.3f)), 0x5CF0FF);
                // Both rings and all the spikes share colour c, whose alpha pulses between 150 and
                // 230.
                Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), y0 + 0.02f, 0.31f, 0.03f, 36, c);
                Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), y0 + 0.12f, 0.29f, 0.02f, 36, c);
                int puntas = 10;
                for (int i = 0; i < puntas; i++) {
                    // The spikes turn by changing their angle (t * 0.01), not the pose, so m stays
                    // the caller's matrix. Tips are pulled in to radius 0.27 and alternate in
                    // height, 0.32 on even spikes and 0.22 on odd ones.
                    float a = TWO_PI * i / puntas + t * 0.01f;
                    Vector3f b = new Vector3f(Mth.cos(a) * 0.31f, y0 + 0.02f, Mth.sin(a) * 0.31f);
                    Vector3f p = new Vector3f(Mth.cos(a) * 0.27f,
                            y0 + ((i % 2 == 0) ? 0.32f : 0.22f), Mth.sin(a) * 0.27f);
                    Dibujo.linea(m, buf.getBuffer(Dibujo.BRILLO), b, p, 0.018f, c);
                    // Only the taller, even-index tips get a white sparkle.
                    if (i % 2 == 0) Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO),
                            p.x, p.y, p.z, 0.03f, Dibujo.argb(255, 0xFFFFFF));
                }
                // Línea de escaneo subiendo por el aro.
                float scan = (t * 0.02f) % 1f;
                // Over each cycle the scan ring climbs 0.30 from the lower ring and fades from
                // alpha 120 to 0, then jumps back to the bottom.
                Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), y0 + 0.02f + scan * 0.30f, 0.30f, 0.015f,
                        36, Dibujo.argb((int)(120 * (1 - scan)), 0xFFFFFF));
            }
        }
    }

    // ====================== AURAS ======================

    /** Aura a la escala del asistente. */
    public static void auraAsistente(String id, PoseStack ps, MultiBufferSource buf, float t) {
        // Radius 0.42 is below the 0.6 threshold in aura, so the assistant always gets the compact
        // orbitas and corazones variants.
        aura(id, ps, buf, t, 0.42f, -0.30f, 0.45f);
    }

    /** Aura de radio {@code r} entre las alturas {@code y1} y {@code y2}. */
    public static void aura(String id, PoseStack ps, MultiBufferSource buf,
                             float t, float r, float y1, float y2) {
        // All positions are in the caller's frame, centred on the vertical axis. Drawing runs from
        // y1 to y2 at radius r.
        Matrix4f m = ps.last().pose();
        float alto = y2 - y1;
        // A radius above 0.6 marks a player-sized aura. It changes only orbitas and corazones,
        // which return early; every other id takes the shared switch whatever the size.
        boolean jugador = r > 0.6f;

        // Variante de "orbitas" para radios grandes: anillos que suben.
        if (jugador && id.equals("orbitas")) {
            for (int i = 0; i < 3; i++) {
                // The three rings are a third of a cycle apart and move slowly (0.006 per unit).
                // Each climbs from y1 to 0.2 above the top, y1 + alto + 0.2, before wrapping to
                // the bottom.
                float fase = (t * 0.006f + i / 3f) % 1f;
                float y = y1 + fase * (alto + 0.2f);
                // The envelope fades a ring in over the first fifth and out over the last quarter.
                // For example, fase 0.1 → 0.5, fase 0.5 → 1, fase 0.9 → 0.4. It scales the alpha
                // of both the ring and its planet.
                float env = Math.min(1f, Math.min(fase * 5f, (1f - fase) * 4f));
                int c = i == 0 ? 0x5CF0FF : (i == 1 ? 0xFF5CE1 : 0xB45CFF);
                ps.pushPose();
                ps.translate(0, y, 0);
                // Each ring spins at its own rate and is tilted 10°, 16° or 22° about X. Its
                // radius shrinks from 1.05r to 0.8r as it rises.
                ps.mulPose(Axis.YP.rotation(t * (0.04f + i * 0.015f)));
                ps.mulPose(Axis.XP.rotationDegrees(10 + i * 6));
                Matrix4f mm = ps.last().pose();
                Dibujo.anillo(mm, buf.getBuffer(Dibujo.BRILLO), 0, r * (1.05f - fase * 0.25f),
                        r * 0.045f, 48, Dibujo.argb((int)(190 * env), c));
                // Un planeta por anillo, alternando el sentido.
                float g = t * 0.14f * (i % 2 == 0 ? 1 : -1);
                // The planet uses the same shrinking radius as its ring, so it stays on the ring.
                // Even rings send it one way and odd rings the other.
                Dibujo.destello(mm, buf.getBuffer(Dibujo.BRILLO),
                        Mth.cos(g) * r * (1.05f - fase * 0.25f), 0, Mth.sin(g) * r * (1.05f - fase * 0.25f),
                        r * 0.08f, Dibujo.argb((int)(255 * env), 0xFFFFFF));
                ps.popPose();
            }
            // The base ring is drawn with the unpushed matrix m, so it stays flat at the feet
            // while its alpha pulses between 70 and 130.
            Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), y1 + 0.02f, r * 1.05f, r * 0.08f, 48,
                    Dibujo.argb((int)(70 + 60 * pulso(t, 0.1f)), 0x7A5CFF));
            return;
        }

        // Variante de "corazones" para radios grandes: corazones que suben en espiral.
        if (jugador && id.equals("corazones")) {
            int cant = 8;
            for (int i = 0; i < cant; i++) {
                // Eight hearts, each an eighth of a cycle apart, rise from y1 to 0.5 above y2 as
                // fase goes from 0 to 1.
                float fase = (t * 0.005f + i / 8f) % 1f; // lentos
                // Adding fase × 3 rad makes each heart turn further as it climbs, so the hearts
                // rise along a spiral instead of a straight line.
                float a = t * 0.03f + i * TWO_PI / cant + fase * 3f;
                float rr = r * (1f - fase * 0.3f);
                float y = y1 + fase * (alto + 0.5f);
                // Radius and pixel size both shrink by 30% as a heart rises. The alpha stays at
                // 240 until fase 0.6 and then falls to 0, because min(1, (1 - fase) × 2.5) only
                // drops below 1 past that point.
                corazon(ps, buf, Mth.cos(a) * rr, y, Mth.sin(a) * rr, a,
                        r * 0.03f * (1f - fase * 0.3f),
                        Dibujo.argb((int)(240 * Math.min(1f, (1f - fase) * 2.5f)),
                                i % 2 == 0 ? 0xFF4A7A : 0xFF8AB0));
            }
            Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), y1 + 0.02f,
                    r * (0.9f + 0.1f * pulso(t, 0.12f)), r * 0.07f, 48, Dibujo.argb(90, 0xFF4A7A));
            return;
        }

        // Reached by every id except the large orbitas and corazones. As in sombrero, there is no
        // default, so unknown ids draw nothing.
        switch (id) {
            case "orbitas" -> {
                // Dos anillos inclinados con un planeta cada uno.
                for (int i = 0; i < 2; i++) {
                    ps.pushPose();
                    // Both rings are centred halfway between y1 and y2. Each has its own spin
                    // rate, and they are tilted 65° and -55°, so they cross.
                    ps.translate(0, (y1 + y2) / 2f, 0);
                    ps.mulPose(Axis.YP.rotation(t * (0.03f + i * 0.02f)));
                    ps.mulPose(Axis.XP.rotationDegrees(i == 0 ? 65 : -55));
                    m = ps.last().pose();
                    int c = i == 0 ? 0x5CF0FF : 0xFF5CE1;
                    Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), 0, r, r * 0.06f, 48, Dibujo.argb(170, c));
                    // planeta brillante en cada anillo
                    float a = t * 0.12f * (i == 0 ? 1 : -1);
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * r, 0, Mth.sin(a) * r,
                            r * 0.09f, Dibujo.argb(255, 0xFFFFFF));
                    ps.popPose();
                }
            }
            case "espiral" -> {
                int puntos = 24;
                for (int i = 0; i < puntos; i++) {
                    // The 24 points are spaced evenly in fase and all drift up together; wrapping
                    // sends a point from the top back to the bottom. For example, i = 12 at t = 0
                    // gives fase 0.5: height y1 + alto/2, radius 0.825r, angle 2π.
                    float fase = ((float) i / puntos + t * 0.01f) % 1f;
                    // fase × 2π × 2 winds the column through two full turns from bottom to top.
                    float a = fase * TWO_PI * 2f + t * 0.05f;
                    float y = y1 + fase * alto;
                    float rr = r * (1f - fase * 0.35f);
                    int c = Dibujo.mezcla(0x3DFF9A, 0x5CC8FF, fase);
                    // The alpha fades from 230 at the bottom to 69 at the top. The twin drawn next
                    // has negated x and z, which puts it on the opposite side of the axis at the
                    // same height.
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * rr, y,
                            Mth.sin(a) * rr, r * 0.06f, Dibujo.argb((int)(230 * (1 - fase * 0.7f)), c));
                    // gemelo opuesto
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), -Mth.cos(a) * rr, y,
                            -Mth.sin(a) * rr, r * 0.05f, Dibujo.argb((int)(200 * (1 - fase * 0.7f)), c));
                }
            }
            case "corazones" -> {
                for (int i = 0; i < 3; i++) {
                    float a = t * 0.04f + i * TWO_PI / 3f;
                    // Three hearts 120° apart orbit at the full radius r and bob between 10% and
                    // 70% of the aura height.
                    float y = y1 + alto * (0.4f + 0.3f * Mth.sin(t * 0.06f + i));
                    corazon(ps, buf, Mth.cos(a) * r, y, Mth.sin(a) * r, a, r * 0.035f,
                            Dibujo.argb(230, 0xFF4A7A));
                }
            }
            case "arcoiris" -> {
                int n = 30;
                for (int i = 0; i < n; i++) {
                    float fase = ((float) i / n + t * 0.008f) % 1f;
                    // Two and a half turns from bottom to top. The colour moves along with fase
                    // and also drifts with time.
                    float a = fase * TWO_PI * 2.5f + t * 0.06f;
                    float y = y1 + fase * alto;
                    float rr = r * (1f - fase * 0.3f);
                    int c = Dibujo.arcoiris(fase + t * 0.004f);
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * rr, y,
                            Mth.sin(a) * rr, r * 0.065f, Dibujo.argb((int)(235 * (1 - fase * 0.6f)), c));
                    // The twin's colour is sampled half a cycle further along, so opposite points
                    // show contrasting hues.
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), -Mth.cos(a) * rr, y,
                            -Mth.sin(a) * rr, r * 0.05f, Dibujo.argb((int)(200 * (1 - fase * 0.6f)),
                                    Dibujo.arcoiris(fase + 0.5f + t * 0.004f)));
                }
                Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), y1 + 0.02f, r, r * 0.06f, 48,
                        Dibujo.argb(90, Dibujo.arcoiris(t * 0.005f)));
            }
            case "electrica" -> {
                // sem changes every two time units, so each bolt keeps its shape for that long and
                // then jumps to a new random shape instead of moving smoothly.
                int sem = (int)(t / 2);
                for (int i = 0; i < 5; i++) {
                    float a = azar(sem * 31 + i) * TWO_PI;
                    float y2r = y1 + azar(sem * 17 + i) * alto;
                    Vector3f p = new Vector3f(Mth.cos(a) * r * 0.5f, y2r, Mth.sin(a) * r * 0.5f);
                    for (int s = 0; s < 4; s++) {
                        // Each bolt starts at half the radius and reaches 0.6r, 0.75r, 0.9r and
                        // 1.05r over four segments. The angle jitters by up to ±0.45 rad and the
                        // height by up to ±12.5% of alto at each step.
                        float a2 = a + (azar(sem * 7 + i * 5 + s) - 0.5f) * 0.9f;
                        Vector3f q = new Vector3f(Mth.cos(a2) * r * (0.6f + s * 0.15f),
                                p.y + (azar(sem * 3 + s + i) - 0.5f) * alto * 0.25f,
                                Mth.sin(a2) * r * (0.6f + s * 0.15f));
                        Dibujo.linea(m, buf.getBuffer(Dibujo.BRILLO), p, q, r * 0.03f, Dibujo.argb(230, 0xBFE6FF));
                        p = q;
                    }
                }
                // Anillo que late en la base.
                Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), y1 + 0.02f, r, r * 0.05f, 40,
                        Dibujo.argb((int)(60 + 100 * pulso(t, 0.6f)), 0x5CA8FF));
            }
            case "escarcha" -> {
                // Copos de nieve flotando alrededor.
                int cuantos = 6;
                for (int i = 0; i < cuantos; i++) {
                    float a = t * 0.03f + i * TWO_PI / cuantos;
                    // A flake's base height comes from azar(i*5), so it stays fixed between 30%
                    // and 70% of the aura height. A per-flake sine adds a bob of ±8% of alto.
                    float y = y1 + alto * (0.3f + 0.4f * azar(i * 5)) + Mth.sin(t * 0.05f + i) * alto * 0.08f;
                    copo(m, buf, Mth.cos(a) * r, y, Mth.sin(a) * r, r * 0.12f, t * 0.05f + i, Dibujo.argb(220, 0xDFF6FF));
                }
            }
            // Both ids draw the same effect.
            case "fuego", "llamas" -> {
                int cantidad = 10;
                for (int i = 0; i < cantidad; i++) {
                    float a = TWO_PI * i / cantidad + t * 0.015f;
                    // Flame heights run from 15% to 55% of alto. Each flame's phase is offset by
                    // 1.7 rad, so neighbours flicker out of step.
                    float h = alto * (0.35f + 0.2f * Mth.sin(t * 0.35f + i * 1.7f));
                    Dibujo.llama(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * r, y1, Mth.sin(a) * r,
                            r * 0.13f, h, Dibujo.argb(140, 0xFF5A1A), Dibujo.argb(140, 0xFFB43A));
                }
                Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), y1 + 0.01f, r, r * 0.12f, 40, Dibujo.argb(80, 0xFF6A1A));
            }
            case "toxica" -> {
                int n = 24;
                for (int i = 0; i < n; i++) {
                    float fase = ((float) i / n + t * 0.01f) % 1f;
                    float a = fase * TWO_PI * 2f + t * 0.05f;
                    float y = y1 + fase * alto;
                    float rr = r * (1f - fase * 0.35f);
                    // Same layout as espiral with a green palette, plus a base ring whose radius
                    // pulses between 0.8r and r.
                    int c = Dibujo.mezcla(0x3DFF5C, 0xC8FF3D, fase);
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * rr, y,
                            Mth.sin(a) * rr, r * 0.06f, Dibujo.argb((int)(230 * (1 - fase * 0.7f)), c));
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), -Mth.cos(a) * rr, y,
                            -Mth.sin(a) * rr, r * 0.05f, Dibujo.argb((int)(200 * (1 - fase * 0.7f)), c));
                }
                Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), y1 + 0.02f,
                        r * (0.8f + 0.2f * pulso(t, 0.1f)), r * 0.1f, 40, Dibujo.argb(90, 0x3DFF5C));
            }
            case "galaxia" -> {
                float yc = y1 + 0.03f;
                int estrellas = 70;
                for (int i = 0; i < estrellas; i++) {
                    // disco aplanado
                    float rr = r * (0.15f + 0.95f * azar(i * 3));
                    // Dividing the time term by (0.3 + rr/r) makes inner stars turn faster: rr =
                    // 0.15r gives a divisor of 0.45, rr = 1.1r gives 1.4. The rr/r × 2.5 term
                    // twists the outer stars further round, which bends the disc into arms.
                    float a = azar(i * 7) * TWO_PI + t * 0.06f / (0.3f + rr / r) + rr / r * 2.5f;
                    int c = Dibujo.mezcla(0xB45CFF, 0x5CC8FF, azar(i * 11));
                    // Indices 0, 9, … 63 are white, which is 8 of the 70 stars.
                    if (i % 9 == 0) c = 0xFFFFFF;
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * rr, yc + (azar(i) - 0.5f) * 0.04f,
                            Mth.sin(a) * rr, r * 0.025f, Dibujo.argb(220, c));
                }
                Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), yc, r * 0.5f, r * 0.9f, 40, Dibujo.argb(30, 0x7A3DFF));
            }
            case "radiactiva" -> {
                // Símbolo radiactivo girando en el suelo: tres cuñas y un círculo.
                ps.pushPose();
                // The symbol lies flat just above y1 and spins in its own pushed frame. The rising
                // wave further down uses the unrotated m.
                ps.translate(0, y1 + 0.02f, 0);
                ps.mulPose(Axis.YP.rotation(t * 0.03f));
                Matrix4f mm = ps.last().pose();
                int c = Dibujo.argb(200, 0xD8FF3D);
                for (int k = 0; k < 3; k++) {
                    float a = k * TWO_PI / 3f;
                    // Three arcs centred 120° apart, each spanning 1 rad (a ± 0.5), which leaves
                    // gaps between the blades.
                    Dibujo.arco(mm, buf.getBuffer(Dibujo.BRILLO), 0, r * 0.62f, r * 0.55f, a - 0.5f, a + 0.5f, 8, c);
                }
                Dibujo.anillo(mm, buf.getBuffer(Dibujo.BRILLO), 0, r * 0.14f, r * 0.12f, 16, c);
                ps.popPose();
                // Onda que sube y se cierra.
                float pp = pulso(t, 0.08f);
                // As pp goes from 0 to 1 the wave rises from y1 to y2, narrows to 0.7r, and fades
                // from alpha 160 to 0; it comes back down along the same path as pp falls.
                Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), y1 + alto * pp, r * (1 - pp * 0.3f), r * 0.04f,
                        40, Dibujo.argb((int)(160 * (1 - pp)), 0x8CFF3D));
            }
            case "sangre" -> {
                // Gotas cayendo alrededor y un charco.
                for (int i = 0; i < 10; i++) {
                    // Each drop has its own phase offset, so the drops fall out of step. Height
                    // counts down from y2, so fase 0 is the top and fase 1 is y1.
                    float fase = (azar(i * 5) + t * 0.012f) % 1f;
                    float a = azar(i * 3) * TWO_PI + t * 0.025f;
                    float y = y2 - fase * alto;
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * r, y,
                            Mth.sin(a) * r, r * 0.04f, Dibujo.argb(220, 0xC8101A));
                    // A smaller, lighter blob 0.06r above each drop gives it a tail.
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * r, y + r * 0.06f,
                            Mth.sin(a) * r, r * 0.025f, Dibujo.argb(150, 0xFF2A2A));
                }
                Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), y1 + 0.01f, r * 0.9f, r * 0.2f, 40, Dibujo.argb(70, 0x8A0A10));
            }
            case "petalos" -> {
                int cuantos = 12;
                for (int i = 0; i < cuantos; i++) {
                    // Petals fall from y2 to y1 like the drops in sangre. Their angle and their
                    // radius factor (0.6–1.0 of r) are fixed for each petal by its index.
                    float fase = (azar(i * 3) + t * 0.006f) % 1f;
                    float a = azar(i * 9) * TWO_PI + t * 0.02f;
                    float y = y2 - fase * alto;
                    float x = Mth.cos(a) * r * (0.6f + 0.4f * azar(i));
                    float z = Mth.sin(a) * r * (0.6f + 0.4f * azar(i));
                    // pétalo: pequeño rombo cayendo
                    float s = r * 0.05f;
                    float g = t * 0.1f + i;
                    // The rhombus has a horizontal diagonal of 2s, turned about Y by g so it
                    // tumbles as it falls, and a vertical diagonal of 1.2s.
                    Vector3f a1 = new Vector3f(x - s * Mth.cos(g), y, z - s * Mth.sin(g));
                    Vector3f a2 = new Vector3f(x, y + s * 0.6f, z);
                    Vector3f a3 = new Vector3f(x + s * Mth.cos(g), y, z + s * Mth.sin(g));
                    Vector3f a4 = new Vector3f(x, y - s * 0.6f, z);
                    // The alpha stays at 230 until fase 2/3 and then fades to 0 as the petal
                    // reaches y1. Every third petal uses the other colour.
                    Dibujo.quadBrillo(m, buf.getBuffer(Dibujo.BRILLO), a1, a2, a3, a4,
                            Dibujo.argb((int)(230 * Math.min(1f, (1 - fase) * 3f)),
                                    i % 3 == 0 ? 0xFFFFFF : 0xFF9AC8));
                }
            }
            case "estelar" -> {
                int n = 14;
                for (int i = 0; i < n; i++) {
                    float a = azar(i * 7) * TWO_PI + t * 0.01f;
                    float rr = r * (0.7f + 0.5f * azar(i * 3));
                    float y = y1 + azar(i * 11) * alto;
                    // Adding i × 13 to t shifts each star's twinkle by 13 × 0.2 = 2.6 rad. b takes
                    // the size from 0.02r to 0.05r and the alpha from 120 to 255.
                    float b = pulso(t + i * 13, 0.2f);
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * rr, y, Mth.sin(a) * rr,
                            r * (0.02f + 0.03f * b), Dibujo.argb((int)(120 + 135 * b), 0xFFFFFF));
                }
                // Cometa orbitando.
                float a0 = t * 0.08f;
                // The comet's head is at a0, and nine trail points follow at 0.12 rad intervals
                // behind it, each smaller and fainter; the last is at 10% of the head. The height
                // follows sin(2a), so the path rises and falls twice per orbit.
                for (int i = 0; i < 10; i++) {
                    float a = a0 - i * 0.12f;
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * r,
                            y1 + alto * 0.5f + Mth.sin(a * 2) * alto * 0.2f, Mth.sin(a) * r,
                            r * 0.06f * (1 - i / 10f), Dibujo.argb((int)(255 * (1 - i / 10f)), 0x9AD8FF));
                }
            }
            case "dorada" -> {
                // Destellos dorados alrededor.
                for (int i = 0; i < 14; i++) {
                    // Uses the same seeds as estelar, so the sparkles sit in the same places; only
                    // the colour differs, and this case adds the rising ring.
                    float a = azar(i * 7) * TWO_PI + t * 0.01f;
                    float rr = r * (0.7f + 0.5f * azar(i * 3));
                    float y = y1 + azar(i * 11) * alto;
                    float b = pulso(t + i * 13, 0.2f);
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * rr, y, Mth.sin(a) * rr,
                            r * (0.02f + 0.03f * b), Dibujo.argb((int)(120 + 135 * b), 0xFFD54A));
                }
                // Cometa dorado orbitando.
                float a0 = t * 0.08f;
                for (int i = 0; i < 10; i++) {
                    float a = a0 - i * 0.12f;
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * r,
                            y1 + alto * 0.5f + Mth.sin(a * 2) * alto * 0.2f, Mth.sin(a) * r,
                            r * 0.06f * (1 - i / 10f), Dibujo.argb((int)(255 * (1 - i / 10f)), 0xFFE47A));
                }
                // Anillo dorado ascendiendo por el aura.
                float f = (t * 0.015f) % 1f;
                // Each cycle the ring climbs from y1 to y2 at 0.9r and fades from alpha 200 to 0.
                Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), y1 + f * alto, r * 0.9f, r * 0.05f, 40,
                        Dibujo.argb((int)(200 * (1 - f)), 0xFFD54A));
            }
        }
    }

    // --- halo dorado flotante ---
    private static void halo(Matrix4f m, MultiBufferSource buf, float t, float y, float r, float esc) {
        // y is a parameter, so this bob of ±0.03 only changes the local value; the caller's height
        // is unaffected.
        y += Mth.sin(t * 0.08f) * 0.03f; // flota despacio
        // resp moves between 0.70 and 1.0. It scales the core ring's alpha, the glow's alpha and
        // the glow's width, so they brighten and swell together.
        float resp = 0.85f + 0.15f * Mth.sin(t * 0.11f);
        Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), y, r, 0.06f * esc,
                48, Dibujo.argb((int)(235 * resp), 0xFFD54A));
        // resplandor fino por dentro y por fuera
        Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), y, r, 0.18f * esc * (0.9f + 0.2f * resp),
                48, Dibujo.argb((int)(55 * resp), 0xFFE89A));
        // un picito que da vueltas: le da vida
        float g = t * 0.06f;
        // A brighter arc 0.9 rad long circles the ring. It is raised 0.002 above the ring,
        // presumably so it is not drawn at exactly the same height.
        Dibujo.arco(m, buf.getBuffer(Dibujo.BRILLO), y + 0.002f, r, 0.075f * esc, g, g + 0.9f, 8,
                Dibujo.argb(170, 0xFFF6D0));
        // Destellos blancos girando alrededor; opcionales.
        if (Dibujo.DETALLE) for (int p = 0; p < 3; p++) {
            // The three sparkles are 120° apart and turn the opposite way to the moving arc (-t).
            // Each pulses in size and alpha on its own phase.
            float a = -t * 0.045f + p * TWO_PI / 3f;
            float b = 0.5f + 0.5f * Mth.sin(t * 0.2f + p * 2.1f);
            Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * r, y + Mth.sin(t * 0.13f + p) * 0.035f,
                    Mth.sin(a) * r, (0.018f + 0.02f * b) * esc, Dibujo.argb((int)(150 + 100 * b), 0xFFFFFF));
        }
    }

    // --- corazoncito de 5x5 para el aura de corazones ---
    private static void corazon(PoseStack ps, MultiBufferSource buf, float x, float y, float z,
                                 float giro, float px, int argb) {
        // Each row string is one row of the heart, top row first; an 'X' marks a filled cell of
        // size px.
        String[] f = {".X.X.", "XXXXX", "XXXXX", ".XXX.", "..X.."};
        ps.pushPose();
        ps.translate(x, y, z);
        // With the Y rotation at π/2 - giro, the quads' local +z (their normal) points along (cos
        // giro, 0, sin giro), the same radial direction callers use to place the heart, so its
        // flat face points straight out from the axis or straight in toward it.
        ps.mulPose(Axis.YP.rotation(-giro + HALF_PI));
        Matrix4f m = ps.last().pose();
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 5; c++) {
                if (f[r].charAt(c) != 'X') continue;
                // x1 = (c - 2.5) × px puts column 0 at -2.5px and column 4 at 1.5px, so the five
                // cells cover -2.5px..2.5px.
                float x1 = (c - 2.5f) * px;
                // y1 = (1.5 - r) × px, so row 0 covers 1.5px..2.5px at the top and row 4 covers
                // -2.5px..-1.5px at the bottom.
                float y1 = (2.5f - r - 1f) * px;
                Dibujo.quadBrillo(m, buf.getBuffer(Dibujo.BRILLO),
                        new Vector3f(x1, y1, 0), new Vector3f(x1 + px, y1, 0),
                        new Vector3f(x1 + px, y1 + px, 0), new Vector3f(x1, y1 + px, 0), argb);
            }
        }
        ps.popPose();
    }

    // --- copillo de hielo: tres brazos en estrella ---
    private static void copo(Matrix4f m, MultiBufferSource buf, float x, float y, float z,
                              float s, float giro, int argb) {
        for (int b = 0; b < 3; b++) {
            // Three lines through the centre, π/3 apart, give six spokes. They lie in the x-y
            // plane at a fixed z, and giro turns the whole flake.
            float a = giro + b * (float) Math.PI / 3f;
            Dibujo.linea(m, buf.getBuffer(Dibujo.BRILLO),
                    new Vector3f(x - Mth.cos(a) * s, y - Mth.sin(a) * s, z),
                    new Vector3f(x + Mth.cos(a) * s, y + Mth.sin(a) * s, z), s * 0.18f, argb);
        }
        // A white dot 0.3s across covers the centre where the arms cross.
        Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), x, y, z, s * 0.3f, Dibujo.argb(255, 0xFFFFFF));
    }

    // ====================== DISFRACES ======================

    /** Malla que sustituye al modelo para un id de disfraz, o null si no hay. */
    public static String mallaDisfraz(String id) {
        // Only "tung" maps to a mesh name. Every other id returns null, and callers must treat
        // that as keeping the normal model.
        return switch (id) {
            case "tung" -> "tung";
            default -> null;
        };
    }

    /**
     * Color con el que se tiñe el cubo para un id de disfraz, o -1 si no tiñe.
     * Animado a partir del tiempo.
     */
    public static int colorDisfraz(String id, float t, int semilla) {
        // The colours returned are 24-bit RGB values, which are never negative, so they can never
        // clash with the -1 meaning no tint. cromado and robot return fixed colours; the rest
        // change with t.
        return switch (id) {
            case "holografico" -> Dibujo.arcoiris(t * 0.008f);
            case "lava" -> Dibujo.mezcla(0xC81E00, 0xFF9A1A, pulso(t, 0.07f));
            case "cromado" -> 0xD5DCE0;
            case "fantasma" -> Dibujo.mezcla(0xBFEFFF, 0xEFFFFF, pulso(t, 0.05f));
            case "robot" -> 0x3A3F44;
            case "glitch" -> { // parpadeo con rachas de color ruido
                // One colour is chosen per window of three time units, from a value split into
                // thirds. Adding semilla means cubes with different seeds flicker differently at
                // the same t.
                float r = azar((int)(t / 3) + semilla);
                yield r < 0.33f ? 0xFF3DDB : (r < 0.66f ? 0x3DF0FF : 0xF2F2F2);
            }
            case "toxico" -> Dibujo.mezcla(0x3DBF1A, 0x9AFF3D, pulso(t, 0.1f));
            case "demonio" -> Dibujo.mezcla(0x8A0A0A, 0xD01818, pulso(t, 0.06f));
            default -> -1; // sin teñido
        };
    }

    /**
     * Vibración del disfraz "glitch": el cubo "se rompe" a ráfagas.
     * Determinista por tiempo y semilla. 0 = quieto.
     */
    public static float temblor(String id, float t, int semilla) {
        // Every id except glitch returns 0, so callers can apply the offset without checking the
        // id.
        if (!id.equals("glitch")) return 0f;
        // The shake can change only every two time units, and is fixed in between.
        int f = (int)(t / 2);
        // A separate seed (f * 13) decides whether this window shakes, which happens when its
        // value is below 0.25. A second draw (f * 7) sets the offset in [-0.06, 0.06].
        return azar(f * 13 + semilla) < 0.25f ? (azar(f * 7 + semilla) - 0.5f) * 0.12f : 0f;
    }

    /**
     * Extras que se dibujan en el espacio local del cubo para cada disfraz
     * (por ejemplo, demonio: cuernos + cola).
     */
    public static void extrasDisfraz(String id, PoseStack ps, MultiBufferSource buf,
                                      float t, int luz) {
        // Coordinates are local to the cube, with its faces around ±0.45 to ±0.5, as the extents
        // used below show.
        Matrix4f m = ps.last().pose();
        switch (id) {
            case "holografico" -> {
                // Líneas de escaneo que suben por el cubo.
                float f = (t * 0.02f) % 1f;
                // Each cycle the scan line moves from y = -0.45 up to 0.45.
                float y = -0.45f + f * 0.9f;
                // The radius follows a circle of radius √0.22 ≈ 0.469. At y = 0 it is 0.489; at y
                // = ±0.45 it is about 0.152. Math.max keeps the square-root argument from going
                // negative.
                float rr = Mth.sqrt(Math.max(0, 0.22f - y * y)) + 0.02f;
                Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), y, rr, 0.03f, 36, Dibujo.argb(160, 0xFFFFFF));
                Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), 0, 0.62f, 0.02f, 40,
                        Dibujo.argb(90, Dibujo.arcoiris(t * 0.008f + 0.5f)));
            }
            case "lava" -> { // Burbujas de magma que suben por el cubo.
                for (int i = 0; i < 5; i++) {
                    // Five bubbles with fixed angles from azar rise from 0.2 to 1.0 at radius
                    // 0.35, shrinking and fading as they go.
                    float f = (azar(i * 7) + t * 0.015f) % 1f;
                    float a = azar(i * 3) * TWO_PI;
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * 0.35f, 0.2f + f * 0.8f,
                            Mth.sin(a) * 0.35f, 0.035f * (1 - f), Dibujo.argb((int)(255 * (1 - f)), 0xFF8A1A));
                }
            }
            case "cromado" -> { // Barrido de reflejo deslizándose.
                // f runs from -0.3 to 1.3, so y runs from -0.72 to 0.72 and the sweep is inside
                // the cube for only part of each cycle. Example: t = 0 gives f = -0.3, y = -0.72,
                // which is hidden.
                float f = (t * 0.012f) % 1.6f - 0.3f;
                float y = -0.45f + f * 0.9f;
                // Outside ±0.45 nothing is drawn, which leaves a pause between sweeps (1.0 of
                // every 1.6 in f is visible).
                if (Math.abs(y) < 0.45f) {
                    float rr = Mth.sqrt(Math.max(0, 0.21f - y * y)) + 0.015f;
                    Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), y, rr, 0.07f, 40, Dibujo.argb(150, 0xFFFFFF));
                }
            }
            case "fantasma" -> { // Cola inferior ondulando.
                for (int i = 0; i < 6; i++) {
                    // Six rings step down below the cube by 0.10 each and narrow from 0.32 to
                    // about 0.18.
                    float y = -0.45f - i * 0.10f;
                    float rr = 0.32f * (1 - i / 7f);
                    ps.pushPose();
                    // The sway amplitude is 0.05 × i, so the top ring (i = 0) stays still and
                    // lower rings swing more, each 0.8 rad further out of phase.
                    ps.translate(Mth.sin(t * 0.10f + i * 0.8f) * 0.05f * i, 0, 0);
                    Dibujo.anillo(ps.last().pose(), buf.getBuffer(Dibujo.BRILLO), y, rr * 0.5f, rr,
                            24, Dibujo.argb((int)(90 * (1 - i / 6f)), 0xCFF6FF));
                    ps.popPose();
                }
            }
            case "robot" -> {
                // Orejas-altavoz + antena con luz parpadeante.
                for (int s = -1; s <= 1; s += 2) {
                    // Mirrored speaker boxes span x 0.4..0.5 and -0.5..-0.4, reaching just past
                    // the cube's sides.
                    Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
                            s > 0 ? 0.4f : -0.5f, -0.22f, -0.2f, s > 0 ? 0.5f : -0.4f, 0.22f, 0.2f,
                            Dibujo.argb(255, 0x55595E), luz);
                }
                Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO), -0.02f, 0.44f, -0.02f, 0.02f, 0.66f, 0.02f,
                        Dibujo.argb(255, 0x8A8F94), luz);
                // (int)(t / 10) % 2 switches the light on for 10 time units and off for the next
                // 10.
                if (((int)(t / 10)) % 2 == 0) Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), 0, 0.68f, 0,
                        0.045f, Dibujo.argb(255, 0xFF2A2A));
                // Visor LED frontal.
                Matrix4f mm = m;
                // The visor sits at z = 0.47 on the front face, 0.6 wide and 0.06 tall.
                Dibujo.quadBrillo(mm, buf.getBuffer(Dibujo.BRILLO),
                        new Vector3f(-0.3f, 0.06f, 0.47f), new Vector3f(0.3f, 0.06f, 0.47f),
                        new Vector3f(0.3f, 0.12f, 0.47f), new Vector3f(-0.3f, 0.12f, 0.47f),
                        Dibujo.argb(200, 0xFF2A2A));
            }
            case "glitch" -> { // Bloques de ruido que aparecen a ráfagas.
                // The bars change every two time units, like temblor, but use their own seeds.
                // Within a window the pattern stays the same.
                int f = (int)(t / 2);
                for (int i = 0; i < 3; i++) {
                    // Each of the three bars is drawn only when its value is at most 0.5, so a
                    // window can show anywhere from none to all three.
                    if (azar(f * 5 + i) > 0.5f) continue;
                    float y = (azar(f * 9 + i) - 0.5f) * 0.8f;
                    // Each bar is 0.04 tall at a height in [-0.4, 0.4] and has a half-width from
                    // 0.3 to 0.7, so some bars reach past the cube's width. Bar 0 uses a different
                    // colour from bars 1 and 2.
                    float ww = 0.3f + azar(f + i) * 0.4f;
                    Dibujo.quadBrillo(m, buf.getBuffer(Dibujo.BRILLO),
                            new Vector3f(-ww, y, 0.5f), new Vector3f(ww, y, 0.5f),
                            new Vector3f(ww, y + 0.04f, 0.5f), new Vector3f(-ww, y + 0.04f, 0.5f),
                            Dibujo.argb(200, i == 0 ? 0xFF3DDB : 0x3DF0FF));
                }
            }
            case "toxico" -> { // Gotas verdes cayendo por debajo.
                for (int i = 0; i < 4; i++) {
                    // Four drops with fixed angles fall from y = -0.4 to -1.0 under the cube,
                    // fading to nothing and shrinking to half size.
                    float f = (azar(i * 11) + t * 0.02f) % 1f;
                    float a = azar(i * 5) * TWO_PI;
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * 0.25f, -0.4f - f * 0.6f,
                            Mth.sin(a) * 0.25f, 0.04f * (1 - f * 0.5f), Dibujo.argb((int)(230 * (1 - f)), 0x8CFF3D));
                }
            }
            case "demonio" -> {
                // Cuernos: base sólida y punta luminosa.
                for (int s = -1; s <= 1; s += 2) {
                    // Each horn has three points. From a to b it is a solid box 0.1 wide; from b
                    // to c it is a glowing line that curves back.
                    Vector3f a = new Vector3f(s * 0.22f, 0.36f, 0.05f);
                    Vector3f b = new Vector3f(s * 0.34f, 0.56f, -0.02f);
                    Vector3f c = new Vector3f(s * 0.30f, 0.72f, -0.12f);
                    // The box rises from a.y = 0.36 to b.y = 0.56 around a's x and z, so the
                    // glowing tip starts where the base ends.
                    Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO), a.x - 0.05f, a.y, a.z - 0.05f,
                            a.x + 0.05f, b.y, a.z + 0.05f, Dibujo.argb(255, 0x2A0A0A), luz);
                    Dibujo.linea(m, buf.getBuffer(Dibujo.BRILLO), b, c, 0.05f, Dibujo.argb(230, 0xFF6A1A));
                }
                // Cola (serpenteante, detrás, que se mueve).
                Vector3f p = new Vector3f(0, -0.2f, -0.45f);
                // Five tail segments, each starting at the end of the last. Each step drops 0.08
                // and moves back 0.06, and the sideways sway of 0.08 × i grows toward the tip.
                for (int i = 1; i <= 5; i++) {
                    Vector3f q = new Vector3f(Mth.sin(t * 0.12f + i) * 0.08f * i, -0.2f - i * 0.08f, -0.45f - i * 0.06f);
                    Dibujo.linea(m, buf.getBuffer(Dibujo.BRILLO), p, q, 0.04f, Dibujo.argb(220, 0xD01818));
                    p = q;
                }
                // After the loop, p is the last point of the tail, so the ember sits on its tip.
                Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), p.x, p.y, p.z, 0.06f, Dibujo.argb(255, 0xFF3A1A));
            }
        }
    }

    // ====================== CABEZA ======================

    public static void cabeza(String id, PoseStack ps, MultiBufferSource buf, float t, int luz) {
        // Heights here are relative to the head origin, not to the 0.45 base used in sombrero,
        // which is why the halo below sits at 0.28 and the hat halo at 0.73.
        Matrix4f m = ps.last().pose();
        switch (id) {
            case "halo_oro" -> halo(m, buf, t, 0.28f, 0.30f, 1.0f);
            case "halo_roto" -> {
                // Trozos de halo inclinado, cada uno con su llamita.
                ps.pushPose();
                // The Y spin is applied after the Z tilt in the pose chain, so every vertex is
                // tilted 12° first and then turned. The halo's tilt direction therefore sweeps
                // around over time.
                ps.mulPose(Axis.YP.rotation(t * 0.02f));
                ps.mulPose(Axis.ZP.rotationDegrees(12f));
                Matrix4f mm = ps.last().pose();
                for (int k = 0; k < 5; k++) {
                    // Five arcs, each 0.85 rad long, are placed 2π/5 ≈ 1.257 rad apart, leaving a
                    // gap of about 0.41 rad between pieces. Each piece bobs on its own phase.
                    float a = k * TWO_PI / 5f;
                    float y = 0.3f + Mth.sin(t * 0.1f + k) * 0.03f;
                    Dibujo.arco(mm, buf.getBuffer(Dibujo.BRILLO), y, 0.32f, 0.06f, a, a + 0.85f, 6,
                            Dibujo.argb(230, 0xFF7A2A));
                    // The flame sits at a + 0.4, close to the middle of its 0.85 rad arc, at the
                    // same height as the piece.
                    Dibujo.llama(mm, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a + 0.4f) * 0.32f, y,
                            Mth.sin(a + 0.4f) * 0.32f, 0.04f, 0.12f + 0.04f * Mth.sin(t * 0.4f + k),
                            Dibujo.argb(140, 0xFF4A1A), Dibujo.argb(140, 0xFFB43A));
                }
                ps.popPose();
            }
            case "corona_espinas" -> {
                ps.pushPose();
                ps.mulPose(Axis.YP.rotation(-t * 0.015f));
                Matrix4f mm = ps.last().pose();
                // One colour is shared by the ring and all the thorns and moves between two hues.
                // The crown turns the opposite way to most rotations here (-t).
                int c = Dibujo.argb(230, Dibujo.mezcla(0xB45CFF, 0x3DF0FF, pulso(t, 0.08f)));
                Dibujo.anillo(mm, buf.getBuffer(Dibujo.BRILLO), 0.08f, 0.32f, 0.04f, 40, c);
                for (int i = 0; i < 12; i++) {
                    float a = TWO_PI * i / 12f;
                    Vector3f b = new Vector3f(Mth.cos(a) * 0.32f, 0.08f, Mth.sin(a) * 0.32f);
                    // Each tip is 0.2 rad further round than its base and out at radius 0.42,
                    // against 0.32 at the base, so the thorns slant sideways and outward. Heights
                    // alternate 0.22 and 0.12.
                    Vector3f p = new Vector3f(Mth.cos(a + 0.2f) * 0.42f, 0.08f + ((i % 2 == 0) ? 0.22f : 0.12f),
                            Mth.sin(a + 0.2f) * 0.42f);
                    Dibujo.linea(mm, buf.getBuffer(Dibujo.BRILLO), b, p, 0.03f, c);
                }
                ps.popPose();
            }
            case "cuernos" -> {
                // Cuernos curvos hechos de cubos que se afilan, con brasa en la punta.
                for (int s = -1; s <= 1; s += 2) {
                    Vector3f p = new Vector3f(s * 0.2f, -0.06f, 0.05f);
                    for (int k = 1; k <= 5; k++) {
                        float f = k / 5f;
                        // Along f = k/5 the curve rises and then bends back: k = 1 gives x =
                        // ±0.224, y ≈ 0.003, z = 0.038; k = 5 gives x = ±0.32, y = 0.16, z =
                        // -0.25.
                        Vector3f q = new Vector3f(s * (0.2f + 0.12f * f), -0.06f + 0.34f * f - 0.12f * f * f,
                                0.05f - 0.3f * f * f);
                        // The cube half-size falls from 0.0595 at k = 1 to 0.0175 at k = 5, so the
                        // horn narrows to a point. The colour is blended toward the second shade
                        // by f.
                        float g = 0.07f * (1 - f * 0.75f);
                        Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO), q.x - g, q.y - g, q.z - g,
                                q.x + g, q.y + g, q.z + g,
                                Dibujo.argb(255, Dibujo.mezcla(0x2A1A14, 0x5A1A10, f)), luz);
                        p = q;
                    }
                    // p holds the last cube's centre, so the ember sits on the horn tip and pulses
                    // between 0.04 and 0.05.
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), p.x, p.y, p.z, 0.04f + 0.01f * pulso(t, 0.2f),
                            Dibujo.argb(255, 0xFF5A1A));
                    if (Dibujo.DETALLE) {
                        // The rising spark on the right horn is half a cycle ahead of the left
                        // one. It climbs 0.35, swaying ±0.03 in x, while it shrinks and fades.
                        float ce = (t * 0.02f + (s > 0 ? 0.5f : 0f)) % 1f;
                        Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), p.x + Mth.sin(ce * 5) * 0.03f,
                                p.y + ce * 0.35f, p.z, 0.025f * (1 - ce),
                                Dibujo.argb((int)(180 * (1 - ce)), 0xFF8A3A));
                    }
                }
            }
            case "lunas" -> {
                // Tres lunas orbitando a distinta velocidad.
                for (int k = 0; k < 3; k++) {
                    // Each moon has its own speed and a starting offset of 2.1 rad, so the three
                    // rarely line up.
                    float a = t * (0.05f + k * 0.015f) + k * 2.1f;
                    // Orbit radii are 0.42, 0.50 and 0.58. The moons bob ±0.12 around y = 0.05,
                    // but each faint guide ring stays at 0.05.
                    float r = 0.42f + k * 0.08f;
                    float y = 0.05f + Mth.sin(a * 1.3f) * 0.12f;
                    int c = k == 0 ? 0xDFF6FF : (k == 1 ? 0xFFD9A8 : 0xB4A8FF);
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * r, y, Mth.sin(a) * r, 0.05f,
                            Dibujo.argb(255, c));
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a) * r, y, Mth.sin(a) * r, 0.11f,
                            Dibujo.argb(60, c));
                    Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), 0.05f, r, 0.008f, 48, Dibujo.argb(40, c));
                }
            }
            case "corona_rad" -> {
                // Flotando encima de la cabeza.
                ps.pushPose();
                // Translation comes before rotation in the chain, so the symbol spins about its
                // own centre, floating at 0.32 ± 0.03.
                ps.translate(0, 0.32f + Mth.sin(t * 0.07f) * 0.03f, 0);
                ps.mulPose(Axis.YP.rotation(t * 0.04f));
                Matrix4f mm = ps.last().pose();
                int c = Dibujo.argb(220, 0xD8FF3D);
                // Símbolo radiactivo: tres cuñas y un círculo.
                for (int k = 0; k < 3; k++) {
                    float a = k * TWO_PI / 3f;
                    Dibujo.arco(mm, buf.getBuffer(Dibujo.BRILLO), 0, 0.20f, 0.16f, a - 0.5f, a + 0.5f, 8, c);
                }
                Dibujo.anillo(mm, buf.getBuffer(Dibujo.BRILLO), 0, 0.05f, 0.04f, 12, c);
                Dibujo.anillo(mm, buf.getBuffer(Dibujo.BRILLO), 0, 0.34f, 0.02f, 40,
                        Dibujo.argb((int)(80 + 100 * pulso(t, 0.2f)), 0x8CFF3D));
                ps.popPose();
            }
            case "estrellas" -> {
                // Estrellas girando con estela.
                for (int k = 0; k < 5; k++) {
                    float a = t * 0.06f + k * TWO_PI / 5f;
                    float y = 0.12f + Mth.sin(t * 0.08f + k) * 0.05f;
                    float x = Mth.cos(a) * 0.4f;
                    float z = Mth.sin(a) * 0.4f;
                    int c = k % 2 == 0 ? 0xFFF4A0 : 0xFFFFFF;
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), x, y, z, 0.04f + 0.015f * pulso(t + k * 7, 0.25f),
                            Dibujo.argb(255, c));
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), x, y, z, 0.09f, Dibujo.argb(50, c));
                    if (Dibujo.DETALLE) for (int s = 1; s <= 4; s++) {
                        // Four trail points follow each star at 0.12 rad intervals, at the star's
                        // height. Size falls to 20% and alpha goes 125, 90, 55, 20.
                        float a2 = a - s * 0.12f;
                        Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), Mth.cos(a2) * 0.4f, y, Mth.sin(a2) * 0.4f,
                                0.025f * (1 - s / 5f), Dibujo.argb(160 - s * 35, c));
                    }
                }
            }
            case "halo_arcoiris" -> {
                // Halo por segmentos, cada uno con su color.
                int seg = 24;
                for (int i = 0; i < seg; i++) {
                    float a1 = TWO_PI * i / seg;
                    float a2 = TWO_PI * (i + 1) / seg;
                    // Each of the 24 segments takes its own colour from i/24, so the whole
                    // spectrum runs around the halo once and shifts slowly with t. All segments
                    // share the same bobbing height.
                    Dibujo.arco(m, buf.getBuffer(Dibujo.BRILLO), 0.28f + Mth.sin(t * 0.07f) * 0.015f, 0.30f, 0.05f,
                            a1, a2, 2, Dibujo.argb(235, Dibujo.arcoiris((float) i / seg + t * 0.006f)));
                }
                Dibujo.anillo(m, buf.getBuffer(Dibujo.BRILLO), 0.28f, 0.30f, 0.12f, 40,
                        Dibujo.argb(40, Dibujo.arcoiris(t * 0.006f)));
            }
            case "corona_hielo" -> {
                ps.pushPose();
                ps.mulPose(Axis.YP.rotation(t * 0.01f));
                Matrix4f mm = ps.last().pose();
                int c = Dibujo.argb(220, 0xBFEFFF);
                int c2 = Dibujo.argb(255, 0xFFFFFF);
                Dibujo.anillo(mm, buf.getBuffer(Dibujo.BRILLO), 0.06f, 0.31f, 0.035f, 40, Dibujo.argb(200, 0x7FD4FF));
                for (int i = 0; i < 10; i++) {
                    float a = TWO_PI * i / 10f;
                    // Ten spikes alternate 0.26 and 0.15 tall. Tips are pulled in to radius 0.29
                    // from 0.31 at the base, so they lean slightly inward.
                    float h = (i % 2 == 0) ? 0.26f : 0.15f;
                    Vector3f b = new Vector3f(Mth.cos(a) * 0.31f, 0.06f, Mth.sin(a) * 0.31f);
                    // The tip sparkle's size goes from 0.02 to 0.04 while the clamped sine is
                    // positive. Each spike is 1.3 rad out of phase with its neighbour.
                    Vector3f p = new Vector3f(Mth.cos(a) * 0.29f, 0.06f + h, Mth.sin(a) * 0.29f);
                    Dibujo.linea(mm, buf.getBuffer(Dibujo.BRILLO), b, p, 0.035f, c);
                    Dibujo.destello(mm, buf.getBuffer(Dibujo.BRILLO), p.x, p.y, p.z,
                            0.02f + 0.02f * Math.max(0, Mth.sin(t * 0.1f + i * 1.3f)), c2);
                }
                ps.popPose();
            }
            case "ojo_mistico" -> {
                // Ojo flotante que parpadea, con un aro girando alrededor.
                float y = 0.42f + Mth.sin(t * 0.06f) * 0.04f;
                // The eye closes to 15% only while |sin(t × 0.02)| ≤ 0.03. That happens every
                // π/0.02 ≈ 157 time units and lasts about 3 units.
                float parp = Math.max(0.15f, Math.abs(Mth.sin(t * 0.02f)) > 0.03f ? 1f : 0.15f);
                Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), 0, y, 0, 0.16f, Dibujo.argb(70, 0xB45CFF));
                Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), 0, y, 0, 0.09f * parp,
                        Dibujo.argb(255, 0xF4ECFF));
                Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), 0, y, 0, 0.045f * parp,
                        Dibujo.argb(255, 0x7A1AFF));
                ps.pushPose();
                ps.translate(0, y, 0);
                ps.mulPose(Axis.YP.rotation(t * 0.05f));
                ps.mulPose(Axis.XP.rotationDegrees(70f));
                Dibujo.anillo(ps.last().pose(), buf.getBuffer(Dibujo.BRILLO), 0, 0.2f, 0.012f, 40,
                        Dibujo.argb(170, 0xD08CFF));
                ps.popPose();
            }
            case "corona_vip" -> {
                // Corona dorada de cuatro lados con gemas.
                int oro = Dibujo.argb(255, 0xE8B530);
                int osc = Dibujo.argb(255, 0xB58A1A);
                for (int k = 0; k < 4; k++) {
                    ps.pushPose();
                    // Each side is built facing +z and turned by k × 90°, so the four sides are
                    // identical. Each has a band at z 0.27..0.31, a central prong up to 0.26 and a
                    // darker block at the left end.
                    ps.mulPose(Axis.YP.rotationDegrees(k * 90));
                    Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO), -0.3f, -0.02f, 0.27f, 0.3f, 0.1f, 0.31f,
                            oro, luz);
                    Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO), -0.06f, 0.1f, 0.27f, 0.06f, 0.26f, 0.31f,
                            oro, luz);
                    Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO), -0.3f, 0.1f, 0.27f, -0.2f, 0.2f, 0.31f,
                            osc, luz);
                    ps.popPose();
                    // The gems are placed after popPose in the unrotated frame. sin(a) for x and
                    // cos(a) for z put gem k where +z lands after a k × 90° turn: k = 0 gives (0,
                    // 0.31), k = 1 gives (0.31, 0). Each gem sits on the middle of its side's
                    // band.
                    float a = k * HALF_PI;
                    Dibujo.destello(ps.last().pose(), buf.getBuffer(Dibujo.BRILLO), Mth.sin(a) * 0.31f, 0.04f,
                            Mth.cos(a) * 0.31f, 0.03f + 0.01f * pulso(t + k * 9, 0.2f),
                            Dibujo.argb(255, k % 2 == 0 ? 0xFF2A4A : 0x3DA8FF));
                }
                // Brillo que recorre la corona.
                float g = t * 0.035f % TWO_PI;
                // The shine travels around at the band's radius of 0.31 and height 0.2, one full
                // lap about every 180 time units.
                Dibujo.destello(ps.last().pose(), buf.getBuffer(Dibujo.BRILLO), Mth.sin(g) * 0.31f, 0.2f,
                        Mth.cos(g) * 0.31f, 0.045f, Dibujo.argb(150, 0xFFF4C0));
                if (Dibujo.DETALLE) for (int k = 0; k < 4; k++) {
                    float a = k * HALF_PI;
                    // Squaring the clamped sine keeps each sparkle dim most of the time with short
                    // peaks. They sit at 0.27, just above the prong tops at 0.26.
                    float b = Math.max(0, Mth.sin(t * 0.09f + k * 1.9f));
                    Dibujo.destello(ps.last().pose(), buf.getBuffer(Dibujo.BRILLO), Mth.sin(a) * 0.31f, 0.27f,
                            Mth.cos(a) * 0.31f, 0.02f + 0.03f * b * b,
                            Dibujo.argb((int)(200 * b), 0xFFFFFF));
                }
            }
        }
    }
}
