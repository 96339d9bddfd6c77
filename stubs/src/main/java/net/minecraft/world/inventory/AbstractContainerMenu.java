// Stand-in for the game's AbstractContainerMenu: an open menu's slots, the stack on the cursor and the click rules.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** Slot number meaning "outside the menu" (drops the cursor stack). */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    /** Sends slot changes to the client; nothing to send in the stand-in. */
    public void broadcastChanges() {
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** The menu closes: the cursor stack goes back to the player (or is dropped). */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            ItemStack s = carried;
            carried = ItemStack.EMPTY;
            if (!player.getInventory().add(s)) player.drop(s, false);
        }
    }

    /** Gives the stacks of the container's slots back to the player (for crafting grids on close). */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.removeItemNoUpdate(i);
            if (!s.isEmpty() && !player.getInventory().add(s)) player.drop(s, false);
        }
    }

    /**
     * Moves the stack into slots start..end-1 (backwards when reverse): first onto matching stacks,
     * then into empty slots. The stack shrinks by what moved; true if anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int k = Math.min(stack.getCount(), max - here.getCount());
                    if (k > 0) {
                        here.grow(k);
                        stack.shrink(k);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int k = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.setByPlayer(stack.split(k));
                slot.setChanged();
                moved = true;
            }
        }
        return moved;
    }

    /**
     * A click on slot (or SLOT_CLICKED_OUTSIDE): button 0 is left, 1 right; for SWAP the button is
     * the hotbar index (0-8) or 40 for the off hand.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        switch (type) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> {
                if (slotId < 0 || slotId >= slots.size() || !slots.get(slotId).mayPickup(player)) return;
                Slot slot = slots.get(slotId);
                ItemStack moved = quickMoveStack(player, slotId);
                // After 64 repeats the loop stops, a cap the game's quick-move loop does not have;
                // it keeps moving while the slot holds the same item.
                for (int guard = 0; guard < 64 && !moved.isEmpty()
                        && ItemStack.isSameItem(slot.getItem(), moved); guard++) {
                    moved = quickMoveStack(player, slotId);
                }
            }
            case SWAP -> swap(slotId, button, player);
            case CLONE -> {
                if (player.isCreative() && carried.isEmpty() && slotId >= 0 && slotId < slots.size()
                        && slots.get(slotId).hasItem()) {
                    ItemStack s = slots.get(slotId).getItem();
                    carried = s.copyWithCount(s.getMaxStackSize());
                }
            }
            case THROW -> {
                if (!carried.isEmpty() || slotId < 0 || slotId >= slots.size()) return;
                Slot slot = slots.get(slotId);
                ItemStack s = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
                if (!s.isEmpty()) player.drop(s, true);
            }
            case PICKUP_ALL -> collect(slotId, player);
            case QUICK_CRAFT -> {
                // dragging across slots is not played out by the stand-in
            }
        }
    }

    private void pickup(int slotId, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (carried.isEmpty()) return;
            if (button == 0) {
                player.drop(carried, true);
                carried = ItemStack.EMPTY;
            } else {
                player.drop(carried.split(1), true);
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        if (here.isEmpty()) {
            if (!carried.isEmpty()) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                if (carried.isEmpty()) carried = ItemStack.EMPTY;
            }
        } else if (carried.isEmpty()) {
            int n = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
            carried = slot.safeTake(n, Integer.MAX_VALUE, player);
        } else if (ItemStack.isSameItemSameComponents(here, carried)) {
            carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            if (carried.isEmpty()) carried = ItemStack.EMPTY;
        } else if (slot.mayPlace(carried) && slot.mayPickup(player)
                && carried.getCount() <= slot.getMaxStackSize(carried)) {
            ItemStack old = here;
            slot.setByPlayer(carried);
            slot.onTake(player, old);
            carried = old;
        }
        slot.setChanged();
    }

    private void swap(int slotId, int button, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        if (!(button >= 0 && button < 9) && button != 40) return;
        Inventory inv = player.getInventory();
        Slot slot = slots.get(slotId);
        ItemStack fromInv = inv.getItem(button);
        ItemStack inSlot = slot.getItem();
        if (fromInv.isEmpty() && inSlot.isEmpty()) return;
        if (!inSlot.isEmpty() && !slot.mayPickup(player)) return;
        if (!fromInv.isEmpty() && !slot.mayPlace(fromInv)) return;
        if (fromInv.getCount() > slot.getMaxStackSize(fromInv)) return;
        inv.setItem(button, inSlot.isEmpty() ? ItemStack.EMPTY : inSlot);
        slot.setByPlayer(fromInv.isEmpty() ? ItemStack.EMPTY : fromInv);
        if (!inSlot.isEmpty()) slot.onTake(player, inSlot);
        inv.setChanged();
    }

    /** Double-click: pulls matching stacks from all slots onto the cursor, partial stacks first. */
    private void collect(int slotId, Player player) {
        if (carried.isEmpty()) return;
        int max = carried.getMaxStackSize();
        for (int pass = 0; pass < 2; pass++) {
            // Slots are always scanned first to last, with no check of canTakeItemForPickAll,
            // unlike the game, which scans from the end for button 1 and skips slots the menu
            // refuses for collecting.
            for (Slot s : slots) {
                if (carried.getCount() >= max) return;
                ItemStack here = s.getItem();
                if (here.isEmpty() || !ItemStack.isSameItemSameComponents(here, carried) || !s.mayPickup(player)) continue;
                if (pass == 0 && here.getCount() >= here.getMaxStackSize()) continue;
                ItemStack took = s.safeTake(here.getCount(), max - carried.getCount(), player);
                carried.grow(took.getCount());
            }
        }
    }
}
