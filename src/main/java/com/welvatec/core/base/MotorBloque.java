/*
 * Defines the engine block, which faces a horizontal direction and switches on and off. On
 * placement it turns to face the player, and its MotorBE block entity animates according to the
 * on/off state. fijar is the static entry point that other code uses to switch an engine at a
 * given position. It reports whether anything actually changed. While the engine is on, the client
 * emits chimney smoke, dark puffs, sparks in front of the panel, and low piston and furnace
 * sounds. The chimney position is worked out from the facing direction.
 */
package com.welvatec.core.base;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Motor de Base: bloque orientable que se enciende y se apaga. Un campo
 * de fuerza necesita uno encendido a menos de 8 bloques.
 */
public class MotorBloque extends BaseEntityBlock {

    /**
     * Built from the Properties constructor, so no extra fields are serialized.
     */
    public static final MapCodec<MotorBloque> CODEC = simpleCodec(MotorBloque::new);
    public static final BooleanProperty ENCENDIDO = BooleanProperty.create("encendido");
    /**
     * Reuses the horizontal FACING property, so only the four compass directions are possible.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Full width and depth, but one sixteenth short of a full block's height.
     */
    private static final VoxelShape FORMA = Block.box(0, 0, 0, 16, 15, 16);

    public MotorBloque(BlockBehaviour.Properties props) {
        super(props);
        // An engine starts off and facing north until getStateForPlacement sets its real facing.
        registerDefaultState(stateDefinition.any()
                .setValue(ENCENDIDO, false)
                .setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /** Enciende o apaga el motor en esa posición; devuelve si el estado cambió. */
    public static boolean fijar(Level level, BlockPos pos, boolean encender) {
        // Rejects a null level or an unloaded position, so it never reads or writes a chunk that
        // is not loaded.
        if (level == null || !level.isLoaded(pos)) return false;
        BlockState ms = level.getBlockState(pos);
        // Returns false if the block there is not an engine, or if it is already in the requested
        // state, so true only means a real change.
        if (!(ms.getBlock() instanceof MotorBloque) || ms.getValue(ENCENDIDO) == encender) return false;
        // Flag 3 both notifies neighbors and sends the new state to clients, which is what lets
        // MotorBE pick up the change.
        level.setBlock(pos, ms.setValue(ENCENDIDO, encender), 3);
        return true;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(ENCENDIDO, FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext contexto) {
        // El panel mira hacia quien lo coloca.
        return defaultBlockState().setValue(FACING, contexto.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext contexto) {
        return FORMA;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MotorBE(pos, state);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!state.getValue(ENCENDIDO)) return;
        // La chimenea queda hacia atrás y a la izquierda del panel.
        Direction frente = state.getValue(FACING);
        // Example for frente NORTH: izq is EAST, so ex is x+0.88 and ez is z+0.8. That puts the
        // chimney toward the back (south) and east, which is the viewer's left when looking at the
        // panel.
        Direction izq = frente.getClockWise();
        double ex = pos.getX() + 0.5 - frente.getStepX() * 0.3 + izq.getStepX() * 0.38;
        double ez = pos.getZ() + 0.5 - frente.getStepZ() * 0.3 + izq.getStepZ() * 0.38;

        // Humo continuo que sube desde la chimenea.
        for (int i = 0; i < 2; i++) {
            // Two plumes per call, starting just above the block top at y+1.15, drifting almost
            // straight up at 0.05 to 0.08.
            level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    ex, pos.getY() + 1.15, ez,
                    (random.nextDouble() - 0.5) * 0.01, 0.05 + random.nextDouble() * 0.03,
                    (random.nextDouble() - 0.5) * 0.01);
        }
        // La boca de la chimenea: humo oscuro más cerca de la fuente.
        if (random.nextInt(3) == 0) {
            // Fires on about one call in three, slightly lower than the plume.
            level.addParticle(ParticleTypes.SMOKE, ex, pos.getY() + 1.1, ez,
                    0, 0.06, 0);
        }
        // Chispas delante del panel.
        if (random.nextInt(6) == 0) {
            // Fires on about one call in six. The 0.52 offset puts the spark just outside the
            // front face, at four-tenths of the block's height.
            level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    pos.getX() + 0.5 + frente.getStepX() * 0.52, pos.getY() + 0.4,
                    pos.getZ() + 0.5 + frente.getStepZ() * 0.52,
                    (random.nextDouble() - 0.5) * 0.2, random.nextDouble() * 0.2,
                    (random.nextDouble() - 0.5) * 0.2);
        }
        // Vibración de la máquina: pistones a tono grave.
        if (random.nextInt(4) == 0) {
            // Fires on about one call in four. It is played only on the local client, at volume
            // 0.12 and pitch 0.5 to 0.6.
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS,
                    0.12F, 0.5F + random.nextFloat() * 0.1F, false);
        }
        // Crepitar del horno.
        if (random.nextInt(10) == 0) {
            // Fires on about one call in ten, at a fixed volume and pitch.
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    SoundEvents.BLASTFURNACE_FIRE_CRACKLE, SoundSource.BLOCKS, 0.5F, 0.7F, false);
        }
    }
}
