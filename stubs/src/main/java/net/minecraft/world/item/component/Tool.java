// Stand-in for the game's Tool component: how fast an item mines and what each block costs it.
package net.minecraft.world.item.component;

public record Tool(float defaultMiningSpeed, int damagePerBlock) {
}
