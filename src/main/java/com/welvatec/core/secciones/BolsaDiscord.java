/*
 * Serves the stock market to an external bot through one command tree, answering each call with a
 * single line that starts with BD OK or BD ERR. Every subcommand works on the shared Bolsa data
 * after asegurar. Buys and sells change the same holdings, cost and pressure maps and use the same
 * Economia balance calls as the in-game menu. Players are given by nick and resolved to UUIDs
 * through the online list or the profile cache.
 */
package com.welvatec.core.secciones;

import com.welvatec.core.economia.Economia;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Canal de la Bolsa hacia Discord. Respuestas: `BD OK ...` / `BD ERR ...`. */
public final class BolsaDiscord {
    private BolsaDiscord() {}

    /**
     * Registers /bolsad for sources with permission level 4; each branch hands its result line to
     * r.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("bolsad").requires(s -> s.hasPermission(4))
            .then(Commands.literal("precios").executes(c -> r(c.getSource(), precios())))
            .then(Commands.literal("hist").then(Commands.argument("tk", StringArgumentType.word())
                .executes(c -> r(c.getSource(), hist(StringArgumentType.getString(c, "tk"))))))
            .then(Commands.literal("cartera").then(Commands.argument("nick", StringArgumentType.word())
                .executes(c -> r(c.getSource(), cartera(StringArgumentType.getString(c, "nick"))))))
            .then(Commands.literal("comprar").then(Commands.argument("nick", StringArgumentType.word())
                .then(Commands.argument("tk", StringArgumentType.word())
                    .then(Commands.argument("n", IntegerArgumentType.integer()).executes(c -> r(c.getSource(),
                        operar(true, StringArgumentType.getString(c, "nick"),
                            StringArgumentType.getString(c, "tk"), IntegerArgumentType.getInteger(c, "n"))))))))
            .then(Commands.literal("vender").then(Commands.argument("nick", StringArgumentType.word())
                .then(Commands.argument("tk", StringArgumentType.word())
                    .then(Commands.argument("n", IntegerArgumentType.integer()).executes(c -> r(c.getSource(),
                        operar(false, StringArgumentType.getString(c, "nick"),
                            StringArgumentType.getString(c, "tk"), IntegerArgumentType.getInteger(c, "n"))))))))
            .then(Commands.literal("ranking").executes(c -> r(c.getSource(), ranking()))));
    }

    /**
     * Replies as success feedback and returns 1 even for BD ERR lines, so the caller must read the
     * text to detect failures.
     */
    private static int r(CommandSourceStack src, String linea) {
        src.sendSuccess(() -> Component.literal(linea), false);
        return 1;
    }

    /**
     * All subcommands go through here so newly configured companies exist before prices are read.
     */
    private static Bolsa bolsa() {
        Bolsa b = Bolsa.get();
        b.asegurar();
        return b;
    }

    /** `BD OK precios ID=precio=apertura,ID=...` — la apertura es el primer valor del historial. */
    private static String precios() {
        Bolsa b = bolsa();
        StringBuilder s = new StringBuilder();
        // Follows the price map's order. Example: price 412.4 with history starting at 410 gives
        // ID=412=410; the opening is the oldest kept point, so it shifts as history is trimmed.
        for (Map.Entry<String, Double> e : b.precio.entrySet()) {
            LinkedList<Double> h = b.hist.get(e.getKey());
            double abre = (h != null && !h.isEmpty()) ? h.getFirst() : e.getValue();
            if (!s.isEmpty()) s.append(',');
            s.append(e.getKey()).append('=').append(Math.round(e.getValue())).append('=').append(Math.round(abre));
        }
        return "BD OK precios " + s;
    }

    /** `BD OK hist TK 410,408.2,...` — los puntos del historial con un decimal. */
    private static String hist(String tk) {
        Bolsa b = bolsa();
        // The ticker is upper-cased before an exact lookup, so only ids stored in upper case can
        // match.
        tk = tk.toUpperCase(Locale.ROOT);
        LinkedList<Double> h = b.hist.get(tk);
        if (h == null) return "BD ERR empresa";
        StringBuilder s = new StringBuilder();
        for (double d : h) {
            if (!s.isEmpty()) s.append(',');
            s.append(Math.round(d * 10.0) / 10.0);
        }
        return "BD OK hist " + tk + " " + s;
    }

    /**
     * Tries an online player first, then the profile cache; returns null with no server or an
     * unknown nick, which callers report as BD ERR jugador.
     */
    private static UUID uuid(String nick) {
        MinecraftServer srv = Economia.servidor();
        if (srv == null) return null;
        ServerPlayer pl = srv.getPlayerList().getPlayerByName(nick);
        if (pl != null) return pl.getUUID();
        return srv.getProfileCache() == null ? null
            : srv.getProfileCache().get(nick).map(GameProfile::getId).orElse(null);
    }

