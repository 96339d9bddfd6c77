// Stand-in for NeoForge's ItemTossEvent: a player throwing an item out (cancellable).
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Extends Event directly, unlike NeoForge's, which is an item event.
 */
public class ItemTossEvent extends Event implements ICancellableEvent {
    private final ItemEntity entity;
    private final Player player;

    public ItemTossEvent(ItemEntity entity, Player player) {
        this.entity = entity;
        this.player = player;
    }

    public ItemEntity getEntity() { return entity; }

    public Player getPlayer() { return player; }
}
