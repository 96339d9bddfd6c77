// Stand-in for the game's SpawnGroupData: data shared by mobs spawned together (passed through, never filled here).
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