    /** `BD OK cartera SALDO TK1:n:costoTotal,TK2:...` o `BD OK cartera SALDO -` si no hay posiciones. */
    private static String cartera(String nick) {
        UUID u = uuid(nick);
        if (u == null) return "BD ERR jugador";
        Bolsa b = bolsa();
        Map<String, Integer> mia = b.cartera.getOrDefault(u, Map.of());
        Map<String, Long> mc = b.costo.getOrDefault(u, Map.of());
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, Integer> e : mia.entrySet()) {
            // Skips holdings sold down to zero, which stay in the map after a full sale.
            if (e.getValue() <= 0) continue;
            if (!s.isEmpty()) s.append(',');
            s.append(e.getKey()).append(':').append(e.getValue()).append(':')
                .append(mc.getOrDefault(e.getKey(), 0L));
        }
        return "BD OK cartera " + Economia.get().saldo(u) + " " + (s.isEmpty() ? "-" : s);
    }

    /** Compra o vende `n` acciones de `tk`, aplicando comisión y presión de mercado.
     *  `BD OK comprar/vender TK n precio total saldoNuevo` o `BD ERR <motivo>`. */
    private static String operar(boolean comprar, String nick, String tk, int n) {
        UUID u = uuid(nick);
        if (u == null) return "BD ERR jugador";
        Bolsa b = bolsa();
        tk = tk.toUpperCase(Locale.ROOT);
        if (!b.precio.containsKey(tk)) return "BD ERR empresa";
        int maxOp = Bolsa.cfg().get("maxOperacion").getAsInt();
        // Unlike the in-game menu, out-of-range counts are rejected instead of clamped.
        if (n < 1 || n > maxOp) return "BD ERR cantidad";
        long p = Math.round(b.precio.get(tk));
        double fee = Bolsa.cfg().get("comision").getAsDouble();
        Map<String, Integer> mia = b.cartera.computeIfAbsent(u, k -> new HashMap<>());
        Map<String, Long> mc = b.costo.computeIfAbsent(u, k -> new HashMap<>());
        int tengo = mia.getOrDefault(tk, 0);
        Economia eco = Economia.get();
        if (comprar) {
            int libre = Bolsa.cfg().get("maxAcciones").getAsInt() - tengo;
            // Reports the room left, never below zero: with three shares free, asking for five
            // gives BD ERR limite 3.
            if (n > libre) return "BD ERR limite " + Math.max(0, libre);
            long total = Math.round(p * (long) n * (1.0 + fee));
            // Nothing changes when the debit fails; the reply carries the current balance.
            if (!eco.quitar(u, total)) return "BD ERR fondos " + eco.saldo(u);
            mia.put(tk, tengo + n);
            mc.put(tk, mc.getOrDefault(tk, 0L) + total);
            b.presion.put(tk, Math.min(0.03, b.presion.getOrDefault(tk, 0.0) + n * 0.0002));
            b.setDirty();
            // Reports the whole-number unit price, the total charged with commission and the
            // balance after the trade.
            return "BD OK comprar " + tk + " " + n + " " + p + " " + total + " " + eco.saldo(u);
        } else {
            if (n > tengo) return "BD ERR acciones " + tengo;
            long total = Math.round(p * (long) n * (1.0 - fee));
            // Same average-cost accounting as the menu: the cost total drops by the truncated
            // average times n, not below zero, and is cleared when every share is sold.
            long costoProm = tengo > 0 ? mc.getOrDefault(tk, 0L) / tengo : 0;
            eco.sumar(u, total);
            mia.put(tk, tengo - n);
            mc.put(tk, n == tengo ? 0L : Math.max(0, mc.getOrDefault(tk, 0L) - costoProm * n));
            b.presion.put(tk, Math.max(-0.03, b.presion.getOrDefault(tk, 0.0) - n * 0.0002));
            b.setDirty();
            return "BD OK vender " + tk + " " + n + " " + p + " " + total + " " + eco.saldo(u);
        }
    }

    /** Ranking de riqueza en acciones: `BD OK ranking NICK=TOTAL,...` top 10 (nick conocido por el caché). */
    private static String ranking() {
        Bolsa b = bolsa();
        MinecraftServer srv = Economia.servidor();
        List<Map.Entry<String, Long>> l = new ArrayList<>();
        // Values each holder's shares at current prices, rounding per holding; holders worth
        // nothing or without a cached name are skipped.
        for (Map.Entry<UUID, Map<String, Integer>> e : b.cartera.entrySet()) {
            long v = 0;
            for (Map.Entry<String, Integer> ent : e.getValue().entrySet())
                v += Math.round(b.precio.getOrDefault(ent.getKey(), 0.0) * ent.getValue());
            if (v <= 0) continue;
            String nick = srv != null && srv.getProfileCache() != null
                ? srv.getProfileCache().get(e.getKey()).map(GameProfile::getName).orElse(null) : null;
            if (nick != null) l.add(Map.entry(nick, v));
        }
        // Sorts by value, largest first, and keeps at most ten entries; an empty result is sent as
        // a dash.
        l.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < Math.min(10, l.size()); i++) {
            if (!s.isEmpty()) s.append(',');
            s.append(l.get(i).getKey()).append('=').append(l.get(i).getValue());
        }
        return "BD OK ranking " + (s.isEmpty() ? "-" : s);
    }
}
