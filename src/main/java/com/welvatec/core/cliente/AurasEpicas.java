/*
 * Draws an animated aura around a vertical column of radius R between heights y1 and y2, with
 * every shape driven by the time value t and the id string. dibujar is the only public entry
 * point. It picks a Tema (three colours and a particle kind) from the id and gets one vertex
 * consumer. It then draws a base: a floor ring through circulo, or tilted orbits through
 * anillosOrbita. After that come rising streaks, two spiral helices of particles through
 * particula, and an id-specific extra. Helpers that rotate push and pop the shared PoseStack, so
 * the caller's pose is back in place for the next step. azar is a stateless hash, so a given index
 * gets the same pseudo-random value on every frame.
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
 * Auras animadas según su código: aro en el suelo (o órbitas inclinadas),
 * partículas que suben por toda la altura y un extra propio de cada código.
 * "radiactiva" dibuja un trébol en el centro del aro del suelo.
 */
public final class AurasEpicas {

    private AurasEpicas() {}

    /**
     * c1 is the main colour and c2 the highlight. c3 is used only by the inner hexagon and the
     * third orbit ring. part selects a branch in particula.
     */
    record Tema(int c1, int c2, int c3, String part) {}

    /**
     * Unknown ids fall back to the default theme. Its "estrella" kind matches no case in
     * particula, so it is drawn by particula's default glow branch. Only "arcoiris" depends on t:
     * three hue offsets 0, 0.33 and 0.66 apart each advance 0.004 per time unit.
     */
    static Tema tema(String id, float t) {
        return switch (id) {
            case "radiactiva"                -> new Tema(0xD8FF3D, 0x8CFF3D, 0x3D8A1A, "radiacion");
            case "dorada", "estelar"         -> new Tema(0xFFD54A, 0xFFF4C0, 0xC8961A, "estrella");
            case "galaxia"                   -> new Tema(0xB45CFF, 0x5CC8FF, 0xFFFFFF, "estrella");
            case "corazones"                 -> new Tema(0xFF4A7A, 0xFF9AC8, 0xFFFFFF, "corazon");
            case "petalos"                   -> new Tema(0xFF9AC8, 0xFFFFFF, 0xFF5C9A, "petalo");
            case "orbitas"                   -> new Tema(0x5CF0FF, 0xFF5CE1, 0xB45CFF, "orbita");
            case "toxica", "espiral"         -> new Tema(0x5CFF3D, 0xD8FF3D, 0x1FAA4A, "burbuja");
            case "llamas", "fuego"           -> new Tema(0xFF5A1A, 0xFFC23A, 0xC81E00, "llama");
            case "electrica"                 -> new Tema(0x5CA8FF, 0xE6F4FF, 0x7A5CFF, "rayo");
            case "escarcha"                  -> new Tema(0x9FE8FF, 0xFFFFFF, 0x5AA8FF, "copo");
            case "sangre"                    -> new Tema(0xC8102E, 0xFF4A4A, 0x7A0018, "gota");
            case "arcoiris"                  -> new Tema(Dibujo.arcoiris(t*0.004f), Dibujo.arcoiris(t*0.004f+0.33f),
                                                        Dibujo.arcoiris(t*0.004f+0.66f), "arcoiris");
            default                          -> new Tema(0xFFFFFF, 0xDDDDDD, 0xAAAAAA, "estrella");
        };
    }

    /**
     * Oscillates within [0,1] at angular speed v; for example t=0 gives 0.5.
     */
    static float pulso(float t, float v) { return 0.5f + 0.5f * Mth.sin(t * v); }
    /**
     * Keeps the low 16 bits of the mixed hash and divides by 65535, so both 0 and 1 are reachable.
     * int overflow simply wraps, and the same n always gives the same value.
     */
    static float azar(int n) { int x = n * 374761393 + 668265263; x=(x^(x>>>13))*1274126177; return ((x^(x>>>16)) & 0xFFFF)/65535f; }

