/*
 * Tints a light colour vector from its sky and block light levels, blending a sky tone with a
 * warm, flickering fire tone in proportion to how much each source contributes. ajustar leaves the
 * colour unchanged when an Iris shaderpack is active or when the dimension forces a bright
 * lightmap. conShader detects Iris through reflection. Moon and toxic strengths from Ambiente
 * shift the sky tone before the two tones are mixed.
 */
package com.welvatec.core.cliente;

import java.lang.reflect.Method;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** El tono del cielo/luz (solo vanilla; con shaders queda intacto). */
public final class Luz {
    private Luz() {}

    /**
     * Reflection handles and the cached result of the Iris check, shared by all calls;
     * irisRevisado holds the time of the last real check.
     */
    private static Object irisApi;
    private static Method irisEnUso;
    private static boolean irisBuscado;
    private static long irisRevisado;
    private static boolean shader;

    /** ¿Hay un shaderpack de Iris en uso? (si sí, no toco los tonos). Se revisa como mucho una vez por segundo. */
    public static boolean conShader() {
        long ahora = System.currentTimeMillis();
        if (ahora - irisRevisado < 1000) return shader;
        irisRevisado = ahora;
        try {
            if (!irisBuscado) {
                // The lookup runs only once. If Iris is absent, Class.forName throws, irisApi
                // stays null, and every later check yields false.
                irisBuscado = true;
                Class<?> c = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = c.getMethod("getInstance").invoke(null);
                irisEnUso = c.getMethod("isShaderPackInUse");
            }
            shader = irisApi != null && (boolean) irisEnUso.invoke(irisApi);
        } catch (Throwable t) {
            shader = false;
        }
        return shader;
    }

    /** Parpadeo sutil de las llamas (suma de varias ondas). */
    private static float llama(ClientLevel nivel, float pt) {
        // Game time is reduced modulo 24000 before the partial tick is added, so the float keeps
        // enough precision for smooth waves.
        float t = nivel.getGameTime() % 24000L + pt;
        // The weights 0.5, 0.3 and 0.2 add up to 1, so the result stays within -1..1.
        return Mth.sin(t * 0.37f) * 0.5f + Mth.sin(t * 1.13f + 1.7f) * 0.3f + Mth.sin(t * 2.71f + 0.4f) * 0.2f;
    }

    /** Ajusta el color final. cielo = luz del cielo (0..15), bloque = luz artificial (0..15); oscuroCielo = factor de luz del cielo. */
    public static void ajustar(ClientLevel nivel, float pt, float oscuroCielo, int cielo, int bloque, Vector3f c) {
        if (nivel == null || conShader()) return;    // con shader no toco nada
        if (nivel.effects().forceBrightLightmap()) return; // dimensiones con lightmap forzado: intacto

        // Peso visible de cada fuente (cuadrático).
        float sc = cielo / 15f, bl = bloque / 15f;
        // Squaring makes dim light count for little: sky level 15 in full daylight weighs 1, level
        // 8 about 0.28.
        float pesoCielo = sc * sc * oscuroCielo;     // lo que el cielo aporta ahora mismo
        float pesoFuego = bl * bl;                   // luz de bloques
        float total = pesoCielo + pesoFuego;
        if (total < 0.0001f) return;                 // oscuridad total: no tengo color
        // wc and wf add up to 1; with sky 15, block 0 and oscuroCielo 1, wc is 1 and only the sky
        // tone applies.
        float wc = pesoCielo / total, wf = pesoFuego / total;

        // Cielo: de noche el tono es más frío.
        float noche = Mth.clamp((1f - oscuroCielo) / 0.8f, 0f, 1f);
        // noche reaches 1 once oscuroCielo falls to 0.2, which moves the sky tone from (0.97,
        // 1.00, 1.03) to the bluer (0.90, 0.97, 1.10).
        float cr = Mth.lerp(noche, 0.97f, 0.90f), cg = Mth.lerp(noche, 1.00f, 0.97f), cb = Mth.lerp(noche, 1.03f, 1.10f);

        // La luna y lo tóxico tiñen el tono del cielo.
        float luna = Ambiente.fuerzaLuna();
        if (luna > 0) {
            // The moon's reddish pull works at a quarter strength by day and at full strength at
            // night.
            float k = luna * (0.25f + 0.75f * noche);
            cr = Mth.lerp(k, cr, 1.10f); cg = Mth.lerp(k, cg, 0.62f); cb = Mth.lerp(k, cb, 0.58f);
        }
        float tox = Ambiente.fuerzaToxico();
        if (tox > 0) {
            cr = Mth.lerp(tox, cr, 1.04f); cg = Mth.lerp(tox, cg, 1.03f); cb = Mth.lerp(tox, cb, 0.80f);
        }

        // Fuego: tono cálido con parpadeo sutil.
        float fl = 1f + 0.045f * llama(nivel, pt) * bl;
        // The flicker is scaled by block light, so at level 15 the fire tone swings by at most 4.5
        // %.
        float fr = 1.04f * fl, fg = 0.97f * fl, fb = 0.86f * fl;

        // Mezcla ponderada por el peso de cada fuente.
        float mr = wc * cr + wf * fr, mg = wc * cg + wf * fg, mb = wc * cb + wf * fb;
        // Desaturación sutil proporcional al peso del cielo.
        float lum = c.x * 0.299f + c.y * 0.587f + c.z * 0.114f;
        // Up to 12 % desaturation toward Rec. 601 luma under pure sky light, and none under pure
        // block light.
        float des = 0.12f * wc;
        c.set(Mth.lerp(des, c.x, lum) * mr, Mth.lerp(des, c.y, lum) * mg, Mth.lerp(des, c.z, lum) * mb);
    }
}
