// Stand-in for the game's LongTag: a tag holding one long.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    public static LongTag valueOf(long value) { return new LongTag(value); }

    @Override public byte getId() { return Tag.TAG_LONG; }

    @Override public Tag copy() { return this; }

    @Override public Number getAsNumber() { return value; }

    @Override public String toString() { return value + "L"; }
}
