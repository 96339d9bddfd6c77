/*
 * Checks three core mixin hooks by calling their handler methods reflectively with hand-made
 * callback objects, as the hooked game methods would. Each mixin class is built as an empty
 * anonymous subclass, and metodo finds the handler by name. Every outcome is read from the
 * callback. Cancelled with false means the hook overrode the game, and not cancelled means the
 * game's own logic goes ahead.
 */
package com.welvatec.j;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import com.welvatec.Arranque;
import com.welvatec.core.economia.Registro;
import com.welvatec.core.mixin.AguaSegura;
import com.welvatec.core.mixin.ZombiSinSol;
import com.welvatec.core.mixin.skinlayers.CapasConArmadura;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** J19–J21: the core mixins' logic, run where the game's methods they hook would call it. */
class MixinsTest {

    static Method metodo(Class<?> c, String nombre) {
        // Returns the first declared method with that name and ignores overloads, so each handler
        // looked up must have a unique name in its mixin. If no method matches, it throws with the
        // name as the message.
        for (Method m : c.getDeclaredMethods()) if (m.getName().equals(nombre)) { m.setAccessible(true); return m; }
        throw new IllegalArgumentException(nombre);
    }

    @Test
    void j19_zombisNoArden() throws Exception {
        // The second argument makes the callback cancellable; without it the hook could not
        // cancel, and the assertions below would fail.
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("isSunSensitive", true);
        metodo(ZombiSinSol.class, "welvatec$sinSol").invoke(new ZombiSinSol() {}, cir);
        assertTrue(cir.isCancelled());
        // Cancelled with a false return value means zombies are reported as not sensitive to the
        // sun.
        assertFalse(cir.getReturnValue());
    }

    /** A waterloggable block whose states lack the property (as a broken modded block). */
    static class SinPropiedad extends Block implements SimpleWaterloggedBlock {
        SinPropiedad() { super(BlockBehaviour.Properties.of()); }
    }

    @Test
    void j20_aguaNoEntraEnBloquesSinWaterlogged() throws Exception {
        AguaSegura a = new AguaSegura() {};
        Method retener = metodo(AguaSegura.class, "welvatec$noRetener");
        Method esparcir = metodo(AguaSegura.class, "welvatec$noEsparcir");
        BlockState roto = new SinPropiedad().defaultBlockState(), piedra = Blocks.STONE.defaultBlockState();
        CallbackInfoReturnable<Boolean> r1 = new CallbackInfoReturnable<>("canHoldFluid", true);
        // Only the block state is real and the other arguments are null, so the hook must decide
        // from the state alone. For the block that lacks the property it cancels with false, while
        // stone is left to the game.
        retener.invoke(a, null, null, roto, null, r1);
        assertTrue(r1.isCancelled() && !r1.getReturnValue());
        CallbackInfoReturnable<Boolean> r2 = new CallbackInfoReturnable<>("canHoldFluid", true);
        retener.invoke(a, null, null, piedra, null, r2);
        assertFalse(r2.isCancelled());
        CallbackInfo e1 = new CallbackInfo("spreadTo", true), e2 = new CallbackInfo("spreadTo", true);
        // The spread hook follows the same rule as the hold hook: it cancels for the broken block
        // and leaves stone alone.
        esparcir.invoke(a, null, null, roto, null, null, e1);
        esparcir.invoke(a, null, null, piedra, null, null, e2);
        assertTrue(e1.isCancelled());
        assertFalse(e2.isCancelled());
    }

    @Test
    void j21_capas3dOcultasBajoArmaduraDeMods() throws Exception {
        Arranque.jugador("J_Capas", false);
        var yo = Minecraft.getInstance().player;
        Method m = metodo(CapasConArmadura.class, "welvatec$sinCapasConArmadura");
        CapasConArmadura c = new CapasConArmadura() {};
        yo.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        CallbackInfo vanilla = new CallbackInfo("render", true);
        // All render arguments except the player and the callback are null or zero. A vanilla iron
        // helmet alone must leave the call uncancelled.
        m.invoke(c, null, null, 0, yo, 0f, 0f, 0f, 0f, 0f, 0f, vanilla);
        assertFalse(vanilla.isCancelled());
        // The iron helmet stays on, so what turns the result into a cancel is only the mod chest
        // item from Registro.
        yo.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Registro.ASISTENTE.get()));
        CallbackInfo mod = new CallbackInfo("render", true);
        m.invoke(c, null, null, 0, yo, 0f, 0f, 0f, 0f, 0f, 0f, mod);
        assertTrue(mod.isCancelled());
        // Both slots are emptied so the shared client player is left with no armour.
        yo.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        yo.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }
}
