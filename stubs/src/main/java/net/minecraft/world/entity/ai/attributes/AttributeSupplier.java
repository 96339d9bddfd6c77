// Stand-in for the game's AttributeSupplier: the starting attribute values of an entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> values;

    private AttributeSupplier(Map<Holder<Attribute>, Double> values) {
        this.values = Map.copyOf(values);
    }

    public Map<Holder<Attribute>, Double> values() { return values; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> a) { return add(a, a.value().getDefaultValue()); }

        public Builder add(Holder<Attribute> a, double v) {
            values.put(a, v);
            return this;
        }

        public AttributeSupplier build() { return new AttributeSupplier(values); }
    }
}
