/*
 * Decides whether a weekend bonus is active, based on the day of the week in the America/Lima time
 * zone, and applies a 1.5× multiplier to payments. Players get the bonus text when they join, and
 * a tick check sends every online player the text and a title once per weekend day.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Titulos;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Fin de semana: sábado y domingo (hora de Lima) los pagos se multiplican.
 * Se avisa al entrar y una vez por día a todos los conectados.
 */

public final class FinDeSemana {
    private FinDeSemana() {}

    public static boolean activo() {
        // Evaluated on every call, so the bonus switches on and off at Lima midnight whatever the
        // server's own time zone is.
        DayOfWeek d = LocalDate.now(ZoneId.of("America/Lima")).getDayOfWeek();
        return d == DayOfWeek.SATURDAY || d == DayOfWeek.SUNDAY;
    }

    /** Multiplicador durante el fin de semana (×1.5). */
    public static double multiplicador() { return activo() ? 1.5 : 1.0; }

    /** Aplica el multiplicador a un pago. */
    public static long aplicar(long base) {
        // Rounds half up: a base of 25 on a weekend gives 37.5, which becomes 38.
        return Math.round(base * multiplicador());
    }

    private static Component texto() {
        return Msg.gris("🎉 ").append(Component.literal("¡Fin de semana en Club Z!").withStyle(s ->
                s.withColor(0xFFC267).withBold(true)))
                .append(Msg.gris(" Oficios pagan x1.5, cofres se rellenan cada 1,5 h, "
                        + "expediciones con doble ficha y el sábado sale la luna roja."));
    }

    @SubscribeEvent
    public static void alEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        if (activo() && e.getEntity() instanceof ServerPlayer p)
            p.sendSystemMessage(texto());
    }

    /**
     * The day of the year of the last announcement; -1 means none has been sent since the server
     * started.
     */
    private static int ultimoAviso = -1;

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Checked every 1200 ticks, so an announcement can arrive up to about a minute late.
        if (e.getServer().getTickCount() % 1200 != 0) return;   // cada minuto
        if (!activo()) return;
        // anuncia una sola vez por día
        int hoy = LocalDate.now(ZoneId.of("America/Lima")).getDayOfYear();
        // Saturday and Sunday have different day numbers, so each day is announced once, and once
        // more after a restart.
        if (hoy == ultimoAviso) return;
        ultimoAviso = hoy;
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            p.sendSystemMessage(texto());
            Titulos.enviar(p, "titulo", "empieza el", "🎉 FIN DE SEMANA",
                    "Oficios x1.5 · cofres cada 1,5 h", 0xFFC267, 4000);
        }
    }
}
