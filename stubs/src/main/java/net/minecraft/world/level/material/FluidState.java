// Stand-in for the game's FluidState: the fluid in a block (or none).
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid type;

    FluidState(Fluid type) { this.type = type; }

    public Fluid getType() { return type; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    @Override public String toString() { return "FluidState{" + type + "}"; }
}
