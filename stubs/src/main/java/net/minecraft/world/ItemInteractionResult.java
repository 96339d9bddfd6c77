// Stand-in for the game's ItemInteractionResult: how using an item on a block turned out.
package net.minecraft.world;

public enum ItemInteractionResult {
    SUCCESS,
    CONSUME,
    SKIP_DEFAULT_BLOCK_INTERACTION,
    PASS_TO_DEFAULT_BLOCK_INTERACTION,
    FAIL;
}
