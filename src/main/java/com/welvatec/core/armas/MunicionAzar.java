/*
 * Intercepts item pickups and, for tacz:ammo only, rolls a success chance that rises with the
 * player's armero level. On success it shrinks the ground stack to a random share, or leaves it
 * whole on a rare perfect roll. On failure it leaves the stack untouched and returns false. Both
 * outcomes play a sound and send a coloured action-bar message through aviso.
 */
package com.welvatec.core.armas;

import com.welvatec.core.oficios.Oficios;

import java.util.Random;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * El "azar de la pólvora": al recoger {@code tacz:ammo}, con una probabilidad que crece con tu nivel
 * de oficio Armero, la tanda sale bien (te quedás con parte de las balas, o todas si es perfecta) o
 * sale MAL (la pólvora se arruina y la pierdes, con partículas de humo). Probabilidad y resultado se
 * avisan por action bar.
 */
public final class MunicionAzar {

    private MunicionAzar() {}

    private static final Random RND = new Random();

    /** Chance de que la tanda salga BIEN con este jugador = 50% + 7% por nivel de Armero (tope 90%). */
    public static double probabilidad(ServerPlayer p) {
        int n = Oficios.nivel(p, "armero");
        // Example: level 3 gives 0.5 + 0.21 = 0.71; from level 6 on the sum reaches 0.92 and is
        // capped at 0.9.
        return Math.min(0.9, 0.5 + 0.07 * n);
    }

    /** Procesá un pickup del mundo: si el jugador recoge {@code tacz:ammo}, tira el dado y recorta o pierde el stack. */
    public static boolean procesar(Player pl, Entity e) {
        // Creative players, client-side players and non-item entities pass through untouched with
        // true.
        if (!(pl instanceof ServerPlayer p) || p.isCreative() || !(e instanceof ItemEntity ie)) return true;
        ItemStack st = ie.getItem();
        // Solo la munición de tacz.
        String id = BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
        if (!id.equals("tacz:ammo")) return true;
        double prob = probabilidad(p);
        int pct = (int) Math.round(prob * 100);
        // With prob 0.71, any roll in [0.71, 1) fails, so about 29% of ammo pickups fail; this is
        // the only branch that returns false.
        if (RND.nextDouble() >= prob) {
            // SALE MAL: la pólvora se arruina, pierde la tanda.
            p.serverLevel().sendParticles(ParticleTypes.LARGE_SMOKE, p.getX(), p.getY() + 1.0, p.getZ(),
                    12, 0.3, 0.3, 0.3, 0.02);
            p.playNotifySound(SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.9f, 0.8f);
            aviso(p, "💥 La tanda salió mal: la pólvora se arruinó y perdiste los materiales (éxito " + pct + "%)", 0xFF7A6B);
            return false;
        }
        // 4% de probabilidad de tanda perfecta (se conservan todas las balas).
        int base = st.getCount();
        int nuevo;
        String txt;
        if (RND.nextInt(100) < 4) {
            nuevo = base;
            txt = "✨ ¡Tanda perfecta! " + nuevo + " balas";
        } else {
            // se conserva entre el 30% y el 55% de las balas (mínimo 1)
            nuevo = Math.max(1, (int) Math.round(base * (0.3 + RND.nextDouble() * 0.25)));
            txt = "🔩 Tanda lista: " + nuevo + " de " + base + " balas salieron bien";
        }
        st.setCount(nuevo);
        ie.setItem(st);
        p.playNotifySound(SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.5f, 1.6f);
        // The level is read again only to tag the message with Armero when it is above zero.
        aviso(p, txt
                + " (éxito " + pct + "%" + (Oficios.nivel(p, "armero") > 0 ? ", Armero" : "") + ")", 0xA8E6A3);
        return true;
    }

    private static void aviso(ServerPlayer p, String t, int color) {
        // Sent only to this player's connection, so nobody else sees it; color is read as a
        // 0xRRGGBB value.
        p.connection.send(new ClientboundSetActionBarTextPacket(
                Component.literal(t).withStyle(s -> s.withColor(color))));
    }
}
