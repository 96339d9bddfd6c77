/*
 * Cancels TACZ gunshots by players standing in the protected refuge and cancels explosions centred
 * in spawn. Both listeners run at highest priority, ahead of other listeners. Operators at level 2
 * in creative can still shoot, and a per-player timestamp map keeps the warning from flooding the
 * screen.
 */
package com.welvatec.core.zonas;

import com.tacz.guns.api.event.common.GunShootEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Las armas de fuego no se desactivan, se BLOQUEAN por coordenadas: dentro del Refugio
 * no se dispara y en el spawn no explota nada.
 *
 * Excepción: admins en creativo.
 */
public final class SpawnSinArmas {

    /**
     * Millis of the last "no shooting" warning shown to each player.
     */
    private static final Map<UUID, Long> AVISO = new HashMap<>();

    private SpawnSinArmas() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void alDisparar(GunShootEvent e) {
        if (!e.getLogicalSide().isServer() || !(e.getShooter() instanceof ServerPlayer p)) return;
        // Excepción: admins en creativo.
        if (p.hasPermissions(2) && p.isCreative()) return;
        if (!Zonas.enSpawn(p)) return;
        e.setCanceled(true);
        long ahora = System.currentTimeMillis();
        // El aviso se muestra como mucho una vez cada 3 s por jugador.
        if (ahora - AVISO.getOrDefault(p.getUUID(), 0L) > 3000) {
            AVISO.put(p.getUUID(), ahora);
            // The true flag shows the text on the action bar instead of in chat.
            p.displayClientMessage(Component.literal("En el Refugio no se dispara")
                .withStyle(ChatFormatting.RED), true);
        }
    }

    /** Ninguna explosión centrada en el spawn llega a producirse. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void alExplotar(ExplosionEvent.Start e) {
        // Only the centre's x and z are tested, so an explosion centred outside spawn is not
        // cancelled even if its blast reaches in.
        Vec3 c = e.getExplosion().center();
        if (e.getLevel().dimension() == net.minecraft.world.level.Level.OVERWORLD && Zonas.esSpawn(c.x, c.z)) e.setCanceled(true);
    }
}
