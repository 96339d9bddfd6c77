/*
 * Full-block building piece whose block state carries its level (0–4) and, with GRID, FACING, TX
 * and TZ, its placement data. The sound comes from Construccion.sonido by level.
 */
package com.welvatec.core.construccion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jetbrains.annotations.Nullable;

/** Pieza de bloque entero con 5 niveles: paja, madera, piedra, metal o blindado. */
public class PiezaBloque extends Block {
    /**
     * 0–4 is the index into Construccion.NIVELES and VIDA, and the other piece shapes use this
     * same property.
     */
    public static final IntegerProperty NIVEL = IntegerProperty.create("nivel", 0, 4);
    public static final BooleanProperty GRID = BooleanProperty.create("grid");
    /**
     * The same property object as PiezaPiso.TZ, as TX is shared with PiezaPanel.
     */
    public static final IntegerProperty TZ = PiezaPiso.TZ;

    public PiezaBloque(BlockBehaviour.Properties p) {
        super(p);
        // The default state starts at straw level and faces north, with the offsets at 0.
        registerDefaultState(stateDefinition.any().setValue(NIVEL, 0).setValue(GRID, false)
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH).setValue(PiezaPanel.TX, 0)
                .setValue(TZ, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // Every property set in the constructor must be added here, or setValue there would throw.
        b.add(NIVEL, GRID, HorizontalDirectionalBlock.FACING, PiezaPanel.TX, TZ);
    }

    @Override
    public SoundType getSoundType(BlockState s, LevelReader l, BlockPos p, @Nullable Entity e) {
        return Construccion.sonido(s.getValue(NIVEL));
    }
}