    public static void dibujar(String id, PoseStack ps, MultiBufferSource buf, float t,
                               float R, float y1, float y2, boolean suelo) {
        // A null or empty id draws nothing. Any other unknown id still gets the base, streaks and
        // particles, but no extra.
        if (id == null || id.isEmpty()) return;
        // Keeps t bounded for the phase formulas; every animation jumps once when t wraps.
        t = t % 72000f;
        Tema tm = tema(id, t);
        // Everything goes into this single buffer. m is read before any push, so it is the
        // caller's pose; the helpers restore the stack before returning.
        VertexConsumer vc = buf.getBuffer(Dibujo.BRILLO);
        Matrix4f m = ps.last().pose();
        float alto = y2 - y1;

        if (suelo) {
            circulo(ps, vc, t, R, y1, tm, id.equals("radiactiva"));
        } else {
            anillosOrbita(ps, vc, t, R, (y1 + y2) / 2f, tm);
        }

        // PARTÍCULAS ASCENDIENTES — salen del suelo y suben por toda la altura,
        // siempre moviéndose.
        int nr = suelo ? 10 : 6;
        // Streaks are evenly spaced and the whole set turns slowly. The azar(k*7) offset staggers
        // their life fraction f, so they do not rise in lockstep.
        for (int k = 0; k < nr; k++) {
            float a = k * Mth.TWO_PI / nr + t * 0.008f;
            float f = (t * 0.012f + azar(k * 7)) % 1f;
            // For non-negative t, f lies in [0,1), so each streak climbs from y1 to 0.8 above y2
            // and then restarts at the bottom.
            float ya = y1 + f * (alto + 0.8f);                // arranca abajo, sube
            float yb = ya + 0.55f;
            // Fade envelope: alpha ramps in over the first sixth of the climb and out over the
            // last third. Example: f=0.1 gives min(1, 0.6, 2.7)=0.6, so alpha is 170*0.6=102.
            float al = Math.min(1f, Math.min(f * 6f, (1f - f) * 3f));
            float rr = R * 0.97f;
            Dibujo.linea(m, vc, new Vector3f(Mth.cos(a)*rr, ya, Mth.sin(a)*rr),
                    new Vector3f(Mth.cos(a)*rr, yb, Mth.sin(a)*rr), R * 0.035f,
                    Dibujo.argb((int)(170f * al), tm.c2()));
        }

        // Two helices, h=0 and h=1, are offset by PI. Each has n particles evenly spaced in f, and
        // all of them advance together.
        int n = Dibujo.DETALLE ? 14 : 8;
        for (int h = 0; h < 2; h++) {
            for (int i = 0; i < n; i++) {
                float f = ((float) i / n + t * 0.0045f) % 1f;
                float y = y1 + f * (alto + 0.45f);
                // Each helix makes two full turns over the height. Its radius narrows from 0.95R
                // at the bottom to 0.83R at the top.
                float a = f * Mth.TWO_PI * 2f + t * 0.045f + h * Mth.PI;
                float rr = R * (0.95f - 0.12f * f);
                float al = Math.min(1f, Math.min(f * 5f, (1f - f) * 2.5f));
                // Rainbow themes colour each particle by its height; other themes give every third
                // particle c2.
                int c = tm.part().equals("arcoiris") ? Dibujo.arcoiris(f + t * 0.004f)
                        : (i % 3 == 0 ? tm.c2() : tm.c1());
                // The t+i*13 offset staggers the phase of spinning shapes so they do not turn in
                // unison.
                particula(ps, vc, tm.part(), Mth.cos(a) * rr, y, Mth.sin(a) * rr,
                        R * 0.07f, a, t + i * 13, Dibujo.argb((int)(245f * al), c));
            }
        }

        // Runs last, with the stack back at the caller's pose.
        extra(ps, vc, id, tm, t, R, y1, y2);
    }

    // ================== Anillo del suelo (decorativo) ==================

