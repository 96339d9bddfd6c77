// Stand-in for the game's StatType: a family of statistics, one per value (e.g. CUSTOM per id).
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> map = new HashMap<>();

    public StatType(String name) {
        this.name = name;
    }

    /** The one statistic for this value (the same object every time). */
    public Stat<T> get(T value) {
        return map.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    @Override
    public String toString() {
        return name;
    }
}
