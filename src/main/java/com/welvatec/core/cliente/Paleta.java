/*
 * Recolors grass, foliage, water and sky or fog for callers. The three block-color methods share
 * mezclar with fixed factors. cielo works on doubles with a strength given by the caller, and it
 * is skipped when Luz reports a shader.
 */
package com.welvatec.core.cliente;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Retoque de color del pasto, las hojas, el agua y el cielo.
 *
 * <p>Cada color se acerca a su gris por luminancia, se tiñe por canal y se oscurece al final. El alfa
 * queda intacto. El cielo solo se retoca cuando no hay shader.</p>
 */
public final class Paleta {

    private Paleta() {}

    /** gris → tinte por canal → oscurecer. */
    private static int mezclar(int c, float gris, float tr, float tg, float tb, float oscuro) {
        float r = ((c >> 16) & 0xFF) / 255f;
        float g = ((c >> 8) & 0xFF) / 255f;
        float b = (c & 0xFF) / 255f;
        // Rec. 601 weights that sum to 1, so a gray input keeps its value before tinting.
        float l = 0.299f * r + 0.587f * g + 0.114f * b; // luminancia
        r = Mth.lerp(gris, r, l) * tr * oscuro;
        g = Mth.lerp(gris, g, l) * tg * oscuro;
        b = Mth.lerp(gris, b, l) * tb * oscuro;
        // Truncating and then clamping keeps each channel in 0 to 255. For example, white through
        // pasto gives 251, 230 and 189.
        return (c & 0xFF000000) | (Mth.clamp((int) (r * 255), 0, 255) << 16)
                | (Mth.clamp((int) (g * 255), 0, 255) << 8) | Mth.clamp((int) (b * 255), 0, 255);
    }

    /** Verde del PASTO: medio desaturado, tono cálido y un poco más oscuro. */
    public static int pasto(int c) {
        return mezclar(c, 0.45f, 1.06f, 0.97f, 0.80f, 0.93f);
    }

    /** Verde de las HOJAS: el mismo trato, algo más suave que el pasto. */
    public static int hojas(int c) {
        return mezclar(c, 0.38f, 1.03f, 0.96f, 0.82f, 0.92f);
    }

    /** Agua: desaturada a la mitad, con menos azul y más oscura. */
    public static int agua(int c) {
        return mezclar(c, 0.50f, 0.92f, 1.00f, 0.84f, 0.85f);
    }

    /** Cielo/neblina: mezcla hacia su gris con un tono cálido, según {@code fuerza}. Con shader no se toca. */
    public static Vec3 cielo(Vec3 c, float fuerza) {
        if (Luz.conShader()) return c;
        // A fuerza of 0 returns the color unchanged, and 1 replaces it with the tinted gray.
        double l = c.x * 0.299 + c.y * 0.587 + c.z * 0.114;
        return new Vec3(
                Mth.lerp(fuerza, c.x, l * 1.06),   // rojo un poco más alto, azul más bajo
                Mth.lerp(fuerza, c.y, l * 0.98),
                Mth.lerp(fuerza, c.z, l * 0.86));
    }
}
