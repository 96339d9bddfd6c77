/*
 * Draws a field block as its GeckoLib model plus an energy effect on top. When the block entity is
 * inactive, the effect is only a faint pulsing ring on the ground. When it is active, the effect
 * is a translucent sphere that grows into place, with a pulsing ring at its base. render keeps
 * per-client animation state on the block entity itself: clienteActivoAntes and clienteInicio
 * detect the off-to-on change and time the growth, and clienteGolpe times a flash toward white.
 * The colour comes from rgb() and fraccionEnergia(). It is multiplied straight into the vertex RGB
 * while vertex alpha stays 1. anillo and esfera rebuild the geometry every frame and emit each
 * quad twice, with opposite winding and normals, so both faces show.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.base.CampoBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * El render del CampoBE: el modelo GeckoLib del bloque y, encima, una esfera de
 * energía (render type energySwirl) con un anillo en la base. Si el campo está
 * apagado, solo se dibuja un anillo de contención muy tenue.
 *
 * La esfera es malla propia por vértices: esfera UV de LAT x LON caras, con
 * normales radiales, dibujada por ambos lados.
 */
public class CampoRenderer extends GeoBlockRenderer<CampoBE> {
  /**
   * One texture for the sphere and both rings; each energySwirl call scrolls it with its own U/V
   * offsets.
   */
  private static final ResourceLocation HEX = ResourceLocation.fromNamespaceAndPath("clubzcore", "textures/entity/campo_fuerza.png");
  /**
   * Latitude bands from pole to pole; with LON segments and 8 vertices per face (both sides), the
   * sphere costs 14*24*8 = 2688 vertices per frame.
   */
  private static final int LAT = 14;
  private static final int LON = 24;

  public CampoRenderer(BlockEntityRendererProvider.Context c) {
    super(new DefaultedBlockGeoModel<>(ResourceLocation.fromNamespaceAndPath("clubzcore", "campo_fuerza")));
    addRenderLayer(new AutoGlowingGeoLayer<>(this));
  }

