// Stand-in for the game's OwnableEntity: an entity that can belong to a player.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();
}
