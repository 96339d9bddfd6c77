/*
 * Defines a floor piece: a full-width slab filling the top three pixels of its block space. Its
 * state carries NIVEL, a horizontal FACING and the texture offsets TX and TZ. A single fixed shape
 * serves every state, and the step sound comes from Construccion.sonido using the state's NIVEL.
 */
package com.welvatec.core.construccion;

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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Piso: una losa de 3 de alto pegada a la parte de arriba del bloque. La textura se
 * desplaza segun tx y tz.
 */
public class PiezaPiso extends Block {

	/**
	 * Same property object as PiezaPanel, so both blocks share one TX definition and range.
	 */
	public static final IntegerProperty TX = PiezaPanel.TX;

	public static final IntegerProperty TZ = IntegerProperty.create("tz", 0, 2);

	/**
	 * Block.box works in pixels: y 13 to 16 gives a three-pixel slab flush with the top face, full
	 * in x and z.
	 */
	private static final VoxelShape FORMA = Block.box(0, 13, 0, 16, 16, 16);

	public PiezaPiso(BlockBehaviour.Properties p) {
		super(p);
		registerDefaultState(stateDefinition.any()
				.setValue(PiezaBloque.NIVEL, 0)
				.setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH)
				.setValue(TX, 0)
				.setValue(TZ, 0));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
		b.add(PiezaBloque.NIVEL, HorizontalDirectionalBlock.FACING, TX, TZ);
	}

	@Override
	protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
		// One shape for all states: FACING, TX and TZ never change the outline or the collision.
		return FORMA;
	}

	// La losa no llena el bloque: la oclusion de luz usa la forma.
	@Override
	protected boolean useShapeForLightOcclusion(BlockState s) {
		return true;
	}

	@Override
	public SoundType getSoundType(BlockState s, LevelReader l, BlockPos p, @Nullable Entity e) {
		return Construccion.sonido(s.getValue(PiezaBloque.NIVEL));
	}
}
