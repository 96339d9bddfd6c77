/*
 * Runs escrowed job contracts between two players through the /contrato command tree. Creating a
 * contract takes the amount from the creator's bank up front. It then stores a record with the
 * parties, amount, job text, state and creation day under a numeric string id in the shared
 * "contratos" section. Each later command looks the record up by id, checks the caller's role and
 * the current state, changes the state and then credits the held amount to exactly one side, so
 * money leaves escrow once. Records move from OFRECIDO to ACEPTADO and end as PAGADO or DEVUELTO,
 * and every change is followed by Datos.sucio() so the store gets saved.
 */
package com.welvatec.core.social;

import com.welvatec.core.economia.Economia;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Contratos de trabajo con custodia: el monto se retiene del banco al CREAR; se libera (o devuelve) según lo resuelvan las partes. */
public final class Contratos {
    /**
     * Holds only static helpers and command handlers, so it is never instantiated.
     */
    private Contratos() {}

    /**
     * Returns the live section object, so adding or editing entries changes the stored data
     * directly; callers still have to mark it dirty.
     */
    private static JsonObject todos() { return Datos.sec("contratos"); }

    /**
     * Keeps a counter under "contrato" in the meta section and returns the next value: with no
     * counter the result is 1, and a stored 4 becomes 5 and is written back before returning, so
     * ids never repeat even though finished contracts stay in the map.
     */
    private static int siguienteId() {
        JsonObject meta = Datos.sec("meta");
        int n = meta.has("contrato") ? meta.get("contrato").getAsInt() + 1 : 1;
        meta.addProperty("contrato", n);
        return n;
    }

    /**
     * Builds one chat line in the form "#id · $amount · from → to · state · job"; names come from
     * Datos.nick, which also resolves offline players.
     */
    private static String linea(String id, JsonObject c) {
        return "#" + id + " · " + Datos.plata(c.get("monto").getAsLong())
                + " · " + Datos.nick(UUID.fromString(c.get("de").getAsString())) + " → "
                + Datos.nick(UUID.fromString(c.get("para").getAsString()))
                + " · " + c.get("estado").getAsString() + " · " + c.get("trabajo").getAsString();
    }

    /**
     * Sends the message only if the server is running and the player is online; offline players
     * get no notice, while their bank changes still apply.
     */
    private static void avisar(UUID u, Component m) {
        MinecraftServer s = Economia.servidor();
        ServerPlayer p = s == null ? null : s.getPlayerList().getPlayer(u);
        if (p != null) p.sendSystemMessage(m);
    }

