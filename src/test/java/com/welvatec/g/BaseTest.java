/*
 * Exercises the engine and force-field blocks from placement through their client panels. Both are
 * placed on a stone floor. The field's panel is opened and its upgrade, power and colour boxes are
 * clicked, with each result read from the screen's fields through Mano. The engine is then lit
 * directly, and the test waits for the active field to hurt a zombie. Last, the engine panel's
 * JSON is sent as the server scripts would send it, first complete and then malformed.
 */
package com.welvatec.g;

import static com.welvatec.Arranque.comando;
import static com.welvatec.Arranque.de;
import static com.welvatec.Arranque.host;
import static com.welvatec.Arranque.jugador;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.welvatec.core.base.Base;
import com.welvatec.core.base.MotorPantalla;
import com.welvatec.core.cliente.PantallaCampo;
import com.welvatec.core.cliente.PantallaMotor;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import standin.Salida;

/** G28–G31: the engine block, the engine panel the server's scripts open, the force field and its panel. */
class BaseTest {

    /**
     * The open field panel's d object, holding nivel, apagado and color.
     */
    static JsonObject datos() throws Exception { return (JsonObject) Mano.pantalla("d"); }

    @Test
    void g28g31_motorYCampoDeFuerzaConSusPaneles() throws Exception {
        ServerPlayer admin = jugador("G_Admin7", true);
        ServerPlayer lia = jugador("G_Lia", false);
        host().usar("G_Lia");
        CampamentoTest.suelo(lia, 7800, 7000, 6);
        var m = host().mundo;
        // The field is three blocks from the engine, close enough for the engine panel to report
        // it later.
        BlockPos motor = new BlockPos(7802, 64, 7000), campo = new BlockPos(7800, 64, 7003);
        Mano.tener(lia, new ItemStack(Base.MOTOR_ITEM.get()));
        // Right-clicking the block below puts the held block on top of it, at motor.
        Mano.bloque(lia, motor.below());
        assertTrue(m.getBlockState(motor).is(Base.MOTOR.get()));
        int desde = Salida.LINEAS.size();
        Mano.tener(lia, new ItemStack(Base.CAMPO_ITEM.get()));
        Mano.bloque(lia, campo.below());
        assertTrue(de(lia, desde).stream().anyMatch(l -> l.contains("Campo de fuerza colocado")), de(lia, desde).toString());

        // G31: its panel; upgrading costs bank money, switching off and the colour are free
        Mano.tener(lia, ItemStack.EMPTY);
        // An empty hand makes the right click open the panel instead of placing something.
        Mano.bloque(lia, campo);
        assertInstanceOf(PantallaCampo.class, Minecraft.getInstance().screen);
        assertEquals(1, datos().get("nivel").getAsInt());
        comando(admin, "/eco setmoney G_Lia 100");
        // With $100 the upgrade fails, and the notice starts with "!" and the shortfall.
        Mano.clicCaja("bMejX", "bMejY", 5, 5);
        assertTrue(Mano.pantalla("aviso").toString().startsWith("!Te faltan"), Mano.pantalla("aviso").toString());
        comando(admin, "/eco setmoney G_Lia 100000");
        Mano.clicCaja("bMejX", "bMejY", 5, 5);
        assertEquals(2, datos().get("nivel").getAsInt());
        // The upgrade to level 2 cost 20,000: 100,000 − 20,000 = 80,000.
        assertTrue(comando(lia, "/eco bal").stream().anyMatch(l -> l.contains("Banco: $80,000")));
        Mano.clicCaja("bAltX", "bAltY", 5, 5);
        assertTrue(datos().get("apagado").getAsBoolean());
        // dx = 34 + 2×18 + 3 = 73 lands inside the colour box with index 2, boxes being 18 apart
        // from offset 34.
        Mano.clicCaja("colX", "colY", 34 + 2 * 18 + 3, 3);
        assertEquals(2, datos().get("color").getAsInt());
        host().captura(new java.io.File(System.getProperty("standin.gamedir", "run"), "g-campo.png"));
        // Clicking the power box again undoes the switch-off before the zombie check.
        Mano.clicCaja("bAltX", "bAltY", 5, 5);
        Minecraft.getInstance().setScreen(null);

        // G28/G30: the scripts light the engine; the field comes up and pushes and hurts a zombie inside
        assertTrue(com.welvatec.core.base.MotorBloque.fijar(m, motor, true));
        var z = new net.minecraft.world.entity.monster.Zombie(net.minecraft.world.entity.EntityType.ZOMBIE, m);
        z.setPos(7801.5, 64, 7005.5);
        m.addFreshEntity(z);
        // AI is off so the zombie stays inside the field and only the field moves or harms it.
        z.setNoAi(true);
        float vida = z.getHealth();
        // Waits, with a limit of 300, until the field block is ACTIVO and the zombie has lost
        // health.
        OficiosTest.hasta(300, () -> m.getBlockState(campo).getValue(com.welvatec.core.base.CampoBloque.ACTIVO) && z.getHealth() < vida);
        z.discard();

        // G29: the engine panel, as the server's scripts open it, with the field nearby summed up
        MotorPantalla.enviar(lia, "{\"x\":7802,\"y\":64,\"z\":7000,\"fuel\":120,\"tanque\":500,\"activo\":true,\"dueno\":\"G_Lia\",\"autorizado\":true,\"gestiona\":true}");
        assertInstanceOf(PantallaMotor.class, Minecraft.getInstance().screen);
        JsonObject d = (JsonObject) Mano.pantalla("datos");
        assertEquals(120, d.get("fuel").getAsInt());
        assertTrue(d.getAsJsonObject("campo").get("hay").getAsBoolean());
        // The nearby field is summed up at level 2, the level bought above.
        assertEquals(2, d.getAsJsonObject("campo").get("nivel").getAsInt());
        host().captura(new java.io.File(System.getProperty("standin.gamedir", "run"), "g-motor.png"));
        Minecraft.getInstance().setScreen(null);
        // a script's malformed data opens nothing
        MotorPantalla.enviar(lia, "{\"x\":7802}");
        assertTrue(Minecraft.getInstance().screen == null);
    }
}
