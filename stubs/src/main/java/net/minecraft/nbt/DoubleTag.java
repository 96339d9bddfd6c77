// Stand-in for the game's DoubleTag: a tag holding one double.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) { this.value = value; }

    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    @Override public byte getId() { return Tag.TAG_DOUBLE; }

    @Override public Tag copy() { return this; }

    @Override public Number getAsNumber() { return value; }

    @Override public String toString() { return value + "d"; }
}
