// Stand-in for the game's Pose: how an entity holds its body (standing, sleeping, crouching, ...).
package net.minecraft.world.entity;

public enum Pose {
    STANDING, SLEEPING, SWIMMING, CROUCHING
}
