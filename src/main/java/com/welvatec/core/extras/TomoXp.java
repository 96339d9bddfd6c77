/*
 * Item that stores a player's experience as an integer component on a one-item stack and returns
 * it later. Experience is handled as a single point total: xpDe reads it from level and progress,
 * and fijarXp rebuilds level and points from a total. use moves points between player and stack on
 * the server only. The stored and maximum components drive the bar, its color, the glint and the
 * tooltip. registrar must be given the event bus so the item and component types exist before
 * their suppliers are read.
 */
package com.welvatec.core.extras;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Tomo que guarda la xp del jugador.
 *
 * Clic derecho: devuelve al jugador toda la xp guardada.
 * Shift + clic derecho: guarda toda la xp del jugador que quepa en el tomo.
 */
public class TomoXp extends Item {

    public static final String NS = "xpbook";
    public static final int MAX_POR_DEFECTO = 1395;

    // xp total necesaria para llegar a un nivel, con los tramos de Minecraft.
    public static int xpParaNivel(int nivel) {
        // Gives the cumulative points needed to reach a level, with the int cast truncating any
        // fraction. For example, level 16 needs 256+96=352 and level 17 needs 722.5-688.5+360=394.
        if (nivel <= 16) return nivel * nivel + 6 * nivel;
        if (nivel <= 31) return (int) (2.5 * nivel * nivel - 40.5 * nivel + 360);
        return (int) (4.5 * nivel * nivel - 162.5 * nivel + 2220);
    }

    public static int xpDe(Player p) {
        // Adds the points inside the current level, which is the progress fraction times that
        // level's size, rounded to the nearest point.
        return xpParaNivel(p.experienceLevel)
                + Math.round(p.experienceProgress * p.getXpNeededForNextLevel());
    }

    // invierte xpParaNivel para fijar nivel y puntos a partir de la xp total.
    public static void fijarXp(ServerPlayer p, int total) {
        // Negative totals are clamped to zero, which gives level 0 with no points.
        total = Math.max(0, total);
        int nivel = 0;
        while (xpParaNivel(nivel + 1) <= total) nivel++;
        p.setExperienceLevels(nivel);
        p.setExperiencePoints(total - xpParaNivel(nivel));
        p.totalExperience = total;
    }

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(NS);
    public static final DeferredRegister.DataComponents COMPONENTES = DeferredRegister.createDataComponents(NS);

