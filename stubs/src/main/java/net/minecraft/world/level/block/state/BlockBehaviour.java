// Stand-in for the game's BlockBehaviour: the overridable behaviour of blocks and their Properties.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }

    protected abstract MapCodec<? extends Block> codec();

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return properties.air ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return properties.hasCollision ? getShape(state, level, pos, ctx) : Shapes.empty();
    }

    protected boolean useShapeForLightOcclusion(BlockState state) { return false; }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from, boolean moved) {
    }

    /** Water for a waterlogged state, else none. */
    protected FluidState getFluidState(BlockState state) {
        // In this stub any state carrying WATERLOGGED set to true reads as water, whereas the
        // game's base method always gives the empty fluid and only waterloggable blocks override
        // it to report water.
        return state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)
                ? Fluids.WATER.defaultFluidState() : Fluids.EMPTY.defaultFluidState();
    }

    /** Drops the block entity when the block at pos becomes another block. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (this instanceof EntityBlock && !newState.is(state.getBlock())) level.removeBlockEntity(pos);
    }

    /** Tests a block state for something (here: whether an entity type may spawn on it). */
    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A value);
    }

    /** The settings of a block, chained from Properties.of(). */
    public static class Properties {
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.STONE;
        MapColor mapColor = MapColor.NONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        boolean requiresTool;
        boolean canOcclude = true;
        boolean noLootTable;
        boolean hasCollision = true;
        boolean replaceable;
        boolean solid = true;
        boolean air;
        PushReaction pushReaction = PushReaction.NORMAL;
        /**
         * Accepts every spawn here, whereas the game's default asks for a sturdy top face and a
         * light emission below 14.
         */
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, e) -> true;

        protected Properties() {}

        public static Properties of() { return new Properties(); }

        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        public Properties strength(float destroy, float resistance) { destroyTime = destroy; explosionResistance = resistance; return this; }
        public Properties strength(float both) { return strength(both, both); }
        public Properties instabreak() { return strength(0.0f); }
        public Properties sound(SoundType s) { soundType = s; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties requiresCorrectToolForDrops() { requiresTool = true; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties noLootTable() { noLootTable = true; return this; }
        public Properties pushReaction(PushReaction r) { pushReaction = r; return this; }
        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> p) { isValidSpawn = p; return this; }
        /**
         * Unlike the game's noCollission, which also turns occlusion off, this leaves canOcclude
         * as it was and clears the solid flag instead.
         */
        public Properties noCollission() { hasCollision = false; solid = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        /**
         * The game's air() sets only the air flag, whereas here it also drops collision and
         * solidity and makes the block replaceable.
         */
        public Properties air() { air = true; solid = false; hasCollision = false; replaceable = true; return this; }

        public float destroyTime() { return destroyTime; }
        public SoundType soundType() { return soundType; }
        public boolean requiresTool() { return requiresTool; }
        public boolean isReplaceable() { return replaceable; }
        public boolean isSolid() { return solid; }
        public boolean isAir() { return air; }
        public boolean canOcclude() { return canOcclude; }
        public boolean hasNoLootTable() { return noLootTable; }
    }
}
