/*
 * Mod entry point that NeoForge constructs once at load time. The constructor wires mod-bus
 * registrations, registers the server config spec, and subscribes feature classes to the game
 * event bus. It also adds a server-started listener that reloads data, and a command handler that
 * fills the Brigadier dispatcher. The mod-bus calls must all happen during construction, before
 * registration events fire. The command handler runs later, each time the server builds its
 * command tree.
 */
package com.welvatec.core;

import com.welvatec.core.acceso.Acceso;
import com.welvatec.core.armas.Armas;
import com.welvatec.core.asistente.Asistentes;
import com.welvatec.core.asistente.Personalidad;
import com.welvatec.core.bandidos.Bandidos;
import com.welvatec.core.bandidos.VocesBandido;
import com.welvatec.core.base.Base;
import com.welvatec.core.base.CampoBE;
import com.welvatec.core.base.MotorPantalla;
import com.welvatec.core.campamento.Campamento;
import com.welvatec.core.chat.ItemEnChat;
import com.welvatec.core.chris.ChrisIAs;
import com.welvatec.core.clanes.ClanHud;
import com.welvatec.core.clanes.Clanes;
import com.welvatec.core.clanes.ComandosClan;
import com.welvatec.core.clanes.Guerras;
import com.welvatec.core.clanes.NivelesClan;
import com.welvatec.core.clanes.Raids;
import com.welvatec.core.clanes.Territorios;
import com.welvatec.core.cofres.Cofres;
import com.welvatec.core.comandos.Afk;
import com.welvatec.core.comandos.ComandosBeneficios;
import com.welvatec.core.comandos.ComandosTpa;
import com.welvatec.core.comandos.ComandosViaje;
import com.welvatec.core.comandos.Teleportes;
import com.welvatec.core.combate.CuerpoUnico;
import com.welvatec.core.combate.Equilibrio;
import com.welvatec.core.combate.PvpLogger;
import com.welvatec.core.combate.Rachas;
import com.welvatec.core.comercio.Tradeo;
import com.welvatec.core.compat.Lso;
import com.welvatec.core.construccion.Construccion;
import com.welvatec.core.construccion.Obra;
import com.welvatec.core.construccion.Sacos;
import com.welvatec.core.construccion.VidaMira;
import com.welvatec.core.construccion.ZombisAsedio;
import com.welvatec.core.construccion.ZombisTrepan;
import com.welvatec.core.contenido.Album;
import com.welvatec.core.contenido.Apertura;
import com.welvatec.core.contenido.ArenaHordas;
import com.welvatec.core.contenido.Asaltos;
import com.welvatec.core.contenido.Avisos;
import com.welvatec.core.contenido.BattleRoyale;
import com.welvatec.core.contenido.Cine;
import com.welvatec.core.contenido.Cronica;
import com.welvatec.core.contenido.EventosAleatorios;
import com.welvatec.core.contenido.Expediciones;
import com.welvatec.core.contenido.Extraccion;
import com.welvatec.core.contenido.FinDeSemana;
import com.welvatec.core.contenido.Finde;
import com.welvatec.core.contenido.Locales;
import com.welvatec.core.contenido.Logros;
import com.welvatec.core.contenido.LunaRoja;
import com.welvatec.core.contenido.Pase;
import com.welvatec.core.contenido.Puntos;
import com.welvatec.core.contenido.Refugio;
import com.welvatec.core.contenido.Semanales;
import com.welvatec.core.contenido.Temporada;
import com.welvatec.core.cosmeticos.Cosmeticos;
import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.duelos.Duelos;
import com.welvatec.core.economia.Blackjack;
import com.welvatec.core.economia.ComandosEconomia;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.economia.Registro;
import com.welvatec.core.economia.Tienda;
import com.welvatec.core.extras.ConsejosCreate;
import com.welvatec.core.extras.Documentos;
import com.welvatec.core.extras.KitInicial;
import com.welvatec.core.extras.MovilServidor;
import com.welvatec.core.extras.Posturas;
import com.welvatec.core.extras.Salud;
import com.welvatec.core.extras.TerminalUnica;
import com.welvatec.core.extras.TomoXp;
import com.welvatec.core.hub.Hub;
import com.welvatec.core.hub.Parkour;
import com.welvatec.core.hub.Superficie;
import com.welvatec.core.hub.VocesNpc;
import com.welvatec.core.limpieza.Limpieza;
import com.welvatec.core.misiones.Etapas;
import com.welvatec.core.misiones.Misiones;
import com.welvatec.core.oficios.Medico;
import com.welvatec.core.oficios.Oficios;
import com.welvatec.core.oficios.OficiosExtra;
import com.welvatec.core.oficios.Transportista;
import com.welvatec.core.oficios.Ventajas;
import com.welvatec.core.rangos.ComandosRango;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.red.Red;
import com.welvatec.core.secciones.Bolsa;
import com.welvatec.core.secciones.BolsaDiscord;
import com.welvatec.core.secciones.BolsaReal;
import com.welvatec.core.secciones.ComandosSecciones;
import com.welvatec.core.secciones.Mercado;
import com.welvatec.core.secciones.PerfilDe;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.social.Contratos;
import com.welvatec.core.social.Empresas;
import com.welvatec.core.social.Karma;
import com.welvatec.core.social.Noticiero;
import com.welvatec.core.social.Recompensas;
import com.welvatec.core.terminal.Staff;
import com.welvatec.core.terminal.TerminalServidor;
import com.welvatec.core.vida.Bebidas;
import com.welvatec.core.zonas.AireToxico;
import com.welvatec.core.zonas.Focos;
import com.welvatec.core.zonas.Jefes;
import com.welvatec.core.zonas.JefesEscena;
import com.welvatec.core.zonas.Rescate;
import com.welvatec.core.zonas.SpawnSinArmas;
import com.welvatec.core.zonas.Zonas;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;

