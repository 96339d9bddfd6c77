// Stand-in for the game's DataComponentMap: the fixed components an item gives every stack of it.
package net.minecraft.core.component;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A final class with only get, getOrDefault and has; in the game DataComponentMap is an interface
 * also offering keySet, size and iteration.
 */
public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());

    private final Map<DataComponentType<?>, Object> values;

    private DataComponentMap(Map<DataComponentType<?>, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) values.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return values.containsKey(type); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final Map<DataComponentType<?>, Object> values = new IdentityHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) values.remove(type); else values.put(type, value);
            return this;
        }

        public Builder addAll(DataComponentMap other) {
            values.putAll(other.values);
            return this;
        }

        public DataComponentMap build() {
            return values.isEmpty() ? EMPTY : new DataComponentMap(new IdentityHashMap<>(values));
        }
    }
}
