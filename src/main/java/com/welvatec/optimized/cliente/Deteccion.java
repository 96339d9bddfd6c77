/*
 * Rates the PC without a benchmark. It gathers the GPU name and vendor from the current OpenGL
 * context, and video memory when a vendor extension allows it. It also reads total system RAM, the
 * JVM heap limit and the core count, then elegir maps all of these to a Perfil and a readable
 * reason. Each probe is wrapped on its own, so a failure leaves its field at the unknown default
 * and detection still finishes. Unknown memory values never trigger a threshold, because every
 * check first requires them to be positive.
 */
package com.welvatec.optimized.cliente;

/**
 * Estima la calidad de la PC sin benchmark: tarjeta y VRAM por OpenGL (lwjgl), memoria RAM y
 * núcleos por el runtime de Java, y una heurística con esos datos.
 */
public final class Deteccion {

    public String tarjeta = "?";
    public String fabricante = "?";
    /**
     * -1 means unknown. elegir tests vramMb > 0 before every VRAM comparison.
     */
    public int vramMb = -1;
    public long ramSistemaMb = -1;
    public long ramJuegoMb;
    public int nucleos;
    public boolean integrada;

    /**
     * Overwritten by elegir, whose four branches always assign a profile.
     */
    public Perfil perfil = Perfil.MEDIO;
    public String motivo = "";

    public static Deteccion detectar() {
        Deteccion d = new Deteccion();

        // 1) GPU y memoria de video por OpenGL. Requiere un contexto GL activo, por eso se llama
        //    desde el primer tick y no al cargar el mod.
        try {
            // Both strings feed elegir's keyword matching. A null from the driver becomes "?", so
            // the lowercasing in elegir cannot fail.
            d.tarjeta = limpio(org.lwjgl.opengl.GL11.glGetString(org.lwjgl.opengl.GL11.GL_RENDERER));
            d.fabricante = limpio(org.lwjgl.opengl.GL11.glGetString(org.lwjgl.opengl.GL11.GL_VENDOR));

            org.lwjgl.opengl.GLCapabilities caps = org.lwjgl.opengl.GL.getCapabilities();
            if (caps.GL_NVX_gpu_memory_info) {
                // NVIDIA: memoria de video total disponible, en KB.
                d.vramMb = org.lwjgl.opengl.GL11.glGetInteger(0x9048) / 1024;
            } else if (caps.GL_ATI_meminfo) {
                // AMD: memoria libre del area TEXTURE.
                int[] v = new int[4];
                org.lwjgl.opengl.GL11.glGetIntegerv(0x87FC, v);
                d.vramMb = v[0] / 1024;
            }
            // (Sin estas extensiones la VRAM se deja en -1 y decide la heurística.)
            org.lwjgl.opengl.GL11.glGetError(); // limpia errores de GL11 por consultas no soportadas
        } catch (Throwable t) {
            // Any GL failure skips the remaining GL queries. This text starts motivo, which elegir
            // extends rather than replaces.
            d.motivo = "sin datos de OpenGL; ";
        }

        // 2) RAM del equipo (API com.sun.management; en otras JVM queda en "?" sin problema).
        try {
            java.lang.management.OperatingSystemMXBean os =
                    java.lang.management.ManagementFactory.getOperatingSystemMXBean();
            // Pattern match on the JDK-specific interface. On a JVM without it, ramSistemaMb stays
            // -1.
            if (os instanceof com.sun.management.OperatingSystemMXBean sun) {
                d.ramSistemaMb = sun.getTotalMemorySize() / (1024 * 1024);
            }
        } catch (Throwable ignorado) {
            // sin dato de RAM queda en -1
        }

        // Only shown in resumen. The heap limit plays no part in choosing the profile.
        d.ramJuegoMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        d.nucleos = Runtime.getRuntime().availableProcessors();

        d.elegir();
        return d;
    }

    private void elegir() {
        // Locale.ROOT keeps lowercasing the same whatever language the system uses.
        String r = tarjeta.toLowerCase(java.util.Locale.ROOT);
        String v = fabricante.toLowerCase(java.util.Locale.ROOT);

        boolean intel = v.contains("intel") || r.contains("intel");
        boolean arc = r.contains("arc");
        // Intel HD antiguas (no UHD) o renderizado por software.
        boolean muyDebil = (intel && r.matches(".*\\bhd graphics.*") && !r.contains("uhd"))
                || r.contains("llvmpipe") || r.contains("softpipe")
                || r.contains("basic render") || r.contains("gdi generic");
        // Intel counts as integrated except Arc. AMD APU renderer names and mobile or Apple GPU
        // names are matched by pattern, and anything very weak is also integrated.
        integrada = (intel && !arc) || muyDebil
                || r.matches(".*radeon\\(tm\\) graphics.*")
                || r.matches(".*radeon graphics.*")
                || r.matches(".*vega \\d+ graphics.*")
                || r.matches(".*radeon r[2-7] graphics.*")
                || r.contains("mali") || r.contains("adreno") || r.contains("apple m");

        StringBuilder m = new StringBuilder(motivo);

        // The checks run from weakest to strongest, and the first match wins. Example: 16000 MB
        // RAM, 4 cores and 6000 MB VRAM on a dedicated card meet no BAJO condition, but nucleos <=
        // 4 gives MEDIO with the reason "4 núcleos o menos".
        if (muyDebil || (ramSistemaMb > 0 && ramSistemaMb < 6000)
                || nucleos <= 2 || (vramMb > 0 && vramMb < 1500)) {
            perfil = Perfil.BAJO;
            if (muyDebil) m.append("gráfica integrada antigua; ");
            if (ramSistemaMb > 0 && ramSistemaMb < 6000) m.append("poca RAM; ");
            if (nucleos <= 2) m.append("2 núcleos o menos; ");
            if (vramMb > 0 && vramMb < 1500) m.append("menos de 1.5 GB de VRAM; ");
        } else if (integrada || (vramMb > 0 && vramMb < 3500) || nucleos <= 4
                || (ramSistemaMb > 0 && ramSistemaMb < 10000)) {
            perfil = Perfil.MEDIO;
            if (integrada) m.append("gráfica integrada; ");
            if (vramMb > 0 && vramMb < 3500) m.append("menos de 3.5 GB de VRAM; ");
            if (nucleos <= 4) m.append("4 núcleos o menos; ");
            if (ramSistemaMb > 0 && ramSistemaMb < 10000) m.append("menos de 10 GB de RAM; ");
        } else if (vramMb >= 7500 && nucleos >= 8 && ramSistemaMb >= 15000) {
            perfil = Perfil.ULTRA;
            m.append("gráfica dedicada de 8 GB o más, 8+ núcleos y 16 GB de RAM; ");
        } else {
            perfil = Perfil.ALTO;
            m.append("gráfica dedicada; ");
        }
        // Removes only the trailing separator, leaving the inner "; " between reasons.
        motivo = m.toString().replaceAll("; $", "");
    }

    /** Resumen corto para el chat y el diagnóstico. */
    public String resumen() {
        // Integer division truncates. For example, 15900 MB of system RAM shows as 15 GB, and a
        // 4096 MB heap as 4 GB.
        return tarjeta
                + " · VRAM " + (vramMb > 0 ? vramMb + " MB" : "?")
                + " · RAM " + (ramSistemaMb > 0 ? (ramSistemaMb / 1024) + " GB" : "?")
                + " (juego " + (ramJuegoMb / 1024) + " GB) · " + nucleos + " núcleos";
    }

    private static String limpio(String s) {
        return s == null ? "?" : s.trim();
    }
}
