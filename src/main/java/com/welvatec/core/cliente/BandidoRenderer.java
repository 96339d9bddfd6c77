/*
 * Renders bandits with the player model plus inner and outer armor layers. The texture is one of
 * six, chosen from the entity's piel value, and the arm pose is replaced while apunta is true.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.bandidos.Bandido;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Bandido con el modelo de jugador y una de varias pieles, elegida por {@link Bandido#piel()}.
 */
public class BandidoRenderer extends HumanoidMobRenderer<Bandido, PlayerModel<Bandido>> {

    /**
     * Paths run from bandido_0.png to bandido_5.png.
     */
    private static final ResourceLocation[] PIELES = new ResourceLocation[6];
    static {
        for (int i = 0; i < PIELES.length; i++)
            PIELES[i] = ResourceLocation.fromNamespaceAndPath("clubzcore",
                    "textures/entity/bandido/bandido_" + i + ".png");
    }

    public BandidoRenderer(EntityRendererProvider.Context ctx) {
        // 0.5f is the shadow radius.
        super(ctx, new Modelo(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5f);
        // capa de armadura
        addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                ctx.getModelManager()));
    }

    @Override
    public ResourceLocation getTextureLocation(Bandido bandido) {
        // floorMod keeps any piel in range; -1 maps to 5 and 7 maps to 1.
        return PIELES[Math.floorMod(bandido.piel(), PIELES.length)];
    }

    /** Modelo de jugador que, al apuntar, levanta los dos brazos siguiendo la cabeza. */
    static class Modelo extends PlayerModel<Bandido> {
        /**
         * false selects the wide-arm player layout.
         */
        Modelo(ModelPart p) { super(p, false); }

        @Override
        public void setupAnim(Bandido bandido, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float yaw, float pitch) {
            // The vanilla animation runs first, and the code below overrides only the arms.
            super.setupAnim(bandido, limbSwing, limbSwingAmount, ageInTicks, yaw, pitch);
            if (!bandido.apunta()) return;
            // -π/2 points the arms straight forward. Adding the head pitch makes them follow the
            // bandit looking up or down.
            float x = -1.5707964F + head.xRot; // brazos al frente, heredando el pitch de la cabeza
            rightArm.xRot = x;
            rightArm.yRot = head.yRot - 0.1f;                 // giran con la cabeza
            // zRot is zeroed so any roll set by the base animation does not tilt the aimed arms.
            rightArm.zRot = 0;
            leftArm.xRot = x;
            leftArm.yRot = head.yRot + 0.55f;
            leftArm.zRot = 0;
            // las mangas siguen a los brazos
            rightSleeve.copyFrom(rightArm);
            leftSleeve.copyFrom(leftArm);
        }
    }
}
