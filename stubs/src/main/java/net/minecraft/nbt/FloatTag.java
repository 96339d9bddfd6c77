// Stand-in for the game's FloatTag: a tag holding one float.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    @Override public byte getId() { return Tag.TAG_FLOAT; }

    @Override public Tag copy() { return this; }

    @Override public Number getAsNumber() { return value; }

    @Override public String toString() { return value + "f"; }
}
