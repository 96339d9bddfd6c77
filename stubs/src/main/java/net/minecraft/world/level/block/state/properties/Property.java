// Stand-in for the game's Property: a named block-state property and the values it can take.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() { return name; }

    public Collection<T> getPossibleValues() { return values; }

    @Override public String toString() { return getClass().getSimpleName() + "{name=" + name + ", values=" + values + "}"; }
}
