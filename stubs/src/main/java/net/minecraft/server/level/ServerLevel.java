// Stand-in for the game's ServerLevel: a level on the stand-in server, with its saved data,
// players, particles and tick (clock, entities, block entities).
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    /** A level whose saved data stays in memory. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { this(server, dimension, null); }

    /** A level whose saved data is written to (and read from) dataFolder. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    @Override public MinecraftServer getServer() { return server; }

    public ServerChunkCache getChunkSource() { return new ServerChunkCache(); }

    @Override public ServerLevel getLevel() { return this; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public void setDayTime(long time) { dayTime = time; }

    /** Every entity still in this level, players included. */
    public Iterable<Entity> getAllEntities() { return liveEntities(); }

    public Entity getEntity(UUID id) {
        for (Entity e : liveEntities()) if (e.getUUID().equals(id)) return e;
        return null;
    }

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> r = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof ServerPlayer p) r.add(p);
        return r;
    }

    /** Particles are not drawn here: answers how many players would have been sent them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer to, T particle, boolean longDistance,
                                                             double x, double y, double z, int count,
                                                             double dx, double dy, double dz, double speed) {
        return to.level() == this;
    }

    /** The crack overlay on a block being broken; nothing is drawn here. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}

    /**
     * One level tick: the clocks go forward, then every entity (players included) ticks, then
     * the block entity tickers run.
     */
    public void tick(BooleanSupplier haveTime) {
        gameTime++;
        dayTime++;
        for (Entity e : liveEntities()) {
            if (e.isRemoved() || e.level() != this) continue;
            e.tick();
        }
        purgeEntities();
        tickBlockEntities();
    }
}
