/*
 * Wallet item that keeps a cash amount in a data component on its own stack, so the money travels
 * with the item rather than with the player. On the server, right-clicking sweeps every note from
 * the main inventory into that amount. Sneaking and right-clicking empties the amount back out as
 * cash through Economia. dinero and fijar are the only code here that reads or writes the
 * component.
 */
package com.welvatec.core.economia;

import com.welvatec.core.util.Msg;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Cartera portátil: click derecho guarda todos los billetes del inventario;
 *  agachado + click derecho saca todo. */
public class Billetera extends Item {

    public Billetera(Properties p) {
        super(p);
    }

    public static long dinero(ItemStack s) {
        Long v = s.get(Registro.DINERO.get());
        // A missing component reads as 0.
        return v == null ? 0 : v;
    }

    public static void fijar(ItemStack s, long v) {
        // Zero or negative amounts remove the component instead of storing it, so an empty wallet
        // carries no stored value at all.
        if (v <= 0) {
            s.remove(Registro.DINERO.get());
        } else {
            s.set(Registro.DINERO.get(), v);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level lvl, Player pl, InteractionHand mano) {
        ItemStack b = pl.getItemInHand(mano);
        // On the client nothing changes and it only reports success. All money movement happens on
        // the server.
        if (!(pl instanceof ServerPlayer p)) {
            return InteractionResultHolder.success(b);
        }

        if (p.isShiftKeyDown()) { // sacar todo
            long v = dinero(b);
            if (v <= 0) {
                p.sendSystemMessage(Msg.error("La billetera está vacía."));
                return InteractionResultHolder.fail(b);
            }
            // The wallet is emptied before the cash is handed out.
            fijar(b, 0);
            Economia.darEfectivo(p, v);
            p.sendSystemMessage(Msg.ok("Sacaste ").append(Msg.resaltado(Economia.formato(v)))
                    .append(Msg.gris(" en billetes.")));
        } else { // guardar todos los billetes del inventario
            long v = 0;
            // Only the main inventory list is scanned, so notes in the offhand or armor slots stay
            // where they are.
            for (int i = 0; i < p.getInventory().items.size(); i++) {
                ItemStack s = p.getInventory().items.get(i);
                // Items that are not notes count as 0. A note stack counts whatever Registro.valor
                // reports, and its slot is cleared only when that value is positive. For example,
                // stacks worth 50 and 20 empty both slots and add 70.
                long x = s.getItem() instanceof Billete ? Registro.valor(s) : 0;
                if (x > 0) {
                    v += x;
                    p.getInventory().items.set(i, ItemStack.EMPTY);
                }
            }
            if (v <= 0) {
                p.sendSystemMessage(Msg.error("No tienes billetes sueltos. Agáchate y haz clic derecho para sacar dinero."));
                return InteractionResultHolder.fail(b);
            }
            // The swept total is added to what the wallet already held, so 30 inside plus 70 swept
            // leaves 100.
            fijar(b, dinero(b) + v);
            p.sendSystemMessage(Msg.ok("Guardaste ").append(Msg.resaltado(Economia.formato(v)))
                    .append(Msg.gris(" · en la billetera: " + Economia.formato(dinero(b)))));
        }
        // The sound plays only on success, because both failure paths return earlier.
        lvl.playSound(null, p.blockPosition(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.7f, 1.3f);
        return InteractionResultHolder.success(b);
    }

    @Override
    public void appendHoverText(ItemStack s, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.literal("Dentro: " + Economia.formato(dinero(s))).withStyle(ChatFormatting.GREEN));
        tip.add(Component.literal("Clic derecho: guardar tus billetes").withStyle(ChatFormatting.GRAY));
        tip.add(Component.literal("Agachado + clic derecho: sacar todo").withStyle(ChatFormatting.GRAY));
        tip.add(Component.literal("Si mueres, se cae con todo").withStyle(ChatFormatting.DARK_GRAY));
    }
}
