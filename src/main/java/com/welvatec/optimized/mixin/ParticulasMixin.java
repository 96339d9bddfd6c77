/*
 * Rejects new particles when a running count reaches a ceiling or when they spawn too far from the
 * camera, and each rejection increments a counter in Limites. The count is rebuilt from the live
 * and pending queues after each tick, then raised for every accepted add until the next recount.
 */
package com.welvatec.optimized.mixin;

import com.welvatec.optimized.cliente.Limites;

import java.util.Map;
import java.util.Queue;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ParticleEngine.class)
public abstract class ParticulasMixin {

    @Shadow @Final
    private Map<ParticleRenderType, Queue<Particle>> particles;
    @Shadow @Final
    private Queue<Particle> particlesToAdd;

    @Unique
    private int cco$total;

    // Al final del tick, recuenta las partículas activas y pendientes (base del límite en add).
    @Inject(method = "tick", at = @At("TAIL"))
    private void cco$contar(CallbackInfo ci) {
        int n = particlesToAdd.size();
        for (Queue<Particle> q : particles.values()) {
            n += q.size();
        }
        cco$total = n;
    }

    @Inject(method = "add", at = @At("HEAD"), cancellable = true)
    private void cco$filtrar(Particle particula, CallbackInfo ci) {
        int max = Limites.maxParticulas;
        // At or above the ceiling every new particle is dropped; a maximum of zero or less
        // disables the ceiling.
        if (max > 0 && cco$total >= max) {
            Limites.particulasDescartadas++;
            ci.cancel();
            return;
        }
        double lim = Limites.distParticulasSq;
        if (lim > 0) {
            Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
            // The distance check is skipped until the camera is initialized.
            if (cam.isInitialized()) {
                AABB bb = particula.getBoundingBox();
                Vec3 c = cam.getPosition();
                // Distance is measured from the center of the particle's bounding box and squared
                // to match the squared limit.
                double dx = (bb.minX + bb.maxX) * 0.5 - c.x;
                double dy = (bb.minY + bb.maxY) * 0.5 - c.y;
                double dz = (bb.minZ + bb.maxZ) * 0.5 - c.z;
                if (dx * dx + dy * dy + dz * dz > lim) {
                    Limites.particulasDescartadas++;
                    ci.cancel();
                    return;
                }
            }
        }
        // Only accepted particles are counted; for example, a recount of 990 with a ceiling of
        // 1000 lets ten more adds through before the next tick.
        cco$total++;
    }
}
