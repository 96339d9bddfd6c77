// Stand-in for the game's ClientLevel: the level as the client sees it (its own blocks and
// entities, kept by Level), with the dimension's sky and light effects.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final DimensionSpecialEffects effects = new DimensionSpecialEffects(false);

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public DimensionSpecialEffects effects() {
        return effects;
    }
}
