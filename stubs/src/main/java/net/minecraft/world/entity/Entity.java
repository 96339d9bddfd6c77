// Stand-in for the game's Entity: anything placed in a level, with id, UUID, position, tags, saved data and synced values.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

public abstract class Entity extends AttachmentHolder {
    private static final AtomicInteger SIGUIENTE_ID = new AtomicInteger(1);
    /**
     * One DamageSources object is shared by every entity in this stub, unlike the game, where
     * damageSources() returns the level's own set.
     */
    private static final DamageSources FUENTES = new DamageSources();

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION;
    }

    private final EntityType<?> type;
    private Level level;
    private final int id = SIGUIENTE_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();

    public int tickCount;
    public boolean noPhysics;
    public double xo, yo, zo;
    public float yRotO, xRotO;
    public float fallDistance;
    public boolean horizontalCollision;
    public boolean hurtMarked;
    protected boolean onGround;

    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Component customName;
    private boolean customNameVisible, noGravity, invisible, invulnerable, silent, shiftKeyDown;
    private Pose pose = Pose.STANDING;
    private int remainingFireTicks;
    private int ticksFrozen;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder b = new SynchedEntityData.Builder(this);
        defineSynchedData(b);
        this.entityData = b.build();
    }

    // ---- things a subclass gives ----

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    // ---- identity ----

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public String getStringUUID() { return uuid.toString(); }

    public RandomSource getRandom() { return random; }

    public Level level() { return level; }

    public void setLevel(Level l) { this.level = l; }

    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public DamageSources damageSources() { return FUENTES; }

    // ---- names ----

    public Component getName() {
        if (customName != null) return customName;
        return type == null ? Component.literal("entity") : type.getDescription();
    }

    public Component getDisplayName() { return getName(); }

    public Component getCustomName() { return customName; }

    public boolean hasCustomName() { return customName != null; }

    public void setCustomName(Component c) { this.customName = c; }

    public void setCustomNameVisible(boolean v) { this.customNameVisible = v; }

    public String getScoreboardName() { return getStringUUID(); }

    // ---- tags and saved data ----

    public Set<String> getTags() { return tags; }

    public boolean addTag(String t) { return tags.add(t); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public CompoundTag saveWithoutId(CompoundTag t) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        t.put("Pos", pos);
        t.putFloat("YRot", yRot);
        t.putFloat("XRot", xRot);
        t.putUUID("UUID", uuid);
        // The name is saved as plain text, so colour and styling are lost, unlike the game, which
        // saves the whole component as JSON.
        if (customName != null) t.putString("CustomName", customName.getString());
        if (noGravity) t.putBoolean("NoGravity", true);
        if (invulnerable) t.putBoolean("Invulnerable", true);
        if (!tags.isEmpty()) {
            ListTag l = new ListTag();
            for (String s : tags) l.add(StringTag.valueOf(s));
            t.put("Tags", l);
        }
        if (persistentData != null) t.put("NeoForgeData", persistentData.copy());
        CompoundTag adj = serializeAttachments();
        if (!adj.isEmpty()) t.put("neoforge:attachments", adj);
        addAdditionalSaveData(t);
        return t;
    }

    public void load(CompoundTag t) {
        if (t.contains("Pos")) {
            ListTag pos = t.getList("Pos", 6);
            if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        if (t.contains("YRot")) yRot = t.getFloat("YRot");
        if (t.contains("XRot")) xRot = t.getFloat("XRot");
        if (t.hasUUID("UUID")) uuid = t.getUUID("UUID");
        if (t.contains("CustomName")) customName = Component.literal(t.getString("CustomName"));
        if (t.contains("NoGravity")) noGravity = t.getBoolean("NoGravity");
        if (t.contains("Invulnerable")) invulnerable = t.getBoolean("Invulnerable");
        if (t.contains("Tags")) {
            tags.clear();
            ListTag l = t.getList("Tags", 8);
            for (int i = 0; i < l.size(); i++) tags.add(l.getString(i));
        }
        if (t.contains("NeoForgeData")) persistentData = t.getCompound("NeoForgeData").copy();
        if (t.contains("neoforge:attachments")) deserializeAttachments(t.getCompound("neoforge:attachments"));
        readAdditionalSaveData(t);
    }

    // ---- life ----

    public boolean isRemoved() { return removalReason != null; }

    public void remove(RemovalReason r) { setRemoved(r); }

    public void setRemoved(RemovalReason r) {
        if (removalReason == null) removalReason = r;
        for (Entity p : new ArrayList<>(passengers)) p.stopRiding();
        stopRiding();
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void kill() { remove(RemovalReason.KILLED); }

    public boolean isAlive() { return !isRemoved(); }

    public void tick() { baseTick(); }

    public void baseTick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        // Fire only counts down here; the game also hurts a burning entity every second unless it
        // is fire immune.
        if (remainingFireTicks > 0) remainingFireTicks--;
        tickCount++;
    }

    public boolean hurt(DamageSource source, float amount) { return false; }

    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || (invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY));
    }

    public boolean fireImmune() { return type != null && type.fireImmune(); }

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public boolean isPickable() { return false; }

    public boolean canBeCollidedWith() { return false; }

    public boolean isPushable() { return false; }

    /**
     * The range is fixed at 64 blocks (4096 is 64 squared), unlike the game, which scales it by
     * the bounding box size.
     */
    public boolean shouldRenderAtSqrDistance(double d) { return d < 4096.0; }

    public boolean shouldBeSaved() { return !isRemoved() && (type == null || type.canSerialize()); }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    /**
     * Nothing is played in this stub; the game plays the sound at the entity unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {}

    public boolean isSpectator() { return false; }

    /** Drops a stack at this entity's feet. */
    public ItemEntity spawnAtLocation(ItemStack st) {
        if (st.isEmpty() || level().isClientSide) return null;
        ItemEntity ie = new ItemEntity(level(), getX(), getY(), getZ(), st);
        ie.setPickUpDelay(10);
        level().addFreshEntity(ie);
        return ie;
    }

    // ---- position ----

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public double getX(double f) { return x + getBbWidth() * f; }

    public double getZ(double f) { return z + getBbWidth() * f; }

    public double getY(double f) { return y + getBbHeight() * f; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public Vec3 position() { return new Vec3(x, y, z); }

    public Vec3 getPosition(float partial) {
        return new Vec3(xo + (x - xo) * partial, yo + (y - yo) * partial, zo + (z - zo) * partial);
    }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        setYRot(yRot);
        setXRot(xRot);
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }

    public void moveTo(Vec3 v) { moveTo(v.x, v.y, v.z); }

    public void moveTo(BlockPos p, float yRot, float xRot) { moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, yRot, xRot); }

    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }

    /** Puts this entity in another level (the stand-in's plain change of dimension). */
    protected void cambiarNivel(Level to) {
        if (to == null || to == level) return;
        if (level != null) level.removeEntity(this);
        this.level = to;
        to.addFreshEntity(this);
    }

    /** Moves to the transition's level and spot (this same entity goes; it is returned). */
    public Entity changeDimension(DimensionTransition t) {
        // The same instance changes level here, unlike the game, which copies the entity into the
        // new level, removes this one and returns the copy.
        cambiarNivel(t.newLevel());
        moveTo(t.pos().x, t.pos().y, t.pos().z, t.yRot(), t.xRot());
        setDeltaMovement(t.speed());
        return this;
    }

    /**
     * Collision is rough here: only the block under the feet after a downward step and the block
     * at the new feet spot are checked, unlike the game's full bounding-box collision with
     * step-up.
     */
    public void move(MoverType type, Vec3 d) {
        if (noPhysics) {
            setPos(x + d.x, y + d.y, z + d.z);
            return;
        }
        double ny = y + d.y;
        boolean ground = false;
        // Falls onto the top of the block below when that block is not air.
        if (d.y < 0 && level != null) {
            BlockPos debajo = BlockPos.containing(x, ny, z);
            if (!level.getBlockState(debajo).isAir()) {
                ny = debajo.getY() + 1;
                ground = true;
            }
        }
        if (d.y < 0 && !ground) fallDistance -= (float) d.y;
        if (ground) fallDistance = 0;
        // Stops against a wall: a solid block where the feet would go ends the horizontal step.
        horizontalCollision = (d.x != 0 || d.z != 0) && level != null
                && !level.getBlockState(BlockPos.containing(x + d.x, y, z + d.z)).canBeReplaced();
        if (horizontalCollision) d = new Vec3(0, d.y, 0);
        setPos(x + d.x, ny, z + d.z);
        onGround = ground || (d.y == 0 && onGround);
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }

    public void setDeltaMovement(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }

    public boolean onGround() { return onGround; }

    public float getYRot() { return yRot; }

    public void setYRot(float r) { this.yRot = r; }

    public float getXRot() { return xRot; }

    public void setXRot(float r) { this.xRot = r; }

    public float getYHeadRot() { return yRot; }

    public void setYHeadRot(float r) {}

    public void setYBodyRot(float r) {}

    public Direction getDirection() { return Direction.from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }

    /**
     * The partial-tick argument is ignored, unlike the game, which blends last tick's rotation
     * with this tick's.
     */
    public Vec3 getViewVector(float partial) { return calculateViewVector(xRot, yRot); }

    public Vec3 getLookAngle() { return getViewVector(1.0f); }

    protected final Vec3 calculateViewVector(float pitch, float yaw) {
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        double c = Math.cos(p);
        return new Vec3(Math.sin(w) * c, -Math.sin(p), Math.cos(w) * c);
    }

    public HitResult pick(double distance, float partial, boolean fluids) {
        Vec3 ojo = getEyePosition(partial);
        Vec3 fin = ojo.add(getViewVector(partial).scale(distance));
        return level.clip(new ClipContext(ojo, fin, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ---- size ----

    public float getBbWidth() { return type == null ? 0.6f : type.getWidth(); }

    public float getBbHeight() { return type == null ? 1.8f : type.getHeight(); }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public float getEyeHeight() { return type == null ? getBbHeight() * 0.85f : type.getEyeHeight(); }

    /**
     * The pose is ignored here; in the game each pose has its own eye height.
     */
    public float getEyeHeight(Pose p) { return getEyeHeight(); }

    public double getEyeY() { return y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    public Vec3 getEyePosition(float partial) {
        Vec3 p = getPosition(partial);
        return new Vec3(p.x, p.y + getEyeHeight(), p.z);
    }

    // ---- distances ----

    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public double distanceToSqr(Entity e) { return distanceToSqr(e.getX(), e.getY(), e.getZ()); }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- flags ----

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean b) { this.noGravity = b; }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean b) { this.invisible = b; }

    public void setInvulnerable(boolean b) { this.invulnerable = b; }

    public void setSilent(boolean b) { this.silent = b; }

    /**
     * This always gives false here; in the game it is true while the entity glows.
     */
    public boolean isCurrentlyGlowing() { return false; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    /** The host sets it while a player holds sneak. */
    public void setShiftKeyDown(boolean b) { this.shiftKeyDown = b; }

    public boolean isCrouching() { return shiftKeyDown || pose == Pose.CROUCHING; }

    public boolean isSwimming() { return pose == Pose.SWIMMING; }

    /**
     * This always gives false in this stub, so isInWaterOrRain is false too; the game tracks water
     * contact each tick and also counts rain.
     */
    public boolean isInWater() { return false; }

    public boolean isInWaterOrRain() { return isInWater(); }

    public Pose getPose() { return pose; }

    public void setPose(Pose p) { this.pose = p; }

    public boolean isOnFire() { return remainingFireTicks > 0; }

    public void clearFire() { remainingFireTicks = 0; }

    public void igniteForSeconds(float s) { remainingFireTicks = Math.max(remainingFireTicks, (int) (s * 20)); }

    public int getTicksFrozen() { return ticksFrozen; }

    public void setTicksFrozen(int t) { ticksFrozen = t; }

    // ---- riding ----

    public boolean isPassenger() { return vehicle != null; }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public Entity getVehicle() { return vehicle; }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public boolean hasPassenger(Entity e) { return passengers.contains(e); }

    /**
     * The force argument is ignored and the vehicle is never asked whether it takes the rider.
     * Only this entity itself, null or a cancelled mount event refuse, unlike the game, where
     * force skips only the rider's own checks.
     */
    public boolean startRiding(Entity v, boolean force) {
        if (v == this || v == null) return false;
        EntityMountEvent ev = new EntityMountEvent(this, v, level, true);
        if (NeoForge.EVENT_BUS.post(ev).isCanceled()) return false;
        if (vehicle != null) stopRiding();
        vehicle = v;
        v.passengers.add(this);
        return true;
    }

    public boolean startRiding(Entity v) { return startRiding(v, false); }

    public void stopRiding() {
        if (vehicle == null) return;
        Entity v = vehicle;
        EntityMountEvent ev = new EntityMountEvent(this, v, level, false);
        NeoForge.EVENT_BUS.post(ev);
        vehicle = null;
        v.passengers.remove(this);
    }


    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
