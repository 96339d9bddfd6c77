// Stand-in for the game's NbtUtils: UUIDs to and from four-int array tags.
package net.minecraft.nbt;

import java.util.UUID;

public final class NbtUtils {
    private NbtUtils() {}

    public static IntArrayTag createUUID(UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        return new IntArrayTag(new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    public static UUID loadUUID(Tag t) {
        if (!(t instanceof IntArrayTag a) || a.size() != 4)
            throw new IllegalArgumentException("a UUID needs an int array of 4, got " + t);
        int[] v = a.getAsIntArray();
        long hi = ((long) v[0] << 32) | (v[1] & 0xFFFFFFFFL);
        long lo = ((long) v[2] << 32) | (v[3] & 0xFFFFFFFFL);
        return new UUID(hi, lo);
    }
}
