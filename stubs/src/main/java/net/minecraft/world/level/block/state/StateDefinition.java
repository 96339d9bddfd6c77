// Stand-in for the game's StateDefinition: the properties a block's states carry, and its first state.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final S any;

    private StateDefinition(O owner, List<Property<?>> properties, S any) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        this.any = any;
    }

    public O getOwner() { return owner; }

    public Collection<Property<?>> getProperties() { return properties; }

    /** The state with every property at its first possible value. */
    public S any() { return any; }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... ps) {
            for (Property<?> p : ps) {
                for (Property<?> q : properties)
                    if (q.getName().equals(p.getName()))
                        throw new IllegalArgumentException(owner + " has property " + p.getName() + " twice");
                properties.add(p);
            }
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            Map<Property<?>, Comparable<?>> first = new LinkedHashMap<>();
            for (Property<?> p : properties) first.put(p, p.getPossibleValues().iterator().next());
            // Only the one state with each property at its first value is built, whereas the
            // game's create builds a state for every combination of values and any() gives the
            // first of them.
            return new StateDefinition<>(owner, properties, factory.apply(owner, first));
        }
    }
}
