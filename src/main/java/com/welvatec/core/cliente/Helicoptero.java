/*
 * Keeps client-side scripted helicopters keyed by id in HELIS, fed by recibir() with JSON messages
 * giving a base point, a mode and a duration. posicion() turns mode and elapsed time into a world
 * position; tick() uses it to drop finished departures and raise dust, dibujar() to place and
 * orient the box model from modelo(), and each Sonido to follow its helicopter. registrar() must
 * be called once so the tick and render listeners run.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.WelvaTecCore;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Helicóptero de evento dibujado a mano con cajas (sin assets): cabina, cola y
 *  patines sólidos; rotor principal y de cola girando por pose; vidrio
 *  translúcido y luces brillantes. Llega, flota y se va según los mensajes
 *  recibidos, con un sonido en bucle que lo sigue. */
public final class Helicoptero {
    private Helicoptero() {}

    /**
     * x,y,z is the base point; inicio and ms are the start of the current mode in epoch
     * milliseconds and its length.
     */
    static final class Heli {
        double x, y, z;
        String modo;
        long inicio, ms;
        float yaw;   // orientación suavizada → el vuelo gira, no salta
        Sonido sonido;
    }
    private static final Map<String, Heli> HELIS = new HashMap<>();

    public static void registrar() {
        NeoForge.EVENT_BUS.addListener(Helicoptero::dibujar);
        NeoForge.EVENT_BUS.addListener(Helicoptero::tick);
    }

    public static void recibir(JsonObject o) {
        // Every mode but quitar also needs numeric x, y, z and ms.
        String id = o.get("id").getAsString(), modo = o.get("modo").getAsString();
        if (modo.equals("quitar")) {
            Heli h = HELIS.remove(id);
            if (h != null && h.sonido != null) h.sonido.parar();
            return;
        }
        Heli h = HELIS.get(id);
        // un "flota" que llega durante un "llega" en curso se ignora hasta que
        // la llegada termine.
        if (h != null && modo.equals("flota") && h.modo.equals("llega")
                && System.currentTimeMillis() - h.inicio < h.ms) return;
        if (h == null) { h = new Heli(); HELIS.put(id, h); }
        h.x = o.get("x").getAsDouble(); h.y = o.get("y").getAsDouble();
        h.z = o.get("z").getAsDouble();
        // un modo nuevo reinicia el temporizador; un reenvío del mismo modo
        // conserva el progreso.
        if (!modo.equals(h.modo)) h.inicio = System.currentTimeMillis();
        h.modo = modo;
        // At least 1 so posicion() never divides by zero; ms 0 makes the move finish at once.
        h.ms = Math.max(1L, o.get("ms").getAsLong());
        // A sound stopped by the game or by parar() is replaced on the next message.
        if (h.sonido == null || h.sonido.isStopped()) {
            h.sonido = new Sonido(h);
            Minecraft.getInstance().getSoundManager().play(h.sonido);
        }
    }

    /** Posición según el modo y el tiempo: "llega" baja con ease-out cúbico,
     *  "seva" se aleja con ease-in cuadrático y en otro caso flota 14 bloques
     *  sobre el punto con una oscilación suave. */
    static Vec3 posicion(Heli h, long ahora) {
        // Hover point 14 blocks above the base, bobbing ±0.4 with a period of about 3.8 s.
        Vec3 flota = new Vec3(h.x, h.y + 14 + Mth.sin(ahora / 600f) * 0.4, h.z);
        // Progress in [0..1]; once the mode's time has passed it stays at 1.
        float f = Mth.clamp((ahora - h.inicio) / (float) h.ms, 0f, 1f);
        Vec3 vec = switch (h.modo) {
            case "llega" -> {                               // desciende de (+90,+55,+30)
                // At f = 0.5, e = 1 − 0.125 = 0.875: most of the descent happens early, then it
                // slows into the hover.
                float e = 1 - (1 - f) * (1 - f) * (1 - f);  // ease-out cúbico → cae, frena
                yield new Vec3(h.x + 90, h.y + 55, h.z + 30).lerp(flota, e);
            }
            // Moves from the hover toward an exit point offset (−120, +70, −40) from the base; at
            // f = 0.5 it is a quarter of the way.
            case "seva" -> new Vec3(h.x - 120, h.y + 70, h.z - 40)
                    .subtract(flota).scale(f * f).add(flota);   // ease-in cuadrático acelera al irse
            // flota and any unknown mode hover.
            default -> flota;
        };
        return vec;
    }

