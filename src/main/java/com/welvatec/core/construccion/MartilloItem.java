/*
 * Hammer item that hands right-clicks on building pieces to Obra.martillo on the server, using
 * shift to choose demolish, and lists the upgrade path in its tooltip.
 */
package com.welvatec.core.construccion;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/** El martillo de obra: clic derecho en una pieza la mejora o repara, con shift la demuele (ver {@link Obra}). */
public class MartilloItem extends Item {
    public MartilloItem(Item.Properties p) { super(p); }

    @Override
    public InteractionResult useOn(UseOnContext c) {
        Player p = c.getPlayer();
        // A missing player, as in non-player use, or a block that is not a piece gives PASS, so
        // other handlers can act.
        if (p == null || !Construccion.esPieza(c.getLevel().getBlockState(c.getClickedPos())))
            return InteractionResult.PASS;
        // The client reports success without acting, and the server does the real work.
        if (c.getLevel().isClientSide) return InteractionResult.SUCCESS;
        // On the logical server the player is a ServerPlayer. Shift picks demolish.
        Obra.martillo((ServerPlayer) p, c.getClickedPos(), p.isShiftKeyDown());
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack s, Item.TooltipContext ctx, List<Component> l, TooltipFlag f) {
        l.add(Component.literal("Clic derecho en tu pieza: mejorar").withStyle(ChatFormatting.GRAY));
        l.add(Component.literal("  Paja \u2192 Madera (2 tablas/bloque) \u2192 Piedra (2 roca) \u2192 Metal (1 hierro) \u2192 Blindado (1 acero)")
                .withStyle(ChatFormatting.DARK_GRAY));
        l.add(Component.literal("Si est\u00e1 da\u00f1ada: repararla").withStyle(ChatFormatting.GRAY));
        l.add(Component.literal("Shift + clic derecho: demoler").withStyle(ChatFormatting.GRAY));
    }
}
