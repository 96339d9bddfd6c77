// Stand-in for the game's CompoundTag: a map of named tags that keeps every value put into it.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Lacks the short and byte-array accessors the game's CompoundTag has, such as putShort and
 * getByteArray.
 */
public class CompoundTag implements Tag {
    /**
     * Insertion-ordered, so getAllKeys follows the order keys were first put; the game's
     * CompoundTag uses a HashMap with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    @Override public byte getId() { return Tag.TAG_COMPOUND; }

    public Set<String> getAllKeys() { return tags.keySet(); }

    public int size() { return tags.size(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    public Tag put(String key, Tag value) {
        if (value == null) throw new NullPointerException("null tag for " + key);
        return tags.put(key, value);
    }

    public Tag get(String key) { return tags.get(key); }

    public void remove(String key) { tags.remove(key); }

    public boolean contains(String key) { return tags.containsKey(key); }

    /** True when the key holds a tag of that kind; 99 matches any number. */
    public boolean contains(String key, int type) {
        int have = getTagType(key);
        if (have == type) return true;
        return type == Tag.TAG_ANY_NUMERIC && have >= Tag.TAG_BYTE && have <= Tag.TAG_DOUBLE;
    }

    public byte getTagType(String key) {
        Tag t = tags.get(key);
        return t == null ? Tag.TAG_END : t.getId();
    }

    public void putByte(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); }

    public void putInt(String key, int v) { tags.put(key, IntTag.valueOf(v)); }

    public void putLong(String key, long v) { tags.put(key, LongTag.valueOf(v)); }

    public void putFloat(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }

    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }

    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }

    public void putBoolean(String key, boolean v) { tags.put(key, ByteTag.valueOf(v)); }

    public void putIntArray(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }

    public void putLongArray(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }

    public void putUUID(String key, UUID id) { tags.put(key, NbtUtils.createUUID(id)); }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag a && a.size() == 4;
    }

    public UUID getUUID(String key) {
        Tag t = tags.get(key);
        if (t == null) throw new IllegalArgumentException("no UUID at " + key);
        return NbtUtils.loadUUID(t);
    }

    private NumericTag num(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    public byte getByte(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsByte(); }

    public int getInt(String key) { NumericTag n = num(key); return n == null ? 0 : n.getAsInt(); }

    public long getLong(String key) { NumericTag n = num(key); return n == null ? 0L : n.getAsLong(); }

    public float getFloat(String key) { NumericTag n = num(key); return n == null ? 0f : n.getAsFloat(); }

    public double getDouble(String key) { NumericTag n = num(key); return n == null ? 0d : n.getAsDouble(); }

    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(String key) {
        return tags.get(key) instanceof LongArrayTag a ? a.getAsLongArray() : new long[0];
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under key when its elements are of that kind (or it is empty); otherwise a new empty list. */
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type)) return l;
        return new ListTag();
    }

    /** Copies every entry of the other compound into this one, merging nested compounds. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag v = e.getValue();
            if (v instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(e.getKey(), v.copy());
        }
        return this;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (!first) b.append(',');
            first = false;
            String k = e.getKey();
            b.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override public int hashCode() { return tags.hashCode(); }
}
