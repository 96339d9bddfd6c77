/*
 * Defines four hardware tiers. Each one pairs Minecraft video options, which aplicarVideo writes,
 * with performance caps, which Limites.aplicar copies. The constants are declared from weakest to
 * strongest. buscar resolves stored or typed names, and its null result is how callers recognise
 * auto or an invalid name.
 */
package com.welvatec.optimized.cliente;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.ParticleStatus;

/** Perfil = conjunto de ajustes de video + topes de rendimiento por gama de hardware. */
public enum Perfil {
    /**
     * Arguments follow the constructor order: display name, render and simulation distance,
     * particles, graphics, entity scaling, biome blend, clouds, shadows, mipmaps, then max
     * particles and the particle, creature, object and machine cut-off distances in blocks.
     */
    BAJO("Bajo", 6, 5, ParticleStatus.MINIMAL, GraphicsStatus.FAST, 0.50, 0, CloudStatus.OFF, false, 0,
            800, 20, 48, 20, 32),
    MEDIO("Medio", 8, 6, ParticleStatus.DECREASED, GraphicsStatus.FAST, 0.75, 1, CloudStatus.FAST, false, 2,
            2500, 32, 64, 32, 48),
    ALTO("Alto", 12, 8, ParticleStatus.ALL, GraphicsStatus.FANCY, 1.00, 2, CloudStatus.FAST, true, 4,
            6000, 48, 96, 48, 64),
    ULTRA("Ultra", 16, 10, ParticleStatus.ALL, GraphicsStatus.FANCY, 1.25, 3, CloudStatus.FANCY, true, 4,
            12000, 64, 160, 64, 0); // 0 = sin tope de distancia para las máquinas.

    /**
     * Display name shown in chat. Its lowercase form is also offered as a /cco perfil suggestion.
     */
    public final String nombre;
    public final int distanciaDibujo;
    public final int distanciaSimulacion;
    public final ParticleStatus particulas;
    public final GraphicsStatus graficos;
    public final double escalaEntidades;
    public final int mezclaBiomas;
    public final CloudStatus nubes;
    public final boolean sombras;
    public final int mipmaps;
    /** Tope de partículas vivas. */
    public final int maxParticulas;
    /** Distancias de recorte, en bloques. 0 = sin tope. */
    public final int distParticulas;
    public final int distCriaturas;
    public final int distObjetos;
    public final int distMaquinas;

    Perfil(String nombre, int dib, int sim, ParticleStatus part, GraphicsStatus graf, double escala,
            int mezcla, CloudStatus nubes, boolean sombras, int mip,
            int maxPart, int distPart, int distCriat, int distObj, int distMaq) {
        this.nombre = nombre;
        this.distanciaDibujo = dib;
        this.distanciaSimulacion = sim;
        this.particulas = part;
        this.graficos = graf;
        this.escalaEntidades = escala;
        this.mezclaBiomas = mezcla;
        this.nubes = nubes;
        this.sombras = sombras;
        this.mipmaps = mip;
        this.maxParticulas = maxPart;
        this.distParticulas = distPart;
        this.distCriaturas = distCriat;
        this.distObjetos = distObj;
        this.distMaquinas = distMaq;
    }

    /** Busca por el nombre del enum o por el nombre para mostrar, sin importar mayúsculas. */
    public static Perfil buscar(String s) {
        for (Perfil p : values()) {
            // Matches "ALTO", "alto" and "Alto" alike. A null or unknown input falls through to
            // null, because equalsIgnoreCase returns false for null.
            if (p.name().equalsIgnoreCase(s) || p.nombre.equalsIgnoreCase(s)) {
                return p;
            }
        }
        return null;
    }
}
