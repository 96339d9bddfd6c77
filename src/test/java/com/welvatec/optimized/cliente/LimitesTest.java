/*
 * Applies the Ultra profile and checks the stored values. Distances are squared: 64² = 4096 for
 * particles and 160² = 25600 for creatures. The FPS argument is kept, and the machine distance is
 * 0.
 */
package com.welvatec.optimized.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LimitesTest {
    @Test
    void aplicarGuardaLasDistanciasAlCuadradoYCeroEsSinTope() {
        Limites.aplicar(Perfil.ULTRA, 30, 5);
        assertEquals(12000, Limites.maxParticulas);
        assertEquals(64.0 * 64.0, Limites.distParticulasSq);
        assertEquals(160.0 * 160.0, Limites.distCriaturasSq);
        assertEquals(0.0, Limites.distMaquinasSq);
        assertEquals(30, Limites.fpsFondo);
    }
}
