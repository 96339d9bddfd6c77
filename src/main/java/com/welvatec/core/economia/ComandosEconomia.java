/*
 * Registers the chat commands for the virtual economy and carries them out on the Economia
 * balances. Several aliases share each handler, and eco groups the same actions with operator-only
 * add, remove and set subcommands. Each handler resolves the calling player, asks Economia to move
 * money, messages the player, and returns 1 on success or 0 on failure. depositarTodo and retirar
 * hold the ATM logic and return an error text or null instead of messaging, so other callers can
 * show the error their own way.
 */
package com.welvatec.core.economia;

import com.welvatec.core.terminal.TerminalServidor;
import com.welvatec.core.util.Msg;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Comandos de la economía virtual. */
public final class ComandosEconomia {

    private ComandosEconomia() {}

    public static void registrar(CommandDispatcher<CommandSourceStack> despachador) {
        // bal, dinero and saldo show the caller's own balance; with a player argument, allowed
        // only at gamemaster level, they show that profile's bank balance, using the first profile
        // if the selector matches several.
        for (String raiz : new String[]{"bal", "dinero", "saldo"}) {
            despachador.register(Commands.literal(raiz)
                .executes(c -> saldo(c, null))
                .then(Commands.argument("jugador", GameProfileArgument.gameProfile())
                    .requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(c -> saldo(c, GameProfileArgument.getGameProfiles(c, "jugador").iterator().next()))));
        }

        for (String raiz : new String[]{"pay", "pagar"}) {
            // The argument type bounds transfers to 1..10,000,000, so pagar never sees zero or
            // negative amounts.
            despachador.register(Commands.literal(raiz)
                .then(Commands.argument("jugador", EntityArgument.player())
                    .then(Commands.argument("monto", LongArgumentType.longArg(1, 10_000_000))
                        .executes(ComandosEconomia::pagar))));
        }

        for (String raiz : new String[]{"daily", "diaria"}) {
            despachador.register(Commands.literal(raiz).executes(ComandosEconomia::diaria));
        }

        despachador.register(Commands.literal("depositar")
            .executes(c -> depositar(c))
            .then(Commands.literal("todo").executes(c -> depositar(c))));

        despachador.register(Commands.literal("retirar")
            .then(Commands.argument("monto", LongArgumentType.longArg(1, 1_000_000))
                .executes(ComandosEconomia::retirar)));

        // banco and the shop aliases only open the banco or tienda terminal for the caller; from a
        // non-player source getPlayerOrException throws.
        despachador.register(Commands.literal("banco")
            .executes(c -> { TerminalServidor.abrir(c.getSource().getPlayerOrException(), "banco", null); return 1; }));

        for (String raiz : new String[]{"shop", "sell", "vender"}) {
            despachador.register(Commands.literal(raiz)
                .executes(c -> { TerminalServidor.abrir(c.getSource().getPlayerOrException(), "tienda", null); return 1; }));
        }

        // eco repeats bal, daily and pay; addmoney and removemoney take at least 1 while setmoney
        // allows 0, and all three need gamemaster level and accept selectors that match many
        // profiles.
        despachador.register(Commands.literal("eco")
            .then(Commands.literal("bal")
                .executes(c -> saldo(c, null)))
            .then(Commands.literal("daily")
                .executes(ComandosEconomia::diaria))
            .then(Commands.literal("pay")
                .then(Commands.argument("jugador", EntityArgument.player())
                    .then(Commands.argument("monto", LongArgumentType.longArg(1, 10_000_000))
                        .executes(ComandosEconomia::pagar))))
            .then(Commands.literal("addmoney").requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("jugador", GameProfileArgument.gameProfile())
                    .then(Commands.argument("monto", LongArgumentType.longArg(1))
                        .executes(c -> admin(c, "add")))))
            .then(Commands.literal("removemoney").requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("jugador", GameProfileArgument.gameProfile())
                    .then(Commands.argument("monto", LongArgumentType.longArg(1))
                        .executes(c -> admin(c, "remove")))))
            .then(Commands.literal("setmoney").requires(src -> src.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("jugador", GameProfileArgument.gameProfile())
                    .then(Commands.argument("monto", LongArgumentType.longArg(0))
                        .executes(c -> admin(c, "set"))))));
    }

    private static int saldo(CommandContext<CommandSourceStack> c, GameProfile otro) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        if (otro != null) {
            // Another player's balance is looked up by profile id and shows only the bank figure;
            // cash carried is shown only for the caller.
            c.getSource().sendSuccess(() -> Msg.ok(otro.getName() + ": " +
                Economia.formato(Economia.get().saldo(otro.getId())) + " en el banco"), false);
            return 1;
        }
        ServerPlayer p = c.getSource().getPlayerOrException();
        long b = Economia.get().saldo(p.getUUID());
        long efectivo = Economia.efectivo(p);
        p.sendSystemMessage(Msg.ok("Banco: ").append(Msg.resaltado(Economia.formato(b)))
            .append(Msg.gris(" · efectivo encima: " + Economia.formato(efectivo))));
        return 1;
    }

    private static int pagar(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerPlayer otro = EntityArgument.getPlayer(c, "jugador");
        long monto = LongArgumentType.getLong(c, "monto");
        // Compares the two player objects directly, so paying oneself is refused before any money
        // moves.
        if (otro == p) {
            p.sendSystemMessage(Msg.error("No puedes pagarte a ti mismo."));
            return 0;
        }
        Economia eco = Economia.get();
        // The payer is debited first; if quitar reports failure nothing is credited, and the
        // receiver gets the money only after a successful debit.
        if (!eco.quitar(p.getUUID(), monto)) {
            p.sendSystemMessage(Msg.error("No tienes " + Economia.formato(monto) + " en el banco."));
            return 0;
        }
        eco.sumar(otro.getUUID(), monto);
        p.sendSystemMessage(Msg.ok("Le transferiste ").append(Msg.resaltado(Economia.formato(monto)))
            .append(Msg.gris(" a " + otro.getGameProfile().getName() + ".")));
        otro.sendSystemMessage(Msg.ok(p.getGameProfile().getName() + " te transfirió ").append(Msg.resaltado(Economia.formato(monto)))
            .append(Msg.gris(" al banco.")));
        // Only the receiver hears the notification sound.
        otro.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6F, 1.6F);
        return 1;
    }

    private static int diaria(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // cobrarDiaria both checks and records the claim, so false means today's bonus was already
        // taken; the 75 in the message below is a fixed figure in this code.
        if (!Economia.get().cobrarDiaria(p.getUUID())) {
            p.sendSystemMessage(Msg.error("Ya cobraste tu diaria de hoy. Vuelve mañana."));
            return 0;
        }
        p.sendSystemMessage(Msg.ok("Cobraste tu diaria: ").append(Msg.resaltado(Economia.formato(75L)))
            .append(Msg.gris(" al banco.")));
        return 1;
    }

    private static int depositar(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String err = depositarTodo(p);
        if (err != null) p.sendSystemMessage(Msg.error(err));
        // Command result is 1 when depositarTodo returned no error, 0 otherwise.
        return err == null ? 1 : 0;
    }

    private static int retirar(CommandContext<CommandSourceStack> c) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String err = retirar(p, LongArgumentType.getLong(c, "monto"));
        if (err != null) p.sendSystemMessage(Msg.error(err));
        return err == null ? 1 : 0;
    }

    // ==== Lógica de cajero. ====

    /** Mete todos los $ que le cuelguen al saldo. Devuelve el error o null si fue bien. */
    public static String depositarTodo(ServerPlayer p) {
        // ATM proximity is checked first, so cash is never touched away from one.
        if (!Economia.cercaDeCajero(p)) return "Tienes que estar junto a un cajero automático.";
        // Cash is taken from the player before the bank is credited with the same total; a total
        // of zero or less means nothing was carried, and nothing changes.
        long t = Economia.sacarEfectivo(p);
        if (t <= 0) return "No tienes efectivo encima.";
        Economia.get().sumar(p.getUUID(), t);
        p.sendSystemMessage(Msg.ok("Depositaste ").append(Msg.resaltado(Economia.formato(t)))
            .append(Msg.gris(" · banco: " + Economia.formato(Economia.get().saldo(p.getUUID())))));
        p.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6F, 1.2F);
        return null;
    }

    /** Saca {@code m} del saldo en efectivo. Devuelve el error o null. */
    public static String retirar(ServerPlayer p, long m) {
        if (!Economia.cercaDeCajero(p)) return "Tienes que estar junto a un cajero automático.";
        // The command already ensures at least 1; this guard covers other callers that pass zero
        // or negative amounts.
        if (m <= 0) return "Monto inválido.";
        // The bank is debited before any cash is handed out, so a failed debit gives no cash.
        if (!Economia.get().quitar(p.getUUID(), m)) return "No tienes " + Economia.formato(m) + " en el banco.";
        Economia.darEfectivo(p, m);
        p.sendSystemMessage(Msg.ok("Retiraste ").append(Msg.resaltado(Economia.formato(m)))
            .append(Msg.gris(" en efectivo. Cuídalo: si mueres, se cae.")));
        p.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6F, 0.9F);
        return null;
    }

    private static int admin(CommandContext<CommandSourceStack> c, String op) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        long monto = LongArgumentType.getLong(c, "monto");
        Economia eco = Economia.get();
        int cuenta = 0;
        // Applies the operation to every selected profile and returns how many were processed,
        // reporting each new balance to the source and, with the broadcast flag set, to other
        // operators.
        for (GameProfile g : GameProfileArgument.getGameProfiles(c, "jugador")) {
            switch (op) {
                case "add" -> eco.sumar(g.getId(), monto);
                // remove is done through sumar with the negated amount; any op other than add or
                // remove sets the balance.
                case "remove" -> eco.sumar(g.getId(), -monto);
                default -> eco.fijar(g.getId(), monto);
            }
            cuenta++;
            c.getSource().sendSuccess(() -> Msg.ok(g.getName() + ": " + Economia.formato(eco.saldo(g.getId()))), true);
        }
        return cuenta;
    }
}
