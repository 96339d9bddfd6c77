// Stand-in for NeoForge's FinalizeSpawnEvent: a mob about to spawn, with why and where (setSpawnCancelled stops it).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.Event;

public class FinalizeSpawnEvent extends Event {
    private final Mob entity;
    private final ServerLevelAccessor level;
    private final double x;
    private final double z;
    private final MobSpawnType spawnType;
    private boolean spawnCancelled;

    /**
     * The y argument is dropped here; NeoForge keeps it and returns it from getY.
     */
    public FinalizeSpawnEvent(Mob entity, ServerLevelAccessor level, double x, double y, double z, MobSpawnType spawnType) {
        this.entity = entity;
        this.level = level;
        this.x = x;
        this.z = z;
        this.spawnType = spawnType;
    }

    public Mob getEntity() { return entity; }

    public ServerLevelAccessor getLevel() { return level; }

    public double getX() { return x; }

    public double getZ() { return z; }

    public MobSpawnType getSpawnType() { return spawnType; }

    public boolean isSpawnCancelled() { return spawnCancelled; }

    public void setSpawnCancelled(boolean cancel) { spawnCancelled = cancel; }
}