    static void circulo(PoseStack ps, VertexConsumer vc, float t, float R, float y, Tema tm, boolean trebol) {
        // m0 is the caller's pose, so the unrotated rings take their height as an argument. The
        // rotated parts translate to yy and draw at height 0.
        Matrix4f m0 = ps.last().pose();
        // Each later layer is raised a little more (0.002, 0.004, 0.006), so coplanar shapes sit
        // at distinct heights.
        float yy = y + 0.03f;
        // anillos base
        Dibujo.anillo(m0, vc, yy, R, R * 0.055f, 64, Dibujo.argb(210, tm.c1()));
        Dibujo.anillo(m0, vc, yy, R * 0.86f, R * 0.025f, 64, Dibujo.argb(150, tm.c2()));
        Dibujo.anillo(m0, vc, yy, R * 0.45f, R * 0.03f, 40, Dibujo.argb(170, tm.c1()));
        // A wide, faint band with alpha 22, placed slightly below yy under all the other layers.
        Dibujo.anillo(m0, vc, yy - 0.005f, R * 0.70f, R * 1.0f, 48, Dibujo.argb(22, tm.c1()));

        // anillo exterior de segmentos que orbita despacio
        ps.pushPose();
        ps.translate(0, yy, 0);
        ps.mulPose(Axis.YP.rotation(-t * 0.010f));
        Matrix4f mr = ps.last().pose();
        // 24 segments start at even angles. Their lengths of 0.07 to 0.16 rad come from azar(k),
        // so they are fixed per segment. Alpha is 230 on every third segment, and the colour
        // alternates.
        for (int k = 0; k < 24; k++) {
            float a = k * Mth.TWO_PI / 24f;
            float largo = 0.07f + 0.09f * azar(k);
            Dibujo.arco(mr, vc, 0f, R * 0.93f, R * 0.060f, a, a + largo, 2,
                    Dibujo.argb(k % 3 == 0 ? 230 : 140, k % 2 == 0 ? tm.c2() : tm.c1()));
        }
        ps.popPose();

        // CENTRO: trébol de 3 hojas (radiactiva) o estrella de 6 puntas, rotando
        ps.pushPose();
        ps.translate(0, yy + 0.002f, 0);
        ps.mulPose(Axis.YP.rotation(t * 0.020f));
        Matrix4f ms = ps.last().pose();
        // Three 1-radian arcs centred at 120 degree steps, plus a small filled hub.
        if (trebol) {
            for (int k = 0; k < 3; k++) {
                float a = k * Mth.TWO_PI / 3f;
                Dibujo.arco(ms, vc, 0f, R * 0.62f, R * 0.42f, a - 0.50f, a + 0.50f, 10,
                        Dibujo.argb(150, tm.c1()));
            }
            Dibujo.anillo(ms, vc, 0f, R * 0.12f, R * 0.12f, 20, Dibujo.argb(200, tm.c1()));
        } else {
            Vector3f[] p = new Vector3f[6];
            for (int k = 0; k < 6; k++) {
                float a = k * Mth.TWO_PI / 6f;
                p[k] = new Vector3f(Mth.cos(a) * R * 0.86f, 0, Mth.sin(a) * R * 0.86f);
            }
            // Joining each point to the one two ahead forms two triangles, 0-2-4 and 1-3-5, which
            // make up the six-pointed star.
            for (int k = 0; k < 6; k++) Dibujo.linea(ms, vc, p[k], p[(k + 2) % 6], R * 0.025f, Dibujo.argb(190, tm.c2()));
            // Flare size pulses between 0.05R and 0.07R, with its phase staggered per point.
            for (int k = 0; k < 6; k++)
                Dibujo.destello(ms, vc, p[k].x, 0.01f, p[k].z, R * 0.05f + R * 0.02f * pulso(t + k * 10, 0.15f),
                        Dibujo.argb(255, tm.c2()));
        }
        ps.popPose();

        // hexágono interior contrarotando
        ps.pushPose();
        ps.translate(0, yy + 0.004f, 0);
        // Turns opposite to the star, and faster: 0.035 per tick against 0.020.
        ps.mulPose(Axis.YP.rotation(-t * 0.035f));
        Matrix4f mh = ps.last().pose();
        for (int k = 0; k < 6; k++) {
            float a1 = k * Mth.TWO_PI / 6f, a2 = (k + 1) * Mth.TWO_PI / 6f;
            Dibujo.linea(mh, vc, new Vector3f(Mth.cos(a1) * R * 0.45f, 0, Mth.sin(a1) * R * 0.45f),
                    new Vector3f(Mth.cos(a2) * R * 0.45f, 0, Mth.sin(a2) * R * 0.45f),
                    R * 0.020f, Dibujo.argb(160, tm.c3()));
        }
        ps.popPose();

        // pulso que se expande hacia afuera
        float f = (t * 0.022f) % 1f;
        Dibujo.anillo(m0, vc, yy + 0.006f, R * (0.50f + f * 0.90f), R * 0.060f * (1f - f), 48,
                Dibujo.argb((int)(190f * (1f - f)), tm.c2()));
    }

