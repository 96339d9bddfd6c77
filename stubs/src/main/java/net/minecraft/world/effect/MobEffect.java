// Stand-in for the game's MobEffect: a kind of status effect (speed, poison, ...), known by its id and category.
package net.minecraft.world.effect;

public class MobEffect {
    private final String id;
    private final MobEffectCategory category;

    public MobEffect(String id, MobEffectCategory category) {
        this.id = id;
        this.category = category;
    }

    public MobEffectCategory getCategory() { return category; }

    public String getDescriptionId() { return "effect.minecraft." + id; }

    @Override
    public String toString() { return id; }
}
