/*
 * Fans one activity report out to every progress-tracking subsystem in a fixed order, ignoring
 * empty or negative amounts.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.clanes.NivelesClan;

import net.minecraft.server.level.ServerPlayer;

/** Un solo sitio para contar la actividad del jugador: se llama a Progreso.sumar cuando pasa algo y
 *  alimenta a la vez la misión de apertura (Apertura), el pase de temporada (Pase), el desafío
 *  semanal (Semanales), la crónica (Cronica), el finde (Finde) y los niveles de clan (NivelesClan).
 *  Cada subsistema va en su propio try/catch: si uno reventara, los demás siguen contando. */
public final class Progreso {
    private Progreso() {}

    public static void sumar(ServerPlayer p, String metrica, int cantidad) {
        // A null player or a zero or negative amount is dropped before any subsystem sees it.
        if (p == null || cantidad <= 0) return;
        try { Apertura.contador(p, metrica, cantidad); } catch (Exception e) { log(e); }
        try { Pase.sumar(p, metrica, cantidad); } catch (Exception e) { log(e); }
        try { Semanales.sumar(p, metrica, cantidad); } catch (Exception e) { log(e); }
        try { Cronica.sumar(p, metrica, cantidad); } catch (Exception e) { log(e); }
        try { Finde.sumar(p, metrica, cantidad); } catch (Exception e) { log(e); }
        try { NivelesClan.sumar(p, metrica, cantidad); } catch (Exception e) { log(e); }
    }

    private static void log(Exception e) {
        // Only the exception's toString is logged, without a stack trace, and the remaining
        // subsystems still run.
        WelvaTecCore.LOG.warn("[Progreso] {}", e.toString());
    }
}