    // ================== Órbitas inclinadas (sin suelo) ==================

    static void anillosOrbita(PoseStack ps, VertexConsumer vc, float t, float R, float yc, Tema tm) {
        // Two rings centred at yc, tilted 62 and -48 degrees and spinning at 0.030 and 0.050. Each
        // carries a white flare that runs around it, one in each direction.
        for (int k = 0; k < 2; k++) {
            ps.pushPose();
            ps.translate(0, yc, 0);
            ps.mulPose(Axis.YP.rotation(t * (0.030f + k * 0.020f)));
            ps.mulPose(Axis.XP.rotationDegrees(k == 0 ? 62f : -48f));
            Matrix4f mm = ps.last().pose();
            Dibujo.anillo(mm, vc, 0f, R, R * 0.050f, 48, Dibujo.argb(180, k == 0 ? tm.c1() : tm.c2()));
            float a = t * 0.12f * (k == 0 ? 1 : -1);
            Dibujo.destello(mm, vc, Mth.cos(a) * R, 0f, Mth.sin(a) * R, R * 0.10f, Dibujo.argb(255, 0xFFFFFF));
            ps.popPose();
        }
    }

    // ================== Partículas ascendientes ==================

    static void particula(PoseStack ps, VertexConsumer vc, String tipo, float x, float y, float z,
                          float s, float giro, float t, int argb) {
        // Read once for the flat shapes; corazon pushes its own transforms instead.
        Matrix4f m = ps.last().pose();
        switch (tipo) {
            case "copo": { // escarcha: aspas giratorias
                // Three 60-degree steps draw one line in the X-Y plane and one in the Y-Z plane,
                // giving a three-dimensional asterisk.
                for (int k = 0; k < 3; k++) {
                    float a = giro + k * Mth.PI / 3f + t * 0.03f;
                    float dx = Mth.cos(a) * s * 1.4f, dy = Mth.sin(a) * s * 1.4f;
                    Dibujo.linea(m, vc, new Vector3f(x - dx, y - dy, z), new Vector3f(x + dx, y + dy, z), s * 0.35f, argb);
                    Dibujo.linea(m, vc, new Vector3f(x, y - dy, z - dx), new Vector3f(x, y + dy, z + dx), s * 0.35f, argb);
                }
                break; }
            case "gota": // sangre
                Dibujo.linea(m, vc, new Vector3f(x, y - s * 1.2f, z), new Vector3f(x, y + s * 0.6f, z), s * 0.70f, argb);
                break;
            case "corazon":
                corazon(ps, vc, x, y, z, t * 0.040f, s * 0.42f, argb);
                break;
            case "petalo": { // pétalo que rota
                float g = t * 0.100f, c = Mth.cos(g) * s, sn = Mth.sin(g) * s;
                Dibujo.quadBrillo(m, vc, new Vector3f(x - c, y, z - sn), new Vector3f(x, y + s * 0.7f, z),
                        new Vector3f(x + c, y, z + sn), new Vector3f(x, y - s * 0.7f, z), argb);
                break; }
            case "llama":
                // The second colour reuses the alpha of argb (argb>>>24) with a fixed RGB.
                Dibujo.llama(m, vc, x, y - s, z, s * 0.60f, s * 2.6f, argb, Dibujo.argb(argb >>> 24, 0xFFE07A));
                break;
            case "rayo": { // chispazo eléctrico
                Dibujo.destello(m, vc, x, y, z, s * 0.8f, argb);
                // Seeding with (int)t changes the spark's direction once per whole time unit. It
                // reaches up to ±2s sideways and 2s upward.
                Dibujo.linea(m, vc, new Vector3f(x, y, z), new Vector3f(x + (azar((int) t) - 0.5f) * s * 4f, y + s * 2f,
                        z + (azar((int) t + 3) - 0.5f) * s * 4f), s * 0.30f, argb);
                break; }
            default: // resto: destello con halo
                Dibujo.destello(m, vc, x, y, z, s, argb);
                // The halo is 2.2 times larger, with one fifth of the alpha and the same RGB.
                Dibujo.destello(m, vc, x, y, z, s * 2.2f, Dibujo.argb((argb >>> 24) / 5, argb & 0xFFFFFF));
                break;
        }
    }

