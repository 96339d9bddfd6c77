/*
 * Thin wall piece placed against the face given by FACING, carrying the shared level, TX and TY
 * offsets and an optional base. Its shapes are built once in the static block, in sixteenths of a
 * block, and looked up by facing and SUELO. Both the shape and the light occlusion follow that
 * lookup, so the panel only blocks the part of the block it fills.
 */
package com.welvatec.core.construccion;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Panel de pared: pieza delgada (4 de grosor) pegada a la cara que indica FACING. */
public class PiezaPanel extends Block {
    /**
     * TX and TY range over 0–2. The shape code here does not read them.
     */
    public static final IntegerProperty TX = IntegerProperty.create("tx", 0, 2);
    public static final IntegerProperty TY = IntegerProperty.create("ty", 0, 2);
    /** Con SUELO, el panel lleva además una base de 3 de alto. */
    public static final BooleanProperty SUELO = BooleanProperty.create("suelo");
    /**
     * Keyed only by horizontal directions, which FACING always holds, so the lookup always finds
     * an entry.
     */
    private static final Map<Direction, VoxelShape> FORMA = new EnumMap<>(Direction.class);
    /** Las mismas formas de FORMA unidas con la base. */
    private static final Map<Direction, VoxelShape> FORMA_SUELO = new EnumMap<>(Direction.class);
    static {
        // Units are sixteenths. The base covers the whole floor up to a height of 3.
        var piso = Block.box(0, 0, 0, 16, 3, 16);
        // A north-facing panel fills z 0–4, along the north face.
        FORMA.put(Direction.NORTH, Block.box(0, 0, 0, 16, 16, 4));
        FORMA.put(Direction.SOUTH, Block.box(0, 0, 12, 16, 16, 16));
        FORMA.put(Direction.WEST, Block.box(0, 0, 0, 4, 16, 16));
        FORMA.put(Direction.EAST, Block.box(12, 0, 0, 16, 16, 16));
        // Each panel shape joined with the base, for every direction.
        for (var e : FORMA.entrySet()) FORMA_SUELO.put(e.getKey(), Shapes.or(e.getValue(), piso));
    }

    public PiezaPanel(BlockBehaviour.Properties p) {
        super(p);
        // Level 0, north, no offsets and no base.
        registerDefaultState(stateDefinition.any().setValue(PiezaBloque.NIVEL, 0).setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH)
                .setValue(TX, 0).setValue(TY, 0).setValue(SUELO, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(PiezaBloque.NIVEL, HorizontalDirectionalBlock.FACING, TX, TY, SUELO);
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        // SUELO chooses between the two maps, and FACING chooses the shape inside it.
        return (s.getValue(SUELO) ? FORMA_SUELO : FORMA).get(s.getValue(HorizontalDirectionalBlock.FACING));
    }

    // la oclusión de luz sigue la forma del panel, no el bloque entero
    @Override
    protected boolean useShapeForLightOcclusion(BlockState s) { return true; }

    @Override
    public SoundType getSoundType(BlockState s, LevelReader l, BlockPos p, @Nullable Entity e) {
        // The sound follows the level, as for the other pieces.
        return Construccion.sonido(s.getValue(PiezaBloque.NIVEL));
    }
}
