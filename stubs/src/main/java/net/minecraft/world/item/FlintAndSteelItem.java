// Stand-in for the game's FlintAndSteelItem: flint and steel (the mod only checks for this kind).
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) {
        super(properties);
    }
}
