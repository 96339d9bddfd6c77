/*
 * Tints the fog, pulls terrain fog closer, spawns particles and draws a screen vignette from an
 * effect the server sends as JSON. `recibir` only sets target colour and intensity. Each
 * fog-colour event runs `avanzar`, which eases the current values toward those targets over real
 * time, so fading only moves while fog colour is being computed. Fog distance, particles and the
 * overlay all read `fuerza()`, which damps sky effects under cover. All state is static and shared
 * by every listener.
 */
package com.welvatec.core.cliente;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/**
 * Ambiente del cliente: tiñe la niebla, acerca su distancia, suelta partículas
 * y dibuja una viñeta según el efecto que manda el servidor.
 */
public final class Ambiente {

    private static final ResourceLocation VIGNETA =
            ResourceLocation.fromNamespaceAndPath("clubzcore", "textures/gui/vigneta.png");

    /**
     * `tipo` is the latest type received; `visto` keeps the last non-empty one, so after the
     * server clears the effect the fade-out still follows that effect's rules.
     */
    private static String tipo = "", visto = "";
    private static int nivel;
    private static boolean mascara;

    /**
     * Targets written by `recibir`; a `ti` of 0 means fade out.
     */
    private static float tr, tg, tb, ti;     // objetivo
    /**
     * Current values eased toward the targets; `ultimo` 0 means no earlier frame.
     */
    private static float r = 1, g = 1, b = 1, inten;
    private static long ultimo;

    /**
     * Sky-exposure target (0-1, refreshed by tick) and its eased value.
     */
    private static float texterior = 1f, exterior = 1f;

    private Ambiente() {
    }