    /** Corazón de píxeles en el plano X-Y, girado sobre Y, en 2 caras. */
    static void corazon(PoseStack ps, VertexConsumer vc, float x, float y, float z, float giro, float px, int argb) {
        // Rows run top to bottom, and each X becomes a square of side px. Row r spans y from
        // (1.5-r)px upward, so row 0 covers 1.5px to 2.5px. The second face is turned 90 degrees
        // and crosses the first.
        String[] f = { ".X.X.", "XXXXX", "XXXXX", ".XXX.", "..X.." };
        for (int cara = 0; cara < 2; cara++) {
            ps.pushPose();
            ps.translate(x, y, z);
            ps.mulPose(Axis.YP.rotation(giro + cara * (Mth.HALF_PI)));
            Matrix4f m = ps.last().pose();
            for (int r = 0; r < 5; r++) for (int c = 0; c < 5; c++) {
                if (f[r].charAt(c) == 'X') {
                    float x1 = (c - 2.5f) * px, y1 = (2.5f - r - 1f) * px;
                    Dibujo.quadBrillo(m, vc, new Vector3f(x1, y1, 0), new Vector3f(x1 + px, y1, 0),
                            new Vector3f(x1 + px, y1 + px, 0), new Vector3f(x1, y1 + px, 0), argb);
                }
            }
            ps.popPose();
        }
    }

    // ================== Extras por código ==================

