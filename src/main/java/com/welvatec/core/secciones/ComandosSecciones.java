/*
 * Registers Brigadier commands that jump straight into a terminal view, or that manage fichas and
 * titles. Every view command goes through abrir, which opens the terminal first and then the
 * requested section on top. Staff subcommands need permission level 2: they restock the market,
 * run a market action for another player, move fichas and grant titles, all delegated to Mercado
 * and Secciones. A single fichas helper handles both giving and taking, chosen by the sign of n.
 */
package com.welvatec.core.secciones;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/**
 * /abrirvista, /subastas, /ah, /mercado, /fichas y /titulo — abren la terminal
 * directo en una vista o administran fichas y títulos.
 */
public final class ComandosSecciones {
    private ComandosSecciones() {}

    @SubscribeEvent
    public static void alPreparar(ServerAboutToStartEvent e) {}

    public static void abrirVista(ServerPlayer p, String seccion) {
        // Public entry point for other code; it discards the command result.
        abrir(p, seccion);
    }

    private static int abrir(ServerPlayer p, String seccion) {
        // The terminal opens on the missions screen first, and the requested section is opened
        // after it, on top.
        com.welvatec.core.terminal.TerminalServidor.abrir(p, "misiones", null); // abre la terminal,
        Secciones.abrir(p, seccion, null);                                   // y encima la vista
        // 1 is Brigadier's success count.
        return 1;
    }

