// Stand-in for the game's CraftingMenu: a 3x3 grid and a result slot (no recipes are known, so no result).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class CraftingMenu extends ItemCombinerLikeMenu {
    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId, inventory, access, new SimpleContainer(9), 3);
    }
}
