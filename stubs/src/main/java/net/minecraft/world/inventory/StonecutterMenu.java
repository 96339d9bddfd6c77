// Stand-in for the game's StonecutterMenu: an input slot and a result slot (no recipes are known).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class StonecutterMenu extends ItemCombinerLikeMenu {
    public StonecutterMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.STONECUTTER, containerId, inventory, access, new SimpleContainer(1), 1);
    }
}
