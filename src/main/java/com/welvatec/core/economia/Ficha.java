/*
 * A casino chip item. On right-click on the server, it moves the whole held stack into the chip
 * count kept by Secciones and empties the stack. It then confirms with a message showing the new
 * total and plays a sound. The client does no transfer and only returns the matching success
 * result. The tooltip adds two fixed lines.
 */
package com.welvatec.core.economia;

import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.util.Msg;

import java.util.List;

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

/** Ficha de casino: con clic derecho se guarda en la cuenta del jugador. */
public class Ficha extends Item {
    public Ficha(Properties p) {
        super(p);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack st = player.getItemInHand(hand);
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            // The whole stack is deposited at once: holding 12 chips credits 12 and empties the
            // hand.
            int n = st.getCount();
            Secciones.darFichas(sp, n);
            // The stack is shrunk by the amount already credited, so the item count and the chip
            // count stay equal.
            st.shrink(n);
            // Uses "ficha" when n is 1 and "fichas" otherwise; the total is read after the
            // deposit, so it includes the chips just added.
            sp.sendSystemMessage(Msg.ok("Guardaste " + n + " ficha" + (n == 1 ? "" : "s")
                    + " · ahora tienes " + Secciones.fichas(sp) + "."));
            sp.playNotifySound(SoundEvents.CHAIN_PLACE,
                    SoundSource.PLAYERS, 0.8f, 1.6f);
        }
        // Returns success on both sides, with the client flag passed along, so client and server
        // agree that the use worked.
        return InteractionResultHolder.sidedSuccess(st, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack st, TooltipContext ctx, List<Component> l, TooltipFlag f) {
        l.add(Component.literal("Clic derecho: guardarla en tu cuenta")
                .withStyle(s -> s.withColor(0x7F9A87)));
        l.add(Component.literal("Si mueres con ella encima, se cae")
                .withStyle(s -> s.withColor(0x7F9A87)));
    }
}
