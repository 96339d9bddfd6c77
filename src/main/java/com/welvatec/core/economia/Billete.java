/*
 * Cash item with a fixed face value per note, set at construction and shown in its tooltip along
 * with the worth of the whole stack.
 */
package com.welvatec.core.economia;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class Billete extends Item {

    public final int valor;

    public Billete(int valor, Properties p) {
        super(p);
        this.valor = valor;
    }

    @Override
    public void appendHoverText(ItemStack s, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.literal("Efectivo · $" + valor).withStyle(ChatFormatting.GREEN));
        if (s.getCount() > 1) {
            // The cast to long happens before the multiplication, so a value of 100 in a stack of
            // 64 gives 6400 with no chance of int overflow.
            tip.add(Component.literal("Esta pila: " + Economia.formato((long) valor * s.getCount())).withStyle(ChatFormatting.GRAY));
        }
        tip.add(Component.literal("Deposítalo en un cajero para no perderlo").withStyle(ChatFormatting.DARK_GRAY));
    }
}
