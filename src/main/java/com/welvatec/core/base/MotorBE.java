/*
 * Supplies the GeckoLib animation for the engine block. A single controller picks one of two
 * looping animations from the ENCENDIDO property of the current block state. Because the block
 * state is read on every animation update, flipping the engine through MotorBloque.fijar switches
 * loops without this class keeping any state of its own. The instance cache is created per block
 * entity and handed back to GeckoLib on request.
 */
package com.welvatec.core.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Animación del motor: un bucle mientras está encendido y otro mientras
 * está apagado, según el estado del bloque.
 */
public class MotorBE extends BlockEntity implements GeoBlockEntity {

    private static final RawAnimation ENCENDIDO = RawAnimation.begin()
            .thenLoop("animation.motor.encendido");
    private static final RawAnimation APAGADO = RawAnimation.begin()
            .thenLoop("animation.motor.apagado");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public MotorBE(BlockPos pos, BlockState state) {
        super(Base.MOTOR_BE.get(), pos, state);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrador) {
        // The handler reads getBlockState() each time it runs, so a change to ENCENDIDO takes
        // effect on the next update. The 8 gives an 8-tick blend between the two loops.
        registrador.add(new AnimationController<>(this, "motor", 8, st -> st.setAndContinue(
                getBlockState().getValue(MotorBloque.ENCENDIDO)
                        ? ENCENDIDO : APAGADO)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
