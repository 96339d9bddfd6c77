/*
 * Placed sleeping bag block: a low slab with a horizontal facing that keeps the Sacos registry in
 * step with the world. Server-side placement by a player registers it through Sacos.alPoner.
 * Replacing it with a different block deletes the entry through Sacos.alQuitar.
 */
package com.welvatec.core.construccion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Saco de dormir, colocado. Al ponerlo o quitarlo se anota o se borra
 * en el registro de {@link Sacos}.
 */
public class SacoBloque extends Block {

    /**
     * Full 16x16 footprint, 3 pixels tall, about 0.19 of a block.
     */
    private static final VoxelShape FORMA = Block.box(0, 0, 0, 16, 3, 16);

    public SacoBloque(BlockBehaviour.Properties props) {
        super(props);
        // Default facing is north; FACING must be declared in createBlockStateDefinition before it
        // can be set here.
        registerDefaultState(stateDefinition.any().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(HorizontalDirectionalBlock.FACING);
    }

    /** Mira hacia donde mira quien lo coloca. */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // getHorizontalDirection is the placer's horizontal facing, so the bag faces the same way.
        return defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, c.getHorizontalDirection());
    }

    // Forma baja: 3 píxeles de alto.
    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return FORMA;
    }

    @Override
    public void setPlacedBy(Level l, BlockPos pos, BlockState s,
                            @Nullable LivingEntity quien, ItemStack it) {
        // Only server-side placement by a real player is recorded; a bag set any other way gets no
        // registry entry.
        if (l instanceof ServerLevel sl && quien instanceof ServerPlayer p) {
            Sacos.alPoner(sl, pos, p, it);
        }
    }

    @Override
    protected void onRemove(BlockState s, Level l, BlockPos pos, BlockState nuevo, boolean movido) {
        // The entry is dropped only when the block becomes something else; a state change that
        // keeps this block, such as a new facing, leaves it. The super call runs in every case.
        if (l instanceof ServerLevel sl && !nuevo.is(this)) Sacos.alQuitar(sl, pos);
        super.onRemove(s, l, pos, nuevo, movido);
    }
}
