/*
 * Renders the ChrisIA entity with its GeckoLib model at 1.15x scale, a glow layer and a
 * translucent render type. A fixed light value replaces the world light. The facing comes from the
 * entity's own smoothed yaw fields, interpolated per partial tick, while the yaw argument passed
 * to the parent renderer is 0.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.chris.ChrisIA;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renderer de la IA (ChrisIA): modelo GeckoLib escalado con withScale,
 * translúcido y a brillo pleno.
 */
public class ChrisIARenderer extends GeoEntityRenderer<ChrisIA> {
  public ChrisIARenderer(EntityRendererProvider.Context c) {
    super(c, new DefaultedEntityGeoModel<>(ResourceLocation.fromNamespaceAndPath("clubzcore", "chris_ia")));
    addRenderLayer(new AutoGlowingGeoLayer<>(this));
    withScale(1.15f); // un poco más grande que un jugador
    shadowRadius = 2.2f;
    shadowStrength = 0.8f;
  }

  @Override
  public RenderType getRenderType(ChrisIA a, ResourceLocation tex, MultiBufferSource buf, float pt) {
    // entityTranslucent lets the texture's alpha blend instead of being cut out.
    return RenderType.entityTranslucent(tex);
  }

  @Override
  public void render(ChrisIA e, float yaw, float pt, PoseStack pose, MultiBufferSource buf, int luz) {
    // Gira toda la entidad según el yaw suavizado y la dibuja a luz plena.
    pose.pushPose();
    // rotLerp interpolates between yawSuaveO and yawSuave along the short way across the 360°
    // wrap, so the turn does not spin the long way round.
    pose.mulPose(Axis.YP.rotationDegrees(180f - Mth.rotLerp(pt, e.yawSuaveO, e.yawSuave)));
    // The constant replaces the incoming light value, so world lighting never darkens the model.
    super.render(e, 0f, pt, pose, buf, 0xF000F0);
    pose.popPose();
  }

  @Override
  public boolean shouldShowName(ChrisIA e) {
    return false; // sin etiqueta de nombre
  }
}
