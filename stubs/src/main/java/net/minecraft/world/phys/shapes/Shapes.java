// Stand-in for the game's Shapes: makes and joins VoxelShapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
    }

    /**
     * This only concatenates the box lists and keeps overlaps; the game's Shapes.or merges them
     * into one joined shape.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape... rest) {
        List<AABB> all = new ArrayList<>(first.toAabbs());
        for (VoxelShape s : rest) all.addAll(s.toAabbs());
        return new VoxelShape(all);
    }
}
