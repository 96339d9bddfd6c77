// Stand-in for the game's DamageSource: what hurt an entity — a damage type plus the responsible and direct entities.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Entity causing;
    private final Entity direct;

    public DamageSource(DamageType type, Entity direct, Entity causing) {
        this.type = type;
        this.direct = direct;
        this.causing = causing;
    }

    public DamageSource(DamageType type, Entity entity) { this(type, entity, entity); }

    public DamageSource(DamageType type) { this(type, null, null); }

    /** The entity responsible (the shooter for an arrow), or null. */
    public Entity getEntity() { return causing; }

    /** The entity that touched (the arrow itself), or null. */
    public Entity getDirectEntity() { return direct; }

    public DamageType type() { return type; }

    public boolean is(DamageType t) { return type == t; }

    public boolean is(TagKey<DamageType> tag) { return type.tags().contains(tag.location().toString()); }
}
