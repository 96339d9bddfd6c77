// Stand-in for NeoForge's PlayerContainerEvent: a player opening a menu.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class PlayerContainerEvent extends PlayerEvent {
    protected PlayerContainerEvent(Player player) {
        super(player);
    }

    public static class Open extends PlayerContainerEvent {
        /**
         * The menu argument is dropped here, unlike NeoForge, which keeps it for getContainer().
         */
        public Open(Player player, AbstractContainerMenu container) {
            super(player);
        }
    }
}
