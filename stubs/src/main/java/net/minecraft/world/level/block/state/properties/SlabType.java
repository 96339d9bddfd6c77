// Stand-in for the game's SlabType: where a slab sits in its block.
package net.minecraft.world.level.block.state.properties;

public enum SlabType { TOP, BOTTOM, DOUBLE }
