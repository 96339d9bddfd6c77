// Stand-in for the game's MemoryModuleType: a named slot of a Brain's memory.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.ai.behavior.EntityTracker;

public final class MemoryModuleType<U> {
    public static final MemoryModuleType<EntityTracker> LOOK_TARGET = new MemoryModuleType<>("look_target");
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");

    private final String name;

    private MemoryModuleType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
