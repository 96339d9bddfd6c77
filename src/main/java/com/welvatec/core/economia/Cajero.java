/*
 * Cash machine block. It faces horizontally toward whoever placed it, and right-clicking it opens
 * the "banco" terminal for that player on the server.
 */
package com.welvatec.core.economia;

import com.welvatec.core.terminal.TerminalServidor;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

public class Cajero extends HorizontalDirectionalBlock {

    /**
     * HorizontalDirectionalBlock requires this codec. simpleCodec rebuilds the block from its
     * properties alone.
     */
    public static final MapCodec<Cajero> CODEC = simpleCodec(Cajero::new);

    public Cajero(BlockBehaviour.Properties p) {
        super(p);
        // FACING can be set here only because createBlockStateDefinition adds it to the state
        // definition.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The direction the placer is looking is reversed so the front faces the player. Looking
        // north places the block facing south.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState st, Level lvl, BlockPos pos, Player p, BlockHitResult hit) {
        // Only the server opens the terminal.
        if (p instanceof ServerPlayer sp) {
            TerminalServidor.abrir(sp, "banco", null);
        }
        // sidedSuccess returns SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResult.sidedSuccess(lvl.isClientSide);
    }
}
