// Stand-in helper shared by the crafting, anvil and stonecutter stand-ins: input slots, an empty result slot
// and the player's inventory; the inputs go back to the player when the menu closes.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

abstract class ItemCombinerLikeMenu extends AbstractContainerMenu {
    private final Container inputs;
    private final ContainerLevelAccess access;

    ItemCombinerLikeMenu(MenuType<?> type, int id, Inventory inv, ContainerLevelAccess access, Container inputs, int width) {
        super(type, id);
        this.inputs = inputs;
        this.access = access;
        addSlot(new Slot(new SimpleContainer(1), 0, 124, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        for (int i = 0; i < inputs.getContainerSize(); i++)
            addSlot(new Slot(inputs, i, 30 + (i % width) * 18, 17 + (i / width) * 18));
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inv, c + r * 9 + 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++)
            addSlot(new Slot(inv, c, 8 + c * 18, 142));
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true here, unlike the game's crafting and anvil menus, which close once the
        // player is too far from the block or the block is gone.
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        int firstInv = 1 + inputs.getContainerSize();
        if (index < firstInv) {
            if (!moveItemStackTo(stack, firstInv, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 1, firstInv, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        clearContainer(player, inputs);
    }
}
