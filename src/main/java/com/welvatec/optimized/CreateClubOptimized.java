/*
 * Entry point of the mod. The loader builds this class with the mod event bus. It hands control to
 * Cliente.iniciar only on the client dist, so a dedicated server loads the mod but runs none of
 * its logic.
 */
package com.welvatec.optimized;

import com.welvatec.optimized.cliente.Cliente;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CreateClub Optimized — mod cliente que adapta el juego a la PC.
 *
 * Solo actúa del lado cliente; en un servidor dedicado no hace nada.
 */
@Mod("createcluboptimized")
public class CreateClubOptimized {

    public static final String MODID = "createcluboptimized";
    /**
     * Shared logger that every client class writes its detection, save and error messages to.
     */
    public static final Logger LOG = LoggerFactory.getLogger("CreateClubOptimized");

    public CreateClubOptimized(IEventBus modBus) {
        // Solo se inicia la parte cliente cuando el juego corre como cliente.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            Cliente.iniciar();
        }
    }
}
