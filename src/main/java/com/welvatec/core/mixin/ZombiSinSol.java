/*
 * Mixin into Zombie that answers isSunSensitive with false at its start, so the vanilla body never
 * runs and Zombie's own check always reports false.
 */
package com.welvatec.core.mixin;

import net.minecraft.world.entity.monster.Zombie;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Los zombis no arden a la luz del día.
 */
@Mixin(Zombie.class)
public abstract class ZombiSinSol {
    @Inject(method = "isSunSensitive", at = @At("HEAD"), cancellable = true)
    private void welvatec$sinSol(CallbackInfoReturnable<Boolean> cir) {
        cir.setReturnValue(false);
    }
}