  @Override
  public void render(CampoBE be, float pt, PoseStack pose, MultiBufferSource buf, int luz, int overlay) {
    // Primero el modelo del bloque (GeckoLib).
    super.render(be, pt, pose, buf, luz, overlay);
    // Without a level there is no game time, so only the model drawn above is shown.
    if (be.getLevel() == null) return;

    long t = be.getLevel().getGameTime();
    boolean on = be.activo();
    // clienteInicio resets only on the frame where activo() changes from false to true, so growth
    // restarts each time the field turns on; this needs the previous value, which is overwritten
    // on the next line.
    if (on && !be.clienteActivoAntes) be.clienteInicio = t; // enciende: crece desde cero
    be.clienteActivoAntes = on;

    float[] c = be.rgb();
    int rad = be.radio();

    if (!on) {
      // APAGADO: anillo de contención muy tenue, sin esfera.
      float a = 0.08f + 0.04f * Mth.sin((t + pt) * 0.15f); // respiración casi imperceptible
      pose.pushPose();
      pose.translate(0.5, 0.02, 0.5);
      // U scrolls 0.004 per tick, wrapped into 0..1; V stays fixed.
      VertexConsumer vc = buf.getBuffer(RenderType.energySwirl(HEX, ((t + pt) * 0.004f) % 1.0f, 0.0f));
      anillo(pose, vc, rad, 0.6f, c[0] * a, c[1] * a, c[2] * a);
      pose.popPose();
      return;
    }

    // CRECIMIENTO: ~1,5 s hasta su tamaño pleno, con curva suave (ease-out cúbica).
    float edad = (t - be.clienteInicio) + pt;
    // Growth runs over 30 ticks and then ease-out; e.g. edad 15 gives 0.5, then 1 - 0.5³ = 0.875,
    // so the sphere is at 87.5% radius at half time.
    float crecer = Mth.clamp(edad / 30.0f, 0.0f, 1.0f);
    crecer = 1.0f - (1.0f - crecer) * (1.0f - crecer) * (1.0f - crecer);
    float radio = rad * crecer;

    float e = be.fraccionEnergia();
    float tiempo = edad * 0.01f; // el swirl fluye
    // Poca energía: empieza a virar a rojo.
    float r = Mth.lerp(1.0f - e, c[0], 1.0f);
    float g = Mth.lerp(1.0f - e, c[1], 0.25f);
    float b = Mth.lerp(1.0f - e, c[2], 0.3f);
    if (e > 0.5f) { r = c[0]; g = c[1]; b = c[2]; }
    float a = 0.17f;                                                   // sutil: translúcida, no una bola sólida
    // (t / 3) % 2 alternates every 3 ticks, so at critical energy the sphere dims to 40% for 3
    // ticks, then shows normally for 3.
    if (e < 0.25f && (t / 3) % 2 == 0) a *= 0.4f;                      // crítica: parpadeo
    // While growing, alpha scales from 0.6x at the start up to 1x when fully grown.
    if (crecer < 1.0f) a *= 0.6f + 0.4f * crecer;                      // amanece gradualmente

    // DESTELLO: el golpe relampaguea hacia blanco unos ticks.
    float golpe = Mth.clamp(1.0f - ((t - be.clienteGolpe) + pt) / 8.0f, 0.0f, 1.0f);
    if (golpe > 0.0f) {
      r = Mth.lerp(golpe, r, 1.0f);
      g = Mth.lerp(golpe, g, 1.0f);
      b = Mth.lerp(golpe, b, 1.0f);
      a = Mth.lerp(golpe, a, 0.45f);
    }

    pose.pushPose();
    pose.translate(0.5, 0.5, 0.5);
    // U and V scroll at different rates (1x and 0.6x), so the swirl drifts diagonally.
    VertexConsumer vc = buf.getBuffer(RenderType.energySwirl(HEX, tiempo % 1.0f, (tiempo * 0.6f) % 1.0f));
    esfera(pose, vc, radio, r * a, g * a, b * a);
    pose.popPose();

    // Anillo de energía en la BASE, que crece con la esfera y pulsa.
    pose.pushPose();
    pose.translate(0.5, 0.02, 0.5);
    VertexConsumer vc2 = buf.getBuffer(RenderType.energySwirl(HEX, (tiempo * 2.0f) % 1.0f, 0.0f));
    // Base ring alpha pulses between 0.18 and 0.38 with the field's age.
    float ab = 0.28f + 0.10f * Mth.sin(edad * 0.2f);
    anillo(pose, vc2, radio, 0.8f, r * ab, g * ab, b * ab);
    pose.popPose();
  }

  /** Anillo vertical (cilindro abierto) de radio rad y altura h, con UV y normales de costado (para el suelo). */
  private static void anillo(PoseStack pose, VertexConsumer vc, float rad, float h, float r, float g, float b) {
    PoseStack.Pose pp = pose.last();
    Matrix4f m = pp.pose();
    // 64 segments around the circle; u runs 0..8, so the texture repeats 8 times, and v only
    // covers 0..0.5.
    int segs = 64;
    for (int j = 0; j < segs; j++) {
      float f0 = 6.2831855f * j / segs, f1 = 6.2831855f * (j + 1) / segs;
      float x0 = Mth.cos(f0) * rad, z0 = Mth.sin(f0) * rad, x1 = Mth.cos(f1) * rad, z1 = Mth.sin(f1) * rad;
      float u0 = 8 * j / (float) segs, u1 = 8 * (j + 1) / (float) segs;
      float[][] q = {{x0, 0, z0, u0, 0f}, {x0, h, z0, u0, 0.5f}, {x1, h, z1, u1, 0.5f}, {x1, 0, z1, u1, 0f}};
      // Each segment goes in once with the outward normal, then in reverse order with the inward
      // normal, so the ring is visible from both sides; the whole quad uses the normal at f0.
      for (float[] v : q) va(vc, m, pp, v, r, g, b, Mth.cos(f0), Mth.sin(f0));
      for (int k = 3; k >= 0; k--) va(vc, m, pp, q[k], r, g, b, -Mth.cos(f0), -Mth.sin(f0));
    }
  }

