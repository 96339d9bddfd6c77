/*
 * Holds one player's saved state and converts it to and from storage through a codec in which
 * every field is optional, so partial saves still load with empty defaults. The codec decodes into
 * the private constructor and encodes by reading the public fields back, so the order of the six
 * fields in group must match the lambda parameters and the constructor.
 */
package com.welvatec.core.datos;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Datos persistentes por jugador:
 *  - casas:       nombre → ubicación
 *  - volver:      ubicación guardada para volver
 *  - progreso:    contadores de progreso por clave
 *  - reclamadas:  claves ya cobradas
 *  - diaDiarias:  día registrado de las diarias
 *  - apodo:       apodo del jugador
 */
public class DatosJugador {

    /**
     * Missing keys decode as an empty map, an empty list, an empty Optional or 0. volver and apodo
     * are written only when they are non-null, because ofNullable turns null into an absent field.
     */
    public static final Codec<DatosJugador> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Ubicacion.CODEC).optionalFieldOf("casas", Map.of()).forGetter(d -> d.casas),
            Ubicacion.CODEC.optionalFieldOf("volver").forGetter(d -> Optional.ofNullable(d.volver)),
            Codec.STRING.optionalFieldOf("apodo").forGetter(d -> Optional.ofNullable(d.apodo)),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("progreso", Map.of()).forGetter(d -> d.progreso),
            Codec.STRING.listOf().optionalFieldOf("reclamadas", java.util.List.of()).forGetter(d -> new ArrayList<>(d.reclamadas)),
            Codec.LONG.optionalFieldOf("diaDiarias", 0L).forGetter(d -> d.diaDiarias)
    ).apply(i, (casas, volver, apodo, progreso, reclamadas, diaDiarias) ->
            new DatosJugador(casas, volver, apodo, progreso, reclamadas, diaDiarias)));

    public final Map<String, Ubicacion> casas;
    public Ubicacion volver;
    public String apodo;
    public final Map<String, Integer> progreso;
    /**
     * As a set, each claimed key is kept once, so duplicates in a saved list collapse on load.
     * Insertion order is kept when the set is written back as a list.
     */
    public final Set<String> reclamadas;
    public long diaDiarias;

    public DatosJugador() {
        this(Map.of(), Optional.empty(), Optional.empty(), Map.of(), java.util.List.of(), 0L);
    }

    private DatosJugador(Map<String, Ubicacion> casas, Optional<Ubicacion> volver, Optional<String> apodo,
                         Map<String, Integer> progreso, java.util.List<String> reclamadas, long diaDiarias) {
        // Every collection is copied into a mutable one because the defaults (Map.of, List.of) are
        // immutable and callers change these public fields directly.
        this.progreso = new HashMap<>(progreso);
        this.reclamadas = new LinkedHashSet<>(reclamadas);
        this.diaDiarias = diaDiarias;
        // LinkedHashMap keeps homes in the order they were added.
        this.casas = new LinkedHashMap<>(casas);
        // null stands for no return point and no nickname, which the codec getters turn back into
        // absent fields.
        this.volver = volver.orElse(null);
        this.apodo = apodo.orElse(null);
    }
}
