/*
 * Mixin into the Skin Layers custom layer renderer, applied by name, that cancels its render call
 * at the start when the player wears any head, chest, legs or feet item registered outside the
 * "minecraft" namespace. The skin layer is then not drawn over modded armor.
 */
package com.welvatec.core.mixin.skinlayers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skin Layers: la capa personalizada no se dibuja si en cabeza, pecho, piernas o pies hay
 * equipado algún ítem fuera del namespace "minecraft".
 */
@Pseudo
@Mixin(targets = "dev.tr7zw.skinlayers.renderlayers.CustomLayerFeatureRenderer", remap = false)
public abstract class CapasConArmadura {

    /**
     * Only these four armor slots are checked; items in either hand never hide the layer.
     */
    private static final EquipmentSlot[] PIEZAS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/client/player/"
            + "AbstractClientPlayer;FFFFFF)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void welvatec$sinCapasConArmadura(PoseStack ps, MultiBufferSource buf, int luz,
                                           AbstractClientPlayer pl, float limbSwing,
                                           float limbSwingAmount, float partialTicks,
                                           float ageInTicks, float netHeadYaw, float headPitch,
                                           CallbackInfo ci) {
        for (EquipmentSlot s : PIEZAS) {
            ItemStack st = pl.getItemBySlot(s);
            // Empty slots are skipped. For example, an iron chestplate with namespace "minecraft"
            // passes, while a helmet keyed "othermod:helm" cancels.
            if (!st.isEmpty()
                    && !BuiltInRegistries.ITEM.getKey(st.getItem()).getNamespace().equals("minecraft")) {
                ci.cancel();
                // One foreign piece is enough, so the remaining slots are not checked.
                return;
            }
        }
    }
}
