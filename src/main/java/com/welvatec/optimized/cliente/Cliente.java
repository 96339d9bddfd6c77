/*
 * Runs the mod during play. iniciar loads the saved settings, applies the stored profile's limits
 * at once, and subscribes to tick, login and client-command events. On the first tick, hardware
 * detection runs, decides whether to rewrite Minecraft's video options, re-applies the limits and
 * saves. Every later twentieth tick rotates the per-second counters from Limites. The /cco command
 * reads and changes the same static Ajustes and Limites state. Every chat message goes through
 * decir, which drops output when no local player exists.
 */
package com.welvatec.optimized.cliente;

import com.welvatec.optimized.CreateClubOptimized;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Todo lo que ocurre al jugar: aplicar perfil, vigilar el segundo plano y exponer /cco. */
public final class Cliente {

    /**
     * Assigned once in iniciar and never null afterwards, because cargar always returns an object.
     * The tick and command handlers all share this instance.
     */
    private static Ajustes ajustes;
    /**
     * Stays null until the first tick's detection succeeds. info checks for null before showing
     * the PC lines.
     */
    private static Deteccion deteccion;
    /**
     * Set before primerArranque is called, so detection runs at most once per session even if it
     * throws.
     */
    private static boolean listo;
    /**
     * Built on the first tick and held until login, because decir drops any message sent while
     * there is no player.
     */
    private static String avisoPendiente;
    /**
     * Client tick count. Every multiple of 20 marks one second.
     */
    private static int ticks;
    /** Lo descartado/ocultado en el último segundo (se muestra en /cco). */
    private static int seg_particulas, seg_criaturas, seg_maquinas;

    private Cliente() {}

    public static void iniciar() {
        ajustes = Ajustes.cargar();
        Perfil p = ajustes.efectivo();
        // Applying limits here puts the saved profile's caps in effect before the first tick.
        // Detection may replace them moments later.
        Limites.aplicar(p, ajustes.fpsFondo, ajustes.fpsMinimizado);

        NeoForge.EVENT_BUS.addListener(Cliente::alTick);
        NeoForge.EVENT_BUS.addListener(Cliente::alEntrar);
        NeoForge.EVENT_BUS.addListener(Cliente::comandos);
    }

    // ---- Tick ----------------------------------------------------------------------------------

    private static void alTick(ClientTickEvent.Post e) {
        // La detección necesita el contexto de OpenGL: se hace en el primer tick.
        if (!listo) {
            listo = true;
            // Called from the tick rather than from iniciar, because detection reads OpenGL
            // strings that need a live context.
            primerArranque();
        }
        // Una vez por segundo (20 ticks) copiamos los contadores y los ponemos a 0.
        if (++ticks % 20 == 0) {
            // The values are snapshotted and then reset, so /cco reports the last complete second
            // rather than a partly filled one. Example: 37 particles dropped during ticks 21 to 40
            // appear as seg_particulas = 37 at tick 40, while the live counter restarts at 0.
            seg_particulas = Limites.particulasDescartadas;
            seg_criaturas = Limites.criaturasOcultas;
            seg_maquinas = Limites.maquinasOcultas;
            Limites.particulasDescartadas = 0;
            Limites.criaturasOcultas = 0;
            Limites.maquinasOcultas = 0;
        }
    }

