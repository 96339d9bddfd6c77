/*
 * Checks the mod's start-up inside the game host: joining shows the login screen, registering
 * writes the account to cuentas.json and closes that screen, the terminal key opens the terminal,
 * whose capture must contain its green text, and the default data files exist and the server
 * survives 2000 ticks. Every test shares the one host that Arranque.host() starts after emptying
 * the game folder, so each test logs in under its own player name.
 */
package com.welvatec;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvatec.core.cliente.PantallaAcceso;
import com.welvatec.core.cliente.PantallaTerminal;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The start: both mods load, a player gets the login screen, registers, and opens the terminal. */
class ArranqueTest {
    /**
     * The same config/clubzcore folder where the mod keeps its JSON files, cuentas.json among
     * them.
     */
    private static final Path CONFIG = FMLPaths.CONFIGDIR.get().resolve("clubzcore");

    @Test
    void alEntrarSaleLaPantallaDeAccesoYRegistrarseGuardaLaCuenta() throws Exception {
        Host h = Arranque.host();
        ServerPlayer p = h.entrar("Novata", false);
        assertInstanceOf(PantallaAcceso.class, Minecraft.getInstance().screen);
        h.comando(p, "/register secreto9 secreto9");
        Path cuentas = CONFIG.resolve("cuentas.json");
        // Polls for up to 200 steps of 0.05 s, so the check passes once the file names the player
        // instead of requiring it right after the command.
        Arranque.hastaQue(() -> {
            try {
                return Files.exists(cuentas) && Files.readString(cuentas).contains("\"Novata\"");
            } catch (java.io.IOException e) {
                // A failed read counts as not written yet, so polling goes on rather than failing
                // the test at once.
                return false;
            }
        });
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void laTeclaDeLaTerminalAbreLaTerminalQueSeGuardaComoImagen() throws Exception {
        Host h = Arranque.host();
        Arranque.jugador("Terminal1", false);
        h.tecla("key.clubzcore.terminal");
        assertInstanceOf(PantallaTerminal.class, Minecraft.getInstance().screen);
        File png = FMLPaths.GAMEDIR.get().resolve("terminal.png").toFile();
        h.captura(png);
        BufferedImage img = ImageIO.read(png);
        // the terminal's green text is drawn on its dark panel
        boolean verde = false;
        // Sampling every second pixel on both axes checks a quarter of the image; the 0xFFFFFF
        // mask drops alpha so only the RGB 0x5CFF8A is compared.
        for (int x = 0; x < img.getWidth() && !verde; x += 2)
            for (int y = 0; y < img.getHeight() && !verde; y += 2) verde = (img.getRGB(x, y) & 0xFFFFFF) == 0x5CFF8A;
        assertTrue(verde);
    }

    @Test
    void losDatosPorDefectoSeCopianYElServidorAguanta2000Ticks() {
        Host h = Arranque.host();
        for (String n : new String[]{"diarias", "tiendas", "cajas", "bolsa", "titulos", "eventos", "paginas", "mercado"})
            assertTrue(Files.exists(CONFIG.resolve(n + ".json")), n);
        // At 20 ticks per second this is about 100 s of game time.
        h.ticks(2000);
    }
}
