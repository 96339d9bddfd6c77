/*
 * Caps the frame-rate limit Minecraft reports while its window is unfocused, using a separate cap
 * from Limites when the window is minimized.
 */
package com.welvatec.optimized.mixin;

import com.welvatec.optimized.cliente.Limites;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class FpsMixin {

    @Inject(method = "getFramerateLimit", at = @At("RETURN"), cancellable = true)
    private void cco$segundoPlano(CallbackInfoReturnable<Integer> cir) {
        Minecraft mc = (Minecraft) (Object) this;
        if (mc.isWindowActive()) return;
        boolean minimizado = GLFW.glfwGetWindowAttrib(mc.getWindow().getWindow(),
                GLFW.GLFW_ICONIFIED) != 0;
        int tope = minimizado ? Limites.fpsMinimizado : Limites.fpsFondo;
        // A cap of zero or less disables it, and the cap only lowers the value: 120 against a cap
        // of 30 becomes 30, while 20 stays 20.
        if (tope > 0 && cir.getReturnValueI() > tope) {
            cir.setReturnValue(tope);
        }
    }
}
