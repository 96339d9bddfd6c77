/*
 * Mixin into Camera that runs after vanilla setup has placed the camera and, while CineCliente
 * reports its camera as on, overwrites that placement with the rotation and position CineCliente
 * supplies.
 */
package com.welvatec.core.mixin;

import com.welvatec.core.cliente.CineCliente;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cámara de cine: con [CineCliente] activo entrega su pose al [Camera] en el último paso de
 * [Camera.setup]. Con el cine apagado, no se mete en nada.
 */
@Mixin(Camera.class)
public abstract class CamaraCine {
    @Shadow private boolean detached;
    @Shadow protected abstract void setPosition(Vec3 posicion);
    @Shadow protected abstract void setRotation(float yaw, float pitch);

    @Inject(method = "setup", at = @At("TAIL"))
    private void welvatec$cine(BlockGetter nivel, Entity e, boolean tercera, boolean espejo,
                            float pt, CallbackInfo ci) {
        // With the cine camera off it returns before touching anything, so vanilla's result
        // stands.
        if (!CineCliente.camara()) return;
        // Sets the shadowed detached flag, the same flag vanilla uses for a third-person camera.
        detached = true;
        setRotation(CineCliente.yaw(), CineCliente.pitch());
        // Position is written last and fully replaces what vanilla computed from the entity.
        setPosition(CineCliente.posicion());
    }
}
