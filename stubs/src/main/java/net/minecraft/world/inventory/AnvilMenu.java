// Stand-in for the game's AnvilMenu: two input slots and a result slot (no repairs are worked out).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class AnvilMenu extends ItemCombinerLikeMenu {
    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, containerId, inventory, access, new SimpleContainer(2), 2);
    }
}
