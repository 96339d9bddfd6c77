// Stand-in for the game's AttributeInstance: one attribute's base value on one entity.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Holder<Attribute> getAttribute() { return attribute; }

    public double getBaseValue() { return baseValue; }

    public void setBaseValue(double v) { this.baseValue = v; }

    /** No modifiers in the stand-in: the value is the base value. */
    public double getValue() { return baseValue; }
}
