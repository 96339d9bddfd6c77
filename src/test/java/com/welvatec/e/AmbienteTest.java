package com.welvatec.e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvatec.Arranque;
import com.welvatec.core.cliente.Ambiente;
import com.welvatec.core.cliente.Paleta;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

/**
 * E8–E10 on the client: entering a danger zone sends the ambience, which then tints the fog and the sky the
 * sky mixin hands to Ambiente, and pulls the terrain fog closer; Paleta mutes the biome colours the biome mixin
 * passes it. (The host does not apply mixins, so the test makes the calls the mixins make.)
 */
class AmbienteTest {
    @Test
    void laZonaRojaTineLaNieblaYElCielo() {
        Lugar.oir();
        ServerPlayer op = Arranque.jugador("E_Pintor", true);
        Lugar.suelo(5000, 8400, 2);
        Lugar.ir(op, 5000.5, 8400.5);
        Arranque.comando(op, "/zona crear e_roja2 peligro 10 Barrio Gris");
        try {
            int desde = Lugar.CLIENTE.size();
            Arranque.host().ticks(20);
            assertTrue(Lugar.recibio(desde, "\"ambiente\"", "\"peligro\""));
            ViewportEvent.ComputeFogColor niebla = null;
            for (int i = 0; i < 40; i++) {
                niebla = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(0.6f, 0.7f, 0.9f));
                Arranque.host().esperar(0.05);
            }
            assertTrue(niebla.getRed() > niebla.getBlue(), "red fog in a danger zone");
            Vec3 cielo = Ambiente.teñir(Paleta.cielo(new Vec3(0.5, 0.7, 1.0), 0.62f), 1f);
            assertTrue(cielo.x > cielo.z, "sky tinted red: " + cielo);
            ViewportEvent.RenderFog lejos = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, 192f, 20f));
            assertTrue(lejos.isCanceled() && lejos.getFarPlaneDistance() < 192f);
        } finally {
            Arranque.comando(op, "/zona borrar e_roja2");
        }
        // biome colours: muted and darker; alpha kept
        assertEquals(0xFFFBE6BD, Paleta.pasto(0xFFFFFFFF));
        assertNotEquals(0x3F76E4, Paleta.agua(0x3F76E4));
        assertTrue((Paleta.hojas(0x48B518) & 0xFF) < 0x18 + 0x40);
    }
}