    /** Retira los helicópteros que ya se fueron y levanta nubes en el suelo bajo
     *  los que están cerca del jugador. */
    private static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // With no level every entry is dropped, and each Sonido stops itself on its next tick
        // because its Heli is gone.
        if (mc.level == null) { HELIS.clear(); return; }
        long ahora = System.currentTimeMillis();
        Iterator<Heli> it = HELIS.values().iterator();
        while (it.hasNext()) {
            Heli h = it.next();
            if (h.modo.equals("seva") && ahora - h.inicio > h.ms) {   // se fue: mudo y adiós
                if (h.sonido != null) h.sonido.parar();
                // Removal goes through the iterator so the loop over HELIS can go on without a
                // ConcurrentModificationException.
                it.remove();
                continue;
            }
            Vec3 p = posicion(h, ahora);
            // polvo del rotor a ras de suelo, sólo a menos de 80 bloques y si no se está yendo
            if (mc.player != null && p.distanceToSqr(mc.player.position()) < 6400
                    && !h.modo.equals("seva")) {
                // Dust spawns at the base height, not under the moving model.
                double suelo = h.y + 0.2;
                for (int i = 0; i < 3; i++) {
                    // Three puffs per tick at a random angle, 1 to 5 blocks out, drifting outward
                    // at 0.25 along that angle.
                    double a = mc.level.random.nextDouble() * Math.PI * 2, r = 1 + mc.level.random.nextDouble() * 4;
                    mc.level.addParticle(ParticleTypes.CLOUD, p.x + Math.cos(a) * r, suelo, p.z + Math.sin(a) * r,
                            Math.cos(a) * 0.25, 0.02, Math.sin(a) * 0.25);
                }
            }
        }
    }

    private static void dibujar(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || HELIS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 cam = e.getCamera().getPosition();
        PoseStack ps = e.getPoseStack();
        var buf = Dibujo.FUENTE;
        long ahora = System.currentTimeMillis();
        // tiempo de juego acotado más el tick parcial: las palas giran continuas
        float t = mc.level.getGameTime() % 72000L + e.getPartialTick().getGameTimeDeltaPartialTick(false);
        try {
            for (Heli h : HELIS.values()) {
                // The position 50 ms ahead gives the flight direction without storing a velocity.
                Vec3 p = posicion(h, ahora), q = posicion(h, ahora + 50);
                if (p.distanceToSqr(cam) > 400.0 * 400.0) continue;
                // heading = avance horizontal; sin movimiento queda el último
                Vec3 d = q.subtract(p);
                float inclina = 0f;   // morro +Z → -yaw mira hacia d
                // Without horizontal motion yaw keeps its last value. d covers 50 ms, so 0.1
                // blocks tilts 6° and 0.3 or more hits the 18° cap.
                if (d.horizontalDistanceSqr() > 1.0e-4) {
                    // rotLerp moves 10% of the shortest angular difference per frame, so turns
                    // ease in and wrap across ±180°.
                    float objetivo = (float) -Math.toDegrees(Math.atan2(d.x, d.z));
                    h.yaw = Mth.rotLerp(0.1f, h.yaw, objetivo);
                    // inclinación según la velocidad, hasta 18°
                    inclina = (float) Math.min(18.0, d.horizontalDistance() * 60.0);
                }
                int luz = LevelRenderer.getLightColor(mc.level, BlockPos.containing(p.x, p.y + 1, p.z));
                ps.pushPose();
                // Camera-relative, as this stage draws world geometry relative to the camera.
                ps.translate(p.x - cam.x, p.y - cam.y, p.z - cam.z);
                ps.mulPose(Axis.YP.rotationDegrees(-h.yaw));
                // Yaw first, then pitch, so the tilt is about the helicopter's own side axis.
                ps.mulPose(Axis.XP.rotationDegrees(inclina));
                modelo(ps, buf, t, luz);
                ps.popPose();
            }
            // Flushes all FUENTE buffers once, after every helicopter is queued.
            buf.endBatch();
        } catch (Throwable ex) {
            // On failure the buffers are still flushed and all helicopters are dropped, which also
            // silences their sounds, so a failing model is not retried every frame.
            try { buf.endBatch(); } catch (Throwable ignorado) {}
            HELIS.clear();
            WelvaTecCore.LOG.error("[Helicoptero] render", ex);
        }
    }

    // ---- primitivas: cajas sólidas opacas (morro +Z, cota = base) ----

    static void caja(PoseStack ps, VertexConsumer vc, float x1, float y1, float z1,
                     float x2, float y2, float z2, int rgb, int luz) {
        // Forces full alpha, so the colors here are plain RGB.
        Dibujo.caja(ps.last(), vc, x1, y1, z1, x2, y2, z2, Dibujo.argb(255, rgb), luz);
    }

    static void modelo(PoseStack ps, MultiBufferSource buf, float t, int luz) {
        // Model space: nose toward +Z, skids resting on y = 0, origin on the rotor axis.
        VertexConsumer s = buf.getBuffer(Dibujo.SOLIDO);
        int verde = 0x4A5A3A, osc = 0x36422B, gris = 0x2B2E30, negro = 0x1A1A1A;
        // cabina (morro +Z)
        caja(ps, s, -1.3f, 0.7f, -1.7f, 1.3f, 2.6f, 2.0f, verde, luz);       // casco
        caja(ps, s, -1.15f, 0.45f, -1.5f, 1.15f, 0.7f, 1.8f, osc, luz);      // panza
        caja(ps, s, -1.0f, 2.6f, -1.2f, 1.0f, 2.95f, 1.0f, osc, luz);        // jiba
        caja(ps, s, -1.31f, 1.0f, -0.4f, 1.31f, 2.2f, 0.9f, negro, luz);     // costado (puerta)
        // viga de cola + deriva + estabilizador horizontal
        caja(ps, s, -0.35f, 1.55f, -7.6f, 0.35f, 2.2f, -1.7f, verde, luz);
        caja(ps, s, -0.1f, 2.2f, -7.6f, 0.1f, 3.7f, -6.6f, osc, luz);
        caja(ps, s, -1.3f, 1.75f, -7.1f, 1.3f, 1.9f, -6.5f, osc, luz);
        // patines
        for (int lado = -1; lado <= 1; lado += 2) {
            float x = lado * 1.35f;
            caja(ps, s, x - 0.1f, 0.0f, -1.8f, x + 0.1f, 0.14f, 2.3f, gris, luz);
            caja(ps, s, x - 0.07f, 0.14f, -1.0f, x + 0.07f, 0.5f, -0.86f, gris, luz);
            caja(ps, s, x - 0.07f, 0.14f, 1.1f, x + 0.07f, 0.5f, 1.24f, gris, luz);
        }
        // mástil + palas del rotor principal (giran con t)
        caja(ps, s, -0.14f, 2.95f, -0.14f, 0.14f, 3.35f, 0.14f, gris, luz);
        ps.pushPose();
        ps.translate(0f, 3.35f, 0f);
        // Angle is t × 1.35 radians, following game ticks plus the partial tick.
        ps.mulPose(Axis.YP.rotation(t * 1.35f));
        for (int k = 0; k < 4; k++) {
            ps.pushPose();
            // Four blades at 90° steps, each from 0.2 to 6.6 out from the axis.
            ps.mulPose(Axis.YP.rotationDegrees(k * 90));
            caja(ps, s, -0.16f, 0f, 0.2f, 0.16f, 0.07f, 6.6f, negro, luz);
            ps.popPose();
        }
        caja(ps, s, -0.3f, -0.05f, -0.3f, 0.3f, 0.12f, 0.3f, gris, luz);
        ps.popPose();
        // rotor de cola: cruz sólida que gira en la punta
        ps.pushPose();
        ps.translate(0.18f, 2.6f, -7.25f);
        // Spins about X at the tail boom's end, so its disc stands vertical beside the boom.
        ps.mulPose(Axis.XP.rotation(t * 1.8f));
        caja(ps, s, -0.04f, -0.9f, -0.08f, 0.04f, 0.9f, 0.08f, negro, luz);
        caja(ps, s, -0.04f, -0.08f, -0.9f, 0.04f, 0.08f, 0.9f, negro, luz);
        ps.popPose();
        // vidrio (una caja translúcida chica) + luces brillantes
        VertexConsumer v = buf.getBuffer(Dibujo.VIDRIO);
        // Glass starts where the hull ends at z = 2.0 and reaches 2.85, at alpha 150.
        Dibujo.caja(ps.last(), v, -1.15f, 0.95f, 2.0f, 1.15f, 2.4f, 2.85f, Dibujo.argb(150, 0x9FC8E8), luz);
        // t from 0 up to 10 is on, 10 up to 20 off, and so on.
        boolean parpadeo = ((int) (t / 10)) % 2 == 0;   // alterna cada 10 ticks
        // Tail beacon, large and opaque while on, small and dim while off; the next call is a
        // steady lamp under the nose.
        Dibujo.destello(ps.last().pose(), buf.getBuffer(Dibujo.BRILLO), 0f, 3.75f, -7.1f,
                parpadeo ? 0.18f : 0.06f, Dibujo.argb(parpadeo ? 255 : 120, 0xFF2A2A));
        Dibujo.destello(ps.last().pose(), buf.getBuffer(Dibujo.BRILLO), 0f, 0.4f, 2.0f, 0.2f, Dibujo.argb(200, 0xFFF4C0));
    }

    /** Sonido del motor en bucle; sigue a su Heli cada tick y se detiene cuando
     *  éste ya no está registrado. */
    static final class Sonido extends AbstractTickableSoundInstance {
        final Heli h;
        Sonido(Heli h) {
            // Position is set here so the first tick already starts at the helicopter.
            super(SoundEvents.MINECART_RIDING, SoundSource.NEUTRAL, RandomSource.create());
            this.h = h;
            this.looping = true; this.delay = 0; this.volume = 3.5f; this.pitch = 0.5f;
            Vec3 p = posicion(h, System.currentTimeMillis());
            x = p.x; y = p.y; z = p.z;
        }
        void parar() { this.stop(); }
        @Override public void tick() {
            // Heli keeps Object's equals, so this checks identity: a removed or replaced entry
            // stops this sound.
            if (!HELIS.containsValue(h)) { stop(); return; }
            Vec3 p = posicion(h, System.currentTimeMillis());
            x = p.x; y = p.y; z = p.z;
        }
    }
}
