/*
 * Mixin into Biome that rewrites the grass, foliage and water colors on return. Each vanilla
 * integer color goes through the matching Paleta function, and each hook stands on its own.
 */
package com.welvatec.core.mixin;

import com.welvatec.core.cliente.Paleta;

import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Follaje, pasto y agua por zona, sobre el color vanilla del bioma. require=0: si un método no
 * engancha, ese color queda como en vanilla.
 */
@Mixin(Biome.class)
public abstract class ColoresBioma {

    @Inject(method = "getGrassColor", at = @At("RETURN"), cancellable = true, require = 0)
    private void welvatec$pasto(double x, double z, CallbackInfoReturnable<Integer> cir) {
        // The x and z coordinates are not passed to Paleta, so the grass result depends only on
        // the vanilla color and on whatever Paleta reads by itself.
        cir.setReturnValue(Paleta.pasto(cir.getReturnValue()));
    }

    @Inject(method = "getFoliageColor", at = @At("RETURN"), cancellable = true, require = 0)
    private void welvatec$hojas(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(Paleta.hojas(cir.getReturnValue()));
    }

    @Inject(method = "getWaterColor", at = @At("RETURN"), cancellable = true, require = 0)
    private void welvatec$agua(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(Paleta.agua(cir.getReturnValue()));
    }
}
