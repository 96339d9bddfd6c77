/*
 * Mixin that targets tacz's gun smith table menu by name and, at the start of doCraft, cancels the
 * whole craft when Oficios.puedeFabricarArma refuses that player and recipe id.
 */
package com.welvatec.core.mixin;

import com.welvatec.core.oficios.Oficios;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * En el taller de armas de tacz, la fabricación se cancela si [Oficios] no deja al jugador
 * fabricar esa receta. tacz es opcional — pseudo + require=0: mientras no está, esto no hace nada.
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.inventory.GunSmithTableMenu", remap = false)
public abstract class CrafteoArmas {

    @Inject(method = "doCraft", at = @At("HEAD"), cancellable = true, require = 0)
    private void welvatec$oficioArmero(ResourceLocation receta, Player jugador, CallbackInfo ci) {
        // Cancelling at the start skips the entire doCraft body; a permitted craft runs unchanged.
        if (!Oficios.puedeFabricarArma(jugador, receta)) ci.cancel();
    }
}