    private static void primerArranque() {
        try {
            deteccion = Deteccion.detectar();
            CreateClubOptimized.LOG.info("PC detectada: {} -> perfil {} ({})",
                    deteccion.resumen(), deteccion.perfil.nombre, deteccion.motivo);

            // Compared before ajustes.tarjeta is overwritten two lines below. Done in the other
            // order, pcNueva would always be false.
            boolean pcNueva = !deteccion.tarjeta.equals(ajustes.tarjeta);
            ajustes.detectado = deteccion.perfil.name();
            ajustes.tarjeta = deteccion.tarjeta;

            // Cuándo se aplica solo el perfil de video:
            //  - la primera vez,
            //  - o cuando lo dejaste en "auto" y cambió la tarjeta gráfica.
            boolean auto = Perfil.buscar(ajustes.perfil) == null;
            // Resolved after detectado is updated, so in automatic mode p is the freshly detected
            // profile. auto is true both for "auto" and for any unrecognised stored name.
            Perfil p = ajustes.efectivo();
            // A hand-picked profile is written to the video options only on the very first run.
            // After that, the player's own option tweaks are kept, even when the graphics card
            // changes.
            if (!ajustes.ajustesAplicados || (auto && pcNueva)) {
                aplicarVideo(p);
                ajustes.ajustesAplicados = true;
                avisoPendiente = "Perfil " + p.nombre
                        + (auto ? " (automático: " + deteccion.motivo + ")" : "")
                        + ". Escribe /cco para verlo o cambiarlo.";
            }
            // Limits are re-applied on every launch, because iniciar used the profile from the
            // previous detection, which may differ from p.
            Limites.aplicar(p, ajustes.fpsFondo, ajustes.fpsMinimizado);
            // Saves the new detectado, tarjeta and ajustesAplicados so the next launch can compare
            // cards.
            ajustes.guardar();
        } catch (Throwable t) {
            // Un fallo de detección no debe tumbar el juego.
            CreateClubOptimized.LOG.error("Falló la detección de la PC", t);
        }
    }

    private static void alEntrar(ClientPlayerNetworkEvent.LoggingIn e) {
        // Cleared after sending, so the notice appears only at the first login of the session.
        if (avisoPendiente != null) {
            decir(Component.literal(avisoPendiente).withStyle(ChatFormatting.GRAY));
            avisoPendiente = null;
        }
    }

    /** Escribe los ajustes de video del perfil y guarda las opciones de Minecraft. */
    static void aplicarVideo(Perfil p) {
        // Each value comes straight from the enum constant. save() then persists them to
        // Minecraft's options file so they survive a restart.
        Options o = Minecraft.getInstance().options;
        o.renderDistance().set(p.distanciaDibujo);
        o.simulationDistance().set(p.distanciaSimulacion);
        o.particles().set(p.particulas);
        o.graphicsMode().set(p.graficos);
        o.entityDistanceScaling().set(p.escalaEntidades);
        o.biomeBlendRadius().set(p.mezclaBiomas);
        o.cloudStatus().set(p.nubes);
        o.entityShadows().set(p.sombras);
        o.mipmapLevels().set(p.mipmaps);
        o.save();
        CreateClubOptimized.LOG.info("Ajustes de video del perfil {} aplicados", p.nombre);
    }

    // ---- /cco ----------------------------------------------------------------------------------

