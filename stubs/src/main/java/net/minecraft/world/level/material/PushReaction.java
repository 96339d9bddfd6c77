// Stand-in for the game's PushReaction: what a piston push does to a block.
package net.minecraft.world.level.material;

public enum PushReaction { NORMAL, DESTROY, BLOCK }
