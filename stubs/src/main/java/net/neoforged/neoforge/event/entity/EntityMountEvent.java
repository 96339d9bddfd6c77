// Stand-in for NeoForge's EntityMountEvent: an entity getting on or off another (cancellable).
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Extends Event directly, so unlike NeoForge's it has no getEntity.
 */
public class EntityMountEvent extends Event implements ICancellableEvent {
    private final Entity mounting;
    private final Entity beingMounted;
    private final Level level;
    private final boolean isMounting;

    public EntityMountEvent(Entity mounting, Entity beingMounted, Level level, boolean isMounting) {
        this.mounting = mounting;
        this.beingMounted = beingMounted;
        this.level = level;
        this.isMounting = isMounting;
    }

    public Entity getEntityMounting() { return mounting; }

    public Entity getEntityBeingMounted() { return beingMounted; }

    public Level getLevel() { return level; }

    public boolean isMounting() { return isMounting; }

    public boolean isDismounting() { return !isMounting; }
}
