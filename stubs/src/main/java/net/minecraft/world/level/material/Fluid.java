// Stand-in for the game's Fluid: a kind of fluid (none, water, lava), known by name.
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;
    private final FluidState defaultState;

    protected Fluid(String name) {
        this.name = name;
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() { return defaultState; }

    @Override public String toString() { return name; }
}
