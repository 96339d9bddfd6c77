/*
 * Mixin into ClientLevel that takes the vanilla sky and cloud colors on return and swaps in a
 * zone-tinted version. Paleta.cielo blends the color first, then Ambiente.teñir tints the result.
 */
package com.welvatec.core.mixin;

import com.welvatec.core.cliente.Ambiente;
import com.welvatec.core.cliente.Paleta;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cielo y nubes tintados por zona (Paleta y Ambiente), aplicados sobre el color vanilla.
 */
@Mixin(ClientLevel.class)
public abstract class CieloZona {

    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true)
    private void welvatec$cielo(Vec3 pos, float pt, CallbackInfoReturnable<Vec3> cir) {
        cir.setReturnValue(Ambiente.teñir(Paleta.cielo(cir.getReturnValue(), 0.62f), 1f));
    }

    @Inject(method = "getCloudColor", at = @At("RETURN"), cancellable = true)
    private void welvatec$nubes(float pt, CallbackInfoReturnable<Vec3> cir) {
        // Clouds get smaller factors (0.55 and 0.8) than the sky (0.62 and 1).
        cir.setReturnValue(Ambiente.teñir(Paleta.cielo(cir.getReturnValue(), 0.55f), 0.8f));
    }
}
