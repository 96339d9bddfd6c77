/*
 * Read-only coordinate queries for other mods, with no state of its own. Each method delegates to
 * Zonas, LunaRoja, Suelo or Focos and adjusts the answer where needed. While the Luna Roja is
 * active, danger and risk level are raised everywhere outside spawn.
 */
package com.welvatec.core.zonas;

import com.welvatec.core.contenido.LunaRoja;
import com.welvatec.core.util.Suelo;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * API para otros mods: les dice DÓNDE es peligroso para que apliquen su propia lógica.
 * WelvaTecCore sigue siendo el que define las zonas.
 */
public final class ZonasAPI {

    private ZonasAPI() {}

    /**
     * ¿Es peligroso? Durante la Luna Roja todo lo que no es spawn lo es; si no, las zonas
     * de peligro y todo lo que queda fuera del área trazada.
     */
    public static boolean esPeligro(double x, double z) {
        // During the Luna Roja every column outside spawn counts as danger.
        if (LunaRoja.activa() && !Zonas.esSpawn(x, z)) return true;
        if (Zonas.esPeligro(x, z)) return true;
        // Fuera de estos límites no hay zonas trazadas: cuenta como PELIGRO.
        return x < -1539 || x > 59 || z < -256 || z > 1273;
    }

    /** ¿Es el spawn protegido? */
    public static boolean esSpawn(double x, double z) {
        return Zonas.esSpawn(x, z);
    }

    /** ¿Está en una zona de tipo "ciudad"? */
    public static boolean esCiudad(double x, double z) {
        Zonas.Zona zo = Zonas.en(x, z);
        return zo != null && zo.tipo().equals("ciudad");
    }

    /** ¿Es un laboratorio? */
    public static boolean esLaboratorio(double x, double z) {
        return Zonas.esLaboratorio(x, z);
    }

    /** Nivel de riesgo 0–3 en esa columna; la Luna Roja lo sube uno fuera del spawn. */
    public static int nivel(double x, double z) {
        int n = Zonas.nivel(x, z);
        // Adds one level during the Luna Roja outside spawn, capped at 3: 1 becomes 2 and 3 stays
        // 3.
        return LunaRoja.activa() && !Zonas.esSpawn(x, z)
            ? Math.min(3, n + 1) : n;
    }

    /**
     * Y de suelo más cercana en el Overworld (radio 4). Devuelve -99999 si no hay servidor
     * o no hay suelo cerca.
     */
    public static int sueloCerca(double x, double y, double z) {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) return -99999;
        int r = Suelo.cerca(s.overworld(),
            (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z), 4);
        // Turns Suelo's Integer.MIN_VALUE "no ground" result into -99999, the same value used when
        // there is no server.
        return r == Integer.MIN_VALUE ? -99999 : r;
    }

    /**
     * Un tipo de zombi al azar según el nivel de la zona y si es laboratorio, para que
     * todos los mods elijan de la misma lista.
     */
    public static String zombiAzar(double x, double z) {
        // Uses the raw Zonas.nivel, so the Luna Roja bump from nivel() does not affect which
        // zombie type is chosen.
        return Focos.tipoAzar(Zonas.nivel(x, z), Zonas.esLaboratorio(x, z));
    }
}
