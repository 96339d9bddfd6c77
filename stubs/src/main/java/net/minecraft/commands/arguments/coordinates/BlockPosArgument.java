// Stand-in for the game's BlockPosArgument: a command argument "x y z" for a block position, each part absolute or '~'-relative.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> c, String name) {
        return c.getArgument(name, Coordinates.class).getBlockPos(c.getSource());
    }

    /** The stand-in's levels have every position loaded, so this is the same as getBlockPos. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        // The game's version throws when the position is unloaded or outside the world's height,
        // and this stub checks neither.
        return getBlockPos(c, name);
    }

    @Override
    public Coordinates parse(StringReader r) throws CommandSyntaxException {
        int inicio = r.getCursor();
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!r.canRead() || r.peek() != ' ') {
                    r.setCursor(inicio);
                    throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
                }
                r.skip();
            }
            // The game reads '^' as local coordinates relative to the source's facing, while this
            // stub rejects them.
            if (r.canRead() && r.peek() == '^') throw new CommandSyntaxException("Local coordinates (^) are not supported here");
            if (r.canRead() && r.peek() == '~') {
                r.skip();
                rel[i] = true;
                v[i] = r.canRead() && r.peek() != ' ' ? r.readDouble() : 0;
            } else {
                if (!r.canRead() || r.peek() == ' ') throw new CommandSyntaxException("Expected a coordinate");
                v[i] = r.readInt();
            }
        }
        return new Coordinates(v[0], rel[0], v[1], rel[1], v[2], rel[2]);
    }
}
