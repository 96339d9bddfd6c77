/*
 * Defines a door that keeps the vanilla door state plus NIVEL and opens only through a bare-handed
 * use handled on the server. useItemOn lets the martillo and plano items act instead of the door.
 * Otherwise useWithoutItem looks up a PiezasData record for the position and checks Obra.puedeUsar
 * before flipping OPEN. It then plays a wood or iron sound chosen by NIVEL and emits a game event.
 */
package com.welvatec.core.construccion;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Puerta con nivel de material. Solo la abre quien puede usar la pieza; el sonido depende
 * del material.
 */
public class PiezaPuerta extends DoorBlock {

	public PiezaPuerta(BlockBehaviour.Properties p) {
		// The sounds played on toggle are chosen in useWithoutItem by NIVEL, not taken from this
		// set type.
		super(BlockSetType.IRON, p);
		registerDefaultState(defaultBlockState().setValue(PiezaBloque.NIVEL, 0));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
		super.createBlockStateDefinition(b);
		b.add(PiezaBloque.NIVEL);
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack st, BlockState s, Level l, BlockPos p,
			Player pl, InteractionHand h, BlockHitResult hit) {
		// Con el martillo o el plano en la mano no se abre la puerta.
		if (st.getItem() instanceof MartilloItem || st.getItem() instanceof PlanoItem)
			return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;

		// Any other held item falls through to useWithoutItem.
		return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState s, Level l, BlockPos p, Player pl,
			BlockHitResult hit) {
		// The client answers SUCCESS without changing anything, so the protection check and the
		// toggle run only on the server.
		if (!(l instanceof ServerLevel sl) || !(pl instanceof ServerPlayer sp))
			return InteractionResult.SUCCESS;

		// Puerta protegida: solo su due\u00f1o o su clan la abre.
		PiezasData.Pieza pieza = PiezasData.de(sl).en(p.asLong());
		// No record at this position means the door is unprotected and anyone can open it.
		if (pieza != null && !Obra.puedeUsar(sp, pieza)) {
			Obra.barra(sp, "Cerrada: solo la abre su due\u00f1o o su clan", ChatFormatting.RED);
			sl.playSound(null, p, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.6f, 1.6f);
			return InteractionResult.SUCCESS;
		}

		boolean abrir = !s.getValue(DoorBlock.OPEN);
		// Flag 10 is UPDATE_CLIENTS plus UPDATE_IMMEDIATE, with no neighbor-update flag; only this
		// position's state is written.
		sl.setBlock(p, s.setValue(DoorBlock.OPEN, abrir), 10);
		// NIVEL 0 or 1 plays wooden sounds at pitch 1.0, while 2 and above play iron sounds at
		// pitch 0.85.
		boolean madera = s.getValue(PiezaBloque.NIVEL) <= 1;
		sl.playSound(null, p, madera
						? (abrir ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE)
						: (abrir ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE),
				SoundSource.BLOCKS, 1.0f, madera ? 1.0f : 0.85f);
		sl.gameEvent(pl, abrir ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, p);
		return InteractionResult.SUCCESS;
	}

	// No reacciona a los vecinos: ni la redstone la abre.
	@Override
	protected void neighborChanged(BlockState s, Level l, BlockPos p, Block o, BlockPos dp,
			boolean moved) {
	}

	@Override
	protected boolean canSurvive(BlockState s, LevelReader l, BlockPos p) {
		// Always survives, so a missing block beneath never breaks it.
		return true;
	}

	@Override
	public SoundType getSoundType(BlockState s, LevelReader l, BlockPos p, @Nullable Entity e) {
		return Construccion.sonido(s.getValue(PiezaBloque.NIVEL));
	}
}
