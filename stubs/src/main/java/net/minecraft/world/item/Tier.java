// Stand-in for the game's Tier: the material grade of a tool (durability, speed, damage).
package net.minecraft.world.item;

public interface Tier {
    int getUses();

    float getSpeed();

    float getAttackDamageBonus();
}
