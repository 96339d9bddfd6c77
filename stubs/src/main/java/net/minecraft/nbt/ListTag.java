// Stand-in for the game's ListTag: an ordered list of tags that all share one kind.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = Tag.TAG_END;

    public ListTag() {}

    @Override public byte getId() { return Tag.TAG_LIST; }

    /** The kind of the elements, or TAG_END while the list is empty. */
    public int getElementType() { return list.isEmpty() ? Tag.TAG_END : type; }

    @Override public int size() { return list.size(); }

    @Override public Tag get(int i) { return list.get(i); }

    @Override
    public Tag set(int i, Tag t) {
        if (!accepts(t)) throw new UnsupportedOperationException("tag kind " + t.getId() + " in list of " + type);
        return list.set(i, t);
    }

    @Override
    public void add(int i, Tag t) {
        if (!accepts(t)) throw new UnsupportedOperationException("tag kind " + t.getId() + " in list of " + type);
        if (list.isEmpty()) type = t.getId();
        list.add(i, t);
    }

    @Override public Tag remove(int i) { return list.remove(i); }

    private boolean accepts(Tag t) {
        return t != null && (list.isEmpty() || t.getId() == type);
    }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getString(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t instanceof StringTag ? t.getAsString() : t.toString();
    }

    /**
     * Converts any numeric element; the game's ListTag returns a value only for double elements
     * and 0 otherwise, so a list of floats reads as 0 there.
     */
    public double getDouble(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsDouble() : 0;
    }

    @Override
    public ListTag copy() {
        ListTag c = new ListTag();
        for (Tag t : list) c.add(t.copy());
        return c;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i > 0 ? "," : "").append(list.get(i));
        return b.append(']').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }

    @Override public int hashCode() { return list.hashCode(); }
}
