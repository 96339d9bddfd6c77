// Stand-in for the game's BlockStateParser: writes a block state as its block id (as commands show it).
package net.minecraft.commands.arguments.blocks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateParser {
    private BlockStateParser() {}

    public static String serialize(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }
}
