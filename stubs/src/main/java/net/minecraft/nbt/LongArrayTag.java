// Stand-in for the game's LongArrayTag: a tag holding a long array.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Wraps a long array without copying it; only copy clones it, and toString puts L after each
 * element.
 */
public class LongArrayTag implements Tag {
    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] getAsLongArray() { return data; }

    public int size() { return data.length; }

    @Override public byte getId() { return Tag.TAG_LONG_ARRAY; }

    @Override public Tag copy() { return new LongArrayTag(data.clone()); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) b.append(i > 0 ? "," : "").append(data[i]).append('L');
        return b.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }
}
