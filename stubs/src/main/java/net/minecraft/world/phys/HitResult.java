// Stand-in for the game's HitResult: where a ray test ended and what it hit.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public Vec3 getLocation() { return location; }

    public abstract Type getType();

    public enum Type { MISS, BLOCK, ENTITY }
}
