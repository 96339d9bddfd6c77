// Stand-in for the game's Attribute: a named number a living entity has (max health, speed, ...), with its default.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String id;
    private final double defaultValue;

    public Attribute(String id, double defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() { return defaultValue; }

    public String getDescriptionId() { return "attribute.name." + id; }

    @Override
    public String toString() { return id; }
}
