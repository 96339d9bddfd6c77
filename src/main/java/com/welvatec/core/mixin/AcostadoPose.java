/*
 * Mixin into Player that cancels the pose update at its start whenever the player is already in
 * the SLEEPING pose without sleeping in a bed, so a lying pose set elsewhere is kept.
 */
package com.welvatec.core.mixin;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mantiene la pose de acostado: si el jugador está en pose SLEEPING sin estar durmiendo en una
 * cama, se cancela la actualización de la pose para que no la pise otra.
 */
@Mixin(Player.class)
public abstract class AcostadoPose {
    @Inject(method = "updatePlayerPose", at = @At("HEAD"), cancellable = true)
    private void welvatec$acostado(CallbackInfo ci) {
        Player p = (Player) (Object) this;
        // A player really sleeping in a bed still goes through the normal pose update.
        if (p.getPose() == Pose.SLEEPING && !p.isSleeping()) {
            ci.cancel();
        }
    }
}
