/*
 * Counts how many of one item a player carries, summing stack sizes across every inventory slot
 * the container reports, which in the vanilla inventory includes armour and offhand; it returns 0
 * when none is found.
 */
package com.welvatec.h;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

final class OficiosTestUtil {
    private OficiosTestUtil() {}

    static int cuenta(ServerPlayer p, Item it) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (p.getInventory().getItem(i).is(it)) n += p.getInventory().getItem(i).getCount();
        return n;
    }
}
