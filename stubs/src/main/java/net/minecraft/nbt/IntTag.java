// Stand-in for the game's IntTag: a tag holding one int.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override public byte getId() { return Tag.TAG_INT; }

    @Override public Tag copy() { return this; }

    @Override public Number getAsNumber() { return value; }

    @Override public String toString() { return String.valueOf(value); }
}
