// Stand-in for TACZ's GunShootEvent: a living entity is about to fire a gun (cancellable).
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.LogicalSide;

/**
 * Holds the shooter, gun stack and logical side given at construction; a handler may cancel the
 * shot.
 */
public class GunShootEvent extends Event implements ICancellableEvent {
    private final LivingEntity shooter;
    private final ItemStack gunItemStack;
    private final LogicalSide side;

    public GunShootEvent(LivingEntity shooter, ItemStack gunItemStack, LogicalSide side) {
        this.shooter = shooter;
        this.gunItemStack = gunItemStack;
        this.side = side;
    }

    public LivingEntity getShooter() { return shooter; }

    public ItemStack getGunItemStack() { return gunItemStack; }

    public LogicalSide getLogicalSide() { return side; }
}
