/*
 * Lowers the client's video settings once on a phone-like device and tells the server about it. ES
 * is fixed when the class loads, and when it is false registrar adds no listeners. The tick
 * listener waits until options and the window exist, then applies the settings once per session. A
 * marker file under config makes that happen once per installation. The login listener sends the
 * mobile notice on every connection.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.red.Red;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.ParticleStatus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Modo celular: baja las opciones de video la PRIMERA vez que se abre el juego en un móvil y avisa al
 * servidor al conectar. Guarda una marca para aplicarlo una sola vez.
 *
 * <p>Se activa solo "en un móvil": si existe {@code /system/build.prop} (Android), o si se lanza con
 * {@code -Dwelvatec.movil}. En otro caso queda apagado.</p>
 */
public final class Movil {

    private Movil() {}

    /**
     * Read once at class load, so setting the property later has no effect.
     */
    public static final boolean ES = System.getProperty("welvatec.movil") != null
            || Files.exists(Path.of("/system/build.prop"));

    private static boolean aplicado;

    public static void registrar() {
        if (!ES) return;

        // bajar los gráficos cuando ya existen opciones y ventana
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre e) -> {
            if (aplicado) return;
            Minecraft mc = Minecraft.getInstance();
            if (mc.options == null || mc.getWindow() == null) return;
            // Set before the marker check, so the file system is only touched on the first ready
            // tick of the session, even when the marker already exists.
            aplicado = true;
            Path marca = mc.gameDirectory.toPath().resolve("config/clubzcore-movil.txt");
            if (Files.exists(marca)) return; // ya se configuró; respeta lo que después ajustes tú
            try {
                Options o = mc.options;
                o.renderDistance().set(6);
                o.simulationDistance().set(5);
                o.graphicsMode().set(GraphicsStatus.FAST);
                o.cloudStatus().set(CloudStatus.OFF);
                o.particles().set(ParticleStatus.MINIMAL);
                o.entityShadows().set(false);
                o.biomeBlendRadius().set(0);                // sin mezcla de biomas
                o.mipmapLevels().set(0);
                o.framerateLimit().set(60);
                o.ambientOcclusion().set(false);
                o.entityDistanceScaling().set(0.75);
                // Settings are saved before the marker is written; if either step throws, no
                // marker exists and the next launch tries again.
                o.save();
                Files.createDirectories(marca.getParent());
                Files.writeString(marca, "opciones de celular aplicadas (borra este archivo para volver a aplicarlas)\n");
            } catch (Exception ex) {
                WelvaTecCore.LOG.warn("[Movil] opciones: {}", ex.toString());
            }
        });

        // decirle al server "estoy en móvil"
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> {
            try {
                // Failures are swallowed so the login goes ahead either way.
                PacketDistributor.sendToServer(new Red.Accion("movil"));
            } catch (Exception ignore) {}
        });
    }
}
