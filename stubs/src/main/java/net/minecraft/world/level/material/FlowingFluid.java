// Stand-in for the game's FlowingFluid: a fluid that spreads (water, lava); it does not flow here.
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
    protected FlowingFluid(String name) { super(name); }
}