    static void extra(PoseStack ps, VertexConsumer vc, String id, Tema tm, float t, float R, float y1, float y2) {
        // The caller's pose; cases that rotate push their own transforms.
        Matrix4f m = ps.last().pose();
        float alto = y2 - y1;
        switch (id) {
            case "llamas", "fuego":
                for (int i = 0; i < 14; i++) {
                    float a = Mth.TWO_PI * i / 14f + t * 0.012f;
                    // Each flame's height oscillates between 0.10 and 0.60 of alto, with a
                    // per-flame phase of i*1.7.
                    float h = alto * (0.35f + 0.25f * Mth.sin(t * 0.33f + i * 1.7f));
                    Dibujo.llama(m, vc, Mth.cos(a) * R, y1, Mth.sin(a) * R, R * 0.12f, h,
                            Dibujo.argb(150, tm.c1()), Dibujo.argb(150, tm.c2()));
                }
                break;
            case "electrica": { // arcos eléctricos que se regeneran cada pocos ticks
                // sem changes every 2 time units, so the bolts keep their shape for two units and
                // then reseed. The angle jitter is ±0.25 rad and the radius jitter ±12.5%.
                int sem = (int) (t / 2f);
                for (int k = 0; k < 4; k++) {
                    float a = azar(sem * 31 + k) * Mth.TWO_PI;
                    Vector3f p = new Vector3f(Mth.cos(a) * R, y1 + 0.05f, Mth.sin(a) * R);
                    // Six segments, each alto/5 tall, so every bolt ends 1.2 alto above its start.
                    for (int s = 0; s < 6; s++) {
                        float a2 = a + (azar(sem * 7 + k * 5 + s) - 0.5f) * 0.5f;
                        Vector3f q = new Vector3f(Mth.cos(a2) * R * (1f + (azar(sem + s + k) - 0.5f) * 0.25f),
                                p.y + alto / 5f, Mth.sin(a2) * R * (1f + (azar(sem * 3 + s) - 0.5f) * 0.25f));
                        Dibujo.linea(m, vc, p, q, R * 0.03f, Dibujo.argb(235, 0xE6F4FF));
                        // Chains the segments; q is a new vector, so p is replaced rather than
                        // changed.
                        p = q;
                    }
                }
                break; }
            case "sangre": { // gotas que caen desde arriba por el pilar
                for (int k = 0; k < 14; k++) {
                    // A 0.25-tall streak falls from 0.6 above y2 to y1 as f goes from 0 to 1. Its
                    // alpha stays full until about f=2/3, then fades.
                    float f = (azar(k * 3) + t * 0.012f) % 1f;
                    float a = azar(k * 9) * Mth.TWO_PI + t * 0.010f;
                    float rr = R * (0.60f + 0.35f * azar(k));
                    Dibujo.linea(m, vc, new Vector3f(Mth.cos(a) * rr, y2 + 0.6f - f * (alto + 0.6f), Mth.sin(a) * rr),
                            new Vector3f(Mth.cos(a) * rr, y2 + 0.85f - f * (alto + 0.6f), Mth.sin(a) * rr),
                            R * 0.035f, Dibujo.argb((int)(230f * Math.min(1f, (1f - f) * 3f)), tm.c1()));
                }
                break; }
            case "orbitas": // aros inclinados que suben por el pilar
                for (int k = 0; k < 3; k++) {
                    // Three rings staggered by a third of a cycle take about 167 time units per
                    // climb. They shrink to 0.8R at the top and are tilted 10, 16 and 22 degrees.
                    float f = (t * 0.006f + k / 3f) % 1f;
                    float y = y1 + f * (alto + 0.2f);
                    float al = Math.min(1f, Math.min(f * 5f, (1f - f) * 4f));
                    ps.pushPose();
                    ps.translate(0, y, 0);
                    ps.mulPose(Axis.YP.rotation(t * (0.040f + k * 0.015f)));
                    ps.mulPose(Axis.XP.rotationDegrees(10 + k * 6));
                    Matrix4f mm = ps.last().pose();
                    Dibujo.anillo(mm, vc, 0, R * (1f - f * 0.2f), R * 0.040f, 48,
                            Dibujo.argb((int)(190f * al), k == 0 ? tm.c1() : k == 1 ? tm.c2() : tm.c3()));
                    ps.popPose();
                }
                break;
            case "galaxia", "dorada", "estelar": // arriba: anillo + estrellas orbitando
                ps.pushPose();
                // A small crown 0.35 above the top: a ring of radius 0.32R with five pulsing
                // flares on it.
                ps.translate(0, y2 + 0.35f, 0);
                ps.mulPose(Axis.YP.rotation(t * 0.03f));
                Matrix4f mm = ps.last().pose();
                Dibujo.anillo(mm, vc, 0, R * 0.32f, R * 0.025f, 32, Dibujo.argb(170, tm.c1()));
                for (int k = 0; k < 5; k++) {
                    float a = k * Mth.TWO_PI / 5f;
                    Dibujo.destello(mm, vc, Mth.cos(a) * R * 0.32f, 0, Mth.sin(a) * R * 0.32f,
                            R * 0.05f + R * 0.02f * pulso(t + k * 9, 0.2f), Dibujo.argb(255, tm.c2()));
                }
                ps.popPose();
                break;
            case "toxica", "espiral": // burbujas tóxicas subiendo por el pilar
                for (int k = 0; k < 10; k++) {
                    // Bubbles rise to 0.8 of alto, grow from 0.04R to 0.09R, and fade linearly as
                    // they go.
                    float f = (azar(k * 5) + t * 0.010f) % 1f;
                    float a = azar(k * 11) * Mth.TWO_PI;
                    float rr = R * (0.30f + 0.60f * azar(k * 2));
                    float s = R * (0.040f + 0.05f * f);
                    Dibujo.destello(m, vc, Mth.cos(a) * rr, y1 + f * alto * 0.8f, Mth.sin(a) * rr, s,
                            Dibujo.argb((int)(200f * (1f - f)), tm.c2()));
                }
                break;
            default:
                break;
        }
    }
}
