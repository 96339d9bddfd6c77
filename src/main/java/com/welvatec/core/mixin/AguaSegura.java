/*
 * Mixin into FlowingFluid that keeps water out of any block whose block is a
 * SimpleWaterloggedBlock but whose state lacks the WATERLOGGED property. Both hooks run at the
 * start of their method and share the roto test. canHoldFluid is forced to answer false, and
 * spreadTo is cancelled before it runs. With require = 0, either hook may fail to apply and leave
 * that path as in vanilla.
 */
package com.welvatec.core.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * No deja retener ni esparcir agua en un bloque [SimpleWaterloggedBlock] cuyo estado no tiene la
 * propiedad [waterlogged].
 *
 * Dos puntos exactos, donde [FlowingFluid] se pregunta y se lleva al agua:
 * [FlowingFluid.canHoldFluid] — qué bloque retiene agua — y
 * [FlowingFluid.spreadTo] — hacia dónde se esparce agua nueva. Con el waterlogged roto los
 * dos se cortan.
 */
@Mixin(FlowingFluid.class)
public abstract class AguaSegura {

    /**
     * True only when both conditions hold, so plain blocks, and waterloggable blocks whose state
     * does carry the property, go on to vanilla unchanged.
     */
    private static boolean roto(BlockState s) {
        return s.getBlock() instanceof SimpleWaterloggedBlock
                && !s.hasProperty((Property<?>) BlockStateProperties.WATERLOGGED);
    }

    /** Un [SimpleWaterloggedBlock] al que se le rompió el waterlogged no retiene agua. */
    @Inject(method = "canHoldFluid", at = @At("HEAD"), cancellable = true, require = 0)
    private void welvatec$noRetener(BlockGetter l, BlockPos p, BlockState s, Fluid f,
                                 CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value on the cancellable callback ends canHoldFluid right away with
        // false; every other state falls through to vanilla.
        if (roto(s)) cir.setReturnValue(false);
    }

    /** Y al bloque roto no se esparce agua nueva. */
    @Inject(method = "spreadTo", at = @At("HEAD"), cancellable = true, require = 0)
    private void welvatec$noEsparcir(LevelAccessor l, BlockPos p, BlockState s, Direction d,
                                  FluidState f, CallbackInfo ci) {
        if (roto(s)) ci.cancel();
    }
}
