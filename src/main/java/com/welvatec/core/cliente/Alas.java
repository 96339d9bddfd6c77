/*
 * Draws a pair of animated wings into Minecraft render buffers, picking a builder from a string
 * id: a jointed bird wing with feather rows for the ids in the Estilo table, a bat membrane for
 * "demonio" and two swinging lobes for "mariposa". dibujar is the only entry point; it runs the
 * chosen builder twice on the caller's PoseStack, once as is and once mirrored in x. Every builder
 * reads the per-frame Anim record plus a time value t that drives pulses, sparks and colour drift.
 * The bird and bat builders chain rotations down the stack so each bone inherits its parent's
 * pose, and the shape of the flap comes from the shared golpe curve sampled with growing phase
 * lags. Geometry goes through Dibujo helpers into the SOLIDO, BRILLO and VIDRIO buffers, and
 * Dibujo.DETALLE decides whether the optional layers are drawn.
 */
package com.welvatec.core.cliente;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Alas dibujadas de forma procedural.
 *
 * Las alas de ave se arman con tres segmentos (húmero, antebrazo y mano), cada
 * uno con su fila de plumas; "demonio" usa una membrana de murciélago y
 * "mariposa" dos lóbulos translúcidos.
 */
public final class Alas {
    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private Alas() {}

    /** Estado de animación del momento. */
    public record Anim(float ab, float fase, float amp, float giro, float temblor, boolean aire,
                       boolean planea, float cae) {}

    /**
     * Palette and flags per style: base and punta colour the two halves of each feather, dorso the
     * back faces, cobertora the coverts and most solid bones; brillo, metal, hueso and fuego pick
     * the drawing branch in hueso and pluma.
     */
    private record Estilo(int base, int punta, int dorso, int cobertora,
                          boolean brillo, boolean metal, boolean hueso, boolean fuego) {}

    /**
     * Returns null for any id missing from the table, "mariposa" and "demonio" included, which
     * dibujar routes elsewhere first; a null result makes dibujar draw nothing for that side.
     */
    private static Estilo estilo(String id) {
        return switch (id) {
            case "angel" -> new Estilo(0xFFFFFF, 0xE9EDF5, 0xC9CED8, 0xF6F3EA, false, false, false, false);
            case "dorada" -> new Estilo(0xFFD54A, 0xFFF0A0, 0xC8961A, 0xFFE07A, true, false, false, false);
            case "sombra" -> new Estilo(0x2A1A3A, 0x9A5CFF, 0x140A1F, 0x3A2A4A, true, false, false, false);
            case "toxica" -> new Estilo(0x5CFF3D, 0xD8FF3D, 0x2A8A1A, 0x9AFF5C, true, false, false, false);
            case "esqueleto" -> new Estilo(0xEDEAE0, 0xD8D2C0, 0xBDB6A2, 0xEDEAE0, false, false, true, false);
            case "hielo" -> new Estilo(0xBFEFFF, 0x7FD4FF, 0x5AA8D8, 0xE6FAFF, true, false, false, false);
            case "mecanicas" -> new Estilo(0x6E747A, 0x4E5358, 0x3A3E42, 0x868C92, false, true, false, false);
            case "energia" -> new Estilo(0x5CF0FF, 0x7A5CFF, 0x3DA8FF, 0xBFF8FF, true, false, false, false);
            case "fenix" -> new Estilo(0xFF4A1A, 0xFFD04A, 0xC82A0A, 0xFF8A2A, true, false, false, true);
            default -> null;
        };
    }

    // =================================================================
    // Curvas del aleteo
    // - golpe: seno deformado (bajada y subida con distinta forma)
    // - velGolpe: diferencia centrada de golpe, aproxima su derivada
    // =================================================================
    private static float golpe(float f) { return Mth.sin(f + 0.45f * Mth.sin(f)); }
    /**
     * Samples golpe 0.15 either side, so the result is roughly 0.3 times the derivative and keeps
     * the sign of the stroke direction; callers scale it rather than dividing by the step.
     */
    private static float velGolpe(float f) { return golpe(f + 0.15f) - golpe(f - 0.15f); }

    /**
     * Each side is wrapped in its own push/pop, so the mirror and whatever the builder leaves on
     * the stack never reach the other side or the caller; side 0 is drawn unmirrored and side 1
     * mirrored.
     */
    public static void dibujar(String id, PoseStack ps, MultiBufferSource buf,
                               float t, Anim a, int luz) {
        for (int lado = 0; lado < 2; lado++) {
            ps.pushPose();
            if (lado == 1) ps.scale(-1F, 1F, 1F); // espejo del ala derecha
            // Asimetría por giro: un ala se abre más y la opuesta menos.
            float extra = a.giro() * (lado == 1 ? 1 : -1) * 0.18f;
            // With giro 1 and ab 0.5, side 1 gets 0.5 + 0.18*0.5 = 0.59 and side 0 gets 0.41; the
            // 0.35 floor keeps the bias alive near ab 0 (0.18*0.35 = 0.063), and the clamp bounds
            // the result to -0.05..1.1.
            float ab = Mth.clamp(a.ab() + extra * Math.max(0.35f, a.ab()), -0.05f, 1.1f);
            // Pequeño desfase entre lados
            float fase = a.fase() + (lado == 1 ? 0.04f : 0f);
            // The two special ids have their own builders; every other id goes through the Estilo
            // table.
            switch (id) {
                case "mariposa" -> mariposa(ps, buf, t, ab, fase, a, luz);
                case "demonio" -> murcielago(ps, buf, t, ab, fase, a, luz);
                default -> {
                    Estilo e = estilo(id);
                    if (e != null) ave(e, ps, buf, t, ab, fase, a, luz);
                }
            }
            ps.popPose();
        }
    }