    /**
     * The GUI layer goes on the mod bus; fog, logout and tick listeners go on the game bus.
     */
    public static void registrar(IEventBus modBus) {
        modBus.addListener((RegisterGuiLayersEvent e) ->
                e.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                        ResourceLocation.fromNamespaceAndPath("clubzcore", "ambiente"),
                        Ambiente::dibujarCapa));
        NeoForge.EVENT_BUS.addListener(Ambiente::colorNiebla);
        NeoForge.EVENT_BUS.addListener(Ambiente::distanciaNiebla);
        // al salir del mundo se limpia el ambiente recibido
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            // The colour and exterior values are not reset; only intensity and types, so every
            // `visto` check reads as no effect.
            tipo = "";
            visto = "";
            ti = 0;
            inten = 0;
        });
        NeoForge.EVENT_BUS.addListener(Ambiente::tick);
    }

    public static void recibir(JsonObject o) {
        // All three keys must be present, or Gson's `get` returns null and the call throws.
        tipo = o.get("tipo").getAsString();
        nivel = o.get("n").getAsInt();
        mascara = o.get("mascara").getAsBoolean();
        // An empty type keeps the previous `visto` for the fade-out.
        if (!tipo.isEmpty()) visto = tipo;
        switch (tipo) {
            case "rad" -> {      // verde-neón
                tr = 0.45f;
                tg = 1f;
                tb = 0.25f;
                // The level adds at most three steps, e.g. n=2 gives 0.30+0.24=0.54, and n≥3 gives
                // 0.66.
                ti = 0.30f + 0.12f * Math.min(3, nivel);
            }
            case "peligro" -> {  // rojo
                tr = 0.85f;
                tg = 0.12f;
                tb = 0.08f;
                ti = 0.38f + 0.08f * Math.min(3, nivel);
            }
            case "toxico" -> {   // neblina amarilla
                tr = 0.75f;
                tg = 0.85f;
                tb = 0.18f;
                ti = 0.55f;
            }
            case "luna" -> { // noche rojiza
                tr = 0.72f;
                tg = 0.22f;
                tb = 0.18f;
                ti = 0.20f;
            }
            case "ciudad" -> {   // polvo gris-cálido
                tr = 0.62f;
                tg = 0.57f;
                tb = 0.49f;
                ti = 0.16f + 0.04f * Math.min(3, nivel);
            }
            // The colour target is left as it was, so the tint fades in its last hue.
            default -> ti = 0f;  // sin efecto: se apaga suave
        }
    }

    private static void avanzar() {
        long ahora = System.nanoTime();
        // The first call gets dt 0; a cap of 0.1 s stops a long stall from jumping straight to the
        // target.
        float dt = ultimo == 0 ? 0 : Math.min(0.1f, (ahora - ultimo) / 1e9f);
        ultimo = ahora;
        // acercamiento exponencial a los valores objetivo
        float k = 1f - (float) Math.exp(-dt * 1.6);
        inten += (ti - inten) * k;
        exterior += (texterior - exterior) * (1f - (float) Math.exp(-dt * 2.2));
        // While fading out, the colour is frozen so the fading tint keeps its hue.
        if (ti > 0) {
            r += (tr - r) * k;
            g += (tg - g) * k;
            b += (tb - b) * k;
        }
        // Snaps to exactly 0 so the `<= 0` checks elsewhere turn the effect off.
        if (inten < 0.002f && ti == 0f) inten = 0f;
    }

    private static boolean delCielo() {
        return visto.equals("toxico") || visto.equals("luna") || visto.equals("ciudad");
    }

    /** Fuerza del efecto luna (0-1). 0 fuera de ese efecto. */
    public static float fuerzaLuna() {
        return visto.equals("luna") ? Math.min(1f, inten / 0.20f) : 0f;
    }

    /** Mitad de la intensidad del efecto tóxico. 0 fuera del efecto. */
    public static float fuerzaToxico() {
        return visto.equals("toxico") ? inten * 0.5f : 0f;
    }

    /** Intensidad actual; en los efectos del cielo se atenúa bajo techo. */
    private static float fuerza() {
        // Fully indoors (exterior 0) a sky effect keeps 10% of its intensity.
        return delCielo() ? inten * Mth.lerp(exterior, 0.10f, 1f) : inten;
    }

    /** 0-1: cuánto cielo se ve desde los ojos (5 columnas). */
    private static float medirExterior(Minecraft mc) {
        // Checks the eye block (0.6) and four columns two blocks away (0.1 each), so the sum is
        // 0-1; e.g. open above plus two sides gives 0.8.
        BlockPos pos = BlockPos.containing(mc.player.getX(), mc.player.getEyeY(), mc.player.getZ());
        int[][] d = {{0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}};
        float v = 0;
        for (int[] o : d) {
            if (mc.level.canSeeSky(pos.offset(o[0], 0, o[1]))) v += o[0] == 0 && o[1] == 0 ? 0.6f : 0.1f;
        }
        return v;
    }

    /** Mezcla un color hacia el tinte actual. */
    public static Vec3 teñir(Vec3 c, float fuerza) {
        float fz = fuerza();
        if (fz <= 0f) return c;
        // The total weight is the current strength times the caller's factor.
        float f = fz * fuerza;
        // brillo mínimo para que el tinte no se pierda en la oscuridad
        double luz = Math.max(0.12, (c.x + c.y + c.z) / 3);
        // 1.3 satura el tinte
        return new Vec3(Mth.lerp(f, c.x, r * luz * 1.3),
                Mth.lerp(f, c.y, g * luz * 1.3),
                Mth.lerp(f, c.z, b * luz * 1.3));
    }

    private static void colorNiebla(ViewportEvent.ComputeFogColor e) {
        avanzar();
        Vec3 base = Paleta.cielo(new Vec3(e.getRed(), e.getGreen(), e.getBlue()), 0.55f);
        // This is the only caller of `avanzar`, so all easing advances here.
        Vec3 c = fuerza() <= 0 ? base : teñir(base, 0.85f);
        e.setRed((float) c.x);
        e.setGreen((float) c.y);
        e.setBlue((float) c.z);
    }

    /** Acerca la niebla del terreno según el efecto. */
    private static void distanciaNiebla(ViewportEvent.RenderFog e) {
        float fz = fuerza();
        // la luna no cambia la distancia de la niebla
        if (fz <= 0.01f || e.getMode() != FogRenderer.FogMode.FOG_TERRAIN
        ) return;
        if (visto.equals("luna")) return;
        // Far-plane cap by effect: peligro 140, ciudad 96, rad and toxico 70.
        float lejos = visto.equals("peligro") ? 140 : visto.equals("ciudad") ? 96 : 70;
        float actual = e.getFarPlaneDistance();
        // Divides strength by the target (or by the current intensity while fading). E.g. toxico
        // at half strength gives f=0.5, so a 192 far plane becomes lerp to 70, which is 131.
        float f = Math.min(1f, fz / Math.max(0.01f, ti == 0 ? inten : ti));
        float nuevo = Mth.lerp(f, actual, Math.min(actual, lejos));
        // Changes under half a block are skipped, leaving vanilla fog.
        if (nuevo >= actual - 0.5f) return;
        e.setFarPlaneDistance(nuevo);
        e.setNearPlaneDistance(Math.min(e.getNearPlaneDistance(), nuevo * 0.15f));
        // Cancelling is what makes NeoForge use the changed planes.
        e.setCanceled(true);
    }

    private static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // Sky exposure is only sampled for sky effects, every 5 ticks; other effects count as
        // fully outdoors.
        if (!delCielo()) texterior = 1f;
        else if (mc.player.tickCount % 5 == 0) texterior = medirExterior(mc);

        // ── partículas de apoyo ──
        float fz = fuerza();
        // Luna spawns no particles, and ciudad starts at a lower strength.
        if (mc.isPaused() || fz < (visto.equals("ciudad") ? 0.05f : 0.15f) || visto.equals("luna")) return;
        if (mc.options.particles().get() == ParticleStatus.MINIMAL) return;
        // Any setting other than minimal or decreased gives 2 tries per tick.
        int n = mc.options.particles().get() == ParticleStatus.DECREASED ? 1 : 2;
        RandomSource rnd = mc.level.random;
        if (visto.equals("ciudad")) {
            // ceniza blanca cayendo
            for (int i = 0; i < n + 1; i++) {
                // Spawn chance is fz×3.5, e.g. fz 0.2 gives 70% per try.
                if (rnd.nextFloat() > fz * 3.5f) continue;
                mc.level.addParticle(ParticleTypes.WHITE_ASH,
                        mc.player.getX() + (rnd.nextDouble() - 0.5) * 28,
                        mc.player.getEyeY() + rnd.nextDouble() * 8,
                        mc.player.getZ() + (rnd.nextDouble() - 0.5) * 28,
                        0, -0.03, 0);
            }
            return;
        }
        // Uses the eased colour; the size and drift check `tipo`, not `visto`.
        DustParticleOptions polvo = new DustParticleOptions(
                new Vector3f(r, g, b), tipo.equals("peligro") ? 0.9f : 1.1f);
        for (int i = 0; i < n; i++) {
            // Each try spawns with probability fz.
            if (rnd.nextFloat() > fz) continue;
            double x = mc.player.getX() + (rnd.nextDouble() - 0.5) * 24;
            // Height ranges from 3 below to 7 above the eyes.
            double y = mc.player.getEyeY() + (rnd.nextDouble() - 0.3) * 10;
            double z = mc.player.getZ() + (rnd.nextDouble() - 0.5) * 24;
            // Peligro dust sinks; others rise slowly.
            mc.level.addParticle(polvo, x, y, z, 0, tipo.equals("peligro") ? -0.02 : 0.01, 0);
        }
    }

    private static void dibujarCapa(GuiGraphics gg, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        float fz = fuerza();
        if (fz <= 0.01f || mc.options.hideGui || mc.player == null) return;
        if (visto.equals("luna") || visto.equals("ciudad")) return;
        int w = gg.guiWidth(), h = gg.guiHeight();
        float t = (mc.level == null ? 0 : mc.level.getGameTime()) + dt.getGameTimeDeltaPartialTick(false);

        // Under the mask view (all types but peligro) there is a dark tinted fill and a dim
        // vignette instead of the pulsing one.
        boolean visor = mascara && !tipo.equals("peligro");
        if (visor) {
            // ARGB with alpha fz×0.14×255, e.g. 17 at fz 0.5, and each channel at most 120.
            gg.fill(0, 0, w, h, ((int) (fz * 0.14f * 255) << 24) | ((int) (r * 120) << 16)
                    | ((int) (g * 120) << 8) | (int) (b * 120));
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(r * 0.25f, g * 0.25f, b * 0.25f, Math.min(1f, fz * 1.8f));
            gg.blit(VIGNETA, 0, 0, 0, 0, w, h, w, h);
            // The shader colour is global render state, so it is reset after each blit.
            RenderSystem.setShaderColor(1, 1, 1, 1);
            return;
        }
        // latido: rad palpita más rápido según el nivel; el resto, lento
        float latido = 0.75f + 0.25f * Mth.sin(t * (tipo.equals("rad") ? 0.12f + 0.04f * nivel : 0.07f));
        // E.g. fz 0.4 at a pulse peak gives alpha 0.5.
        float alfa = Math.min(1f, fz * 1.25f * latido);
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(r, g, b, alfa);
        gg.blit(VIGNETA, 0, 0, 0, 0, w, h, w, h);
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }
}
