// Stand-in for the game's Level: a world that keeps its blocks (by chunk, in maps of position to
// state), block entities and entities in memory, with its clock and a few world queries.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    public static final Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = ResourceKey.codec(Registries.DIMENSION);

    private static final int MIN_Y = -64, MAX_Y = 320, SEA_LEVEL = 63;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();

    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntityTicker<?>> tickers = new LinkedHashMap<>();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;
    protected long dayTime;
    private BlockPos spawnPos = new BlockPos(0, SEA_LEVEL + 1, 0);
    private float spawnAngle;

    public Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return isClientSide; }

    public RandomSource getRandom() { return random; }

    /** The server that runs this level; none for a client level. */
    public MinecraftServer getServer() { return null; }

    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }

    public DamageSources damageSources() { return damageSources; }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(2.0f); }

    // ---- time ----

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public boolean isNight() {
        long t = Math.floorMod(dayTime, 24000L);
        return t >= 13000 && t < 23000;
    }

    // ---- spawn point ----

    public BlockPos getSharedSpawnPos() { return spawnPos; }

    public float getSharedSpawnAngle() { return spawnAngle; }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        spawnPos = pos.immutable();
        spawnAngle = angle;
    }

    // ---- blocks ----

    public int getMinBuildHeight() { return MIN_Y; }

    public int getMaxBuildHeight() { return MAX_Y; }

    public int getSeaLevel() { return SEA_LEVEL; }

    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < MIN_Y || pos.getY() >= MAX_Y; }

    /** Every chunk of the stand-in world is loaded; only positions outside the world are not. */
    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    public boolean hasChunk(int cx, int cz) { return true; }

    public boolean hasChunkAt(BlockPos pos) { return isLoaded(pos); }

    public LevelChunk getChunk(int cx, int cz) {
        return chunks.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> new LevelChunk(this, new ChunkPos(cx, cz)));
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    public LevelChunk getChunk(BlockPos pos) { return getChunkAt(pos); }

    /** The state set at pos, or air where nothing was set. */
    @Override public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunk c = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        BlockState s = c == null ? null : c.getStoredState(pos);
        return s != null ? s : Blocks.AIR.defaultBlockState();
    }

    /**
     * Stores the state at pos. The old block is told it was removed (which drops its block entity
     * when the block changes); a block with a block entity gets one if it has none yet.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        BlockPos at = pos.immutable();
        LevelChunk chunk = getChunkAt(at);
        chunk.putState(at, state);
        if (old.getBlock() != state.getBlock()) old.onRemove(this, at, state, false);
        BlockEntity be = chunk.getBlockEntities().get(at);
        if (state.getBlock() instanceof EntityBlock eb) {
            if (be == null) {
                be = eb.newBlockEntity(at, state);
                if (be != null) addBlockEntity(chunk, eb, be, state);
            } else {
                be.setBlockState(state);
            }
        } else if (be != null) {
            removeBlockEntity(at);
        }
        return true;
    }

    private <T extends BlockEntity> void addBlockEntity(LevelChunk chunk, EntityBlock eb, BlockEntity be, BlockState state) {
        BlockPos at = be.getBlockPos();
        be.setLevel(this);
        chunk.getBlockEntities().put(at, be);
        @SuppressWarnings("unchecked")
        BlockEntityTicker<?> t = eb.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (t != null) tickers.put(at, t);
        be.onLoad();
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    /** Breaks the block; with drop, its item falls as an item entity (loot tables are not rolled). */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState s = getBlockState(pos);
        if (s.isAir()) return false;
        if (drop && this instanceof ServerLevel sl)
            for (ItemStack st : Block.getDrops(s, sl, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY))
                addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, st));
        return setBlock(pos, s.getFluidState().isEmpty() ? Blocks.AIR.defaultBlockState() : s, 3);
    }

    /**
     * An explosion: the start event (which may stop it); the blocks within the radius and the entities within
     * twice of it, which the detonate event may thin out; those entities are hurt, less the farther they are,
     * and those blocks go (without drops).
     */
    public Explosion explode(Entity source, double x, double y, double z, float radius) {
        Explosion ex = new Explosion(this, source, x, y, z, radius);
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(this, ex)).isCanceled()) return ex;
        Vec3 c = ex.center();
        int r = (int) Math.ceil(radius);
        List<BlockPos> bloques = ex.getToBlow();
        for (int i = -r; i <= r; i++)
            for (int j = -r; j <= r; j++)
                for (int k = -r; k <= r; k++) {
                    BlockPos b = BlockPos.containing(x + i, y + j, z + k);
                    if (Vec3.atCenterOf(b).distanceTo(c) <= radius && !getBlockState(b).isAir()) bloques.add(b);
                }
        double alcance = 2 * radius;
        List<Entity> entidades = new ArrayList<>(getEntities(null, new AABB(x - alcance, y - alcance, z - alcance,
                x + alcance, y + alcance, z + alcance), e -> e.position().distanceTo(c) <= alcance));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, ex, bloques, entidades));
        DamageSource fuente = new DamageSource(DamageTypes.EXPLOSION, source, ex.getIndirectSourceEntity());
        for (Entity e : entidades) e.hurt(fuente, (float) (1 - e.position().distanceTo(c) / alcance) * radius * 8);
        for (BlockPos b : bloques) destroyBlock(b, false);
        return ex;
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk c = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return c == null ? null : c.getBlockEntities().get(pos);
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk c = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        BlockEntity be = c == null ? null : c.getBlockEntities().remove(pos);
        tickers.remove(pos);
        if (be != null) be.setRemoved();
    }

    /** Nothing is sent to clients here. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /** Hands a block event straight to the block (and its block entity) at pos. */
    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        BlockState s = getBlockState(pos);
        if (s.is(block)) s.triggerEvent(this, pos, id, param);
    }

    /** One above the top block of the column that counts for this heightmap; the floor if none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk c = chunks.get(ChunkPos.asLong(x >> 4, z >> 4));
        if (c == null) return MIN_Y;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, 0, z);
        for (int y = Math.min(MAX_Y - 1, c.getHighestSectionPosition() + 15); y >= MIN_Y; y--) {
            BlockState s = c.getStoredState(m.setY(y));
            if (s != null && type.isOpaque(s)) return y + 1;
        }
        return MIN_Y;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    public boolean canSeeSky(BlockPos pos) { return getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()) <= pos.getY(); }

    /** Sky light only: 15 by day and 4 by night under open sky, 0 under a roof. */
    public int getMaxLocalRawBrightness(BlockPos pos) { return canSeeSky(pos) ? (isNight() ? 4 : 15) : 0; }

    public Holder<Biome> getBiome(BlockPos pos) { return Holder.direct(Biome.PLAINS); }

    /** What a block capability finds at pos (e.g. the item handler of a container block entity). */
    public <T, C> T getCapability(BlockCapability<T, C> cap, BlockPos pos, C context) { return cap.getCapability(this, pos, context); }

    // ---- entities ----

    /**
     * Adds an entity after posting EntityJoinLevelEvent (a cancelled event keeps it out).
     * Players go in the same map; players() picks them out.
     */
    public boolean addFreshEntity(Entity e) {
        if (e == null || e.isRemoved()) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this, false)).isCanceled()) return false;
        if (e.level() != this) e.setLevel(this);
        entities.put(e.getUUID(), e);
        return true;
    }

    /** Takes an entity out of this level (e.g. when it moves to another level). */
    public void removeEntity(Entity e) { entities.remove(e.getUUID(), e); }

    /** True for an entity still in this level. */
    private boolean here(Entity e) { return !e.isRemoved() && e.level() == this; }

    /** The entities still in this level, in the order they came. */
    protected List<Entity> liveEntities() {
        List<Entity> r = new ArrayList<>();
        for (Entity e : entities.values()) if (here(e)) r.add(e);
        return r;
    }

    /** Forgets entities that were removed or that left for another level. */
    protected void purgeEntities() { entities.values().removeIf(e -> !here(e)); }

    public Entity getEntity(int id) {
        for (Entity e : entities.values()) if (e.getId() == id && here(e)) return e;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> r = new ArrayList<>();
        for (Entity e : liveEntities())
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) r.add(e);
        return r;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> r = new ArrayList<>();
        for (Entity e : liveEntities())
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) r.add(type.cast(e));
        return r;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public List<? extends Player> players() {
        List<Player> r = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof Player p) r.add(p);
        return r;
    }

    public Player getPlayerByUUID(UUID id) {
        Entity e = entities.get(id);
        return e instanceof Player p && here(p) ? p : null;
    }

    /** The nearest non-spectator player within dist of the entity (any distance when dist < 0). */
    public Player getNearestPlayer(Entity from, double dist) {
        Player best = null;
        double bestD = dist < 0 ? Double.MAX_VALUE : dist * dist;
        for (Player p : players()) {
            if (p.isSpectator()) continue;
            double d = p.distanceToSqr(from.getX(), from.getY(), from.getZ());
            if (d < bestD || (dist < 0 && best == null)) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    // ---- effects: particles nobody sees here, sounds reach the players in range ----

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /** A sound at a point on the server: each player in hearing range (16 blocks, more when louder) but the one left out hears it. */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double r = 16 * Math.max(1f, volume);
        for (Player p : isClientSide ? List.<Player>of() : players())
            if (p != except && p.distanceToSqr(x, y, z) < r * r && p instanceof net.minecraft.server.level.ServerPlayer sp)
                sp.playNotifySound(sound, source, volume, pitch);
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {}

    public void gameEvent(Entity cause, Holder<GameEvent> event, BlockPos pos) {}

    // ---- ticking ----

    /** Runs every block entity ticker of the level once. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        for (Map.Entry<BlockPos, BlockEntityTicker<?>> e : new ArrayList<>(tickers.entrySet())) {
            BlockEntity be = getBlockEntity(e.getKey());
            if (be == null || be.isRemoved()) continue;
            ((BlockEntityTicker) e.getValue()).tick(this, e.getKey(), be.getBlockState(), be);
        }
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}