    public static void registrar(com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> d) {
        // The optional jugador argument opens the view for someone else and needs permission level
        // 2; without it, the sender must be a player.
        d.register(net.minecraft.commands.Commands.literal("abrirvista")
            .then(net.minecraft.commands.Commands.argument("seccion", com.mojang.brigadier.arguments.StringArgumentType.word())
                .executes(c -> abrir(c.getSource().getPlayerOrException(),
                    com.mojang.brigadier.arguments.StringArgumentType.getString(c, "seccion")))
                .then(net.minecraft.commands.Commands.argument("jugador", net.minecraft.commands.arguments.EntityArgument.player())
                    .requires(s -> s.hasPermission(2))
                    .executes(c -> abrir(net.minecraft.commands.arguments.EntityArgument.getPlayer(c, "jugador"),
                        com.mojang.brigadier.arguments.StringArgumentType.getString(c, "seccion"))))));

        d.register(net.minecraft.commands.Commands.literal("subastas")
            .executes(c -> abrir(c.getSource().getPlayerOrException(), "subastas")));
        // alias de /subastas
        d.register(net.minecraft.commands.Commands.literal("ah")
            .executes(c -> abrir(c.getSource().getPlayerOrException(), "subastas")));

        d.register(net.minecraft.commands.Commands.literal("mercado")
            .executes(c -> abrir(c.getSource().getPlayerOrException(), "mercado"))
            .then(net.minecraft.commands.Commands.literal("reponer").requires(s -> s.hasPermission(2))
                .executes(c -> {
                    // Restocks the server shop and marks the saved data dirty so the restock is
                    // persisted. The true flag also relays the confirmation to other operators.
                    var m = Mercado.get(); m.reponer(); m.setDirty();
                    c.getSource().sendSuccess(() -> com.welvatec.core.util.Msg.ok("Mercado: tienda del servidor repuesta."), true);
                    return 1;
                }))
            // staff: ejecuta una acción del mercado en nombre de un jugador
            .then(net.minecraft.commands.Commands.literal("accion").requires(s -> s.hasPermission(2))
                .then(net.minecraft.commands.Commands.argument("jugador", net.minecraft.commands.arguments.EntityArgument.player())
                .then(net.minecraft.commands.Commands.argument("accion",
                    com.mojang.brigadier.arguments.StringArgumentType.greedyString())
                    .executes(c -> {
                        var jugador = net.minecraft.commands.arguments.EntityArgument.getPlayer(c, "jugador");
                        var accion = com.mojang.brigadier.arguments.StringArgumentType.getString(c, "accion");
                        // The greedy string keeps spaces, so the whole rest of the line becomes
                        // the action, prefixed with v:mercado: as if the player had sent it from
                        // the view.
                        Secciones.accion(jugador, "v:mercado:" + accion);
                        return 1;
                    })))));

        d.register(net.minecraft.commands.Commands.literal("fichas")
            .executes(c -> {
                var p = c.getSource().getPlayerOrException();
                p.sendSystemMessage(com.welvatec.core.util.Msg.ok("Tienes " + Secciones.fichas(p)
                    + " fichas. Se canjean en la Terminal (J) > Tienda de fichas."));
                return 1;
            })
            // fichas físicas: pasan del saldo al inventario como ítems
            .then(net.minecraft.commands.Commands.literal("sacar")
                .then(net.minecraft.commands.Commands.argument("n", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1, 64 * 10))
                    .executes(c -> {
                        var p = c.getSource().getPlayerOrException();
                        // The argument range 1..640 allows at most ten full stacks.
                        int n = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "n");
                        // The balance is debited before any item exists; if the debit fails,
                        // nothing is created and the command reports 0.
                        if (!Secciones.quitarFichas(p, n)) {
                            p.sendSystemMessage(com.welvatec.core.util.Msg.error("No tienes " + n + " fichas."));
                            return 0;
                        }
                        var st = new net.minecraft.world.item.ItemStack(com.welvatec.core.economia.Registro.FICHA.get(), n);
                        // split(64) takes up to 64 on each pass, so 150 becomes 64, 64 and 22. A
                        // part that does not fit is dropped at the player's position.
                        while (!st.isEmpty()) { // reparte en pilas de 64
                            var parte = st.split(64);
                            if (!p.getInventory().add(parte) || !parte.isEmpty()) p.drop(parte, false);
                        }
                        p.sendSystemMessage(com.welvatec.core.util.Msg.ok("Sacaste " + n
                            + " fichas físicas. Cuidado: si mueres, se caen."));
                        return 1;
                    })))
            .then(net.minecraft.commands.Commands.literal("dar").requires(s -> s.hasPermission(2))
                .then(net.minecraft.commands.Commands.argument("jugador", net.minecraft.commands.arguments.EntityArgument.player())
                    .then(net.minecraft.commands.Commands.argument("n", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
                        .executes(c -> fichas(c.getSource(), net.minecraft.commands.arguments.EntityArgument.getPlayer(c, "jugador"),
                            com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "n"))))))
            .then(net.minecraft.commands.Commands.literal("quitar").requires(s -> s.hasPermission(2))
                .then(net.minecraft.commands.Commands.argument("jugador", net.minecraft.commands.arguments.EntityArgument.player())
                    .then(net.minecraft.commands.Commands.argument("n", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1))
                        .executes(c -> fichas(c.getSource(), net.minecraft.commands.arguments.EntityArgument.getPlayer(c, "jugador"),
                            -com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "n")))))));

        // The whole /titulo tree needs permission level 2.
        d.register(net.minecraft.commands.Commands.literal("titulo").requires(s -> s.hasPermission(2))
            .then(net.minecraft.commands.Commands.literal("dar")
                .then(net.minecraft.commands.Commands.argument("jugador", net.minecraft.commands.arguments.EntityArgument.player())
                    .then(net.minecraft.commands.Commands.argument("id", com.mojang.brigadier.arguments.StringArgumentType.word())
                        .executes(c -> {
                            var p = net.minecraft.commands.arguments.EntityArgument.getPlayer(c, "jugador");
                            // The id is passed exactly as typed to Secciones.darTitulo.
                            Secciones.darTitulo(p, com.mojang.brigadier.arguments.StringArgumentType.getString(c, "id"));
                            c.getSource().sendSuccess(() -> com.welvatec.core.util.Msg.ok("Título " +
                                com.mojang.brigadier.arguments.StringArgumentType.getString(c, "id")
                                + " dado a " + p.getGameProfile().getName()), true);
                            return 1;
                        })))));
    }

    /**
     * Shared by dar and quitar: quitar passes a negated n, so darFichas receives a signed amount.
     * The reply reads the balance back afterwards.
     */
    private static int fichas(net.minecraft.commands.CommandSourceStack s, ServerPlayer p, int n) {
        Secciones.darFichas(p, n);
        s.sendSuccess(() -> com.welvatec.core.util.Msg.ok(p.getGameProfile().getName() + " ahora tiene "
            + Secciones.fichas(p) + " fichas."), true);
        return 1;
    }
}