  private static void va(VertexConsumer vc, Matrix4f m, PoseStack.Pose pp, float[] q, float r, float g, float b, float nx, float nz) {
    // Colour is pre-scaled RGB with alpha 1, always using the same constant light value and no
    // overlay.
    vc.addVertex(m, q[0], q[1], q[2]).setColor(r, g, b, 1.0f)
        .setUv(q[3], q[4]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880)
        .setNormal(pp, nx, 0, nz);
  }

  /** Esfera UV de LAT x LON caras, dibujada por fuera y por dentro. */
  private static void esfera(PoseStack pose, VertexConsumer vc, float rad, float r, float g, float b) {
    PoseStack.Pose pp = pose.last();
    Matrix4f m = pp.pose();
    for (int i = 0; i < LAT; i++) {
      // t is the polar angle from 0 to π and f the azimuth from 0 to a full turn; UVs span 0..2 in
      // both directions, so the texture tiles twice each way.
      float t0 = (float) Math.PI * i / LAT, t1 = (float) Math.PI * (i + 1) / LAT;
      for (int j = 0; j < LON; j++) {
        float f0 = 6.2831855f * j / LON, f1 = 6.2831855f * (j + 1) / LON;
        float[][] quad = { pt(t0, f0), pt(t1, f0), pt(t1, f1), pt(t0, f1) };
        float[][] uv = {
            {j * 2f / LON, i * 2f / LAT}, {j * 2f / LON, (i + 1) * 2f / LAT},
            {(j + 1) * 2f / LON, (i + 1) * 2f / LAT}, {(j + 1) * 2f / LON, i * 2f / LAT},
        };
        for (int k = 0; k < 4; k++) v(vc, m, pp, quad[k], uv[k], rad, r, g, b, 1f);
        // The inside copy reverses the vertex order and flips the normal through signo = -1.
        for (int k = 3; k >= 0; k--) v(vc, m, pp, quad[k], uv[k], rad, r, g, b, -1f);
      }
    }
  }

  private static float[] pt(float teta, float fi) {
    // Unit vector with y as the pole axis; v uses it both as the position (scaled by rad) and as
    // the normal.
    return new float[] { Mth.sin(teta) * Mth.cos(fi), Mth.cos(teta), Mth.sin(teta) * Mth.sin(fi) };
  }

  private static void v(VertexConsumer vc, Matrix4f m, PoseStack.Pose pp, float[] n, float[] uv,
                        float rad, float r, float g, float b, float signo) {
    vc.addVertex(m, n[0] * rad, n[1] * rad, n[2] * rad).setColor(r, g, b, 1.0f)
        .setUv(uv[0], uv[1]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880)
        .setNormal(pp, n[0] * signo, n[1] * signo, n[2] * signo);
  }

  @Override
  public AABB getRenderBoundingBox(CampoBE be) {
    // Inflating the block box by radius + 2 keeps the whole sphere and ring inside the culling
    // bounds.
    return new AABB(be.getBlockPos()).inflate(be.radio() + 2);
  }

  @Override
  public boolean shouldRenderOffScreen(CampoBE be) {
    return true; // la esfera se ve aunque el bloque quede fuera de vista
  }

  @Override
  public int getViewDistance() {
    return 256;
  }

  @Override
  public boolean shouldRender(CampoBE be, Vec3 cam) {
    // Visible hasta 160 bloques más el radio del campo.
    double lim = 160 + be.radio();
    // Squared distances avoid a square root; e.g. radio 20 gives a limit of 180 blocks, compared
    // as 32400.
    return Vec3.atCenterOf(be.getBlockPos()).distanceToSqr(cam) < lim * lim;
  }
}
