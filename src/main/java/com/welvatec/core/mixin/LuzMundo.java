/*
 * Mixin into LightTexture that wraps the adjustLightmapColors call inside updateLightTexture.
 * Vanilla's dimension adjustment runs first, and then Luz.ajustar changes the same Vector3f in
 * place.
 */
package com.welvatec.core.mixin;

import com.welvatec.core.cliente.Luz;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Toque de color por zona en el LIGHTMAP (Luz), tras el ajuste de vanilla de
 * adjustLightmapColors. require=0: si no engancha, el lightmap queda como en vanilla.
 */
@Mixin(LightTexture.class)
public abstract class LuzMundo {

    /**
     * The wrapper receives the call's receiver and arguments plus an Operation for the original.
     * Because the wrapped method returns void, the color vector is the only output, and both steps
     * write into it.
     */
    @WrapOperation(method = "updateLightTexture",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/DimensionSpecialEffects;"
                            + "adjustLightmapColors(Lnet/minecraft/client/multiplayer/ClientLevel;"
                            + "FFFFIILorg/joml/Vector3f;)V"),
            require = 0)
    private void welvatec$luz(DimensionSpecialEffects efectos, ClientLevel nivel, float pt,
                           float oscuroCielo, float parpadeo, float luzCielo,
                           int bloque, int cielo, Vector3f color,
                           Operation<Void> original) {
        // Primero lo que vanilla pida; después nuestro toque sobre el mismo color.
        original.call(efectos, nivel, pt, oscuroCielo, parpadeo, luzCielo, bloque, cielo, color);
        // Catching Throwable also swallows Errors, so a failure inside Luz.ajustar never stops the
        // lightmap update.
        try {
            Luz.ajustar(nivel, pt, oscuroCielo, cielo, bloque, color);
        } catch (Throwable ignorado) {
            // si el toque falla, el color de vanilla queda intacto.
        }
    }
}
