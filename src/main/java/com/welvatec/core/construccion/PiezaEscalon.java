/*
 * Stair version of a building piece. It keeps StairBlock's state and shape and adds the shared
 * NIVEL for level-based sounds.
 */
package com.welvatec.core.construccion;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.jetbrains.annotations.Nullable;

/** Escalón de pieza con nivel. Comparte NIVEL con todas las piezas. */
public class PiezaEscalon extends StairBlock {
    public PiezaEscalon(BlockState base, BlockBehaviour.Properties p) {
        super(base, p);
        // Starts from StairBlock's own default and only adds a level of 0.
        registerDefaultState(defaultBlockState().setValue(PiezaBloque.NIVEL, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        super.createBlockStateDefinition(b); // StairBlock ya añade FACING/HALF/SHAPE/WATERLOGGED.
        b.add(PiezaBloque.NIVEL);
    }

    @Override
    public SoundType getSoundType(BlockState s, LevelReader l, BlockPos p, @Nullable Entity e) {
        // Sound is chosen by level, as for the other pieces.
        return Construccion.sonido(s.getValue(PiezaBloque.NIVEL));
    }
}
