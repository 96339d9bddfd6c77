/*
 * Defines a flag block whose state stores a colour index from 0 to 15 and a design index into
 * DISENOS, both saved in the blockstate. Every state shares one fixed outline, a low base with a
 * central pole. The default state is colour 10 with design 0.
 */
package com.welvatec.core.clanes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * La bandera del clan: un bloque con color y diseño en su blockstate.
 */
public class Bandera extends Block {
    public static final IntegerProperty COLOR = IntegerProperty.create("color", 0, 15);
    /** Diseños de la bandera; el último es la propia del clan. El índice se
     *  guarda en el blockstate, así que el orden de esta lista importa. */
    public static final String[] DISENOS = {
            "color", "pe", "ve", "mx", "co", "ar", "cl", "ec", "bo", "py",
            "uy", "es", "us", "do", "gt", "hn", "sv", "ni", "cr", "pa",
            "cu", "pr", "br", "calavera", "radiacion", "biopeligro", "propia"
    };
    /**
     * PROPIA is the last index: 27 designs are listed, so it is 26. Appending a design moves it to
     * the new last slot.
     */
    public static final int PROPIA = DISENOS.length - 1;
    public static final int ANCHO = 16, ALTO = 11;
    /**
     * The upper bound follows the length of DISENOS, so adding designs widens the property; a
     * stored state keeps its number, so reordering the list changes which design a saved flag
     * shows.
     */
    public static final IntegerProperty DISENO = IntegerProperty.create("diseno", 0, DISENOS.length - 1);

    // Base baja + mástil central; una sola forma para todo estado.
    private static final VoxelShape FORMA = Shapes.or(
            Block.box(4, 0, 4, 12, 3, 12),
            Block.box(7, 3, 7, 9, 16, 9));

    public Bandera(BlockBehaviour.Properties p) {
        super(p);
        registerDefaultState(stateDefinition.any()
                .setValue(COLOR, 10)
                .setValue(DISENO, 0));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // Both properties must be declared here, or the setValue calls in the constructor would
        // fail on an unknown property.
        b.add(new Property<?>[]{COLOR, DISENO});
    }

    /**
     * The state is ignored, so every colour and design has the same shape: an 8 by 3 by 8 base
     * plus a 2-wide pole reaching the top, in sixteenths of a block.
     */
    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return FORMA;
    }

}
