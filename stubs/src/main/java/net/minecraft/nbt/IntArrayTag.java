// Stand-in for the game's IntArrayTag: a tag holding an int array (UUIDs are stored this way).
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Wraps an int array without copying it; only copy clones it, and equality compares contents.
 */
public class IntArrayTag implements Tag {
    private int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public int[] getAsIntArray() { return data; }

    public int size() { return data.length; }

    @Override public byte getId() { return Tag.TAG_INT_ARRAY; }

    @Override public Tag copy() { return new IntArrayTag(data.clone()); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) b.append(i > 0 ? "," : "").append(data[i]);
        return b.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }
}
