// Stand-in for the game's NonNullList: a fixed-size list filled with a default element.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    private NonNullList(List<E> list, E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    public static <E> NonNullList<E> withSize(int size, E fill) {
        // The game rejects a null fill and fixes the size so add and remove throw, and this stub
        // does neither.
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, fill)), fill);
    }

    public static <E> NonNullList<E> create() { return new NonNullList<>(new ArrayList<>(), null); }

    @Override public E get(int i) { return list.get(i); }

    @Override public E set(int i, E e) { return list.set(i, java.util.Objects.requireNonNull(e)); }

    @Override public void add(int i, E e) { list.add(i, java.util.Objects.requireNonNull(e)); }

    @Override public E remove(int i) { return list.remove(i); }

    @Override public int size() { return list.size(); }

    /** Puts the default element back in every slot. */
    @Override public void clear() {
        if (defaultValue == null) list.clear();
        else Collections.fill(list, defaultValue);
    }
}
