/*
 * Defines a window whose outline depends on FACING and on the TRONERA flag: bars, or a solid pane
 * with a horizontal slit. Both shapes are built once per horizontal direction in the static block.
 * Each is described facing north and every box is rotated with caja. The results go into two maps
 * that getShape indexes by FACING.
 */
package com.welvatec.core.construccion;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Ventana con dos modos: barrotes, o tronera con una ranura horizontal.
 */
public class PiezaVentana extends Block {

	// El modo se guarda en el estado del bloque.
	public static final BooleanProperty TRONERA = BooleanProperty.create("tronera");

	/**
	 * Filled only for the four horizontal directions; FACING never holds another value, so
	 * getShape's lookup always finds an entry.
	 */
	private static final Map<Direction, VoxelShape> BARROTES = new EnumMap<>(Direction.class);
	private static final Map<Direction, VoxelShape> RANURA = new EnumMap<>(Direction.class);

	static {
		for (Direction fb : Direction.Plane.HORIZONTAL) {
			// Dos franjas horizontales y tres barrotes, en coordenadas locales mirando al
			// norte y rotadas por FACING.
			List<VoxelShape> pedazos = new ArrayList<>();
			pedazos.add(caja(fb, 0, 0, 0, 16, 2, 4));
			pedazos.add(caja(fb, 0, 14, 0, 16, 16, 4));
			// x takes 2, 7 and 12, giving bars from 2 to 4, 7 to 9 and 12 to 14, each 1 to 3 deep
			// inside the 0 to 4 frame.
			for (int x = 2; x <= 12; x += 5)
				pedazos.add(caja(fb, x, 2, 1, x + 2, 14, 3));
			// Shapes.or takes one first shape plus varargs, hence the split into the head and the
			// rest of the list.
			BARROTES.put(fb, Shapes.or(pedazos.get(0),
					pedazos.subList(1, pedazos.size()).toArray(new VoxelShape[0])));
			// La tronera deja una ranura horizontal entre 7 y 10 de alto.
			RANURA.put(fb, Shapes.or(caja(fb, 0, 0, 0, 16, 7, 4), caja(fb, 0, 10, 0, 16, 16, 4)));
		}
	}

	/**
	 * Caja en coordenadas locales (orientacion norte), rotada segun la orientacion dada.
	 */
	private static VoxelShape caja(Direction fb, double x0, double y0, double z0,
								   double x1, double y1, double z1) {
		// Each case mirrors or swaps x and z around the block centre. For example, the north bar
		// from x 2 to 4, z 1 to 3 becomes x 12 to 14, z 13 to 15 facing south, and x 13 to 15, z 2
		// to 4 facing east.
		return switch (fb) {
			case SOUTH -> Block.box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0);
			case EAST -> Block.box(16 - z1, y0, x0, 16 - z0, y1, x1);
			case WEST -> Block.box(z0, y0, 16 - x1, z1, y1, 16 - x0);
			default -> Block.box(x0, y0, z0, x1, y1, z1);
		};
	}

	public PiezaVentana(BlockBehaviour.Properties p) {
		super(p);
		registerDefaultState(stateDefinition.any()
				.setValue(PiezaBloque.NIVEL, 0)
				.setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH)
				.setValue(TRONERA, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
		b.add(PiezaBloque.NIVEL, HorizontalDirectionalBlock.FACING, TRONERA);
	}

	@Override
	protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
		Direction fb = s.getValue(HorizontalDirectionalBlock.FACING);
		return (s.getValue(TRONERA) ? RANURA : BARROTES).get(fb);
	}

	// Que la oclusion use la forma, o la ventana tapa la luz igual que una pared.
	@Override
	protected boolean useShapeForLightOcclusion(BlockState s) {
		return true;
	}

	@Override
	public SoundType getSoundType(BlockState s, LevelReader l, BlockPos p, @Nullable Entity e) {
		return Construccion.sonido(s.getValue(PiezaBloque.NIVEL));
	}
}
