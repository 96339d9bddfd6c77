/*
 * Keeps each server player's inventory to at most one terminal stack of size one, where a terminal
 * is any stack whose custom data holds the "welvatec_terminal" key. On death, terminals are wiped
 * from the inventory and also stripped from the drop list, both at highest priority so later
 * handlers no longer see them. A periodic tick pass removes extras and trims the kept stack.
 */
package com.welvatec.core.extras;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Mantiene como máximo un terminal (y de cantidad 1) en el inventario del
 * jugador, y lo elimina al morir para que no se suelte.
 */
public final class TerminalUnica {

    private TerminalUnica() {}

    public static boolean esTerminal(ItemStack st) {
        // Null or empty stacks return false before the custom data component is read.
        if (st == null || st.isEmpty()) return false;
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        return cd != null && cd.contains("welvatec_terminal");
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void alMorir(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (esTerminal(inv.getItem(i))) inv.setItem(i, ItemStack.EMPTY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void alSoltar(LivingDropsEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer)) return;
        e.getDrops().removeIf(it -> esTerminal(it.getItem()));
    }

    @SubscribeEvent
    public static void alTick(PlayerTickEvent.Post e) {
        // Runs only when the player's own tick count is a multiple of 100, so an extra terminal
        // can remain for up to that many ticks.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 100 != 0) return;
        Inventory inv = p.getInventory();
        // The first terminal in slot order is kept and cut to count 1, and every later one is
        // emptied.
        boolean una = false;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (!esTerminal(inv.getItem(i))) continue;
            if (una) {
                inv.setItem(i, ItemStack.EMPTY);
            } else {
                una = true;
                if (inv.getItem(i).getCount() > 1) inv.getItem(i).setCount(1);
            }
        }
    }
}
