/*
 * Slab version of a building piece. It adds the shared NIVEL to SlabBlock's state so the sound
 * follows the level.
 */
package com.welvatec.core.construccion;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.jetbrains.annotations.Nullable;

/** Losa (medio bloque) de pieza con nivel. Comparte NIVEL con todas las piezas. */
public class PiezaLosa extends SlabBlock {
    public PiezaLosa(BlockBehaviour.Properties p) {
        super(p);
        // Keeps SlabBlock's defaults and starts at level 0.
        registerDefaultState(defaultBlockState().setValue(PiezaBloque.NIVEL, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        super.createBlockStateDefinition(b); // SlabBlock ya añade TYPE + WATERLOGGED.
        b.add(PiezaBloque.NIVEL);
    }

    @Override
    public SoundType getSoundType(BlockState s, LevelReader l, BlockPos p, @Nullable Entity e) {
        // The sound follows the level through Construccion.sonido.
        return Construccion.sonido(s.getValue(PiezaBloque.NIVEL));
    }
}
