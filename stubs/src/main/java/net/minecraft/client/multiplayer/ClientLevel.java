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

    /** An entity the server tracks to this client: its own, else the one of that id in the server's level. */
    @Override
    public net.minecraft.world.entity.Entity getEntity(int id) {
        net.minecraft.world.entity.Entity e = super.getEntity(id);
        var s = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        var l = e != null || s == null ? null : s.getLevel(dimension());
        return l != null ? l.getEntity(id) : e;
    }

    /** What the client sees in a box: its own entities and those of the server's level there, but not the one looking. */
    @Override
    public java.util.List<net.minecraft.world.entity.Entity> getEntities(net.minecraft.world.entity.Entity except,
            net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super net.minecraft.world.entity.Entity> filter) {
        var out = new java.util.ArrayList<>(super.getEntities(except, box, filter));
        var s = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        var l = s == null ? null : s.getLevel(dimension());
        if (l != null)
            for (var e : l.getEntities(null, box, filter))
                if (except == null || !e.getUUID().equals(except.getUUID())) out.add(e);
        return out;
    }

    public DimensionSpecialEffects effects() {
        return effects;
    }
}
