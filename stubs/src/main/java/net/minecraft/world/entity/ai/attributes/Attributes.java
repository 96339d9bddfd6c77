// Stand-in for the game's Attributes: the attributes the mod names, as holders.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = nuevo("max_health", 20.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = nuevo("movement_speed", 0.7);
    public static final Holder<Attribute> FOLLOW_RANGE = nuevo("follow_range", 32.0);
    public static final Holder<Attribute> ARMOR = nuevo("armor", 0.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = nuevo("attack_damage", 2.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = nuevo("knockback_resistance", 0.0);
    public static final Holder<Attribute> SCALE = nuevo("scale", 1.0);

    private Attributes() {}

    /**
     * Each attribute here is a direct holder, not an entry in the game's attribute registry.
     */
    private static Holder<Attribute> nuevo(String id, double def) { return Holder.direct(new Attribute(id, def)); }
}
