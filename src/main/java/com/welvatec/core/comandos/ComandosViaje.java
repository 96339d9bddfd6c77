/*
 * Implements named homes, /back and /spawn on top of the per-player data kept by Adjuntos and the
 * delayed teleport in Teleportes. Home names are lowercased before they are stored or looked up,
 * and every change to the home map is followed by Adjuntos.guardar. The home commands pass
 * Teleportes.viajar a supplier that reads the home again when the wait ends. /back and /spawn
 * capture their destination when the command runs.
 */
package com.welvatec.core.comandos;

import com.welvatec.core.Config;
import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.datos.DatosJugador;
import com.welvatec.core.datos.Ubicacion;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.util.Msg;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Viaje: /home, /sethome, /delhome, /homes, /back, /spawn. */
public final class ComandosViaje {

    private ComandosViaje() {
    }

    /**
     * Name used when /home or /sethome is run without an argument.
     */
    private static final String CASA_DEFECTO = "casa";

    /**
     * Tab completion offers the keys of the player's home map, which are stored in lowercase. A
     * console source gets no suggestions.
     */
    private static final SuggestionProvider<CommandSourceStack> CASAS = (ctx, b) -> {
        ServerPlayer p = ctx.getSource().getPlayer();
        return p == null ? b.buildFuture()
                : SharedSuggestionProvider.suggest(Adjuntos.de(p).casas.keySet(), b);
    };

    /**
     * Each command is registered under an English and a Spanish alias that run the same handler.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // /home [nombre] y /casa [nombre]
        for (String n : new String[] { "home", "casa" }) {
            d.register(Commands.literal(n).executes(c -> irCasa(c, CASA_DEFECTO))
                    .then(Commands.argument("nombre", StringArgumentType.word()).suggests(CASAS)
                            .executes(c -> irCasa(c, StringArgumentType.getString(c, "nombre")))));
        }
        for (String n : new String[] { "sethome", "setcasa" }) {
            d.register(Commands.literal(n).executes(c -> ponerCasa(c, CASA_DEFECTO))
                    .then(Commands.argument("nombre", StringArgumentType.word())
                            .executes(c -> ponerCasa(c, StringArgumentType.getString(c, "nombre")))));
        }
        for (String n : new String[] { "delhome", "borrarcasa" }) {
            d.register(Commands.literal(n)
                    .then(Commands.argument("nombre", StringArgumentType.word()).suggests(CASAS)
                            .executes(c -> borrarCasa(c, StringArgumentType.getString(c, "nombre")))));
        }
        for (String n : new String[] { "homes", "casas" }) {
            d.register(Commands.literal(n).executes(ComandosViaje::listar));
        }
        // /back — si no tiene el permiso, no existe el comando.
        for (String n : new String[] { "back", "volver" }) {
            d.register(Commands.literal(n)
                    .requires(s -> s.getPlayer() == null || Rangos.puede(s.getPlayer(), "back"))
                    .executes(ComandosViaje::volver));
        }
        d.register(Commands.literal("spawn").executes(ComandosViaje::spawn));
    }

    /**
     * Returns the largest casas.max rank value, with the config limit as default.
     * Integer.MAX_VALUE stands for unlimited, and listar checks for that exact value.
     */
    private static int maxCasas(ServerPlayer p) {
        // Operador: casas ilimitadas.
        return p.hasPermissions(2)
                ? Integer.MAX_VALUE
                : Rangos.maximo(p, "casas.max", Config.MAX_CASAS.get());
    }

