/*
 * Implements the /empresa command tree for player-founded companies, all kept as JsonObjects in
 * the "empresas" section from Datos.sec and keyed by an upper-case ticker. Each company holds a
 * founder, a holdings map "acciones" (UUID string to share count), a list of sell offers
 * "ofertas", a last trade price, a sector, a cash box "caja" and other fields that EmpresasBolsa
 * reads. Every handler finds its company through emp, edits the JSON in place and calls
 * Datos.sucio after a successful change. Shares only move between holdings and offers: vender
 * moves them into an offer, comprar fills offers cheapest-first, and retirar returns unsold ones.
 * No shown command issues shares beyond the ACCIONES handed out at creation.
 */
package com.welvatec.core.social;

import com.welvatec.core.util.Msg;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class Empresas {
    /**
     * Price to found a company; the empty-list message in lista also quotes it.
     */
    public static final long FUNDAR = 10_000L;
    /**
     * Shares given to the founder at creation, and the multiplier from per-share ref to
     * whole-company value in info, e.g. ref 12.5 shows 12 500.
     */
    public static final int ACCIONES = 1000;
    /**
     * Fraction added on top of the seller's price and charged to the buyer but not paid to the
     * seller: 5 shares at 200 cost 1000 plus round(20) = 20, so the buyer pays 1020 and the seller
     * receives 1000.
     */
    public static final double COMISION = 0.02;

    private Empresas() {}

    /**
     * Every handler reads and writes companies through this section, keyed by the upper-case
     * ticker.
     */
    private static JsonObject todas() { return Datos.sec("empresas"); }

    /**
     * Upper-cases the sigla argument with Locale.ROOT, so "torn" and "TORN" find the same entry;
     * returns null when absent, and every caller checks for null before use.
     */
    private static JsonObject emp(CommandContext<CommandSourceStack> c) {
        String t = StringArgumentType.getString(c, "sigla").toUpperCase(Locale.ROOT);
        return todas().has(t) ? todas().getAsJsonObject(t) : null;
    }

    /**
     * A UUID missing from the holdings map counts as 0 shares.
     */
    private static int tiene(JsonObject e, UUID u) {
        JsonObject a = e.getAsJsonObject("acciones");
        return a.has(u.toString()) ? a.get(u.toString()).getAsInt() : 0;
    }

    /**
     * n may be negative; when the result is 0 or less the key is removed, so the map keeps only
     * positive holders, e.g. holding 30 with n = -30 drops the entry. info's top-holder list and
     * dividendo's share total both rely on this.
     */
    private static void sumarAcc(JsonObject e, UUID u, int n) {
        JsonObject a = e.getAsJsonObject("acciones");
        int v = tiene(e, u) + n;
        if (v <= 0) a.remove(u.toString()); else a.addProperty(u.toString(), v);
    }

    /**
     * Reads the tickers when suggestions are requested, so companies founded after registration
     * also appear.
     */
    private static SuggestionProvider<CommandSourceStack> siglas() {
        return (c, b) -> SharedSuggestionProvider.suggest(todas().keySet(), b);
    }

    /**
     * Sends the error to the player and returns 0, which handlers return as their failure result;
     * it lets each check be a single return.
     */
    private static int no(ServerPlayer p, String m) { p.sendSystemMessage(Msg.error(m)); return 0; }

    /**
     * Bare /empresa and /empresa lista both run lista; every subcommand returns 1 on success and 0
     * on a rejected request.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("empresa")
                .executes(c -> lista(c.getSource()))
                .then(Commands.literal("lista").executes(c -> lista(c.getSource())))
                .then(Commands.literal("crear").then(Commands.argument("sigla", StringArgumentType.word())
                        .then(Commands.argument("nombre", StringArgumentType.greedyString())
                        .executes(c -> {
                            // getPlayerOrException makes crear fail for a source that is not a
                            // player.
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            String t = StringArgumentType.getString(c, "sigla").toUpperCase(Locale.ROOT);
                            // Format, duplicate and one-per-founder checks all run before the
                            // charge, so a rejected request costs nothing.
                            if (!t.matches("[A-Z]{3,5}")) return no(p, "La sigla son 3 a 5 letras (ej: TORN).");
                            if (todas().has(t)) return no(p, "Ya existe una empresa " + t + ".");
                            // Scans every company's fundador field, so a player stays blocked from
                            // founding again even after selling all their shares.
                            for (var e : todas().entrySet())
                                if (e.getValue().getAsJsonObject().get("fundador").getAsString()
                                        .equals(p.getUUID().toString()))
                                    return no(p, "Ya fundaste " + e.getKey() + ". Solo una empresa por jugador.");
                            // The charge is the last check; when Datos.cobrar returns false
                            // nothing has been added yet.
                            if (!Datos.cobrar(p, FUNDAR))
                                return no(p, "Fundar una empresa cuesta " + Datos.plata(FUNDAR) + ".");
                            String nombre = StringArgumentType.getString(c, "nombre");
                            // Over-long names are cut to 40 characters rather than rejected, after
                            // payment has been taken.
                            if (nombre.length() > 40) nombre = nombre.substring(0, 40);
                            JsonObject e = new JsonObject();
                            e.addProperty("nombre", nombre);
                            e.addProperty("fundador", p.getUUID().toString());
                            e.add("acciones", new JsonObject());
                            e.add("ofertas", new JsonArray());
                            // Starting values for the last trade and ref; comprar and
                            // EmpresasBolsa change them later.
                            e.addProperty("ultimo", 10L);
                            e.addProperty("creada", Datos.hoy());
                            e.addProperty("rubro", EmpresasBolsa.rubroDeOficio(p));
                            e.addProperty("ref", 10.0);
                            e.addProperty("caja", 0L);
                            todas().add(t, e);
                            // All ACCIONES start with the founder and the offer list is empty, so
                            // no one else can buy until the founder uses vender.
                            sumarAcc(e, p.getUUID(), ACCIONES);
                            // Only the handlers that change data call Datos.sucio; info, cartera
                            // and lista only read.
                            Datos.sucio();
                            String n2 = nombre;
                            p.server.getPlayerList().broadcastSystemMessage(
                                    Component.literal("\uD83D\uDCC8 Nueva empresa: ")
                                            .withStyle(s -> s.withColor(0x6ED2FF).withBold(true))
                                            .append(Component.literal(n2 + " (" + t + ")")
                                                    .withStyle(s -> s.withColor(0xFFFFFF).withBold(true)))
                                            .append(Msg.gris(" de " + p.getGameProfile().getName()
                                                    + ". /empresa info " + t)), false);
                            Noticiero.titular("\uD83D\uDCC8 " + p.getGameProfile().getName()
                                    + " fundó " + n2 + " (" + t + ").");
                            p.sendSystemMessage(Msg.ok("Tienes " + ACCIONES + " acciones de " + t
                                    + ". Vende algunas para conseguir capital: /empresa vender " + t + " <cantidad> <precio>"));
                            p.sendSystemMessage(Msg.gris("Rubro: " + EmpresasBolsa.rubro(e)
                                    + ". Lo que tú y tus socios hagan en el mundo en ese rubro sube el valor" +
                                    " de la empresa y deja ganancias en su caja. Cámbialo con /empresa rubro " + t + " <RUBRO>."));
                            return 1;
                        }))))
                .then(Commands.literal("info").then(Commands.argument("sigla", StringArgumentType.word())
                        .suggests(siglas()).executes(c -> {
                            // info uses the command source instead of a player, so it also works
                            // for sources that are not players.
                            JsonObject e = emp(c);
                            if (e == null) { c.getSource().sendFailure(Msg.error("No existe esa empresa.")); return 0; }
                            String t = StringArgumentType.getString(c, "sigla").toUpperCase(Locale.ROOT);
                            long ult = e.get("ultimo").getAsLong();
                            double ref = EmpresasBolsa.ref(e);
                            double var = EmpresasBolsa.variacion(e);
                            c.getSource().sendSystemMessage(Msg.ok("\uD83D\uDCC8 " + e.get("nombre").getAsString()
                                    + " (" + t + ") · rubro " + EmpresasBolsa.rubro(e) + " · fundador "
                                    + Datos.nick(UUID.fromString(e.get("fundador").getAsString()))));
                            // A company without a "caja" field shows 0, the same default dividendo
                            // uses.
                            c.getSource().sendSystemMessage(Msg.gris("  Valor "
                                    + Datos.plata(Math.round(ref)) + " por acción ("
                                    + (var >= 0 ? "+" : "") + String.format("%.1f", var) + "%) "
                                    + EmpresasBolsa.tendencia(e) + " · último trato " + Datos.plata(ult)
                                    + " · empresa " + Datos.plata(Math.round(ref * ACCIONES))
                                    + " · caja " + Datos.plata(e.has("caja") ? e.get("caja").getAsLong() : 0)));
                            StringBuilder soc = new StringBuilder();
                            for (UUID s : EmpresasBolsa.socios(e))
                                soc.append(soc.length() > 0 ? ", " : "").append(Datos.nick(s));
                            c.getSource().sendSystemMessage(Msg.gris("  Socios que mueven su valor: " + soc));
                            List<Map.Entry<String, JsonElement>> acc =
                                    new ArrayList<>(e.getAsJsonObject("acciones").entrySet());
                            // Sorts holders by descending share count before printing the first
                            // five, e.g. 600, 250, 150.
                            acc.sort((a, b) -> b.getValue().getAsInt() - a.getValue().getAsInt());
                            for (int i = 0; i < Math.min(5, acc.size()); i++)
                                c.getSource().sendSystemMessage(Msg.gris("  "
                                        + Datos.nick(UUID.fromString(acc.get(i).getKey())) + ": "
                                        + acc.get(i).getValue().getAsInt() + " acciones"));
                            // ofertas returns the offers sorted by ascending price, so the five
                            // shown are the cheapest.
                            List<JsonObject> of = ofertas(e);
                            if (of.isEmpty()) c.getSource().sendSystemMessage(Msg.gris("  Nadie vende acciones ahora."));
                            for (int i = 0; i < Math.min(5, of.size()); i++)
                                c.getSource().sendSystemMessage(Msg.gris("  En venta: "
                                        + of.get(i).get("n").getAsInt() + " a "
                                        + Datos.plata(of.get(i).get("p").getAsLong()) + " ("
                                        + Datos.nick(UUID.fromString(of.get(i).get("v").getAsString())) + ")"));
                            return 1;
                        })))
                .then(Commands.literal("cartera").executes(c -> {
                    // Prints only companies where the player holds shares, each valued at count
                    // times ref rounded, e.g. 40 shares at ref 12.3 shows 492.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    int n = 0;
                    for (var en : todas().entrySet()) {
                        JsonObject e = en.getValue().getAsJsonObject();
                        int a = tiene(e, p.getUUID());
                        if (a <= 0) continue;
                        n++;
                        p.sendSystemMessage(Msg.gris(en.getKey() + " · " + a + " acciones · valen "
                                + Datos.plata(Math.round(a * EmpresasBolsa.ref(e)))));
                    }
                    // n counts the companies printed; it is 0 only when the player holds no shares
                    // anywhere.
                    if (n == 0) p.sendSystemMessage(Msg.gris("No tienes acciones de empresas de jugadores. Mira /empresa lista."));
                    return 1;
                }))
                .then(Commands.literal("vender").then(Commands.argument("sigla", StringArgumentType.word())
                        .suggests(siglas())
                        .then(Commands.argument("cantidad", IntegerArgumentType.integer(1, 1000))
                        .then(Commands.argument("precio", IntegerArgumentType.integer(1, 1_000_000))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            JsonObject e = emp(c);
                            if (e == null) return no(p, "No existe esa empresa.");
                            // Argument types already limit cantidad to 1..1000 and precio to 1..1
                            // 000 000.
                            int n = IntegerArgumentType.getInteger(c, "cantidad");
                            // Shares leave the holdings as soon as they are listed, so the same
                            // share cannot be listed twice; they come back only through a buyer in
                            // comprar or through retirar.
                            if (tiene(e, p.getUUID()) < n)
                                return no(p, "Solo tienes " + tiene(e, p.getUUID()) + " acciones.");
                            sumarAcc(e, p.getUUID(), -n);
                            // An offer stores v as the seller UUID, n as the remaining count and p
                            // as the unit price; each call appends a new offer, even for the same
                            // seller and price.
                            JsonObject o = new JsonObject();
                            o.addProperty("v", p.getUUID().toString());
                            o.addProperty("n", n);
                            o.addProperty("p", IntegerArgumentType.getInteger(c, "precio"));
                            e.getAsJsonArray("ofertas").add(o);
                            Datos.sucio();
                            p.sendSystemMessage(Msg.ok("Pusiste en venta " + n + " acciones a "
                                    + Datos.plata(IntegerArgumentType.getInteger(c, "precio")) + " cada una."));
                            return 1;
                        })))))
                .then(Commands.literal("comprar").then(Commands.argument("sigla", StringArgumentType.word())
                        .suggests(siglas())
                        .then(Commands.argument("cantidad", IntegerArgumentType.integer(1, 1000))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            JsonObject e = emp(c);
                            if (e == null) return no(p, "No existe esa empresa.");
                            int quiero = IntegerArgumentType.getInteger(c, "cantidad");
                            int compradas = 0;
                            long gastado = 0;
                            // The list holds the same JsonObject instances as the stored array, so
                            // lowering "n" on o below changes the stored offer.
                            List<JsonObject> of = ofertas(e);
                            // Fills offers cheapest-first: wanting 15 with offers 10 at 100 and 20
                            // at 120 buys 10 for 1000 + 20, then 5 for 600 + 12, spending 1632 and
                            // leaving 15 in the second offer.
                            for (JsonObject o : of) {
                                if (compradas >= quiero) break;
                                // The buyer's own offers are skipped, so a player never buys from
                                // themselves.
                                if (o.get("v").getAsString().equals(p.getUUID().toString())) continue;
                                int k = Math.min(quiero - compradas, o.get("n").getAsInt());
                                long precio = o.get("p").getAsLong();
                                long costo = precio * k;
                                long conComision = costo + Math.round(costo * COMISION);
                                // Each offer's block is charged on its own; if one block is
                                // unaffordable the loop stops there and keeps the blocks already
                                // bought, without trying a smaller amount from that offer.
                                if (!Datos.cobrar(p, conComision)) break;
                                // The seller receives costo, the price without the commission.
                                Datos.pagar(UUID.fromString(o.get("v").getAsString()), costo);
                                o.addProperty("n", o.get("n").getAsInt() - k);
                                compradas += k;
                                gastado += conComision;
                                // ultimo ends as the unit price of the last block filled, and
                                // EmpresasBolsa.compra is called once per offer used, with that
                                // offer's price.
                                e.addProperty("ultimo", precio);
                                EmpresasBolsa.compra(e, precio);
                            }
                            // limpiar ofertas agotadas
                            JsonArray limpio = new JsonArray();
                            for (var x : e.getAsJsonArray("ofertas"))
                                if (x.getAsJsonObject().get("n").getAsInt() > 0) limpio.add(x);
                            e.add("ofertas", limpio);
                            // With zero purchases no charge went through, because the loop stops
                            // at the first failed charge, so returning without Datos.sucio loses
                            // nothing.
                            if (compradas == 0) return no(p, "No compraste nada: no hay ofertas o no te alcanza el dinero.");
                            // The buyer's shares are credited once after the loop, with the total
                            // across all offers.
                            sumarAcc(e, p.getUUID(), compradas);
                            Datos.sucio();
                            p.sendSystemMessage(Msg.ok("Compraste " + compradas + " acciones por "
                                    + Datos.plata(gastado) + " (con comisión)."));
                            Noticiero.sumar("acciones", compradas);
                            return 1;
                        }))))
                .then(Commands.literal("rubro").then(Commands.argument("sigla", StringArgumentType.word())
                        .suggests(siglas())
                        .then(Commands.argument("rubro", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(EmpresasBolsa.RUBROS, b))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            JsonObject e = emp(c);
                            if (e == null) return no(p, "No existe esa empresa.");
                            if (!e.get("fundador").getAsString().equals(p.getUUID().toString()))
                                return no(p, "Solo el fundador cambia el rubro.");
                            // The upper-cased word must be one of EmpresasBolsa.RUBROS; the sector
                            // set at creation never counts against the weekly limit because
                            // rubroDia is written only here.
                            String r = StringArgumentType.getString(c, "rubro").toUpperCase(Locale.ROOT);
                            if (!Arrays.asList(EmpresasBolsa.RUBROS).contains(r))
                                return no(p, "Rubros: VACUZ (medicina), ARMAS, ENGR (Create), MINA, AGRO, FERRO (transporte).");
                            long hoy = Datos.hoy();
                            // A change is allowed only when the stored rubroDia is at most hoy −
                            // 7: stored 100 rejects at 106 and accepts at 107. A company with no
                            // rubroDia can change right away.
                            if (e.has("rubroDia") && e.get("rubroDia").getAsLong() > hoy - 7)
                                return no(p, "El rubro se cambia una vez por semana.");
                            e.addProperty("rubro", r);
                            e.addProperty("rubroDia", hoy);
                            Datos.sucio();
                            p.sendSystemMessage(Msg.ok("Rubro de la empresa: " + r + "."));
                            return 1;
                        }))))
                .then(Commands.literal("retirar").then(Commands.argument("sigla", StringArgumentType.word())
                        .suggests(siglas()).executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            JsonObject e = emp(c);
                            if (e == null) return no(p, "No existe esa empresa.");
                            // Collects every offer by this player for the company and keeps the
                            // rest; with no offers it still succeeds, reports 0 and leaves the
                            // holdings unchanged.
                            int devueltas = 0;
                            JsonArray limpio = new JsonArray();
                            for (var x : e.getAsJsonArray("ofertas")) {
                                JsonObject o = x.getAsJsonObject();
                                if (o.get("v").getAsString().equals(p.getUUID().toString())) devueltas += o.get("n").getAsInt();
                                else limpio.add(o);
                            }
                            e.add("ofertas", limpio);
                            sumarAcc(e, p.getUUID(), devueltas);
                            Datos.sucio();
                            p.sendSystemMessage(Msg.ok("Retiraste tus ofertas: " + devueltas + " acciones vuelven a tu cartera."));
                            return 1;
                        })))
                .then(Commands.literal("dividendo").then(Commands.argument("sigla", StringArgumentType.word())
                        .suggests(siglas())
                        .then(Commands.argument("monto", IntegerArgumentType.integer(100, 100_000_000))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            JsonObject e = emp(c);
                            if (e == null) return no(p, "No existe esa empresa.");
                            if (!e.get("fundador").getAsString().equals(p.getUUID().toString()))
                                return no(p, "Solo el fundador reparte dividendos.");
                            // Argument type limits monto to 100..100 000 000; it is read into a
                            // long so m times a share count cannot overflow.
                            long m = IntegerArgumentType.getInteger(c, "monto");
                            int total = 0;
                            // The total counts only shares in holdings; shares sitting in open
                            // offers are not counted and get nothing.
                            for (var en : e.getAsJsonObject("acciones").entrySet()) total += en.getValue().getAsInt();
                            if (total <= 0) return no(p, "No hay accionistas.");
                            long caja = e.has("caja") ? e.get("caja").getAsLong() : 0;
                            // The cash box pays first and the founder is charged only the rest:
                            // caja 300 and monto 1000 takes 300 from caja and charges 700. If that
                            // charge fails, caja is untouched because it is written only
                            // afterwards.
                            long deCaja = Math.min(caja, m);
                            if (m - deCaja > 0 && !Datos.cobrar(p, m - deCaja))
                                return no(p, "La caja tiene " + Datos.plata(caja)
                                        + " y te faltan " + Datos.plata(m - deCaja) + ".");
                            e.addProperty("caja", caja - deCaja);
                            // Each holder gets m × shares / total in integer division with the
                            // fraction dropped, e.g. m = 1000 across three holders of 1 share each
                            // pays 333 apiece, 999 in all.
                            for (var en : e.getAsJsonObject("acciones").entrySet())
                                Datos.pagar(UUID.fromString(en.getKey()),
                                        m * en.getValue().getAsInt() / total);
                            Datos.sucio();
                            String t = StringArgumentType.getString(c, "sigla").toUpperCase(Locale.ROOT);
                            p.server.getPlayerList().broadcastSystemMessage(
                                    Msg.ok("\uD83D\uDCC8 " + t + " repartió " + Datos.plata(m) + " en dividendos a sus accionistas."), false);
                            Noticiero.titular("\uD83D\uDCC8 " + t + " repartió " + Datos.plata(m) + " en dividendos.");
                            return 1;
                        })))));
    }

    /**
     * Copies the stored offers into a new list sorted by ascending price; the stored array keeps
     * its order. List.sort is stable, so offers at the same price keep their listing order, and
     * the earlier one is filled first in comprar.
     */
    private static List<JsonObject> ofertas(JsonObject e) {
        List<JsonObject> l = new ArrayList<>();
        for (var x : e.getAsJsonArray("ofertas")) l.add(x.getAsJsonObject());
        l.sort(Comparator.comparingLong(o -> o.get("p").getAsLong()));
        return l;
    }

    /**
     * Returns 1 even when there are no companies, after printing how to found one; otherwise
     * prints one line per company in section order.
     */
    private static int lista(CommandSourceStack src) {
        if (todas().size() == 0) {
            src.sendSystemMessage(Msg.gris("Todavía no hay empresas. Funda una por "
                    + Datos.plata(FUNDAR) + ": /empresa crear <SIGLA> <nombre>"));
            return 1;
        }
        src.sendSystemMessage(Msg.ok("\uD83D\uDCC8 Empresas de jugadores:"));
        for (var en : todas().entrySet()) {
            JsonObject e = en.getValue().getAsJsonObject();
            double v = EmpresasBolsa.variacion(e);
            src.sendSystemMessage(Msg.gris(en.getKey() + " · " + e.get("nombre").getAsString()
                    + " · " + EmpresasBolsa.rubro(e)
                    + " · " + Datos.plata(Math.round(EmpresasBolsa.ref(e)))
                    + " (" + (v >= 0 ? "+" : "") + String.format("%.1f", v) + "%) "
                    + EmpresasBolsa.tendencia(e)
                    + " · " + Datos.nick(UUID.fromString(e.get("fundador").getAsString()))));
        }
        return 1;
    }
}
