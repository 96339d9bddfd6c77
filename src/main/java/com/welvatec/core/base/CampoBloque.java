/*
 * Defines the force-field block that the player places, with an on/off "activo" state and an
 * outline slightly narrower than a full block. The per-tick logic lives in a CampoBE block entity,
 * and that ticker only runs on the server. When a server player places the block, that player is
 * recorded as its owner and gets a chat hint. Right-clicking on the server opens the panel through
 * CampoPantalla. While "activo" is true, the client draws rising light particles and occasional
 * sparks above the block.
 */
package com.welvatec.core.base;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Bloque del campo de fuerza. Su lógica corre en CampoBE; con clic
 * derecho se abre su panel.
 */
public class CampoBloque extends BaseEntityBlock {

    /**
     * Builds the codec from the Properties constructor, so the block carries no extra serialized
     * fields.
     */
    public static final MapCodec<CampoBloque> CODEC = simpleCodec(CampoBloque::new);
    /**
     * Defaults to false. This class only reads it, in animateTick, to decide whether to draw
     * effects.
     */
    public static final BooleanProperty ACTIVO = BooleanProperty.create("activo");

    // Contorno algo más estrecho que un bloque entero.
    private static final VoxelShape FORMA = Block.box(1, 0, 1, 15, 16, 15);

    public CampoBloque(BlockBehaviour.Properties props) {
        super(props);
        // A freshly placed field starts inactive, so it shows no particles until something sets
        // ACTIVO.
        registerDefaultState(stateDefinition.any().setValue(ACTIVO, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(ACTIVO);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // With this render shape the static block model is skipped and drawing is left to the
        // block entity's renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext contexto) {
        // Returns the same outline for every state, whether the field is active or not.
        return FORMA;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CampoBE(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> tipo) {
        // The client gets no ticker. On the server, createTickerHelper only returns a ticker when
        // tipo matches Base.CAMPO_BE, which is what makes the cast to CampoBE hold.
        return level.isClientSide ? null
                : createTickerHelper(tipo, Base.CAMPO_BE.get(),
                (nivel, pos, estado, be) -> ((CampoBE) be).tickServidor());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            LivingEntity quien, ItemStack stack) {
        super.setPlacedBy(level, pos, state, quien, stack);
        // Ownership is only set on the server, only for a ServerPlayer placer (not dispensers or
        // mobs), and only if the CampoBE is present.
        if (!level.isClientSide && quien instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof CampoBE be) {
            be.ponerDueno(sp);
            // The false flag sends the message to chat rather than the action bar. 0x5CFF8A is the
            // green text color.
            sp.displayClientMessage(Component.literal("⚡ Campo de fuerza colocado. "
                    + "Necesita un Motor de Base encendido a menos de 8 bloques. "
                    + "Clic derecho para abrir su panel.")
                    .withStyle(s -> s.withColor(0x5CFF8A)), false);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player jugador, BlockHitResult hit) {
        if (!level.isClientSide && jugador instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof CampoBE be) {
            // Passing null as aviso opens the panel without a notice line.
            CampoPantalla.abrir(sp, be, null);
        }
        // Returns SUCCESS on the client, so the arm swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // A client-only visual that does nothing while the field is inactive.
        if (!state.getValue(ACTIVO)) return;
        // Un brillo vertical suave desde el propio cuerpo del campo.
        for (int i = 0; i < 2; i++) {
            // Two particles per call, within ±0.2 of the block center on x and z, starting at the
            // top face and rising at 0.04 to 0.08 per tick.
            level.addParticle(ParticleTypes.END_ROD,
                    pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.4,
                    pos.getY() + 1.0,
                    pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.4,
                    0, 0.04 + random.nextDouble() * 0.04, 0);
        }
        // Fires on roughly one call in three, from just below the top face, with a small random
        // spread.
        if (random.nextInt(3) == 0) {
            // Chispas eléctricas sobre el campo.
            level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    pos.getX() + 0.5, pos.getY() + 0.95, pos.getZ() + 0.5,
                    (random.nextDouble() - 0.5) * 0.3, random.nextDouble() * 0.2,
                    (random.nextDouble() - 0.5) * 0.3);
        }
    }
}
