/*
 * Stops entities from rendering beyond a squared distance from the camera by answering the
 * dispatcher's visibility check early with false; small objects and creatures read separate limits
 * from Limites, and each hidden entity increments a shared counter there.
 */
package com.welvatec.optimized.mixin;

import com.welvatec.optimized.cliente.Limites;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntidadesMixin {

    @Inject(method = "shouldRender(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/client/renderer/culling/Frustum;DDD)Z",
            at = @At("HEAD"), cancellable = true)
    private void cco$distancia(Entity e, Frustum frustum, double cx, double cy, double cz,
                               CallbackInfoReturnable<Boolean> cir) {
        // Item drops, experience orbs, hanging decorations and armor stands count as objects;
        // everything else uses the creature limit.
        boolean objeto = e instanceof ItemEntity || e instanceof ExperienceOrb
                || e instanceof HangingEntity || e instanceof ArmorStand;
        double lim = objeto ? Limites.distObjetosSq : Limites.distCriaturasSq;
        // A limit of zero or less disables culling for this group and leaves the vanilla check
        // untouched.
        if (lim <= 0) return;
        // Both sides are squared, so a limit of 4096 keeps everything within 64 blocks.
        if (e.distanceToSqr(cx, cy, cz) <= lim) return;
        // Protegidos: jugadores, entidades con glow o entidades grandes.
        if (e instanceof Player || e.isCurrentlyGlowing()) return;
        if (e.getBbWidth() > 2.5F || e.getBbHeight() > 4.0F) return;
        // Nunca ocultar la montura del jugador ni la entidad de la cámara.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && (e.hasPassenger(mc.player) || e == mc.getCameraEntity())) return;
        Limites.criaturasOcultas++;
        // Setting the return value cancels the vanilla check, so frustum culling never runs for
        // this entity.
        cir.setReturnValue(false);
    }
}
