/*
 * Blueprint item that stores a chosen piece index in the stack's custom data, and either cycles
 * that index or builds the piece. Sneaking with right click, in the air or on a block, advances
 * the index on the server and reports it in the action bar. A plain right click in the air opens
 * the menu on the client. A plain click on a block asks Piezas.encajar for an origin and facing
 * and passes them to Obra.colocar.
 */
package com.welvatec.core.construccion;

import com.welvatec.core.red.Red;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** El Plano: coloca la pieza elegida, guardada en los datos del ítem. */
public class PlanoItem extends Item {

    public PlanoItem(Properties props) {
        super(props);
    }

    /**
     * Reads the stored piece index; a stack with no custom data, or with no "pieza" key, reads as
     * 0, the first catalog entry.
     */
    public static int tipo(ItemStack s) {
        CustomData cd = s.get(DataComponents.CUSTOM_DATA);
        return cd == null ? 0 : cd.copyTag().getInt("pieza");
    }

    /**
     * Edits a copy of the tag and sets it as a new component, so other custom data keys are kept.
     * The index wraps with floorMod over the catalog size: with 5 types, a value of 5 stores 0 and
     * -1 stores 4.
     */
    public static void fijarTipo(ItemStack s, int t) {
        CompoundTag tag = s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt("pieza", Math.floorMod(t, Piezas.TIPOS.size()));
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** Agacharse + clic derecho: elige la siguiente pieza del catálogo. */
    private static void cambiar(Player p, ItemStack s, Level l) {
        // Cycling is the current index plus one; fijarTipo wraps the value past the last type back
        // to 0.
        int t = tipo(s) + 1;
        fijarTipo(s, t);
        // With null as the player, the sound goes to everyone nearby, including the user.
        l.playSound(null, p.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8f, 1.2f);
        // The true flag shows the text in the action bar instead of chat.
        p.displayClientMessage(Component.literal("Plano: " + Piezas.tipo(t).nombre() + "  ")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal("(" + Piezas.tipo(t).bloques().size() + " palos)")
                        .withStyle(ChatFormatting.GRAY)), true);
    }

    /** Clic derecho al aire: abre el menú del plano; agachado, cambia de pieza. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level l, Player p, InteractionHand hand) {
        ItemStack s = p.getItemInHand(hand);
        // The sneak branch runs only on the server, where the stack change counts; the menu opens
        // only on the client, through the Red.abrirMenuPlano hook.
        if (p.isShiftKeyDown()) {
            if (!l.isClientSide) cambiar(p, s, l);
        } else if (l.isClientSide) {
            Red.abrirMenuPlano.run();
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return InteractionResultHolder.sidedSuccess(s, l.isClientSide);
    }

    /**
     * Placement on a block runs only on the server; the client answers SUCCESS at once, and a
     * click with no player is passed on.
     */
    @Override
    public InteractionResult useOn(UseOnContext c) {
        Player p = c.getPlayer();
        if (p == null) return InteractionResult.PASS;
        if (c.getLevel().isClientSide) return InteractionResult.SUCCESS;
        if (p.isShiftKeyDown()) { // agachado sobre un bloque: cambiar de pieza
            cambiar(p, c.getItemInHand(), c.getLevel());
            return InteractionResult.CONSUME;
        }

        // The piece type, the clicked block, face and hit point, and the player's facing and eye
        // position all go to Piezas.encajar. Its result supplies the origin and facing for
        // Obra.colocar; the cast relies on this point being reached only server-side.
        int t = tipo(c.getItemInHand());
        Piezas.Lugar lu = Piezas.encajar(c.getLevel(), t, c.getClickedPos(),
                c.getClickedFace(), c.getClickLocation(), p.getDirection(), p.getEyePosition());
        Obra.colocar((ServerPlayer) p, t, lu.origen(), lu.f());
        return InteractionResult.CONSUME;
    }

    /**
     * Tooltip shows the current piece name, then fixed usage hints.
     */
    @Override
    public void appendHoverText(ItemStack s, TooltipContext ctx, List<Component> lore, TooltipFlag flag) {
        lore.add(Component.literal("Pieza: " + Piezas.tipo(tipo(s)).nombre()).withStyle(ChatFormatting.GREEN));
        lore.add(Component.literal("Clic derecho: colocar (de paja, cuesta palos)").withStyle(ChatFormatting.GRAY));
        lore.add(Component.literal("Clic derecho al aire: elegir pieza (menú)").withStyle(ChatFormatting.GRAY));
        lore.add(Component.literal("Se encaja sola al apuntar a otra pieza").withStyle(ChatFormatting.DARK_GRAY));
        lore.add(Component.literal("Mejórala con el Martillo").withStyle(ChatFormatting.DARK_GRAY));
    }
}
