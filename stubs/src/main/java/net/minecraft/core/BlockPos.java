// Stand-in for the game's BlockPos: a block position with its arithmetic and long packing.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    // Packing: 26 bits x, 26 bits z, 12 bits y (two's complement in each field).
    private static final int BITS_XZ = 26, BITS_Y = 12;
    private static final long MASK_XZ = (1L << BITS_XZ) - 1, MASK_Y = (1L << BITS_Y) - 1;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public static long asLong(int x, int y, int z) {
        return ((x & MASK_XZ) << (BITS_XZ + BITS_Y)) | ((z & MASK_XZ) << BITS_Y) | (y & MASK_Y);
    }

    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public static BlockPos of(long v) {
        int x = (int) (v << 0 >> (BITS_XZ + BITS_Y));
        int z = (int) (v << BITS_XZ >> (BITS_XZ + BITS_Y));
        int y = (int) (v << (64 - BITS_Y) >> (64 - BITS_Y));
        return new BlockPos(x, y, z);
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(Vec3 v) { return containing(v.x, v.y, v.z); }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos above() { return offset(0, 1, 0); }
    public BlockPos above(int n) { return offset(0, n, 0); }
    public BlockPos below() { return offset(0, -1, 0); }
    public BlockPos below(int n) { return offset(0, -n, 0); }

    public BlockPos relative(Direction d) { return relative(d, 1); }

    public BlockPos relative(Direction d, int n) {
        return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n);
    }

    public BlockPos immutable() { return this; }

    public Vec3 getCenter() { return Vec3.atCenterOf(this); }

    public double distToCenterSqr(Vec3 v) {
        double dx = getX() + 0.5 - v.x, dy = getY() + 0.5 - v.y, dz = getZ() + 0.5 - v.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Every position of the box between the two corners, inclusive, as fresh positions. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }

    /**
     * The game's version lazily yields one mutable position moved in place, with x varying
     * fastest, then y, then z. This stub builds a list of new positions up front, ordered by x,
     * then z, then y.
     */
    public static Iterable<BlockPos> betweenClosed(int x0, int y0, int z0, int x1, int y1, int z1) {
        List<BlockPos> r = new ArrayList<>();
        for (int y = y0; y <= y1; y++)
            for (int z = z0; z <= z1; z++)
                for (int x = x0; x <= x1; x++) r.add(new BlockPos(x, y, z));
        return r;
    }

    /** A position that can be moved in place; immutable() gives a fixed copy. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos set(int x, int y, int z) {
            setX(x);
            setY(y);
            setZ(z);
            return this;
        }

        @Override public MutableBlockPos setX(int x) { super.setX(x); return this; }
        @Override public MutableBlockPos setY(int y) { super.setY(y); return this; }
        @Override public MutableBlockPos setZ(int z) { super.setZ(z); return this; }

        @Override public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }

        @Override public BlockPos immutable() { return new BlockPos(getX(), getY(), getZ()); }
    }
}