    // =================================================================
    // AVE 3 segmentos: húmero + antebrazo + mano con sus plumas
    // =================================================================
    private static void ave(Estilo e, PoseStack ps, MultiBufferSource buf,
                            float t, float ab, float fase, Anim a, int luz) {
        // Bone lengths for humerus, forearm and hand in the scaled wing frame; each one is also
        // the distance the next segment's origin is translated.
        final float L1 = 0.32f, L2 = 0.42f, L3 = 0.30f;
        // amp scales the stroke and, through flex, the feather bend; fuerza floors ab at 0.30, so
        // amp 1 gives a stroke factor of 0.3 at ab 0 and 1.0 at ab 1.
        float amp = a.amp();
        // El batido no cae a cero con el ala cerrada
        float fuerza = Math.max(ab, 0.30f) * amp;

        // Each segment samples the same curve later in phase (0, 0.75 and 1.50 behind), so the
        // stroke reaches the hand last and the tip trails the shoulder.
        float s0 = golpe(fase);
        float s1 = golpe(fase - 0.75f); // cadena cinemática: hueso proximal → distal
        float s2 = golpe(fase - 1.50f);

        // Flexión de las plumas según la velocidad del golpe y la caída
        float flex = -velGolpe(fase - 0.90f) * amp * 0.09f * Math.max(ab, 0.2f)
                   + a.cae() * 0.04f * ab;

        // flex bends feathers in z against the stroke velocity sampled 0.90 behind the shoulder,
        // plus a share of cae that grows with ab; temblor feeds both a steady offset (sac) and a
        // sinusoid at t*2.1 (sacT).
        float sac = a.temblor();
        float sacT = Mth.sin(t * 2.1f) * sac;

        // Gliding only adds a fixed 4° to the shoulder roll below.
        float planeo = a.planea() ? 1f : 0f;

        // Same shoulder offset and 0.82 scale as murcielago, so both wing types attach at the same
        // point and size.
        ps.translate(0.10f, 0f, -0.010f);
        ps.scale(0.82f, 0.82f, 0.82f);
        ps.mulPose(Axis.YP.rotationDegrees(
            Mth.lerp(ab, 4, 10) + sacT * 7 - s0 * 6f * fuerza));
        // Up- and down-strokes use different amplitudes: with ab 1 and fuerza 1, s0 = 1 gives 12 +
        // 40 = 52° and s0 = -1 gives 12 - 24 = -12°; at ab 0 the base roll is -74°.
        ps.mulPose(Axis.ZP.rotationDegrees(
            Mth.lerp(ab, -74, 12) + s0 * (s0 > 0 ? 40 : 24) * fuerza + sac * 10f + planeo * 4f));
        // A 6° pitch at ab 0, fading to none at ab 1.
        ps.mulPose(Axis.XP.rotationDegrees(Mth.lerp(ab, 6, 0)));

        // --- A: húmero ---
        hueso(e, ps, buf, L1, luz, t);
        // Four feathers at 0, 1/3, 2/3 and all of L1, each stepped 0.004 further in -z so
        // overlapping feathers sit at different depths; semilla 0..3 marks them as the humerus
        // row.
        for (int i = 0; i < 4; i++) {
            float f = i / 3f;
            // The push/pop undoes each feather's offset, so offsets don't pile up and the segment
            // frame is intact for the translate to the next joint.
            ps.pushPose();
            ps.translate(L1 * f, 0f, -0.004f * i);
            // The angle goes from 80° at ab 0 to 8° at ab 1; since pluma points 0° along -y and
            // 90° along +x, ab 0 lays these feathers almost along the bone.
            pluma(e, ps, buf, t, 0.42f + 0.06f * f, 0.11f, Mth.lerp(ab, 80, 8) + sacT * 4f,
                0.06f + flex * 0.6f, luz, i, ab);
            ps.popPose();
        }
        // Coverts are drawn in the humerus frame before the translate below moves the origin to
        // the elbow; without DETALLE they are skipped.
        if (Dibujo.DETALLE) cobertoras(e, ps, buf, L1, luz, t);
        // --- B: antebrazo ---
        ps.translate(L1, 0f, 0f);
        // These rotations stack on the shoulder's, so they are relative to the humerus; the stroke
        // term uses s1, the delayed sample.
        ps.mulPose(Axis.YP.rotationDegrees(Mth.lerp(ab, 8, 12) - s1 * 5f * fuerza));
        ps.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(ab, 2, -4) + s1 * 22f * fuerza - sac * 6f));
        hueso(e, ps, buf, L2, luz, t);
        // Six feathers at fifths of L2, 0.010 further back in z than the humerus row; semilla
        // 10..15 keeps their light waves and sparks out of step with the other rows.
        for (int i = 0; i < 6; i++) {
            float f = i / 5f;
            ps.pushPose();
            ps.translate(L2 * f, 0f, -0.004f * i - 0.010f);
            // At ab 1 the angle rises from 12° at the elbow to 18° at the wrist, fanning the row
            // slightly; at ab 0 all sit at 82°.
            pluma(e, ps, buf, t, 0.50f + 0.06f * f, 0.12f, Mth.lerp(ab, 82, 12 + f * 6) + sacT * 5f,
                0.08f + flex, luz, i + 10, ab);
            ps.popPose();
        }
        if (Dibujo.DETALLE) cobertoras(e, ps, buf, L2, luz, t);
        // --- C: mano con 7 primarias en abanico ---
        ps.translate(L2, 0f, 0f);
        // The hand gets no base roll; only the stroke (s2) and temblor bend it.
        ps.mulPose(Axis.YP.rotationDegrees(Mth.lerp(ab, 0, -4)));
        ps.mulPose(Axis.ZP.rotationDegrees(s2 * 18f * fuerza + sac * 8f));
        hueso(e, ps, buf, L3, luz, t);
        // Seven primaries with semilla 20..26; pluma and hueso test semilla >= 20 to give effects
        // to these alone.
        for (int i = 0; i < 7; i++) {
            float f = i / 6f;
            ps.pushPose();
            // Spacing is stretched by 1.2 and capped at the bone end: i = 5 gives f*1.2 = 1.0 and
            // i = 6 gives 1.2, so the last two primaries both root at L3.
            ps.translate(L3 * Math.min(1f, f * 1.2f), 0f, -0.004f * i - 0.020f);
            // Length peaks mid-fan: f 0 gives 0.62, f 1 about 0.62 + 0.22*0.45 = 0.72, and the
            // middle feathers reach about 0.84.
            float largo = 0.62f + 0.22f * Mth.sin(f * Mth.PI * 0.85f);
            // Vibración de cada pluma en el aire
            float vibra = a.aire() ? Mth.sin(t * 0.9f + i * 1.3f) * 1.6f * ab : 0f;
            // ab picks each end of the fan and f spreads between them: at ab 1 the fan runs from
            // 18° to 78°, at ab 0 it squeezes into 84°..88°.
            float ang = Mth.lerp(f, Mth.lerp(ab, 84, 18), Mth.lerp(ab, 88, 78))
                      + vibra + sacT * 6f;
            // Bend grows toward the tip: 0.12 + 1.6*flex here, against 0.08 + flex on the forearm
            // and 0.06 + 0.6*flex on the humerus.
            pluma(e, ps, buf, t, largo, 0.13f, ang, 0.12f + flex * 1.6f, luz, i + 20, ab);
            ps.popPose();
        }
        // Propulsor de las alas metálicas: llama pulsante en la punta de la mano
        if (e.metal()) {
            // m is taken after the hand rotations, so L3 on its x axis is the hand tip.
            var m = ps.last().pose();
            // ab 1 in the air gives 0.14 + 0.16 = 0.30, on the ground 0.14 + 0.048 = 0.188, each
            // pulsing ±15% with sin(t*1.3).
            float largoLlama = (0.14f + 0.16f * ab * (a.aire() ? 1f : 0.3f))
                             * (1f + 0.15f * Mth.sin(t * 1.3f));
            Dibujo.llama(m, buf.getBuffer(Dibujo.BRILLO), L3, 0f, -0.03f,
                0.045f + 0.020f * ab, -largoLlama,
                Dibujo.argb(180, 0x5CC8FF), Dibujo.argb(170, 0xDFF6FF));
            if (Dibujo.DETALLE)
                Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), L3, -largoLlama * 0.4f, -0.03f,
                    0.05f + 0.020f * ab, Dibujo.argb(70, 0x5CC8FF));
        }
    }

    /** Hueso de un segmento: línea de luz para los estilos brillantes, caja
     *  sólida para el resto (con rótula y destello en los metálicos). */
    private static void hueso(Estilo e, PoseStack ps, MultiBufferSource buf,
                              float largo, int luz, float t) {
        // Glowing styles only draw light lines and return, so they never get the solid box or the
        // metal and bone extras below.
        if (e.brillo()) {
            // p pulses 0.6..1.0, giving core alpha about 126..210 and halo alpha 27..45.
            float p = 0.80f + 0.20f * Mth.sin(t * 0.3f);
            Dibujo.linea(ps.last().pose(), buf.getBuffer(Dibujo.BRILLO),
                new Vector3f(0, 0, 0), new Vector3f(largo, 0, 0), 0.05f,
                Dibujo.argb((int)(210 * p), e.cobertora())); // eje
            if (Dibujo.DETALLE)
                Dibujo.linea(ps.last().pose(), buf.getBuffer(Dibujo.BRILLO),
                    new Vector3f(0, 0, 0), new Vector3f(largo, 0, 0), 0.12f,
                    Dibujo.argb((int)(45 * p), e.base())); // halo
            return;
        }
        // Solid bone colour: hueso styles use one fixed tone, metal another, every other style its
        // cobertora.
        int col = Dibujo.argb(255, e.hueso() ? 0xE6E1D2 : (e.metal() ? 0x55595E : e.cobertora()));
        Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
            0, -0.035f, -0.030f, largo, 0.035f, 0.030f, col, luz);
        // The cap spans largo ± 0.04 in x, so it straddles the point where the next segment
        // starts.
        if (e.metal()) { // rótula oscura con su punto de luz
            Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
                largo - 0.04f, -0.05f, -0.045f, largo + 0.04f, 0.05f, 0.045f,
                Dibujo.argb(255, 0x3A3E42), luz);
            // Offset largo*9 puts the three joints, with their different lengths, out of step; p
            // runs 0.2..1.0, so alpha 51..255.
            float p = 0.6f + 0.4f * Mth.sin(t * 0.25f + largo * 9);
            Dibujo.destello(ps.last().pose(), buf.getBuffer(Dibujo.BRILLO),
                largo, 0f, 0.05f, 0.03f, Dibujo.argb((int)(255 * p), 0xFF9A2A));
        }
        if (e.hueso() && Dibujo.DETALLE) { // esqueleto: destello en la articulación
            // p runs 0..1, so alpha 0..90, on a slower beat than the metal pulse.
            float p = 0.5f + 0.5f * Mth.sin(t * 0.12f + largo * 7);
            Dibujo.destello(ps.last().pose(), buf.getBuffer(Dibujo.BRILLO),
                largo, 0f, 0f, 0.045f, Dibujo.argb((int)(90 * p), 0x8CF0FF));
        }
    }

    /** Plumas cobertoras: una fila de plumas cortas a lo largo del segmento. */
    private static void cobertoras(Estilo e, PoseStack ps, MultiBufferSource buf,
                                   float largo, int luz, float t) {
        if (e.hueso()) return; // el esqueleto no tiene cobertoras
        // Count follows length with a floor of three: L1 = 0.32 gives 0.32/0.07 ≈ 4.57, truncated
        // to 4; each covert is centred in its slot at (i + 0.5)/n of the length.
        int n = Math.max(3, (int)(largo / 0.07f));
        for (int i = 0; i < n; i++) {
            ps.pushPose();
            ps.translate(largo * (i + 0.5f) / n, 0.020f, 0.012f);
            var m = ps.last().pose();
            float w = 0.060f, h = 0.16f;
            // Each covert is a trapezoid 0.12 wide at the bone, narrowing to 70% of that at depth
            // h, with the lower edge set 0.01 back.
            var a = new Vector3f(-w, 0, 0);
            var b = new Vector3f(w, 0, 0);
            var d = new Vector3f(-w * 0.7f, -h, -0.01f);
            var c = new Vector3f(w * 0.7f, -h, -0.01f);
            if (e.brillo()) { // translúcidas y brillantes
                Dibujo.quadBrillo(m, buf.getBuffer(Dibujo.BRILLO), a, b, c, d,
                    Dibujo.argb(110, e.cobertora()));
            } else {
                Dibujo.quad(ps.last(), buf.getBuffer(Dibujo.SOLIDO), a, b, c, d,
                    Dibujo.argb(255, e.cobertora()), luz);
                // The back reuses the corners in reverse order a, d, c, b, shifted 0.004 in +z so
                // it sits behind the front and faces the other way.
                Dibujo.quad(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
                    new Vector3f(a).add(0, 0, 0.004f), new Vector3f(d).add(0, 0, 0.004f),
                    new Vector3f(c).add(0, 0, 0.004f), new Vector3f(b).add(0, 0, 0.004f),
                    Dibujo.argb(255, e.dorso()), luz);
            }
            ps.popPose();
        }
    }

    /** Una pluma: contorno ahusado en dos tramos (base y punta) curvado hacia
     *  atrás; brillante, de hueso o sólida según el estilo. */
    private static void pluma(Estilo e, PoseStack ps, MultiBufferSource buf,
                              float t, float largo, float ancho, float angulo, float curva, int luz, int semilla, float ab) {
        // Degrees become radians; 0° points the feather along -y and 90° along +x in the segment
        // frame.
        float a = angulo * Mth.DEG_TO_RAD;
        var dir = new Vector3f(Mth.sin(a), -Mth.cos(a), 0);
        // per is dir turned 90°, the width axis; b1 and b2 are the root corners, half the width
        // each side.
        var per = new Vector3f(Mth.cos(a), Mth.sin(a), 0);
        var b1 = new Vector3f(per).mul(ancho / 2);
        var b2 = new Vector3f(per).mul(-ancho / 2);
        // The bend comes in two stages: the mid line is pushed back by 0.35 of curva at 55% of the
        // length and the tip by all of it, so the shaft curves rather than tilts.
        var mid = new Vector3f(dir).mul(largo * 0.55f).add(0, 0, -curva * 0.35f);
        // The mid corners keep 96% of the width and the tip corners 16%, which gives the taper.
        var m1 = new Vector3f(mid).add(new Vector3f(per).mul(ancho * 0.48f));
        var m2 = new Vector3f(mid).add(new Vector3f(per).mul(-ancho * 0.48f));
        var tip = new Vector3f(dir).mul(largo).add(0, 0, -curva);
        var t1 = new Vector3f(tip).add(new Vector3f(per).mul(ancho * 0.08f));
        var t2 = new Vector3f(tip).add(new Vector3f(per).mul(-ancho * 0.08f));

        var m = ps.last().pose();
        // Glowing styles draw two translucent halves and a shaft line, then return before the
        // solid path.
        if (e.brillo()) {
            // Each feather lags 0.45 rad behind the previous semilla, so the wave runs along the
            // row; pulso maps it to 0.70..1.0 for the alphas.
            float ola = 0.5f + 0.5f * Mth.sin(t * 0.22f - semilla * 0.45f); // onda de luz
            float pulso = 0.70f + 0.30f * ola;
            // Fénix: la base oscila hacia el color de la punta
            int c1 = e.fuego()
                ? Dibujo.mezcla(e.base(), e.punta(), 0.2f + 0.15f * Mth.sin(t * 0.2f + semilla))
                : Dibujo.mezcla(e.base(), 0xFFFFFF, ola * 0.25f);
            Dibujo.quadBrillo(m, buf.getBuffer(Dibujo.BRILLO), b1, m1, m2, b2,
                Dibujo.argb((int)(110 * pulso), c1));
            Dibujo.quadBrillo(m, buf.getBuffer(Dibujo.BRILLO), m1, t1, t2, m2,
                Dibujo.argb((int)(95 * pulso), e.punta()));
            Dibujo.linea(m, buf.getBuffer(Dibujo.BRILLO),
                new Vector3f(0, 0, 0), tip, 0.012f, Dibujo.argb((int)(220 * pulso), 0xFFFFFF));
            // Fire styles get a flame at every feather tip.
            if (e.fuego()) {
                Dibujo.llama(m, buf.getBuffer(Dibujo.BRILLO), tip.x, tip.y, tip.z,
                    0.035f, 0.10f + 0.05f * Mth.sin(t * 0.5f + semilla),
                    Dibujo.argb(130, 0xFF6A1A), Dibujo.argb(130, 0xFFD04A));
                // Chispa que cae desde la punta y se apaga
                if (Dibujo.DETALLE) {
                    // ce climbs 0..1 and wraps; size and alpha shrink with 1 - ce while the spark
                    // drops 0.5 below the tip. With t 100 and semilla 20: 2 + 7.4 = 9.4, so ce
                    // 0.4, size 0.015, alpha 153.
                    float ce = (t * 0.02f + semilla * 0.37f) % 1f;
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO),
                        tip.x + Mth.sin(ce * 6 + semilla) * 0.04f, tip.y - ce * 0.5f, tip.z - ce * 0.1f,
                        0.025f * (1f - ce), Dibujo.argb((int)(255 * (1f - ce)), 0xFFB43A));
                }
            } else if (Dibujo.DETALLE && semilla % 3 == 0) { // chispa en una de cada tres plumas
                // Only semilla divisible by 3 (0, 3, 12, 15, 21, 24) sparkle here; the spark
                // drifts 0.25 back in z over its life.
                float ce = (t * 0.035f + semilla * 0.61f) % 1f;
                Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO),
                    tip.x, tip.y, tip.z - ce * 0.25f, 0.03f * (1f - ce),
                    Dibujo.argb((int)(230 * (1f - ce)), 0xDFFBFF));
            }
            return;
        }
        // Bone style: a tiny root cube and a glowing shaft with no vane, then return.
        if (e.hueso()) { // esqueleto: raíz sólida y varilla de hueso
            Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
                -0.01f, 0, -0.01f, 0.01f, 0.01f, 0.01f, Dibujo.argb(255, e.base()), luz);
            Dibujo.linea(m, buf.getBuffer(Dibujo.BRILLO),
                new Vector3f(0, 0, 0), tip, 0.022f, Dibujo.argb(150, e.base()));
            // semilla >= 20 limits the glint to the hand's primaries; alpha runs 120..200.
            if (Dibujo.DETALLE && semilla >= 20) { // destello en la punta de las primarias
                float p = 0.5f + 0.5f * Mth.sin(t * 0.18f + semilla);
                Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO),
                    tip.x, tip.y, tip.z, 0.03f + 0.01f * p, Dibujo.argb((int)(120 + 80 * p), 0x8CF0FF));
            }
            return;
        }
        // The remaining opaque styles always draw the two-tone front; back faces and shaft need
        // DETALLE.
        int frente1 = Dibujo.argb(255, e.base());
        int frente2 = Dibujo.argb(255, e.punta());
        // Cara frontal: base y punta
        Dibujo.quad(ps.last(), buf.getBuffer(Dibujo.SOLIDO), b1, m1, m2, b2, frente1, luz);
        Dibujo.quad(ps.last(), buf.getBuffer(Dibujo.SOLIDO), m1, t1, t2, m2, frente2, luz);
        if (Dibujo.DETALLE) { // dorso con orden de vértices invertido
            Vector3f off = new Vector3f(0, 0, 0.004f);
            Dibujo.quad(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
                new Vector3f(b2).add(off), new Vector3f(m2).add(off),
                new Vector3f(m1).add(off), new Vector3f(b1).add(off),
                Dibujo.argb(255, e.dorso()), luz);
            Dibujo.quad(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
                new Vector3f(m2).add(off), new Vector3f(t2).add(off),
                new Vector3f(t1).add(off), new Vector3f(m1).add(off),
                Dibujo.argb(255, e.dorso()), luz);
            // Raquis: franja fina hasta la mitad de la pluma, en tono oscurecido
            Vector3f r = new Vector3f(per).mul(0.006f);
            // The shaft runs from root to mid, 0.012 wide and 0.002 toward -z; the top byte is set
            // for oscurecer and masked off again so argb supplies alpha 255, with factor 1.25 for
            // metal and 0.82 otherwise.
            Dibujo.quad(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
                new Vector3f(r).add(0, 0, -0.002f), new Vector3f(mid).add(r).add(0, 0, -0.002f),
                new Vector3f(mid).sub(r).add(0, 0, -0.002f), new Vector3f(r).negate().add(0, 0, -0.002f),
                Dibujo.argb(255, Dibujo.oscurecer(0xFF000000 | e.base(), e.metal() ? 1.25f : 0.82f) & 0xFFFFFF), luz);
        }
        // Even semilla (0, 2, 10, 12, 14, 20, 22, 24, 26) get a rivet at the feather's mid point.
        if (e.metal() && semilla % 2 == 0) // remache brillante en plumas alternas
            Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), mid.x, mid.y, mid.z - 0.003f,
                0.018f, Dibujo.argb(230, 0xFF9A2A));
        // In the table only "angel" has this base and no brillo, so it is the one style that
        // reaches this branch.
        if (e.base() == 0xFFFFFF) { // plumaje blanco: veta de luz que recorre las plumas
            // The vein is dark while the sine is below 0.375 and reaches full only at its peak, so
            // each feather lights briefly; the 0.32 lag per semilla makes it travel, with alpha
            // 55..175.
            float ola = Mth.clamp(Mth.sin(t * 0.07f - semilla * 0.32f) * 1.6f - 0.6f, 0f, 1f);
            Dibujo.linea(m, buf.getBuffer(Dibujo.BRILLO),
                new Vector3f(mid).lerp(tip, 0.40f), tip, 0.022f,
                Dibujo.argb((int)(55 + 120 * ola), 0xFFE89A));
            // ab here is the per-side value from dibujar, so turning can enable these sparks on
            // one wing only.
            if (Dibujo.DETALLE && semilla >= 20 && ab > 0.5f) { // chispa en las primarias con el ala abierta
                float ce = (t * 0.025f + semilla * 0.53f) % 1f;
                Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO),
                    tip.x, tip.y - ce * 0.35f, tip.z - ce * 0.12f, 0.022f * (1f - ce),
                    Dibujo.argb((int)(200 * (1f - ce)), 0xFFF2C0));
            }
        }
    }

    // =================================================================
    // MURCIELAGO: brazo articulado + 4 dedos con membrana
    // =================================================================
    private static void murcielago(PoseStack ps, MultiBufferSource buf, float t,
                                   float ab, float fase, Anim a, int luz) {
        // A fixed palette: the bat wing takes no Estilo.
        int hueso = Dibujo.argb(255, 0x2A0E0E);
        int membrana = Dibujo.argb(225, 0x5A0A12);
        float amp = a.amp();
        // Same stroke floor as ave; the lags are 0.8 and 1.5 instead of 0.75 and 1.5.
        float fuerza = Math.max(ab, 0.30f) * amp;

        float s0 = golpe(fase), s1 = golpe(fase - 0.8f), s2 = golpe(fase - 1.5f);
        float sacT = Mth.sin(t * 2.1f) * a.temblor();

        // The arm lives inside its own push/pop, so after the pop the stack is back at the outer
        // pose, where the membrane is drawn.
        ps.pushPose();
        ps.translate(0.10f, 0f, -0.010f);
        ps.scale(0.82f, 0.82f, 0.82f);
        ps.mulPose(Axis.YP.rotationDegrees(
            Mth.lerp(ab, 4, 8) + sacT * 7 - s0 * 6f * fuerza));
        ps.mulPose(Axis.ZP.rotationDegrees(
            Mth.lerp(ab, -74, 14) + s0 * (s0 > 0 ? 42 : 24) * fuerza + a.temblor() * 10f));
        ps.mulPose(Axis.XP.rotationDegrees(Mth.lerp(ab, 6, 0)));

        // Huesos: hombro → codo → muñeca; se guardan sus posiciones para la membrana
        var m0 = new org.joml.Matrix4f(ps.last().pose());
        // A 0.34 upper-arm box, then a translate to its end: each bone starts at the previous tip.
        Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
            0, -0.030f, -0.030f, 0.34f, 0.030f, 0.030f, hueso, luz);
        // Pose matrices are copied before later transforms change the stack entry; transforming
        // the origin gives each joint's position in pose space.
        var hombro = m0.transformPosition(new Vector3f(0, 0, 0));

        ps.translate(0.34f, 0f, 0f);
        ps.mulPose(Axis.YP.rotationDegrees(Mth.lerp(ab, 8, 10)));
        ps.mulPose(Axis.ZP.rotationDegrees(s1 * 20f * fuerza));
        var m1 = new org.joml.Matrix4f(ps.last().pose());
        Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
            0, -0.025f, -0.025f, 0.46f, 0.025f, 0.025f, hueso, luz);
        var codo = m1.transformPosition(new Vector3f(0, 0, 0));

        ps.translate(0.46f, 0f, 0f);
        ps.mulPose(Axis.YP.rotationDegrees(Mth.lerp(ab, 0, -6)));
        ps.mulPose(Axis.ZP.rotationDegrees(s2 * 14f * fuerza));
        var mw = new org.joml.Matrix4f(ps.last().pose());
        // The wrist has no box; its matrix mw is kept to place the finger tips.
        var muneca = mw.transformPosition(new Vector3f(0, 0, 0));
        // Pulgar (sin membrana)
        Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
            -0.020f, 0.020f, -0.020f, 0.020f, 0.09f, 0.020f, Dibujo.argb(255, 0x1A0808), luz);

        // 4 dedos en abanico desde la muñeca
        var puntas = new Vector3f[4];
        for (int i = 0; i < 4; i++) {
            // Same fan rule as the bird primaries with other bounds: ab 1 spreads 12°..82°, ab 0
            // gives 84°..89°.
            float ang = (Mth.lerp(i / 3f, Mth.lerp(ab, 84, 12), Mth.lerp(ab, 89, 82)) + sacT * 5f) * Mth.DEG_TO_RAD;
            // Fingers shorten outward: 0.78, 0.68, 0.58, 0.48.
            float largo = 0.78f - i * 0.10f;
            var dir = new Vector3f(Mth.sin(ang), -Mth.cos(ang), 0).mul(largo);
            ps.pushPose();
            // Rotating by atan2 of dir lays the box's +x along the finger, so a box of length
            // largo ends at dir.
            ps.mulPose(Axis.ZP.rotation((float) Mth.atan2(dir.y, dir.x)));
            Dibujo.caja(ps.last(), buf.getBuffer(Dibujo.SOLIDO),
                0, -0.012f, -0.012f, largo, 0.012f, 0.012f, hueso, luz);
            ps.popPose();
            // The tip uses mw, not the rotated finger pose, because dir is already in wrist space;
            // a copy is transformed so dir is left unchanged.
            puntas[i] = mw.transformPosition(new Vector3f(dir));
        }
        ps.popPose();

        // Membrana en el espacio de la pose exterior: 3 sectores entre dedos,
        // uno del último dedo al codo y otro del codo hasta la base en el cuerpo.
        var p = ps.last();
        var vc = buf.getBuffer(Dibujo.VIDRIO);
        // Inverting the outer pose brings the captured joints back into its local space, so all
        // membrane corners share one frame though they came from different bones.
        var inv = new org.joml.Matrix4f(p.pose()).invert();
        var H = inv.transformPosition(new Vector3f(hombro));
        var C = inv.transformPosition(new Vector3f(codo));
        var W = inv.transformPosition(new Vector3f(muneca));
        // B is given directly in the outer frame, so it does not follow the flap.
        var B = new Vector3f(0.10f, -0.55f, -0.04f); // anclaje de la membrana en el cuerpo
        var P = new Vector3f[4];
        for (int i = 0; i < 4; ++i)
            P[i] = inv.transformPosition(new Vector3f(puntas[i]));

        // With ab 1, amp 1 and |velGolpe| 0.5 this gives 0.030 + 0.025 = 0.055; at ab 0 it is
        // zero.
        float infla = (0.030f + 0.050f * Math.abs(velGolpe(fase - 0.6f)) * amp) * ab;
        for (int i = 0; i < 3; ++i) {
            // Each sector's fourth corner sits between two neighbouring tips, pulled 28–32% toward
            // the wrist with a slow sway, which cuts the scalloped edge.
            var fest = new Vector3f(P[i]).add(P[i + 1]).mul(0.5f)
                .lerp(W, 0.28f + 0.04f * Mth.sin(t * 0.2f + i));
            fest.z -= infla; // la membrana se hincha con el golpe
            Dibujo.quad(p, vc, W, P[i], fest, P[i + 1], membrana, luz);
        }
        // This point is shared by the last two quads so they meet without a gap; it sits between
        // the last tip and B, pulled a quarter toward the elbow.
        var fest = new Vector3f(P[3]).add(B).mul(0.5f).lerp(C, 0.25f);
        fest.z -= infla;
        Dibujo.quad(p, vc, W, P[3], fest, C, membrana, luz); // último dedo al codo
        Dibujo.quad(p, vc, C, fest, B, H, membrana, luz);  // codo al cuerpo

        // Nervios luminosos
        if (Dibujo.DETALLE)
            for (int i = 0; i < 4; ++i)
                Dibujo.linea(p.pose(), buf.getBuffer(Dibujo.BRILLO),
                    W, P[i], 0.012f, Dibujo.argb(60, 0xFF3A1A));
        // Brasa en la punta de cada dedo
        for (int i = 0; i < 4; ++i) {
            float pp = 0.6f + 0.4f * Mth.sin(t * 0.3f + i * 1.7f); // latido propio de cada punta
            // pp 0.2..1.0 gives radius 0.0176..0.024 and alpha 40..200.
            Dibujo.destello(p.pose(), buf.getBuffer(Dibujo.BRILLO),
                P[i].x, P[i].y, P[i].z, 0.020f * (0.8f + 0.4f * pp), Dibujo.argb((int)(200 * pp), 0xFF3A1A));
            // En el aire, chispa que sale de la punta y se apaga
            if (Dibujo.DETALLE && a.aire()) {
                // Offsets of 0.29 per finger stagger the sparks; these rise 0.30 in y over their
                // life rather than falling.
                float ce = (t * 0.03f + i * 0.29f) % 1f;
                Dibujo.destello(p.pose(), buf.getBuffer(Dibujo.BRILLO),
                    P[i].x, P[i].y + ce * 0.30f, P[i].z - ce * 0.20f,
                    0.018f * (1f - ce), Dibujo.argb((int)(220 * (1f - ce)), 0xFF6A1A));
            }
        }
    }

    // =================================================================
    // MARIPOSA: dos lóbulos; aleteo rápido en vuelo, lento en reposo o planeo
    // =================================================================
    private static void mariposa(PoseStack ps, MultiBufferSource buf, float t,
                                 float ab, float fase, Anim a, int luz) {
        // Gliding counts as not flying even in the air, so it gets the slow swing.
        boolean volando = a.aire() && !a.planea();
        // Flying: a fast ±34° beat at 2.6 times fase. Otherwise a one-sided swing of 0..22*(0.4 +
        // amp) degrees, e.g. 0..19.8° for amp 0.5.
        float osc = volando
            ? Mth.sin(fase * 2.6f) * 34f
            : (0.5f + 0.5f * Mth.sin(fase * 1.4f)) * 22f * (0.4f + a.amp());
        // Con ab bajo las alas quedan más plegadas
        float abre = Mth.lerp(Mth.clamp(ab, 0f, 1f), 64, 10) + osc - a.temblor() * 12f * Mth.sin(t * 2.4f);

        // No push here: the push/pop in dibujar around this call undoes these transforms.
        ps.translate(0, 0, -0.010f);
        // ab is clamped first because dibujar lets it reach -0.05..1.1; ab 0 gives 64° and ab 1
        // gives 10°, before osc and the temblor shake are added.
        ps.mulPose(Axis.YP.rotationDegrees(abre));
        lobulo(ps, buf, t, luz, true);
        // The push/pop limits the counter-rotation to the lower lobe, which keeps 75% of the
        // swing.
        ps.pushPose();
        ps.mulPose(Axis.YP.rotationDegrees(-osc * 0.25f)); // el ala inferior va un poco atrasada
        lobulo(ps, buf, t, luz, false);
        ps.popPose();
    }

    /** Lóbulo superior o inferior: abanico de celdas translúcidas iridiscentes
     *  con borde oscuro; el superior lleva un ocelo que respira. */
    private static void lobulo(PoseStack ps, MultiBufferSource buf, float t, int luz, boolean arriba) {
        // seg cells from seg + 1 contour points; the first point only seeds prev.
        final int seg = Dibujo.DETALLE ? 14 : 8; // menos segmentos sin DETALLE
        // The upper lobe sweeps from 1.45 to -0.05 rad and the lower from -0.20 to -1.35, both
        // around raiz, 0.04 above or below the hinge.
        float a0 = arriba ? 1.45f : -0.20f;  // ángulos inicial y final del contorno
        float a1 = arriba ? -0.05f : -1.35f;
        var raiz = new Vector3f(0.03f, arriba ? 0.04f : -0.04f, 0);
        var p = ps.last();
        var m = p.pose();

        // Matiz base distinto por lóbulo, que avanza con el tiempo
        float matiz = 0.78f + (arriba ? 0 : 0.08f) + t * 0.001f;
        // Posición de la franja de brillo que recorre el lóbulo
        float brilloOla = (t * 0.015f) % 1.4f;

        // brilloOla runs 0..1.4 while f covers only 0..1, so for part of each cycle the band is
        // past the edge and no segment is lightened.
        Vector3f prev = null;
        for (int i = 0; i <= seg; i++) {
            float f = (float) i / seg;
            float a = Mth.lerp(f, a0, a1);
            // Radio del contorno: más ancho hacia la mitad
            float r = arriba ? 0.72f * (0.55f + 0.45f * Mth.sin(f * Mth.PI)) + 0.1f
                             : 0.50f * (0.50f + 0.50f * Mth.sin(f * Mth.PI)) + 0.08f;
            // The upper radius is 0.496 at both ends and 0.82 in the middle; the lower is 0.33 and
            // 0.58.
            var q = new Vector3f(Mth.cos(a) * r, Mth.sin(a) * r, 0).add(raiz);
            if (prev != null) {
                // Iridiscencia: arcoíris por segmento, aclarado donde pasa la franja de brillo
                float iri = Math.max(0, 1 - Math.abs(f - brilloOla) * 6f);
                // iri is 1 under the band and 0 from 1/6 of the contour away, blending up to 45%
                // toward 0xFFFFFF; the hue steps 0.006 per segment.
                int interior = Dibujo.mezcla(
                    Dibujo.arcoiris(matiz + i * 0.006f), 0xFFFFFF, iri * 0.45f);
                // Cells split at 45% of the way to the root; the inner quad repeats medio2, which
                // collapses it to a triangle from the root.
                var medio1 = new Vector3f(prev).lerp(raiz, 0.45f);
                var medio2 = new Vector3f(q).lerp(raiz, 0.45f);
                // Celdas translúcidas: la interior más oscura, la exterior con el color
                Dibujo.quad(p, buf.getBuffer(Dibujo.VIDRIO), raiz, medio1, medio2, medio2,
                    Dibujo.argb(230, Dibujo.mezcla(interior, 0x1A1030, 0.35f)), luz);
                Dibujo.quad(p, buf.getBuffer(Dibujo.VIDRIO), medio1, prev, q, medio2,
                    Dibujo.argb(230, interior), luz);
                // Borde oscuro opaco
                var e1 = new Vector3f(prev).lerp(raiz, 0.08f);
                // The rim is the outer 8% of each spoke, drawn in VIDRIO at alpha 255.
                var e2 = new Vector3f(q).lerp(raiz, 0.08f);
                Dibujo.quad(p, buf.getBuffer(Dibujo.VIDRIO), e1, prev, q, e2,
                    Dibujo.argb(255, 0x120C18), luz);
                // With 14 segments, dots fall on i 3, 6, 9, 12 and veins on i 4, 8, 12.
                if (Dibujo.DETALLE && i % 3 == 0) // puntos blancos sobre el borde
                    Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO),
                        (e1.x + prev.x) / 2f, (e1.y + prev.y) / 2f, 0.003f, 0.012f,
                        Dibujo.argb(220, 0xFFFFFF));
                if (Dibujo.DETALLE && i % 4 == 0) // nervadura desde la raíz
                    Dibujo.linea(m, buf.getBuffer(Dibujo.BRILLO), raiz,
                        new Vector3f(prev).lerp(raiz, 0.10f), 0.008f, Dibujo.argb(90, 0x1A1030));
            }
            // prev carries the outer point forward, so neighbouring cells share an edge.
            prev = q;
        }
        // Ocelo (respira), solo en el lóbulo superior
        if (arriba) {
            // A fixed spot in the lobe frame, 0.004 in +z; radius 0.03..0.05 as pp swings
            // 0.6..1.0.
            var ojo = new Vector3f(0.38f, 0.38f, 0.004f);
            float pp = 0.8f + 0.2f * Mth.sin(t * 0.15f);
            Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), ojo.x, ojo.y, ojo.z,
                0.05f * pp, Dibujo.argb(200, Dibujo.arcoiris(t * 0.004f + 0.5f)));
            if (Dibujo.DETALLE)
                Dibujo.destello(m, buf.getBuffer(Dibujo.BRILLO), ojo.x, ojo.y, ojo.z,
                    0.10f * pp, Dibujo.argb(50, Dibujo.arcoiris(t * 0.004f + 0.5f))); // halo
        }
    }

}
