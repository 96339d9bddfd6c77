/*
 * Mixin into tacz's gun smith table menu that redirects the addFreshEntity call in the doCraft
 * lambda. com.welvatec.core.armas.MunicionAzar.procesar sees each dropped entity, along with the
 * crafting player, before it is added.
 */
package com.welvatec.core.mixin;

import com.tacz.guns.crafting.GunSmithTableRecipe;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Cada entidad que el taller de tacz suelta al mundo tras fabricar pasa antes por
 * [com.welvatec.core.armas.MunicionAzar]; si esta la rechaza, no se agrega. Redirect del
 * addFreshEntity dentro de doCraft, con require=0: si tacz cambia esa línea, todo sigue como en
 * la base. tacz es opcional.
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.inventory.GunSmithTableMenu", remap = false)
public abstract class MunicionAzar {

    /**
     * The handler takes the call's receiver and argument first, followed by the parameters of the
     * lambda that contains the call.
     */
    @Redirect(method = "lambda$doCraft$3",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"),
            require = 0)
    private boolean welvatec$municion(Level nivel, Entity e, Player jugador,
                                   GunSmithTableRecipe receta, IItemHandler inv) {
        // When procesar returns false the entity is never added, yet true is returned, so the
        // lambda goes on as if the spawn had succeeded.
        if (!com.welvatec.core.armas.MunicionAzar.procesar(jugador, e)) return true;
        return nivel.addFreshEntity(e);
    }
}