    /**
     * Holds the stored points, where a missing component counts as 0. It is persisted with the
     * item and synced to clients as a var-int.
     */
    public static final Supplier<DataComponentType<Integer>> GUARDADA = COMPONENTES.registerComponentType(
            "stored_xp", b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    /**
     * Holds the capacity of each stack, and maxima falls back to 1395 when it is missing.
     */
    public static final Supplier<DataComponentType<Integer>> MAXIMA = COMPONENTES.registerComponentType(
            "max_xp", b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    // Esta clase no lee estos cuatro: guardar/sacar usa toda la xp disponible/libre.
    public static final Supplier<DataComponentType<Double>> PORCENTAJE = COMPONENTES.registerComponentType(
            "retrieval_percentage", b -> b.persistent(Codec.DOUBLE).networkSynchronized(ByteBufCodecs.DOUBLE));
    public static final Supplier<DataComponentType<Boolean>> COMO_ORBES = COMPONENTES.registerComponentType(
            "retrieve_xp_orbs", b -> b.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));
    public static final Supplier<DataComponentType<Boolean>> HASTA_SIGUIENTE = COMPONENTES.registerComponentType(
            "retrieve_until_next_level", b -> b.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));
    public static final Supplier<DataComponentType<Boolean>> HASTA_ANTERIOR = COMPONENTES.registerComponentType(
            "store_until_previous_level", b -> b.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));

    public static final DeferredItem<TomoXp> TOMO = ITEMS.register("xp_tome",
            () -> new TomoXp(new Item.Properties().stacksTo(1)));

    public static void registrar(IEventBus bus) {
        ITEMS.register(bus);
        COMPONENTES.register(bus);
    }

    public TomoXp(Item.Properties p) {
        super(p);
    }

    public static int guardada(ItemStack s) {
        return s.getOrDefault(GUARDADA.get(), 0);
    }

    public static int maxima(ItemStack s) {
        return s.getOrDefault(MAXIMA.get(), MAX_POR_DEFECTO);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack s = player.getItemInHand(hand);
        // A count other than 1 passes, so nothing is moved.
        if (s.getCount() != 1) return InteractionResultHolder.pass(s);

        int guardada = guardada(s);

        if (player.isShiftKeyDown()) {
            // Shift stores the smaller of the free room and the player's points. For example,
            // capacity 1395 with 1000 stored and 600 held moves 395, which leaves the player 205.
            // No room or no experience fails.
            int cabe = maxima(s) - guardada;
            int tiene = xpDe(player);
            int mover = Math.min(cabe, tiene);
            if (mover <= 0) return InteractionResultHolder.fail(s);
            // Only the server changes experience and the stack, while the client just returns a
            // success result.
            if (!level.isClientSide && player instanceof ServerPlayer sp) {
                fijarXp(sp, tiene - mover);
                s.set(GUARDADA.get(), guardada + mover);
                level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                        SoundSource.PLAYERS, 0.1F, (level.random.nextFloat() - level.random.nextFloat()) * 0.35F + 0.9F);
            }
            return InteractionResultHolder.sidedSuccess(s, level.isClientSide);
        }

        // Without shift, all stored points come back at once, and an empty tome fails.
        if (guardada <= 0) return InteractionResultHolder.fail(s);
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            int nivelAntes = sp.experienceLevel;
            // Re-reads the player's total, adds everything stored, and lets fijarXp recompute
            // level and points before the stack is zeroed.
            fijarXp(sp, xpDe(sp) + guardada);
            s.set(GUARDADA.get(), 0);

            // The level-up sound is louder only when the level actually rose.
            float vol = sp.experienceLevel > nivelAntes ? 0.75F : 0.3F;
            level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, vol, 1.0F);
        }
        return InteractionResultHolder.sidedSuccess(s, level.isClientSide);
    }

    @Override
    public boolean isBarVisible(ItemStack s) {
        return guardada(s) > 0;
    }

    @Override
    public int getBarWidth(ItemStack s) {
        // Maps stored/max onto the 13-step bar, so 697 of 1395 gives 6.49, which rounds to 6. A
        // zero capacity is treated as 1 to avoid dividing by zero.
        return Math.round(13.0F * guardada(s) / Math.max(1, maxima(s)));
    }

    @Override
    public int getBarColor(ItemStack s) {
        // Hue is a third of the fill fraction, so the color runs from red when nearly empty to
        // green when full.
        return Mth.hsvToRgb(Math.max(0.0F, (float) guardada(s) / Math.max(1, maxima(s))) / 3.0F, 1.0F, 1.0F);
    }

    @Override
    public boolean isFoil(ItemStack s) {
        return guardada(s) > 0;
    }

    @Override
    public boolean isEnchantable(ItemStack s) {
        return false;
    }

    @Override
    public boolean isBookEnchantable(ItemStack s, ItemStack libro) {
        return false;
    }

    @Override
    public boolean isRepairable(ItemStack s) {
        return false;
    }

    @Override
    public boolean isValidRepairItem(ItemStack s, ItemStack r) {
        return false;
    }

    @Override
    public void appendHoverText(ItemStack s, Item.TooltipContext ctx, List<Component> tip,
                                TooltipFlag flag) {
        tip.add(Component.translatable(NS + ".tooltip.store.max").withStyle(ChatFormatting.GRAY));
        tip.add(Component.translatable(NS + ".tooltip.retrieve.max").withStyle(ChatFormatting.GRAY));
        // The stored amount and the capacity are passed as arguments to the translation key.
        tip.add(Component.translatable(NS + ".tooltip.stored_xp", guardada(s), maxima(s))
                .withStyle(ChatFormatting.GREEN));
    }
}
