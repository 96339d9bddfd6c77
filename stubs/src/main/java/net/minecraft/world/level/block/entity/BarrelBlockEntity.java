// Stand-in for the game's BarrelBlockEntity: a barrel's 27 item slots and its pending loot table.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public class BarrelBlockEntity extends BlockEntity implements Container {
    /** The type of vanilla barrels. */
    public static final BlockEntityType<BarrelBlockEntity> TYPE = new BlockEntityType<>(BarrelBlockEntity::new, Set.of());

    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    private ResourceKey<LootTable> lootTable;
    private long lootTableSeed;

    public BarrelBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    /** The loot table still to be rolled when the barrel is first opened (none once rolled). */
    public ResourceKey<LootTable> getLootTable() { return lootTable; }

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
