/*
 * Renders the motor block entity through GeckoLib. The constructor builds a model from one
 * resource location and adds a glow layer. While drawing, the renderer asks getFacing, which turns
 * the model to match the FACING value stored in the placed block's state.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.base.MotorBE;
import com.welvatec.core.base.MotorBloque;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedBlockGeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renderer GeckoLib del motor ({@code clubzcore:motor}): orienta el modelo según el FACING del bloque
 * y añade la capa de brillo automático.
 */
public class MotorRenderer extends GeoBlockRenderer<MotorBE> {

    public MotorRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new DefaultedBlockGeoModel(ResourceLocation.fromNamespaceAndPath("clubzcore", "motor")));
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    protected Direction getFacing(MotorBE animatable) {
        // The block state must carry FACING, or getValue throws.
        return animatable.getBlockState().getValue(MotorBloque.FACING);
    }
}
