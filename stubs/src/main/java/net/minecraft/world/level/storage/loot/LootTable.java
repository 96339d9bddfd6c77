// Stand-in for the game's LootTable: only named by key here (loot is not rolled).
package net.minecraft.world.level.storage.loot;

public class LootTable {
    private LootTable() {}
}
