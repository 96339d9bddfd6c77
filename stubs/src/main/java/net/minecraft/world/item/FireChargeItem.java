// Stand-in for the game's FireChargeItem: a fire charge (the mod only checks for this kind).
package net.minecraft.world.item;

public class FireChargeItem extends Item {
    public FireChargeItem(Properties properties) {
        super(properties);
    }
}
