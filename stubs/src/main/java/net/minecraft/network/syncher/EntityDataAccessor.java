// Stand-in for the game's EntityDataAccessor: the key of one synced entity field (an id and its kind).
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
