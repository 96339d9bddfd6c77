/*
 * Holds the active profile's caps as static fields, plus public counters that Cliente snapshots
 * and zeroes every 20 ticks. aplicar copies a Perfil's caps into these fields and stores distances
 * squared, so checks can compare them against squared distances without taking a square root. A
 * value of 0 always means no cap.
 */
package com.welvatec.optimized.cliente;

/**
 * Topes estáticos de rendimiento del perfil activo. Son volátiles porque se cambian desde el
 * hilo cliente.
 *
 * Los contadores se acumulan durante el segundo; Cliente los copia y los vuelve a 0 cada 20 ticks,
 * y los del segundo anterior se muestran en /cco.
 */
public final class Limites {

    /** 0 = sin tope. Máximo de partículas vivas. */
    public static volatile int maxParticulas;

    /** Distancias al cuadrado; 0 = sin tope (evita multiplicar cada vez). */
    public static volatile double distParticulasSq;
    public static volatile double distCriaturasSq;
    public static volatile double distObjetosSq;
    public static volatile double distMaquinasSq;

    /** FPS objetivo en segundo plano / minimizado. */
    public static volatile int fpsFondo = 30;
    public static volatile int fpsMinimizado = 5;

    // Contadores del segundo en curso; Cliente los lee y los pone a 0 una vez por segundo.
    public static int particulasDescartadas;
    public static int criaturasOcultas;
    public static int maquinasOcultas;

    private Limites() {}

    /**
     * The FPS targets come from Ajustes rather than from the profile, so switching profiles keeps
     * the player's /cco fps values.
     */
    public static void aplicar(Perfil p, int fpsFondo, int fpsMinimizado) {
        maxParticulas = p.maxParticulas;
        distParticulasSq = cuadrado(p.distParticulas);
        distCriaturasSq = cuadrado(p.distCriaturas);
        distObjetosSq = cuadrado(p.distObjetos);
        distMaquinasSq = cuadrado(p.distMaquinas);
        Limites.fpsFondo = fpsFondo;
        Limites.fpsMinimizado = fpsMinimizado;
    }

    private static double cuadrado(int d) {
        // Keeps 0 as no limit. The cast to double before multiplying avoids int overflow; for
        // example, 64 becomes 4096.0.
        return d <= 0 ? 0.0 : (double) d * d;
    }
}
