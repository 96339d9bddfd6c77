// Stand-in for the game's Coordinates: three parsed coordinates, absolute or relative to the source ('~'), turned into a position when the command runs.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record Coordinates(double x, boolean relX, double y, boolean relY, double z, boolean relZ) {
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 aqui = source.getPosition();
        return new Vec3(relX ? aqui.x + x : x, relY ? aqui.y + y : y, relZ ? aqui.z + z : z);
    }

    public BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 v = getPosition(source);
        return BlockPos.containing(v.x, v.y, v.z);
    }
}
