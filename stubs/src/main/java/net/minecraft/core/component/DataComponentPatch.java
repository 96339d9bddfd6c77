// Stand-in for the game's DataComponentPatch: components a stack sets or removes on top of its item's own.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The game's DataComponentPatch also answers get, isEmpty and size; this stub exposes its changes
 * only through entries.
 */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** A present value sets the component; an empty Optional removes it. */
    private final Map<DataComponentType<?>, Optional<?>> changes;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
        this.changes = changes;
    }

    public Map<DataComponentType<?>, Optional<?>> entries() {
        return Collections.unmodifiableMap(changes);
    }

    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch p && p.changes.equals(changes); }

    @Override public int hashCode() { return changes.hashCode(); }

    @Override public String toString() { return changes.toString(); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> changes = new IdentityHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            changes.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            changes.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return changes.isEmpty() ? EMPTY : new DataComponentPatch(new IdentityHashMap<>(changes));
        }
    }
}
