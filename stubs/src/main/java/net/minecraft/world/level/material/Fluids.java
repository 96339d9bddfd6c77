// Stand-in for the game's Fluids: the fluid kinds.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty");
    public static final FlowingFluid WATER = new FlowingFluid("water") {};

    private Fluids() {}
}
