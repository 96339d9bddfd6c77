// Stand-in for the game's MobSpawnType: why a mob came into the world.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL, SPAWNER, BREEDING, MOB_SUMMONED, EVENT, BUCKET, SPAWN_EGG, COMMAND
}
