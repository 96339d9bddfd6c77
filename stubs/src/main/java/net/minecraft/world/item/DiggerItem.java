// Stand-in for the game's DiggerItem: a tiered mining tool (axe, hoe, ...).
package net.minecraft.world.item;

import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.state.BlockState;

public class DiggerItem extends TieredItem {
    public DiggerItem(Tier tier, Properties properties) {
        super(tier, properties);
    }

    public static ItemAttributeModifiers createAttributes(Tier tier, float damage, float speed) {
        return new ItemAttributeModifiers(damage + tier.getAttackDamageBonus(), speed);
    }

    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return getTier().getSpeed();
    }

    /**
     * Always true here; the game checks the block against the tool's tag.
     */
    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return true;
    }
}