    private static void comandos(RegisterClientCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        // Registers /cco (info), /cco perfil <nombre>, and /cco fps <fondo 5–260> <minimizado
        // 1–60>. The perfil argument suggests auto plus each lowercase display name. Brigadier
        // rejects out-of-range integers before any handler runs.
        d.register(Commands.literal("cco")
                .executes(c -> { info(); return 1; })
                .then(Commands.literal("perfil")
                        .then(Commands.argument("nombre", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        Stream.concat(Stream.of("auto"),
                                                Arrays.stream(Perfil.values()).map(x -> x.nombre.toLowerCase())), b))
                                .executes(c -> { cambiarPerfil(StringArgumentType.getString(c, "nombre")); return 1; })))
                .then(Commands.literal("fps")
                        .then(Commands.argument("fondo", IntegerArgumentType.integer(5, 260))
                                .then(Commands.argument("minimizado", IntegerArgumentType.integer(1, 60))
                                        .executes(c -> {
                                            ajustes.fpsFondo = IntegerArgumentType.getInteger(c, "fondo");
                                            ajustes.fpsMinimizado = IntegerArgumentType.getInteger(c, "minimizado");
                                            // Limites is updated directly rather than through
                                            // aplicar, so only the FPS targets change and the
                                            // distance and particle caps stay as they are.
                                            Limites.fpsFondo = ajustes.fpsFondo;
                                            Limites.fpsMinimizado = ajustes.fpsMinimizado;
                                            ajustes.guardar();
                                            decir(Component.literal("FPS en segundo plano: "
                                                            + ajustes.fpsFondo + " · minimizado: "
                                                            + ajustes.fpsMinimizado)
                                                    .withStyle(ChatFormatting.GREEN));
                                            return 1;
                                        })))));
    }

    private static void cambiarPerfil(String nombre) {
        boolean auto = nombre.equalsIgnoreCase("auto");
        // For auto, the last detected profile is used. If no detection has ever been saved, buscar
        // returns null and the list of valid names is shown instead.
        Perfil p = auto ? Perfil.buscar(ajustes.detectado) : Perfil.buscar(nombre);
        if (p == null) {
            decir(Component.literal("Perfiles: auto, bajo, medio, alto, ultra")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Stores the enum name (for example "ALTO") rather than the typed text, so any casing or
        // the display name reduces to one value that buscar finds.
        ajustes.perfil = auto ? "auto" : p.name();
        // Unlike the first-tick logic, an explicit change always rewrites the video options and
        // marks them as applied.
        aplicarVideo(p);
        ajustes.ajustesAplicados = true;
        Limites.aplicar(p, ajustes.fpsFondo, ajustes.fpsMinimizado);
        ajustes.guardar();
        decir(Component.literal("Perfil " + p.nombre + (auto ? " (automático)" : "") + " aplicado.")
                .withStyle(ChatFormatting.GREEN));
    }

    private static void info() {
        // Shows the profile in force, so the caps listed below belong to the resolved profile even
        // while auto mode is on.
        Perfil p = ajustes.efectivo();
        Minecraft mc = Minecraft.getInstance();
        // Same rule as primerArranque: any perfil value that is not a profile name counts as
        // automatic.
        boolean auto = Perfil.buscar(ajustes.perfil) == null;

        MutableComponent m = Component.literal("CreateClub Optimized\n").withStyle(ChatFormatting.GREEN);
        m.append(linea("Perfil", p.nombre + (auto ? " (automático)" : " (elegido a mano)")));
        if (deteccion != null) {
            m.append(linea("PC", deteccion.resumen()));
            m.append(linea("Detección", deteccion.perfil.nombre + " · " + deteccion.motivo));
        }
        m.append(linea("FPS", mc.getFps() + " · en segundo plano " + Limites.fpsFondo
                + " · minimizado " + Limites.fpsMinimizado));
        m.append(linea("Topes", "partículas " + tope(p.maxParticulas)
                + " · a " + tope(p.distParticulas) + " bloques · criaturas " + tope(p.distCriaturas)
                + " · objetos " + tope(p.distObjetos) + " · máquinas " + tope(p.distMaquinas)));
        // Shows the snapshot taken at the last 20-tick boundary, not the live counters.
        m.append(linea("Último segundo", seg_particulas + " partículas descartadas · "
                + seg_criaturas + " criaturas y " + seg_maquinas + " máquinas sin dibujar"));
        m.append(Component.literal("/cco perfil <auto|bajo|medio|alto|ultra> · /cco fps <fondo> <minimizado>")
                .withStyle(ChatFormatting.DARK_GRAY));
        decir(m);
    }

    /**
     * Example: ULTRA's distMaquinas of 0 prints as "sin tope", matching the rule that 0 means no
     * limit.
     */
    private static String tope(int v) { return v <= 0 ? "sin tope" : String.valueOf(v); }

    private static Component linea(String k, String v) {
        return Component.literal(k + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(v + "\n").withStyle(ChatFormatting.WHITE));
    }

    /**
     * Does nothing when Minecraft has no local player. Otherwise it adds the [CCO] prefix and
     * sends the message to chat instead of the action bar.
     */
    private static void decir(Component c) {
        LocalPlayer pl = Minecraft.getInstance().player;
        if (pl != null) {
            pl.displayClientMessage(Component.literal("[CCO] ").withStyle(ChatFormatting.DARK_GREEN).append(c), false);
        }
    }
}