/** Punto de entrada del Club Z Core. */
@Mod("clubzcore")
public class WelvaTecCore {
    public static final String MODID = "clubzcore";
    /**
     * Shared static logger that any class can use through WelvaTecCore.LOG; LogUtils.getLogger()
     * names it after the calling class.
     */
    public static final Logger LOG = LogUtils.getLogger();

    /**
     * NeoForge passes in the mod's own event bus (registration and lifecycle events) and its
     * container. Game events go through NeoForge.EVENT_BUS instead, so each hookup below targets
     * one bus or the other on purpose.
     */
    public WelvaTecCore(IEventBus modBus, ModContainer container) {
        // Attaches the register to the mod bus so its entries are created when the registration
        // events fire, which can only be arranged while the constructor is running.
        Adjuntos.REGISTRO.register(modBus);
        // The method reference's parameter type decides which mod-bus event Red::registrar
        // receives.
        modBus.addListener(Red::registrar);
        // Each registrar(modBus) hooks that feature's own registrations to the mod bus. Several of
        // these classes (Bebidas, Asistentes, Bandidos, Campamento, VocesNpc, Rachas, ChrisIAs)
        // are also subscribed or given commands further down, because mod-bus and game-bus hookups
        // are separate.
        Base.registrar(modBus);
        Construccion.registrar(modBus);
        Bebidas.registrar(modBus);
        Registro.registrar(modBus);
        Asistentes.registrar(modBus);
        ChrisIAs.registrar(modBus);
        Bandidos.registrar(modBus);
        Campamento.registrar(modBus);
        JefesEscena.registrar(modBus);
        VocesBandido.registrar(modBus);
        VocesNpc.registrar(modBus);
        Armas.registrar(modBus);
        Rachas.registrar(modBus);
        TomoXp.registrar(modBus);

        // A SERVER config is loaded per world when a server starts, so Config values can only be
        // read after that point, not during this constructor.
        container.registerConfig(ModConfig.Type.SERVER, Config.SPEC);

        // Bound to this instance, so registrarComandos can stay a non-static method.
        NeoForge.EVENT_BUS.addListener(this::registrarComandos);
        // Registering a Class object subscribes only its static @SubscribeEvent methods; an
        // instance handler in one of these classes would not be picked up.
        NeoForge.EVENT_BUS.register(Teleportes.class);
        NeoForge.EVENT_BUS.register(VocesNpc.class);
        NeoForge.EVENT_BUS.register(ComandosTpa.class);
        NeoForge.EVENT_BUS.register(Afk.class);
        NeoForge.EVENT_BUS.register(Rangos.class);
        NeoForge.EVENT_BUS.register(ComandosBeneficios.class);
        NeoForge.EVENT_BUS.register(Clanes.class);
        NeoForge.EVENT_BUS.register(Misiones.class);
        NeoForge.EVENT_BUS.register(Limpieza.class);
        NeoForge.EVENT_BUS.register(Economia.class);
        NeoForge.EVENT_BUS.register(Acceso.class);
        NeoForge.EVENT_BUS.register(KitInicial.class);
        NeoForge.EVENT_BUS.register(Bolsa.class);
        NeoForge.EVENT_BUS.register(Mercado.class);
        NeoForge.EVENT_BUS.register(Etapas.class);
        NeoForge.EVENT_BUS.register(Asistentes.class);
        NeoForge.EVENT_BUS.register(Personalidad.class);
        NeoForge.EVENT_BUS.register(CuerpoUnico.class);
        NeoForge.EVENT_BUS.register(PvpLogger.class);
        NeoForge.EVENT_BUS.register(Equilibrio.class);
        NeoForge.EVENT_BUS.register(TerminalUnica.class);
        NeoForge.EVENT_BUS.register(Obra.class);
        NeoForge.EVENT_BUS.register(Raids.class);
        NeoForge.EVENT_BUS.register(Posturas.class);
        NeoForge.EVENT_BUS.register(Bandidos.class);
        NeoForge.EVENT_BUS.register(Campamento.class);
        NeoForge.EVENT_BUS.register(Extraccion.class);
        NeoForge.EVENT_BUS.register(Album.class);
        NeoForge.EVENT_BUS.register(BattleRoyale.class);
        NeoForge.EVENT_BUS.register(ArenaHordas.class);
        NeoForge.EVENT_BUS.register(Karma.class);
        NeoForge.EVENT_BUS.register(Avisos.class);
        NeoForge.EVENT_BUS.register(Cine.class);
        NeoForge.EVENT_BUS.register(MovilServidor.class);
        NeoForge.EVENT_BUS.register(Lso.class);
        NeoForge.EVENT_BUS.register(ItemEnChat.class);
        NeoForge.EVENT_BUS.register(ClanHud.class);
        NeoForge.EVENT_BUS.register(VidaMira.class);
        NeoForge.EVENT_BUS.register(Sacos.class);
        NeoForge.EVENT_BUS.register(ZombisAsedio.class);
        NeoForge.EVENT_BUS.register(ZombisTrepan.class);
        NeoForge.EVENT_BUS.register(Cofres.class);
        NeoForge.EVENT_BUS.register(Duelos.class);
        NeoForge.EVENT_BUS.register(Zonas.class);
        NeoForge.EVENT_BUS.register(Jefes.class);
        NeoForge.EVENT_BUS.register(Focos.class);
        NeoForge.EVENT_BUS.register(Rescate.class);
        NeoForge.EVENT_BUS.register(Territorios.class);
        NeoForge.EVENT_BUS.register(Ventajas.class);
        NeoForge.EVENT_BUS.register(Transportista.class);
        NeoForge.EVENT_BUS.register(OficiosExtra.class);
        NeoForge.EVENT_BUS.register(Guerras.class);
        NeoForge.EVENT_BUS.register(LunaRoja.class);
        NeoForge.EVENT_BUS.register(FinDeSemana.class);
        NeoForge.EVENT_BUS.register(Expediciones.class);
        NeoForge.EVENT_BUS.register(Logros.class);
        NeoForge.EVENT_BUS.register(Temporada.class);
        NeoForge.EVENT_BUS.register(Apertura.class);
        NeoForge.EVENT_BUS.register(Pase.class);
        NeoForge.EVENT_BUS.register(Semanales.class);
        NeoForge.EVENT_BUS.register(Cronica.class);
        NeoForge.EVENT_BUS.register(Asaltos.class);
        NeoForge.EVENT_BUS.register(Puntos.class);
        NeoForge.EVENT_BUS.register(Finde.class);
        NeoForge.EVENT_BUS.register(Locales.class);
        NeoForge.EVENT_BUS.register(EventosAleatorios.class);
        NeoForge.EVENT_BUS.register(Bebidas.class);
        NeoForge.EVENT_BUS.register(ConsejosCreate.class);
        NeoForge.EVENT_BUS.register(BolsaReal.class);
        NeoForge.EVENT_BUS.register(Salud.class);
        NeoForge.EVENT_BUS.register(Recompensas.class);
        NeoForge.EVENT_BUS.register(Noticiero.class);
        NeoForge.EVENT_BUS.register(AireToxico.class);
        NeoForge.EVENT_BUS.register(Rachas.class);
        NeoForge.EVENT_BUS.register(Hub.class);
        NeoForge.EVENT_BUS.register(Parkour.class);
        NeoForge.EVENT_BUS.register(Oficios.class);
        NeoForge.EVENT_BUS.register(SpawnSinArmas.class);
        NeoForge.EVENT_BUS.register(CampoBE.class);
        NeoForge.EVENT_BUS.register(MotorPantalla.class);
        NeoForge.EVENT_BUS.register(Cosmeticos.class);
        NeoForge.EVENT_BUS.register(ComandosSecciones.class);
        // Al arrancar el servidor: recarga los datos de misiones, terminal, tienda, secciones,
        // etapas, oficios y zonas, y comprueba el acceso.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            // The reloads run one after another in this fixed order on every server start,
            // including each time a world is opened in singleplayer.
            Misiones.recargar();
            TerminalServidor.recargar();
            Tienda.recargar();
            Secciones.recargar();
            Etapas.recargar();
            Oficios.recargar();
            Zonas.recargar();
            // Runs last, after all the reloads above have finished.
            Acceso.comprobar();
        });

        // Logged only after every bus hookup above has completed without throwing.
        LOG.info("[Club Z Core] cargado");
    }

    /**
     * RegisterCommandsEvent fires whenever the server builds a fresh dispatcher, including after
     * /reload, so every registrar here must be safe to run again from scratch. Registering a
     * literal whose name already exists merges it into the existing node rather than replacing it.
     */
    private void registrarComandos(RegisterCommandsEvent e) {
        ComandosViaje.registrar(e.getDispatcher());
        // Operators only (permission level 3). This resets the overworld day counter while keeping
        // the time of day.
        e.getDispatcher().register(Commands.literal("reiniciardias")
                .requires(s -> s.hasPermission(3))
                .executes(c -> {
                    // Only the overworld level's day time is set here.
                    ServerLevel lvl = c.getSource().getServer().overworld();
                    // Total ticks since day 0; one in-game day is 24000 ticks.
                    long antes = lvl.getDayTime();
                    // floorMod keeps only the tick within the current day and stays non-negative
                    // even for a negative time. For example, 1,230,500 becomes 6,500: day 51, same
                    // hour.
                    lvl.setDayTime(Math.floorMod(antes, 24000L));
                    // The message is built through a supplier, so it is only created if it is
                    // sent. The final true also broadcasts it to other operators and the log.
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Días reiniciados: del día " + (antes / 24000L) + " al día 0 (hora sin cambios)."), true);
                    // Brigadier command result; 1 signals one successful execution.
                    return 1;
                }));
        ComandosTpa.registrar(e.getDispatcher());
        Afk.registrar(e.getDispatcher());
        ComandosRango.registrar(e.getDispatcher());
        ComandosBeneficios.registrar(e.getDispatcher());
        ComandosClan.registrar(e.getDispatcher());
        Sacos.registrar(e.getDispatcher());
        TerminalServidor.registrar(e.getDispatcher());
        Limpieza.registrar(e.getDispatcher());
        ComandosEconomia.registrar(e.getDispatcher());
        Acceso.registrar(e.getDispatcher());
        // TerminalServidor adds commands through two separate entry points, registrar and
        // registrarPrueba.
        TerminalServidor.registrarPrueba(e.getDispatcher());
        Staff.registrarComandos(e.getDispatcher());
        KitInicial.registrar(e.getDispatcher());
        ComandosSecciones.registrar(e.getDispatcher());
        Etapas.registrar(e.getDispatcher());
        Asistentes.registrarComandos(e.getDispatcher());
        Personalidad.registrar(e.getDispatcher());
        Tradeo.registrar(e.getDispatcher());
        Cofres.registrar(e.getDispatcher());
        Duelos.registrar(e.getDispatcher());
        Zonas.registrar(e.getDispatcher());
        // Zonas likewise registers through two entry points, registrar and registrarSalas, into
        // the same dispatcher.
        Zonas.registrarSalas(e.getDispatcher());
        Hub.registrar(e.getDispatcher());
        BolsaDiscord.registrar(e.getDispatcher());
        Medico.registrar(e.getDispatcher());
        Transportista.registrar(e.getDispatcher());
        OficiosExtra.registrar(e.getDispatcher());
        Guerras.registrar(e.getDispatcher());
        LunaRoja.registrar(e.getDispatcher());
        Expediciones.registrar(e.getDispatcher());
        Logros.registrar(e.getDispatcher());
        Temporada.registrar(e.getDispatcher());
        Apertura.registrar(e.getDispatcher());
        Pase.registrar(e.getDispatcher());
        Semanales.registrar(e.getDispatcher());
        Cronica.registrar(e.getDispatcher());
        Asaltos.registrar(e.getDispatcher());
        Puntos.registrar(e.getDispatcher());
        Finde.registrar(e.getDispatcher());
        Locales.registrar(e.getDispatcher());
        Raids.registrar(e.getDispatcher());
        Posturas.registrar(e.getDispatcher());
        // Bandidos and Campamento use registrarComandos here because their registrar name is
        // already taken by the mod-bus hookup in the constructor.
        Bandidos.registrarComandos(e.getDispatcher());
        Campamento.registrarComandos(e.getDispatcher());
        Extraccion.registrar(e.getDispatcher());
        Album.registrar(e.getDispatcher());
        BattleRoyale.registrar(e.getDispatcher());
        ArenaHordas.registrar(e.getDispatcher());
        Refugio.registrar(e.getDispatcher());
        Karma.registrar(e.getDispatcher());
        Avisos.registrar(e.getDispatcher());
        NivelesClan.registrar(e.getDispatcher());
        Blackjack.registrar(e.getDispatcher());
        PerfilDe.registrar(e.getDispatcher());
        EventosAleatorios.registrar(e.getDispatcher());
        Cosmeticos.registrar(e.getDispatcher());
        Parkour.registrar(e.getDispatcher());
        Jefes.registrar(e.getDispatcher());
        Rescate.registrar(e.getDispatcher());
        Documentos.registrar(e.getDispatcher());
        Territorios.registrar(e.getDispatcher());
        Salud.registrar(e.getDispatcher());
        Contratos.registrar(e.getDispatcher());
        Recompensas.registrar(e.getDispatcher());
        Empresas.registrar(e.getDispatcher());
        Noticiero.registrar(e.getDispatcher());
        AireToxico.registrar(e.getDispatcher());
        Oficios.registrar(e.getDispatcher());
        ChrisIAs.registrarComandos(e.getDispatcher());
        // Last registration; a new feature's commands only exist if a call is added to this
        // method.
        Superficie.registrar(e.getDispatcher());
    }
}
