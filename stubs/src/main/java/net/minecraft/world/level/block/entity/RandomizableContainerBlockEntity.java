// Stand-in for the game's RandomizableContainerBlockEntity: a container block's 27 item slots, the menu a player
// opens on it, and its pending loot table (barrels and chests).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    private ResourceKey<LootTable> lootTable;
    private long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    /** The menu's title when nobody named the container. */
    protected abstract Component getDefaultName();

    @Override public Component getDisplayName() { return getDefaultName(); }

    /** Opened by a player: its pending loot table is rolled once (no table the mod names ships here, so it rolls
     *  nothing), then its 27 slots show above the player's inventory. */
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        if (lootTable != null) setLootTable(null, 0L);
        return ChestMenu.threeRows(id, inventory, this);
    }

    /** The loot table still to be rolled when the container is first opened (none once rolled). */
    public ResourceKey<LootTable> getLootTable() { return lootTable; }

    public void setLootTable(ResourceKey<LootTable> table) { setLootTable(table, 0L); }

    public void setLootTable(ResourceKey<LootTable> table, long seed) {
        lootTable = table;
        lootTableSeed = seed;
        setChanged();
    }

    @Override public int getContainerSize() { return items.size(); }

    @Override public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int slot) { return items.get(slot); }

    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack s = items.get(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = s.split(count);
        setChanged();
        return taken;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return s;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override public boolean stillValid(Player player) { return !isRemoved(); }

    @Override public void clearContent() {
        items.clear();
        setChanged();
    }
}
