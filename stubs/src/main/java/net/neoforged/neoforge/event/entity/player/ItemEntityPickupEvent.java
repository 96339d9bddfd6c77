// Stand-in for NeoForge's ItemEntityPickupEvent: a player touching an item lying on the ground.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;
    private final ItemEntity item;

    protected ItemEntityPickupEvent(Player player, ItemEntity item) {
        this.player = player;
        this.item = item;
    }

    public Player getPlayer() { return player; }

    /** Before the pickup: FALSE stops it, TRUE forces it, DEFAULT leaves the normal rules. */
    public static class Pre extends ItemEntityPickupEvent {
        private TriState canPickup = TriState.DEFAULT;

        public Pre(Player player, ItemEntity item) {
            super(player, item);
        }

        public TriState getCanPickup() { return canPickup; }

        public void setCanPickup(TriState canPickup) { this.canPickup = canPickup; }
    }
}
