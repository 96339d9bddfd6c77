/*
 * Defines a placeable block, a little shorter than a full cube, that carries a PuestoBE block
 * entity holding an owner and a deposit container. When a server player places it, that player is
 * recorded as owner. A right-click on the server checks ownership or operator level 2, lets an
 * ownerless block be claimed by the clicker, and then hands off to PuestoPantalla.abrir to send
 * the panel. When the block is replaced by a different block, the deposit's items are dropped into
 * the world before the block entity is removed.
 */
package com.welvatec.core.campamento;

import com.welvatec.core.util.Msg;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * ⚑ Puesto de mando: bloque de un jugador con depósito propio que abre el panel
 * de sus contratados.
 */
public class PuestoBloque extends BaseEntityBlock {

    /**
     * Codec built from the single Properties constructor; codec() returns it so this block type
     * can be serialized.
     */
    public static final MapCodec<PuestoBloque> CODEC = simpleCodec(PuestoBloque::new);
    // Más bajo que un bloque entero.
    private static final VoxelShape FORMA = Block.box(0, 0, 0, 16, 14, 16);

    public PuestoBloque(BlockBehaviour.Properties p) { super(p); }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }
    /**
     * BaseEntityBlock defaults to an invisible render shape, so MODEL is needed for the block's
     * model to be drawn.
     */
    @Override protected RenderShape getRenderShape(BlockState s) { return RenderShape.MODEL; }
    /**
     * The collision shape defaults to this shape too, so entities stand on it at 14/16 of a block
     * high rather than on a full cube.
     */
    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return FORMA; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PuestoBE(pos, state);
    }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server assigns the owner, and only to a player placer; any other placer leaves
        // the block ownerless until someone opens it.
        if (!level.isClientSide && placer instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof PuestoBE be) {
            be.ponerDueno(sp);
            sp.displayClientMessage(Msg.ok("⚑ Puesto de mando listo. Clic derecho para contratar soldados y ver a tu gente."), false);
        }
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof PuestoBE be) {
            // A non-owner below permission level 2 gets an action-bar message (the true flag) and
            // CONSUME, so the interaction ends without opening anything.
            if (!be.esDueno(sp) && !sp.hasPermissions(2)) {
                sp.displayClientMessage(Msg.error("Este Puesto de mando es de " + be.duenoNombre + "."), true);
                return InteractionResult.CONSUME;
            }
            // Only a player who passed the check above reaches this line, so whoever opens an
            // ownerless block claims it.
            if (be.dueno == null) be.ponerDueno(sp); // sin dueño: se lo queda quien lo abre
            PuestoPantalla.abrir(sp, be, null);
        }
        // Returns SUCCESS on the client and CONSUME on the server, including when the panel was
        // not opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Drops the items only when the block type actually changes; a state change within this
        // same block keeps the deposit.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof PuestoBE be) {
            Containers.dropContents(level, pos, be.deposito); // el depósito no se pierde
        }
        // super.onRemove comes after the drop because it removes the block entity whose deposit is
        // read above.
        super.onRemove(state, level, pos, newState, moved);
    }

}
