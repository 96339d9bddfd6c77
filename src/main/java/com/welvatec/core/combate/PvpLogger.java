/*
 * Puts both players in combat for DURACION after real damage between them outside a duel, and
 * kills a tagged player who logs out while announcing it to everyone else. HASTA holds each tag's
 * expiry in wall-clock millis and CONTRA holds the name of the last opponent. The damage handler
 * writes both maps and death clears the tag. A tick handler runs once a second to show a countdown
 * and drop expired tags.
 */
package com.welvatec.core.combate;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.duelos.Duelos;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Anti pvp-logging: tras un golpe entre jugadores ambos quedan en combate 20 s.
 * Quien se desconecte mientras tanto muere al salir y se avisa a los demás.
 */
public final class PvpLogger {
    /** milisegundos de marca tras un golpe a jugador */
    static final long DURACION = 20_000;
    /** UUID -> hasta cuándo está marcado */
    private static final Map<UUID, Long> HASTA = new HashMap<>();
    /** contra quién peleó, para el anuncio */
    private static final Map<UUID, String> CONTRA = new HashMap<>();

    private PvpLogger() {}

    /**
     * True while the stored expiry is in the future; a player with no entry reads 0 and is not in
     * combat.
     */
    public static boolean enCombate(ServerPlayer p) {
        return HASTA.getOrDefault(p.getUUID(), 0L) > System.currentTimeMillis();
    }

    /**
     * Returns the player directly or as the owner of a projectile; anything else, including null,
     * gives null.
     */
    private static ServerPlayer atacante(net.minecraft.world.entity.Entity e) {
        if (e instanceof ServerPlayer sp) return sp;
        if (e instanceof net.minecraft.world.entity.projectile.Projectile pr && pr.getOwner() instanceof ServerPlayer sp) return sp;
        return null;
    }

    /** golpe entre jugadores ya aplicado: ambos quedan en combate */
    @SubscribeEvent
    public static void alDanar(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer victima)) return;
        if (e.getNewDamage() <= 0) return; // sin daño: sin combate
        ServerPlayer at = atacante(e.getSource().getEntity());
        // The causing entity is tried first, then the direct one.
        if (at == null) at = atacante(e.getSource().getDirectEntity());
        // Self-damage, and any creative-mode player on either side, never starts combat.
        if (at == null || at == victima || at.isCreative() || victima.isCreative()) return;
        // los duelos son combate consentido, no cuentan
        if (Duelos.enDuelo(victima) || Duelos.enDuelo(at)) return;

        long hasta = System.currentTimeMillis() + DURACION;
        // Both expiries are set to the same moment, so every new hit extends both tags, and the
        // warning goes only to a player not already tagged. Example: a hit at 50000 ms tags both
        // players until 70000.
        for (ServerPlayer p : new ServerPlayer[]{victima, at}) {
            if (!enCombate(p))
                p.sendSystemMessage(com.welvatec.core.util.Msg.error(
                        "Entraste en combate: si te desconectas en los pr\u00f3ximos 20 s, mueres."));
            HASTA.put(p.getUUID(), hasta);
        }
        // Overwritten on every hit and never cleared, so the announcement names the most recent
        // opponent.
        CONTRA.put(victima.getUUID(), at.getGameProfile().getName());
        CONTRA.put(at.getUUID(), victima.getGameProfile().getName());
    }

    @SubscribeEvent
    public static void alMorir(net.neoforged.neoforge.event.entity.living.LivingDeathEvent e) {
        // Clearing on death means a player who already died in the fight is not killed again on
        // logout.
        if (e.getEntity() instanceof ServerPlayer p) HASTA.remove(p.getUUID());
    }

    /** desconexión en combate = muerte */
    @SubscribeEvent
    public static void alSalir(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Players with permission level 2 or higher are exempt.
        if (!enCombate(p) || p.hasPermissions(2)) return; // los ops no mueren
        HASTA.remove(p.getUUID());
        // Falls back to a generic word when no opponent was recorded.
        String contra = CONTRA.getOrDefault(p.getUUID(), "alguien");
        WelvaTecCore.LOG.info("[PvP logger] {} se desconect\u00f3 en combate contra {}",
                p.getGameProfile().getName(), contra);
        p.kill();
        var msg = com.welvatec.core.util.Msg.error(p.getGameProfile().getName()
                + " se desconect\u00f3 en combate contra " + contra
                + " y muri\u00f3. Sus cosas quedaron en el suelo.");
        p.server.getPlayerList().getPlayers().forEach(otro -> {
            if (otro != p) otro.sendSystemMessage(msg);
        });
    }

    /** cuenta atrás en la barra de acciones mientras dure la marca */
    @SubscribeEvent
    public static void alTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        // Runs every 20 server ticks, and only while some tag exists.
        if (e.getServer().getTickCount() % 20 != 0 || HASTA.isEmpty()) return;
        long ahora = System.currentTimeMillis();
        HASTA.entrySet().removeIf(en -> {
            var p = e.getServer().getPlayerList().getPlayer(en.getKey());
            // Tags of offline players are kept until they expire and are then dropped.
            if (p == null) return en.getValue() < ahora;
            // Whole seconds, truncated: 19999 ms left shows 19 s. Under one second it reads 0,
            // which ends the tag and shows a notice.
            long s = (en.getValue() - ahora) / 1000;
            if (s <= 0) {
                p.displayClientMessage(net.minecraft.network.chat.Component.literal("Ya no est\u00e1s en combate")
                        .withStyle(st -> st.withColor(0x5CFF8A)), true);
                return true;
            }
            p.displayClientMessage(net.minecraft.network.chat.Component
                    .literal("\u2694 EN COMBATE \u00b7 " + s + " s \u00b7 no te desconectes")
                    .withStyle(st -> st.withColor(0xFF7A6B)), true);
            return false;
        });
    }
}
