// Stand-in for the game's SwordItem: a tiered melee weapon.
package net.minecraft.world.item;

import net.minecraft.world.item.component.ItemAttributeModifiers;

public class SwordItem extends TieredItem {
    public SwordItem(Tier tier, Properties properties) {
        super(tier, properties);
    }

    /** Damage is the tier's bonus plus the given amount; speed is an offset from the base of 4. */
    public static ItemAttributeModifiers createAttributes(Tier tier, int damage, float speed) {
        return new ItemAttributeModifiers(damage + tier.getAttackDamageBonus(), speed);
    }
}