    /** Vencimiento: los ofrecidos sin aceptar en 7 días se devuelven. */
    static void vencer() {
        // Compares whole day numbers: a contract created on day 100 is returned on day 107 or
        // later (107 - 100 = 7) but not on day 106, and only OFRECIDO contracts expire, never
        // accepted ones.
        long hoy = Datos.hoy();
        for (var e : todos().entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            if (c.get("estado").getAsString().equals("OFRECIDO") && hoy - c.get("dia").getAsLong() >= 7) {
                c.addProperty("estado", "DEVUELTO");
                // The refund goes to the creator by UUID, so it works while they are offline; the
                // state is set first so a later pass skips this record.
                Datos.pagar(UUID.fromString(c.get("de").getAsString()), c.get("monto").getAsLong());
            }
        }
        // Marks the store dirty once after the loop, even when nothing expired.
        Datos.sucio();
    }

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // Every subcommand except resolver needs a player source; getPlayerOrException fails for
        // console callers.
        d.register(Commands.literal("contrato")
                .then(Commands.literal("crear")
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .then(Commands.argument("monto", IntegerArgumentType.integer(50, 10_000_000))
                                        .then(Commands.argument("trabajo", StringArgumentType.greedyString())
                                                .executes(c -> {
                                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                                    ServerPlayer a = EntityArgument.getPlayer(c, "jugador");
                                                    // Brigadier already limits the amount to
                                                    // 50..10,000,000, so it is positive and fits in an
                                                    // int before widening to long.
                                                    long m = IntegerArgumentType.getInteger(c, "monto");
                                                    // Compares by reference, which matches when the
                                                    // chosen target is the sender's own player entity.
                                                    if (a == p) { p.sendSystemMessage(Msg.error("No puedes contratarte a ti mismo.")); return 0; }
                                                    // Money is taken before any record exists, so a
                                                    // failed charge leaves no contract behind; from here
                                                    // on the amount is held only by the record.
                                                    if (!Datos.cobrar(p, m)) { p.sendSystemMessage(Msg.error("No tienes " + Datos.plata(m) + " en el banco.")); return 0; }
                                                    String trabajo = StringArgumentType.getString(c, "trabajo");
                                                    // Job text longer than 90 characters is cut to its
                                                    // first 90 before being stored and shown.
                                                    if (trabajo.length() > 90) trabajo = trabajo.substring(0, 90);
                                                    JsonObject o = new JsonObject();
                                                    o.addProperty("de", p.getUUID().toString());
                                                    o.addProperty("para", a.getUUID().toString());
                                                    o.addProperty("monto", m);
                                                    o.addProperty("trabajo", trabajo);
                                                    o.addProperty("estado", "OFRECIDO");
                                                    // The creation day feeds the 7-day expiry in vencer.
                                                    o.addProperty("dia", Datos.hoy());
                                                    // The id is the counter as text and is used both as
                                                    // the JSON key and inside the clickable commands
                                                    // below.
                                                    String id = String.valueOf(siguienteId());
                                                    todos().add(id, o);
                                                    Datos.sucio();
                                                    p.sendSystemMessage(Msg.ok("Contrato #" + id + " creado. Tu pago de " + Datos.plata(m)
                                                            + " queda retenido hasta que liberes el pago."));
                                                    // The offer carries a button that runs /contrato
                                                    // aceptar with this id for the target player.
                                                    a.sendSystemMessage(Msg.ok(p.getGameProfile().getName() + " te ofrece un contrato: ")
                                                            .append(Msg.resaltado(trabajo)).append(Msg.gris(" por " + Datos.plata(m) + " (retenido). "))
                                                            .append(Msg.boton("ACEPTAR", 6094730, "/contrato aceptar " + id, "Aceptar el trabajo")));
                                                    Noticiero.sumar("contratos", 1L);
                                                    return 1;
                                                })))))
                .then(Commands.literal("aceptar")
                        .then(Commands.argument("id", StringArgumentType.word()).executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // Strips any '#', so "#12" and "12" name the same contract.
                            String id = StringArgumentType.getString(c, "id").replace("#", "");
                            JsonObject o = todos().has(id) ? todos().getAsJsonObject(id) : null;
                            // Only the named worker may accept, and only while the contract is
                            // OFRECIDO. An unknown id, a third player, or an accepted, paid or
                            // returned contract all get the same error.
                            if (o == null || !o.get("para").getAsString().equals(p.getUUID().toString()) || !o.get("estado").getAsString().equals("OFRECIDO")) {
                                p.sendSystemMessage(Msg.error("No tienes ese contrato por aceptar.")); return 0;
                            }
                            // Accepting moves no money; the amount stays held until pagar,
                            // cancelar or resolver.
                            o.addProperty("estado", "ACEPTADO");
                            Datos.sucio();
                            p.sendSystemMessage(Msg.ok("Aceptaste el contrato #" + id + ". Cuando termines, quien te contrató libera el pago."));
                            // The creator gets a PAGAR button only if online; otherwise the
                            // contract still shows up in their /contrato lista.
                            avisar(UUID.fromString(o.get("de").getAsString()),
                                    Msg.ok(p.getGameProfile().getName() + " aceptó el contrato #" + id + ". Cuando cumpla: ")
                                            .append(Msg.boton("PAGAR", 6094730, "/contrato pagar " + id, "Liberar el pago retenido")));
                            return 1;
                        })))
                .then(Commands.literal("pagar")
                        .then(Commands.argument("id", StringArgumentType.word()).executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            String id = StringArgumentType.getString(c, "id").replace("#", "");
                            JsonObject o = todos().has(id) ? todos().getAsJsonObject(id) : null;
                            // Only the creator can release payment, and only after acceptance, so
                            // an OFRECIDO contract can't be paid through this command.
                            if (o == null || !o.get("de").getAsString().equals(p.getUUID().toString()) || !o.get("estado").getAsString().equals("ACEPTADO")) {
                                p.sendSystemMessage(Msg.error("No hay un contrato aceptado #" + id + " tuyo.")); return 0;
                            }
                            // The state changes before crediting, so a second pagar on the same id
                            // fails the ACEPTADO check instead of paying twice.
                            o.addProperty("estado", "PAGADO");
                            UUID para = UUID.fromString(o.get("para").getAsString());
                            // Credits the worker's bank by UUID, whether they are online or not.
                            Datos.pagar(para, o.get("monto").getAsLong());
                            Datos.sucio();
                            p.sendSystemMessage(Msg.ok("Pagaste el contrato #" + id + "."));
                            avisar(para, Msg.ok("Te pagaron el contrato #" + id + ": +" + Datos.plata(o.get("monto").getAsLong()) + " al banco."));
                            return 1;
                        })))
                .then(Commands.literal("cancelar")
                        .then(Commands.argument("id", StringArgumentType.word()).executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            String id = StringArgumentType.getString(c, "id").replace("#", "");
                            JsonObject o = todos().has(id) ? todos().getAsJsonObject(id) : null;
                            if (o == null) { p.sendSystemMessage(Msg.error("No existe el contrato #" + id + ".")); return 0; }
                            String est = o.get("estado").getAsString();
                            String u = p.getUUID().toString();
                            // The creator is withdrawing an unaccepted offer, so the held amount
                            // comes back to them.
                            if (est.equals("OFRECIDO") && o.get("de").getAsString().equals(u)) {
                                o.addProperty("estado", "DEVUELTO");
                                Datos.pagar(p.getUUID(), o.get("monto").getAsLong());
                                p.sendSystemMessage(Msg.ok("Contrato #" + id + " cancelado: te devolvimos " + Datos.plata(o.get("monto").getAsLong()) + "."));
                            } else if (est.equals("ACEPTADO") && o.get("para").getAsString().equals(u)) {
                                // renuncia: el trabajador devuelve; la custodia vuelve al que encargó
                                o.addProperty("estado", "DEVUELTO");
                                // The worker is resigning: the refund goes to the creator, not to
                                // the caller.
                                Datos.pagar(UUID.fromString(o.get("de").getAsString()), o.get("monto").getAsLong());
                                p.sendSystemMessage(Msg.ok("Renunciaste al contrato #" + id + "."));
                            } else {
                                // Reached when the caller has no allowed role for the current
                                // state, for example the creator of an accepted contract, the
                                // worker on an offer, or anyone on a finished contract.
                                p.sendSystemMessage(Msg.error("Un contrato aceptado solo lo cancela el trabajador. Si hay problema, pide al staff /contrato resolver."));
                                return 0;
                            }
                            // One save shared by both successful branches.
                            Datos.sucio();
                            return 1;
                        })))
                .then(Commands.literal("lista")
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            String u = p.getUUID().toString();
                            int n = 0;
                            for (var e : todos().entrySet()) {
                                JsonObject o = e.getValue().getAsJsonObject();
                                String est = o.get("estado").getAsString();
                                // Shows only open contracts (OFRECIDO or ACEPTADO) where the
                                // player is creator or worker; finished ones stay in the data but
                                // are hidden.
                                if ((est.equals("OFRECIDO") || est.equals("ACEPTADO"))
                                        && (o.get("de").getAsString().equals(u) || o.get("para").getAsString().equals(u))) {
                                    p.sendSystemMessage(Msg.gris(linea(e.getKey(), o)));
                                    n++;
                                }
                            }
                            if (n == 0) p.sendSystemMessage(Msg.gris("No tienes contratos abiertos. Crea uno: /contrato crear <jugador> <monto> <trabajo>"));
                            // Returns 1 even when nothing was listed.
                            return 1;
                        }))
                .then(Commands.literal("resolver").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .then(Commands.argument("decision", StringArgumentType.word())
                                        .suggests((c, b) -> { b.suggest("pagar"); b.suggest("devolver"); return b.buildFuture(); })
                                        .executes(c -> {
                                            // Operators at permission level 2 can settle any open
                                            // contract, offered or accepted, without being a party
                                            // to it.
                                            String id = StringArgumentType.getString(c, "id").replace("#", "");
                                            JsonObject o = todos().has(id) ? todos().getAsJsonObject(id) : null;
                                            if (o == null || (!o.get("estado").getAsString().equals("ACEPTADO") && !o.get("estado").getAsString().equals("OFRECIDO"))) {
                                                c.getSource().sendFailure(Msg.error("Ese contrato no está abierto.")); return 0;
                                            }
                                            // Only the exact word "pagar" pays the worker; any
                                            // other word, including the suggested "devolver",
                                            // refunds the creator.
                                            boolean pagar = StringArgumentType.getString(c, "decision").equals("pagar");
                                            o.addProperty("estado", pagar ? "PAGADO" : "DEVUELTO");
                                            // The decision picks who receives the amount: pagar
                                            // credits "para", anything else credits "de".
                                            Datos.pagar(UUID.fromString(o.get(pagar ? "para" : "de").getAsString()), o.get("monto").getAsLong());
                                            Datos.sucio();
                                            // The true flag also broadcasts the result to other
                                            // operators.
                                            c.getSource().sendSuccess(() -> Msg.ok("Contrato #" + id + " resuelto: "
                                                    + (pagar ? "pagado al trabajador." : "devuelto a quien encargó.")), true);
                                            return 1;
                                        })))));
    }
}
