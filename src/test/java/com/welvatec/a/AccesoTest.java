package com.welvatec.a;

import static com.welvatec.Arranque.dice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvatec.Arranque;
import com.welvatec.core.acceso.Acceso;
import com.welvatec.core.cliente.PantallaAcceso;
import com.welvatec.core.red.Red;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Salida;

/** A1–A3: login screen and commands, password change and removal, safe placement at the world spawn. */
class AccesoTest {

    /** The login screen's answers (the Acceso payload's JSON) while {@code r} runs. */
    private static List<String> pantalla(Runnable r) {
        List<String> got = new ArrayList<>();
        Consumer<String> antes = Red.alRecibirAcceso;
        Red.alRecibirAcceso = j -> { got.add(j); antes.accept(j); };
        try { r.run(); } finally { Red.alRecibirAcceso = antes; }
        return got;
    }

    @Test
    void a1RegistroPorLaPantallaYLoginConTresFallos() throws Exception {
        Host h = Arranque.host();
        ServerPlayer p = h.entrar("A_Clave", false);
        p.ip = "10.1.0.1";
        assertTrue(Acceso.pendiente(p));
        assertInstanceOf(PantallaAcceso.class, Minecraft.getInstance().screen);
        // blocked until done: other commands and chat are refused
        assertTrue(pantalla(() -> h.comando(p, "/spawn")).get(0).contains("Primero escribe tu clave"));
        // /login before having an account asks to register
        List<String> sinCuenta = pantalla(() -> h.comando(p, "/login abc12345"));
        assertTrue(sinCuenta.get(0).contains("regístrate con /register"), sinCuenta.toString());
        assertTrue(pantalla(() -> h.comando(p, "/register abc12345 abc99999")).get(0).contains("no coinciden"));
        // the screen: first field, Enter asks for the second, then Enter sends the Clave payload
        int desde = Salida.LINEAS.size();
        h.escribir("abc12345", true);
        h.escribir("abc12345", true);
        Arranque.hastaQue(() -> !Acceso.pendiente(p));
        assertTrue(dice(Arranque.de(p, desde), "Cuenta creada"));
        assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("clubzcore/cuentas.json")).contains("\"A_Clave\""));
        h.salir("A_Clave");

        // back from another address: login screen; three wrong passwords → kicked and the address banned
        ServerPlayer q = h.entrar("A_Clave", false);
        q.ip = "10.1.0.66";
        assertTrue(Acceso.pendiente(q));
        desde = Salida.LINEAS.size();
        assertTrue(respuesta(q, "/l mala1xx").contains("Te quedan 2 intentos"));
        assertTrue(respuesta(q, "/l mala2xx").contains("Te quedan 1 intento."));
        h.comando(q, "/l mala3xx");
        Arranque.hastaQue(() -> dice(Arranque.de(q, 0), "Clave incorrecta demasiadas veces"));
        ServerPlayer r = h.entrar("A_Clave2", false);
        r.ip = "10.1.0.66";
        h.comando(r, "/register abc12345 abc12345");
        assertTrue(dice(Arranque.de(r, desde), "Demasiados intentos fallidos. Vuelve en"));
        // the right password from a clean address lets the player in
        ServerPlayer s = h.entrar("A_Clave", false);
        s.ip = "10.1.0.2";
        h.comando(s, "/entrar abc12345");
        Arranque.hastaQue(() -> !Acceso.pendiente(s));
        // wrong passwords add up across reconnects
        h.salir("A_Clave");
        ServerPlayer t = h.entrar("A_Clave", false);
        t.ip = "10.1.0.77";
        assertTrue(respuesta(t, "/l mala1xx").contains("Te quedan 2 intentos"));
        h.salir("A_Clave");
        ServerPlayer u = h.entrar("A_Clave", false);
        u.ip = "10.1.0.77";
        assertTrue(respuesta(u, "/l mala2xx").contains("Te quedan 1 intento."));
    }

    /** The screen's answer to a password typed as a command (bcrypt runs off the server thread). */
    private static String respuesta(ServerPlayer p, String cmd) {
        List<String> got = new ArrayList<>();
        Consumer<String> antes = Red.alRecibirAcceso;
        Red.alRecibirAcceso = j -> { got.add(j); antes.accept(j); };
        try {
            Arranque.host().comando(p, cmd);
            Arranque.hastaQue(() -> !got.isEmpty());
        } finally { Red.alRecibirAcceso = antes; }
        return got.get(0);
    }

    @Test
    void a2CambiarYBorrarClave() {
        Host h = Arranque.host();
        ServerPlayer p = Arranque.jugador("A_Cambio", false);
        ServerPlayer op = Arranque.jugador("A_Admin", true);
        int desde = Salida.LINEAS.size();
        h.comando(p, "/cambiarclave clave123 1234");
        assertTrue(dice(Arranque.de(p, desde), "muy fácil de adivinar"));
        h.comando(p, "/cambiarclave mala999 nueva777");
        Arranque.hastaQue(() -> dice(Arranque.de(p, desde), "Tu clave actual no es correcta"));
        h.comando(p, "/cambiarclave clave123 nueva777");
        Arranque.hastaQue(() -> dice(Arranque.de(p, desde), "Clave cambiada"));
        assertTrue(dice(Arranque.comando(p, "/borrarclave A_Cambio"), "Unknown or incomplete command"));
        assertTrue(dice(Arranque.comando(op, "/borrarclave A_Nadie"), "No hay cuenta con ese nombre"));
        assertTrue(dice(Arranque.comando(op, "/borrarclave a_cambio"), "creará una clave nueva"));
        h.salir("A_Cambio");
        ServerPlayer otra = h.entrar("A_Cambio", false);
        otra.ip = "10.1.0.3";
        assertTrue(pantalla(() -> h.comando(otra, "/afk")).get(0).contains("\"modo\":\"registro\""));
    }

    @Test
    void a3PrimeraEntradaReaparicionYEsperaEnElSpawn() {
        Host h = Arranque.host();
        BlockPos antes = h.mundo.getSharedSpawnPos();
        float angulo = h.mundo.getSharedSpawnAngle();
        // the world spawn under a roof: the exact point (y 70) is not the surface (y 81)
        h.mundo.setDefaultSpawnPos(new BlockPos(1000, 70, 1000), 90f);
        h.mundo.setBlock(new BlockPos(1000, 80, 1000), Blocks.STONE.defaultBlockState(), 3);
        try {
            ServerPlayer p = h.entrar("A_Nuevo", false);
            assertEquals(1000.5, p.getX());
            assertEquals(70, p.getY());
            assertEquals(90f, p.getYRot());
            p.ip = "10.1.0.5";
            h.comando(p, "/register abc12345 abc12345");
            Arranque.hastaQue(() -> !Acceso.pendiente(p));
            p.teleportTo(h.mundo, 1005.5, 64, 1005.5, 0, 0);
            p.kill();
            h.server.getPlayerList().respawn(p);
            assertTrue(p.isAlive());
            assertEquals(70, p.getY());
            assertEquals(1000.5, p.getZ());
            h.salir("A_Nuevo");
            // a registered player from another address waits at the spawn's surface and is put back when leaving
            ServerPlayer q = h.entrar("A_Nuevo", false);
            assertTrue(Acceso.pendiente(q));
            assertEquals(81, q.getY());
            q.teleportTo(1003.5, 81, 1000.5);
            h.ticks(1);
            assertEquals(1000.5, q.getX());
            h.salir("A_Nuevo");
            assertEquals(70, q.getY());
            assertFalse(Acceso.pendiente(q));
        } finally {
            h.mundo.setDefaultSpawnPos(antes, angulo);
        }
    }
}
