// Stand-in for the game's Half: which half of the block a stair sits in.
package net.minecraft.world.level.block.state.properties;

public enum Half { TOP, BOTTOM }
