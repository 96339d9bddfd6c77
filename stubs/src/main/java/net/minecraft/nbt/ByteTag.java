// Stand-in for the game's ByteTag: a tag holding one byte.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) { this.value = value; }

    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    /**
     * Allocates anew each call; the game caches one tag per byte value.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    public static ByteTag valueOf(boolean value) { return value ? ONE : ZERO; }

    @Override public byte getId() { return Tag.TAG_BYTE; }

    @Override public Tag copy() { return this; }

    @Override public Number getAsNumber() { return value; }

    @Override public String toString() { return value + "b"; }
}
