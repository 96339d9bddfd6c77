// Stand-in for the game's BlockState: a block with values for its properties; setValue gives the
// state with the new value, and the block's behaviour is asked through it.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() { return block; }

    public Holder<Block> getBlockHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(block); }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    /** The value of a property; one the state does not carry reads as its first possible value. */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        return v != null ? (T) v : p.getPossibleValues().iterator().next();
    }

    /** The same block with this property set (added if the state did not carry it). */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!p.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + p.getName() + " to " + value + " on " + block);
        if (value.equals(values.get(p))) return this;
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, value);
        return new BlockState(block, m);
    }

    public boolean is(Block b) { return block == b; }

    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.isInTag(tag, block); }

    public boolean isAir() { return block.properties().isAir(); }

    public boolean canBeReplaced() { return block.properties().isReplaceable() || isAir(); }

    public boolean isSolid() { return !isAir() && block.properties().isSolid(); }

    public boolean requiresCorrectToolForDrops() { return block.properties().requiresTool(); }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.properties().destroyTime(); }

    public SoundType getSoundType() { return block.getSoundType(this, null, null, null); }

    public FluidState getFluidState() { return block.getFluidState(this); }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return block.canSurvive(this, level, pos); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return block.getShape(this, level, pos, CollisionContext.empty()); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.getCollisionShape(this, level, pos, CollisionContext.empty());
    }

    /** An opaque full cube. */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        if (!block.properties().canOcclude()) return false;
        for (AABB b : getShape(level, pos).toAabbs())
            if (b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1) return true;
        return false;
    }

    /** Whether the collision shape covers the whole given face of the block. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        VoxelShape s = getCollisionShape(level, pos);
        for (AABB b : s.toAabbs()) {
            boolean full = switch (face.getAxis()) {
                case X -> b.minY <= 0 && b.maxY >= 1 && b.minZ <= 0 && b.maxZ >= 1
                        && (face == Direction.EAST ? b.maxX >= 1 : b.minX <= 0);
                case Y -> b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1
                        && (face == Direction.UP ? b.maxY >= 1 : b.minY <= 0);
                case Z -> b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1
                        && (face == Direction.SOUTH ? b.maxZ >= 1 : b.minZ <= 0);
            };
            if (full) return true;
        }
        return false;
    }

    /** Called by the level when this state is replaced at pos. */
    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moved) {
        block.onRemove(this, level, pos, newState, moved);
    }

    /** A player's right click on this block with an item in hand (the game's interaction path). */
    public net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    /** A player's right click on this block when the item did not handle it. */
    public net.minecraft.world.InteractionResult useWithoutItem(Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.phys.BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    /** A block event (e.g. from Level.blockEvent) handed to the block, then its block entity. */
    public boolean triggerEvent(Level level, BlockPos pos, int id, int param) {
        BlockEntity be = level.getBlockEntity(pos);
        return be != null && be.triggerEvent(id, param);
    }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof BlockState s && s.block == block && s.values.equals(values));
    }

    @Override public int hashCode() { return System.identityHashCode(block) * 31 + values.hashCode(); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(block));
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(e.getKey().getName()).append('=').append(e.getValue().toString().toLowerCase(java.util.Locale.ROOT));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
