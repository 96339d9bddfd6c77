// Stand-in for the game's ChestMenu: rows of 9 container slots followed by the player's 36 inventory slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        // Here the container's size is not checked against rows times 9, startOpen is not called
        // and closing never calls stopOpen, unlike the game's chest menu, which does all three, so
        // a chest's open count is never kept here.
        this.container = container;
        this.containerRows = rows;
        int top = (rows - 4) * 18;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(playerInventory, c + r * 9 + 9, 8 + c * 18, 103 + r * 18 + top));
        for (int c = 0; c < 9; c++)
            addSlot(new Slot(playerInventory, c, 8 + c * 18, 161 + top));
    }

    static ChestMenu threeRows(int id, Inventory inv) {
        return new ChestMenu(MenuType.GENERIC_9x3, id, inv, new SimpleContainer(27), 3);
    }

    static ChestMenu fourRows(int id, Inventory inv) {
        return new ChestMenu(MenuType.GENERIC_9x4, id, inv, new SimpleContainer(36), 4);
    }

    static ChestMenu fiveRows(int id, Inventory inv) {
        return new ChestMenu(MenuType.GENERIC_9x5, id, inv, new SimpleContainer(45), 5);
    }

    static ChestMenu sixRows(int id, Inventory inv) {
        return new ChestMenu(MenuType.GENERIC_9x6, id, inv, new SimpleContainer(54), 6);
    }

    public static ChestMenu threeRows(int id, Inventory inv, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x3, id, inv, container, 3);
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    /** Chest slots go to the player's inventory (from the end), inventory slots go into the chest. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        int chest = containerRows * 9;
        if (index < chest) {
            if (!moveItemStackTo(stack, chest, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, chest, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }
}
