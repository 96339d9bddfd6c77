// Stand-in for the game's BucketItem: a bucket (the mod only checks for this kind).
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Properties properties) {
        super(properties);
    }
}