    /**
     * Looks the home up by its lowercased name. The branches below handle a missing home: no homes
     * at all, a fallback for the default name, or an unknown name. Returns 1 when a trip starts
     * and 0 otherwise.
     */
    private static int irCasa(CommandContext<CommandSourceStack> c, String nombre) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        DatosJugador d = Adjuntos.de(p);
        String clave = nombre.toLowerCase(Locale.ROOT);
        Ubicacion u = d.casas.get(clave);
        if (u == null) {
            if (d.casas.isEmpty()) {
                p.sendSystemMessage(Msg.error("No tienes casas. Ponte donde quieras y usa ").append(Msg.resaltado("/sethome")));
            } else if (d.casas.size() == 1 && nombre.equals(CASA_DEFECTO)) {
                // /home con una sola casa: viaja a esa (no pide que la llames "casa")
                Map.Entry<String, Ubicacion> unica = d.casas.entrySet().iterator().next();
                // The supplier reads the home again when the wait ends. If the home was deleted in
                // the meantime it yields null, and ejecutar reports that the place no longer
                // exists.
                Teleportes.viajar(p, () -> Adjuntos.de(p).casas.get(unica.getKey()),
                        "tu casa " + unica.getKey());
                return 1;
            } else {
                p.sendSystemMessage(Msg.error("No tienes una casa llamada \"" + nombre + "\". Mira tus casas con ")
                        .append(Msg.resaltado("/homes")));
            }
            return 0;
        }
        // Se re-resuelve al terminar la espera.
        Teleportes.viajar(p, () -> Adjuntos.de(p).casas.get(clave), "tu casa " + clave);
        return 1;
    }

    /**
     * Saves the current position under a lowercased name. Overwriting an existing name never
     * counts against the limit.
     */
    private static int ponerCasa(CommandContext<CommandSourceStack> c, String nombre) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String clave = nombre.toLowerCase(Locale.ROOT);
        // StringArgumentType.word also accepts characters such as '.' and '+', so this check
        // narrows the name to 1–16 lowercase letters, digits, '-' or '_'.
        if (!clave.matches("[a-z0-9_-]{1,16}")) {
            p.sendSystemMessage(Msg.error("Usa un nombre corto: letras, números, - o _ (máx. 16)."));
            return 0;
        }
        DatosJugador d = Adjuntos.de(p);
        boolean nueva = !d.casas.containsKey(clave);
        // With a limit of 3 and three homes, /sethome on an existing name updates that home, while
        // a new name is refused here.
        if (nueva && d.casas.size() >= maxCasas(p)) {
            p.sendSystemMessage(Msg.error("Ya tienes " + d.casas.size() + " casas (tu límite). Borra una con ")
                    .append(Msg.resaltado("/delhome <nombre>")));
            return 0;
        }
        d.casas.put(clave, Ubicacion.de(p));
        Adjuntos.guardar(p, d);
        p.sendSystemMessage(Msg.ok(nueva ? "Casa " : "Casa actualizada: ").append(Msg.resaltado(clave))
                .append(Msg.gris(nueva ? " guardada aquí. Vuelve con /home" + (clave.equals(CASA_DEFECTO) ? "" : " " + clave) : "")));
        return 1;
    }

    private static int borrarCasa(CommandContext<CommandSourceStack> c, String nombre) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        DatosJugador d = Adjuntos.de(p);
        // Removes the home by its lowercased key, while the messages echo the name as the player
        // typed it.
        if (d.casas.remove(nombre.toLowerCase(Locale.ROOT)) == null) {
            p.sendSystemMessage(Msg.error("No tienes una casa llamada \"" + nombre + "\"."));
            return 0;
        }
        Adjuntos.guardar(p, d);
        p.sendSystemMessage(Msg.ok("Casa ").append(Msg.resaltado(nombre)).append(Msg.gris(" borrada.")));
        return 1;
    }

    /**
     * Sends one line of clickable buttons, one per home, and returns the number of homes, or 0
     * when there are none.
     */
    private static int listar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        DatosJugador d = Adjuntos.de(p);
        if (d.casas.isEmpty()) {
            p.sendSystemMessage(Msg.error("No tienes casas. Usa ").append(Msg.resaltado("/sethome"))
                    .append(Msg.gris(" donde quieras.")));
            return 0;
        }
        int max = maxCasas(p);
        // With 2 homes and a limit of 3, the header reads "Tus casas (2/3): ". For an unlimited
        // operator it reads "Tus casas (2): ".
        MutableComponent m = Msg.ok("Tus casas (" + d.casas.size() + (max == Integer.MAX_VALUE ? "" : "/" + max) + "): ");
        boolean primero = true;
        for (Map.Entry<String, Ubicacion> en : d.casas.entrySet()) {
            if (!primero) {
                m.append(Component.literal(" "));
            }
            primero = false;
            // CLIC = /home <nombre> → viaja (con la espera de teletransporte)
            m.append(Msg.boton(en.getKey(), 0x5CFF8A, "/home " + en.getKey(),
                    "Ir a " + en.getKey() + " · " + en.getValue().texto()));
        }
        p.sendSystemMessage(m);
        return d.casas.size();
    }

    /**
     * The stored place is captured when the command runs. Because ejecutar overwrites volver with
     * the position it leaves, using /back twice moves the player back and forth between two spots.
     */
    private static int volver(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Ubicacion u = Adjuntos.de(p).volver;
        if (u == null) {
            p.sendSystemMessage(Msg.error("No hay un lugar anterior al que volver."));
            return 0;
        }
        Teleportes.viajar(p, () -> u, "tu lugar anterior");
        return 1;
    }

    private static int spawn(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // Destino fijo: el spawn compartido del overworld.
        ServerLevel ow = p.server.getLevel(Level.OVERWORLD);
        // The spawn block and level are read now. +0.5 on X and Z centres the player on the block,
        // pitch is level, and the spawn angle is read only when the supplier runs.
        BlockPos s = ow.getSharedSpawnPos();
        Teleportes.viajar(p, () -> new Ubicacion(Level.OVERWORLD,
                s.getX() + 0.5, s.getY(), s.getZ() + 0.5, ow.getSharedSpawnAngle(), 0f), "el spawn");
        return 1;
    }
}
