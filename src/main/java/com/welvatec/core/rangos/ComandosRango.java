/*
 * Registers the admin command /rango and the player command /mirango, and turns them into calls on
 * Rangos. dar and quitar grant or remove a manual rank for every profile matched by the jugador
 * argument. They store the change through Rangos and report to the operator and to any online
 * target. ver and /mirango share resumen, which merges the active ranks from Rangos.de with expiry
 * times from Asignaciones. recargar rereads the rank file and reports the result.
 */
package com.welvatec.core.rangos;

import com.welvatec.core.util.Msg;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** /rango dar|quitar|ver|lista|recargar · /mirango */
public final class ComandosRango {

    /**
     * Expiry times show as day/month hour:minute in a fixed time zone, so every viewer sees the
     * same clock.
     */
    private static final DateTimeFormatter FECHA =
            DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.of("America/Lima"));
    /**
     * Tab completion offers only ranks without an automatic condition. The argument itself still
     * accepts any word.
     */
    private static final SuggestionProvider<CommandSourceStack> RANGOS =
            (c, b) -> SharedSuggestionProvider.suggest(
                    Rangos.definiciones().values().stream().filter(r -> !r.automatico()).map(Rango::id), b);

    private ComandosRango() {}

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // The whole tree needs permission level 2. The optional dias argument, from 1 to 3650,
        // makes the grant timed. Without it, dar receives 0, which means permanent.
        d.register(Commands.literal("rango")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("dar")
                        .then(Commands.argument("jugador", GameProfileArgument.gameProfile())
                                .then(Commands.argument("rango", StringArgumentType.word()).suggests(RANGOS)
                                        .executes(c -> dar(c, 0))
                                        .then(Commands.argument("dias", IntegerArgumentType.integer(1, 3650))
                                                .executes(c -> dar(c, IntegerArgumentType.getInteger(c, "dias")))))))
                .then(Commands.literal("quitar")
                        .then(Commands.argument("jugador", GameProfileArgument.gameProfile())
                                .then(Commands.argument("rango", StringArgumentType.word()).suggests(RANGOS)
                                        .executes(ComandosRango::quitar))))
                .then(Commands.literal("ver")
                        .then(Commands.argument("jugador", GameProfileArgument.gameProfile())
                                .executes(ComandosRango::ver)))
                .then(Commands.literal("lista").executes(ComandosRango::lista))
                .then(Commands.literal("recargar").executes(c -> {
                    // A null result means success. Otherwise it carries the error message and the
                    // command returns 0.
                    String err = Rangos.recargar();
                    c.getSource().sendSuccess(() -> err == null
                            ? Msg.ok("rangos.json recargado (" + Rangos.definiciones().size() + " rangos).")
                            : Msg.error("Error en rangos.json: " + err), true);
                    return err == null ? 1 : 0;
                })));

        d.register(Commands.literal("mirango").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // The caller's own permission level decides whether op-conditioned ranks appear in the
            // summary.
            p.sendSystemMessage(resumen(p.getGameProfile(), p.hasPermissions(2)));
            return 1;
        }));
    }

    private static int dar(CommandContext<CommandSourceStack> c, int dias) throws CommandSyntaxException {
        // Lowercasing the typed id means only lowercase keys in the rank file can ever be matched.
        String id = StringArgumentType.getString(c, "rango").toLowerCase();
        Rango r = Rangos.definiciones().get(id);
        if (r == null) {
            c.getSource().sendFailure(Msg.error("No existe el rango \"" + id + "\". Mira /rango lista"));
            return 0;
        }
        // Days become an absolute epoch-millisecond deadline. For example, dias 30 adds 30 ×
        // 86,400,000 = 2,592,000,000 ms to now. The long literal keeps the product out of int
        // range.
        long expira = dias > 0 ? System.currentTimeMillis() + dias * 86_400_000L : 0;
        // A selector can match several profiles. Each is granted separately, and the count is
        // returned as the result.
        Collection<GameProfile> gp = GameProfileArgument.getGameProfiles(c, "jugador");
        for (GameProfile g : gp) {
            Rangos.dar(g.getId(), g.getName(), id, expira);
            ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayer(g.getId());
            // Only an online target gets the personal message, with the rank's format rendered
            // around their own name.
            if (p != null) p.sendSystemMessage(Msg.ok("¡Ahora eres ")
                    .append(Formato.aComponente(r.formato(), p.getGameProfile().getName()))
                    .append(Msg.gris("!" + (dias > 0 ? " Por " + dias + (dias == 1 ? " día." : " días.") : ""))));
            c.getSource().sendSuccess(() -> Msg.ok(g.getName() + " ahora tiene " + r.nombre()
                    + (dias > 0 ? " por " + dias + (dias == 1 ? " día" : " días") : " permanente") + "."), true);
        }
        return gp.size();
    }

    private static int quitar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String id = StringArgumentType.getString(c, "rango").toLowerCase();
        // Counts only profiles that actually held the rank. The others get a failure line and do
        // not add to the result.
        int n = 0;
        for (GameProfile g : GameProfileArgument.getGameProfiles(c, "jugador")) {
            if (Rangos.quitar(g.getId(), id)) { n++; c.getSource().sendSuccess(() -> Msg.ok("Se quitó " + id + " a " + g.getName() + "."), true); }
            else c.getSource().sendFailure(Msg.error(g.getName() + " no tenía " + id + "."));
        }
        return n;
    }

    private static int ver(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        for (GameProfile g : GameProfileArgument.getGameProfiles(c, "jugador")) {
            // The op flag comes from the online player. An offline profile is treated as non-op,
            // so op-only ranks are left out of its summary.
            ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayer(g.getId());
            c.getSource().sendSuccess(() -> resumen(g, p != null && p.hasPermissions(2)), false);
        }
        return 1;
    }

    /**
     * Walks the active ranks in descending power and appends each name. An expiry date is added
     * only for timed grants. Automatic ranks and permanent grants, stored as 0, show no date.
     */
    private static MutableComponent resumen(GameProfile g, boolean op) {
        // Reads the assignments directly for their expiry values, which Rangos.de does not return.
        Map<String, Long> asig = Asignaciones.de(ServerLifecycleHooks
                .getCurrentServer()).rangos.getOrDefault(g.getId(), Map.of());
        var m = Msg.ok(g.getName() + ": ");
        boolean primero = true;
        for (Rango r : Rangos.de(g.getId(), op)) {
            // A separator goes before every entry except the first.
            if (!primero) m.append(Msg.gris(", ")); primero = false;
            Long exp = asig.get(r.id());
            m.append(Msg.resaltado(r.nombre()));
            if (exp != null && exp > 0) m.append(Msg.gris(" (hasta " + FECHA.format(Instant.ofEpochMilli(exp)) + ")"));
        }
        return m;
    }

    private static int lista(CommandContext<CommandSourceStack> c) {
        for (Rango r : Rangos.definiciones().values()) {
            // Previews each definition by rendering its format around a sample name, then shows
            // its power and, for automatic ranks, the condition.
            c.getSource().sendSuccess(() -> Msg.ok(r.id() + " · ").append(Formato.aComponente(r.formato(), "Steve"))
                    .append(Msg.gris(" · poder " + r.poder() + (r.automatico() ? " · automático (" + r.condicion() + ")" : ""))), false);
        }
        return Rangos.definiciones().size();
    }
}
