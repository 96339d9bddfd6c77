/*
 * Registers the /clan command tree and the /cc shortcut with Brigadier, and implements every
 * branch as a static handler. Each handler reads its arguments, checks where the caller stands in
 * a clan, and then calls the shared Clanes store to create, join, leave, rank, recolour or
 * dissolve clans. Player handlers find the caller's clan through miClan, answer a failure with a
 * message and result 0, and answer a success with 1 or a count. Two static maps hold short-lived
 * state between separate command calls: pending invitations, which invitar writes and responder
 * consumes, and dissolve confirmations, which let disolver act only on a second call inside its
 * window. The admin branch needs permission level 2 and works on clans by tag and on players by
 * nick, turning each nick into an offline-mode UUID so members can be handled while offline.
 */
package com.welvatec.core.clanes;

import com.welvatec.core.Config;
import com.welvatec.core.chat.ItemEnChat;
import com.welvatec.core.util.Msg;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** /clan — todo el manejo de clanes. */
public final class ComandosClan {

    /** invitaciones pendientes: jugador → (idClan → expira en ms) */
    private static final Map<UUID, Map<UUID, Long>> INVITACIONES = new HashMap<>();
    /** confirmación de disolver: jugador → expira */
    private static final Map<UUID, Long> CONFIRMAR_DISOLVER = new HashMap<>();

    /**
     * The class holds only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private ComandosClan() {}

    private static final SuggestionProvider<CommandSourceStack> TAGS = (c, b) ->
            SharedSuggestionProvider.suggest(Clanes.todos().stream().map(x -> x.tag), b);
    /**
     * Suggests only the ChatFormatting entries whose isColor() is true, so styles such as BOLD are
     * never offered. color and adminColor check the same condition again because a typed word does
     * not have to come from the suggestions.
     */
    private static final SuggestionProvider<CommandSourceStack> COLORES = (c, b) ->
            SharedSuggestionProvider.suggest(Arrays.stream(ChatFormatting.values())
                    .filter(ChatFormatting::isColor).map(ChatFormatting::getName), b);

    /**
     * Takes the server's dispatcher and registers two roots on it, /clan and /cc.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // A bare /clan runs info with a null tag, which means the caller's own clan. Nodes built
        // with greedyString (nombre, mensaje) take the rest of the line, so each one is the last
        // node of its branch. For that reason crearpara asks for tag and nick as single words
        // before the name.
        d.register(Commands.literal("clan")
                .executes(c -> info(c, null))
                .then(Commands.literal("crear")
                        .then(Commands.argument("tag", StringArgumentType.word())
                                .then(Commands.argument("nombre", StringArgumentType.greedyString())
                                        .executes(ComandosClan::crear))))
                .then(Commands.literal("invitar")
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .executes(ComandosClan::invitar)))
                .then(Commands.literal("aceptar")
                        .executes(c -> responder(c, null, true))
                        .then(Commands.argument("tag", StringArgumentType.word()).suggests(TAGS)
                                .executes(c -> responder(c, StringArgumentType.getString(c, "tag"), true))))
                .then(Commands.literal("rechazar")
                        .executes(c -> responder(c, null, false))
                        .then(Commands.argument("tag", StringArgumentType.word()).suggests(TAGS)
                                .executes(c -> responder(c, StringArgumentType.getString(c, "tag"), false))))
                .then(Commands.literal("salir").executes(ComandosClan::salir))
                .then(Commands.literal("expulsar")
                        .then(Commands.argument("jugador", GameProfileArgument.gameProfile())
                                .executes(c -> gestionar(c, "expulsar"))))
                .then(Commands.literal("ascender")
                        .then(Commands.argument("jugador", GameProfileArgument.gameProfile())
                                .executes(c -> gestionar(c, "ascender"))))
                .then(Commands.literal("degradar")
                        .then(Commands.argument("jugador", GameProfileArgument.gameProfile())
                                .executes(c -> gestionar(c, "degradar"))))
                .then(Commands.literal("transferir")
                        .then(Commands.argument("jugador", GameProfileArgument.gameProfile())
                                .executes(c -> gestionar(c, "transferir"))))
                .then(Commands.literal("disolver").executes(ComandosClan::disolver))
                .then(Commands.literal("info")
                        .executes(c -> info(c, null))
                        .then(Commands.argument("tag", StringArgumentType.word()).suggests(TAGS)
                                .executes(c -> info(c, StringArgumentType.getString(c, "tag")))))
                .then(Commands.literal("lista").executes(ComandosClan::lista))
                .then(Commands.literal("color")
                        .then(Commands.argument("color", StringArgumentType.word()).suggests(COLORES)
                                .executes(ComandosClan::color)))
                .then(Commands.literal("chat")
                        .then(Commands.argument("mensaje", StringArgumentType.greedyString())
                                .executes(c -> chat(c, StringArgumentType.getString(c, "mensaje")))))
                // Órdenes de ADMIN
                .then(Commands.literal("admin").requires(s -> s.hasPermission(2))
                        .then(Commands.literal("borrar")
                                .then(Commands.argument("tag", StringArgumentType.word()).suggests(TAGS)
                                        .executes(ComandosClan::adminBorrar)))
                        .then(Commands.literal("unir")
                                .then(Commands.argument("jugador", GameProfileArgument.gameProfile())
                                        .then(Commands.argument("tag", StringArgumentType.word()).suggests(TAGS)
                                                .executes(ComandosClan::adminUnir))))
                        .then(Commands.literal("crearpara")
                                .then(Commands.argument("tag", StringArgumentType.word())
                                        .then(Commands.argument("nick", StringArgumentType.word())
                                                .then(Commands.argument("nombre", StringArgumentType.greedyString())
                                                        .executes(ComandosClan::adminCrearPara)))))
                        .then(Commands.literal("unirnick")
                                .then(Commands.argument("tag", StringArgumentType.word()).suggests(TAGS)
                                        .then(Commands.argument("nick", StringArgumentType.word())
                                                .executes(c -> adminNick(c, "unir")))))
                        .then(Commands.literal("sacarnick")
                                .then(Commands.argument("tag", StringArgumentType.word()).suggests(TAGS)
                                        .then(Commands.argument("nick", StringArgumentType.word())
                                                .executes(c -> adminNick(c, "sacar")))))
                        .then(Commands.literal("lidernick")
                                .then(Commands.argument("tag", StringArgumentType.word()).suggests(TAGS)
                                        .then(Commands.argument("nick", StringArgumentType.word())
                                                .executes(c -> adminNick(c, "lider")))))
                        .then(Commands.literal("colorde")
                                .then(Commands.argument("tag", StringArgumentType.word()).suggests(TAGS)
                                        .then(Commands.argument("color", StringArgumentType.word()).suggests(COLORES)
                                                .executes(ComandosClan::adminColor)))))
        );

        // atajo del chat del clan
        d.register(Commands.literal("cc")
                .then(Commands.argument("mensaje", StringArgumentType.greedyString())
                        .executes(c -> chat(c, StringArgumentType.getString(c, "mensaje")))));
    }

    // ----------------------------------------------------------- helpers

    private static Optional<Clan> miClan(ServerPlayer p) {
        // The lookup uses the player's UUID, so the result does not depend on the player's current
        // name.
        return Clanes.get().dePlayer(p.getUUID());
    }

    /**
     * Builds the "[TAG]" badge in the clan's own colour plus bold, and every message here that
     * names a clan reuses it.
     */
    private static MutableComponent tag(Clan c) {
        return Component.literal("[" + c.tag + "]")
                .withStyle(c.color, ChatFormatting.BOLD);
    }

    // ----------------------------------------------------------- comandos

    private static int crear(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // getPlayerOrException throws a CommandSyntaxException when the source is not a player,
        // such as the console, so this command works only for players.
        ServerPlayer p = c.getSource().getPlayerOrException();
        // The tag is uppercased before validation, so "zrk" is accepted and stored as "ZRK", and
        // the regex below only has to allow capitals and digits.
        String tag = StringArgumentType.getString(c, "tag").toUpperCase();
        // The name is trimmed before the length check, so "  ab  " counts as 2 characters and is
        // rejected.
        String nombre = StringArgumentType.getString(c, "nombre").trim();
        Clanes cl = Clanes.get();

        // The checks run in this order, and the first one that fails returns 0 without changing
        // anything. A player who is already in a clan hears about that before any complaint about
        // the input.
        if (miClan(p).isPresent()) {
            p.sendSystemMessage(Msg.error("Ya estás en un clan. Sal primero con /clan salir"));
            return 0;
        }
        // Exactly 2 to 5 capitals or digits are allowed: "ZRK" passes, while "Z" and "ABCDEF"
        // fail.
        if (!tag.matches("[A-Z0-9]{2,5}")) {
            p.sendSystemMessage(Msg.error("El tag debe tener de 2 a 5 letras o números (ej. ZRK)."));
            return 0;
        }
        if (nombre.length() < 3 || nombre.length() > 24) {
            p.sendSystemMessage(Msg.error("El nombre debe tener de 3 a 24 caracteres."));
            return 0;
        }
        // Both the tag and the name must be unused. The tag is checked in uppercase and the name
        // as trimmed.
        if (cl.porTag(tag).isPresent() || cl.porNombre(nombre).isPresent()) {
            p.sendSystemMessage(Msg.error("Ya existe un clan con ese tag o nombre."));
            return 0;
        }
        // This overload takes the ServerPlayer as founder, while adminCrearPara passes a UUID
        // derived from a nick.
        Clan nuevo = cl.crear(nombre, tag, p);
        p.server.getPlayerList().broadcastSystemMessage(
                Msg.ok("Nació el clan ").append(tag(nuevo)).append(Msg.resaltado(" " + nombre))
                        .append(Msg.gris(" de " + p.getGameProfile().getName() + ".")), false);
        p.sendSystemMessage(Msg.gris("Invita a tus amigos con /clan invitar <jugador> · chat del clan: /cc <mensaje>"));
        return 1;
    }

    /**
     * EntityArgument.player() resolves only an online player, so the invited player can click the
     * buttons at once.
     */
    private static int invitar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        ServerPlayer otro = EntityArgument.getPlayer(c, "jugador");
        Optional<Clan> oc = miClan(p);

        // Whether the caller may invite is decided by puedeGestionar, and the error text names the
        // leader and officers.
        if (oc.isEmpty() || !oc.get().puedeGestionar(p.getUUID())) {
            p.sendSystemMessage(Msg.error("Solo el líder u oficiales de un clan pueden invitar."));
            return 0;
        }
        Clan cl = oc.get();
        // Only a player without a clan can be invited. This is checked again on acceptance,
        // because it can change during the two minutes.
        if (miClan(otro).isPresent()) {
            p.sendSystemMessage(Msg.error(otro.getGameProfile().getName() + " ya está en un clan."));
            return 0;
        }
        // The cap comes from NivelesClan.maxMiembros given the configured base. It is checked here
        // and again in responder, because other players may join in between.
        if (cl.miembros.size() >= NivelesClan.maxMiembros(cl, Config.CLAN_MAX_MIEMBROS.get())) {
            p.sendSystemMessage(Msg.error("Tu clan está lleno (" + NivelesClan.maxMiembros(cl, Config.CLAN_MAX_MIEMBROS.get()) + " miembros)."));
            return 0;
        }
        // Stores an expiry 120 000 ms (2 minutes) from now, keyed by the invited player and then
        // by this clan's id. Inviting the same player again from the same clan only moves that
        // expiry forward, and invitations from different clans sit side by side.
        INVITACIONES.computeIfAbsent(otro.getUUID(), k -> new HashMap<>())
                .put(cl.id, System.currentTimeMillis() + 120_000);
        // The buttons run /clan aceptar or /clan rechazar with cl.tag, the stored uppercase tag
        // that responder looks up.
        otro.sendSystemMessage(Msg.ok("").append(Msg.resaltado(p.getGameProfile().getName()))
                .append(Msg.gris(" te invita al clan ")).append(tag(cl))
                .append(Msg.gris(" " + cl.nombre + ". "))
                .append(Msg.boton("UNIRME", 0x5CFF8A, "/clan aceptar " + cl.tag, "Unirte a " + cl.nombre))
                .append(Component.literal(" "))
                .append(Msg.boton("NO", 0xFF7A6B, "/clan rechazar " + cl.tag, "Rechazar")));
        p.sendSystemMessage(Msg.ok("Invitación enviada a " + otro.getGameProfile().getName() + " (vence en 2 min)."));
        return 1;
    }

    /**
     * tag is null for a bare /clan aceptar or /clan rechazar, and aceptar chooses between joining
     * and declining.
     */
    private static int responder(CommandContext<CommandSourceStack> c, String tag, boolean aceptar) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        // A player who was never invited gets an empty map, so the pruning and lookups below find
        // nothing and the "no invitations" reply follows.
        Map<UUID, Long> inv = INVITACIONES.getOrDefault(p.getUUID(), Map.of());
        // Expired entries are removed from the player's map before any lookup, so an invitation
        // past its expiry can never be used.
        inv.values().removeIf(v -> v < System.currentTimeMillis());
        Clanes cs = Clanes.get();

        Clan cl = null;
        if (tag != null) {
            // The tag must name an existing clan that also invited this player. A real clan with
            // no pending invitation gives null.
            cl = cs.porTag(tag).filter(x -> inv.containsKey(x.id)).orElse(null);
        } else if (!inv.isEmpty()) {
            // Without a tag, the first key in HashMap iteration order is taken, which is arbitrary
            // when several clans invited the player. If that clan id is no longer in cs.clanes,
            // the result is null and the player is told there are no invitations.
            cl = cs.clanes.get(inv.keySet().iterator().next());
        }
        if (cl == null) {
            p.sendSystemMessage(Msg.error("No tienes invitaciones" + (tag != null ? " de " + tag : "") + "."));
            return 0;
        }
        // The invitation is consumed before the accept checks. An accept that is refused (already
        // in a clan, clan full) still uses it up, and a new invite is needed.
        inv.remove(cl.id);
        if (!aceptar) {
            p.sendSystemMessage(Msg.ok("Rechazaste la invitación de ").append(tag(cl)));
            return 1;
        }
        // Checked again because the player may have joined another clan after being invited.
        if (miClan(p).isPresent()) {
            p.sendSystemMessage(Msg.error("Ya estás en un clan."));
            return 0;
        }
        // This is the same capacity rule that invitar applied, checked again at the moment of
        // joining.
        if (cl.miembros.size() >= NivelesClan.maxMiembros(cl, Config.CLAN_MAX_MIEMBROS.get())) {
            p.sendSystemMessage(Msg.error("Ese clan ya está lleno."));
            return 0;
        }
        cs.unir(cl, p.getUUID());
        Clanes.avisar(cl, Msg.ok("").append(Msg.resaltado(p.getGameProfile().getName()))
                .append(Msg.gris(" se unió al clan ")).append(tag(cl)));
        return 1;
    }

    private static int salir(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Optional<Clan> oc = miClan(p);
        if (oc.isEmpty()) {
            p.sendSystemMessage(Msg.error("No estás en un clan."));
            return 0;
        }
        Clan cl = oc.get();
        // A leader cannot leave a clan that still has other members; ownership must move first.
        // With 3 members and the leader calling, this returns 0.
        if (cl.dueno.equals(p.getUUID()) && cl.miembros.size() > 1) {
            p.sendSystemMessage(Msg.error("Eres el líder: pasa el clan con /clan transferir <jugador> o disuélvelo con /clan disolver"));
            return 0;
        }
        // A clan with one member is dissolved instead of being left empty. Together with the check
        // above, this is the only way a leader can leave.
        if (cl.miembros.size() <= 1) {
            Clanes.get().disolver(cl);
            p.sendSystemMessage(Msg.ok("Saliste y el clan ").append(tag(cl)).append(Msg.gris(" se disolvió.")));
            return 1;
        }
        Clanes.get().sacar(cl, p.getUUID());
        p.sendSystemMessage(Msg.ok("Saliste del clan ").append(tag(cl)));
        // The notice about the leaving player is sent after sacar, to the clan as it stands after
        // the removal.
        Clanes.avisar(cl, Msg.gris("» " + p.getGameProfile().getName() + " salió del clan."));
        return 1;
    }

    /** expulsar | ascender | degradar | transferir */
    private static int gestionar(CommandContext<CommandSourceStack> c, String accion) throws CommandSyntaxException {
        // One handler serves the four rank actions. A GameProfileArgument can match several
        // profiles, so each target is handled in turn, and the result counts how many actions went
        // through.
        ServerPlayer p = c.getSource().getPlayerOrException();
        Optional<Clan> oc = miClan(p);
        if (oc.isEmpty()) {
            p.sendSystemMessage(Msg.error("No estás en un clan."));
            return 0;
        }
        Clan cl = oc.get();
        Clanes cs = Clanes.get();
        // n grows only when an action completes. Targets that are skipped with continue do not
        // count, so a command where every target is refused returns 0.
        int n = 0;
        for (GameProfile g : GameProfileArgument.getGameProfiles(c, "jugador")) {
            UUID u = g.getId();
            // Targets are checked against the caller's clan by UUID only, so offline members can
            // be managed as well.
            if (!cl.miembros.contains(u)) {
                p.sendSystemMessage(Msg.error(g.getName() + " no es de tu clan."));
                continue;
            }
            // This is read inside the loop. After a transfer has changed dueno, the remaining
            // targets in the same command are judged with the caller no longer the leader, and
            // they are refused.
            boolean lider = cl.dueno.equals(p.getUUID());
            switch (accion) {
                case "expulsar" -> {
                    // no se puede expulsar al líder ni auto-expulsarse con este comando;
                    // el oficial solo expulsa miembros (no oficiales); el líder expulsa a cualquiera.
                    if (u.equals(p.getUUID()) || u.equals(cl.dueno) || !cl.puedeGestionar(p.getUUID())
                            || (cl.oficiales.contains(u) && !lider)) {
                        p.sendSystemMessage(Msg.error("No puedes expulsar a " + g.getName() + "."));
                        continue;
                    }
                    cs.sacar(cl, u);
                    Clanes.avisar(cl, Msg.gris("» " + g.getName() + " fue expulsado del clan."));
                    // getPlayer returns null when the expelled player is offline, and then no
                    // direct message is sent.
                    ServerPlayer o = p.server.getPlayerList().getPlayer(u);
                    if (o != null) o.sendSystemMessage(Msg.error("Te expulsaron del clan [" + cl.tag + "]."));
                }
                case "ascender", "degradar" -> {
                    // Only the leader changes ranks, and never the leader's own rank, because the
                    // leader is dueno.
                    if (!lider || u.equals(cl.dueno)) {
                        p.sendSystemMessage(Msg.error("Solo el líder puede cambiar rangos."));
                        continue;
                    }
                    // Promoting adds to oficiales and demoting removes from it. rangoTexto is read
                    // after the change, so the announcement shows the rank that now applies.
                    if (accion.equals("ascender")) cl.oficiales.add(u); else cl.oficiales.remove(u);
                    cs.cambiado(cl);
                    Clanes.avisar(cl, Msg.ok(g.getName() + " ahora es " + cl.rangoTexto(u) + "."));
                }
                case "transferir" -> {
                    // The target is already known to be a member, so ownership can only pass
                    // inside the clan, and handing it to oneself is refused.
                    if (!lider || u.equals(p.getUUID())) {
                        p.sendSystemMessage(Msg.error("Solo el líder puede transferir el clan a otro miembro."));
                        continue;
                    }
                    cl.oficiales.add(cl.dueno); // el viejo líder queda de oficial
                    // The new leader is taken out of oficiales so one player does not hold both
                    // ranks. Example: leader A and officer B, transferring to B, ends with dueno
                    // B, A as officer and B no longer listed as officer.
                    cl.oficiales.remove(u);
                    cl.dueno = u;
                    // cambiado follows every direct edit of clan fields in this class (oficiales,
                    // dueno, color, nicks).
                    cs.cambiado(cl);
                    Clanes.avisar(cl, Msg.ok(g.getName() + " es el nuevo líder del clan."));
                }
            }
            n++;
        }
        return n;
    }

    /**
     * Only the leader can dissolve a clan, and it takes two calls.
     */
    private static int disolver(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Optional<Clan> oc = miClan(p);
        if (oc.isEmpty() || !oc.get().dueno.equals(p.getUUID())) {
            p.sendSystemMessage(Msg.error("Solo el líder puede disolver el clan."));
            return 0;
        }
        // A first call, or a call after the stored deadline, only opens a 20 000 ms (20 s) window
        // and returns 0. A second call before the deadline dissolves the clan. Example: a call at
        // t and another at t+15 s dissolves it, while a second call at t+25 s just opens a new
        // window.
        Long t = CONFIRMAR_DISOLVER.get(p.getUUID());
        if (t == null || t < System.currentTimeMillis()) {
            CONFIRMAR_DISOLVER.put(p.getUUID(), System.currentTimeMillis() + 20_000);
            p.sendSystemMessage(Msg.error("¿Seguro? El clan se borra para todos. ")
                    .append(Msg.boton("SÍ, DISOLVER", 0xFF7A6B, "/clan disolver", "Confirmar")));
            return 0;
        }
        // The confirmation is cleared, so any later dissolve has to be confirmed again.
        CONFIRMAR_DISOLVER.remove(p.getUUID());
        Clan cl = oc.get();
        // The notice is sent before disolver, while the clan is still in the store.
        Clanes.avisar(cl, Msg.error("El clan [" + cl.tag + "] " + cl.nombre + " fue disuelto."));
        Clanes.get().disolver(cl);
        return 1;
    }

    /**
     * Works from any source. With a tag it looks up that clan; without one it needs a player
     * source, and the console gets the "not in a clan" reply.
     */
    private static int info(CommandContext<CommandSourceStack> c, String tag) throws CommandSyntaxException {
        CommandSourceStack s = c.getSource();
        Optional<Clan> oc = tag != null ? Clanes.get().porTag(tag)
                : (s.getPlayer() == null ? Optional.empty() : miClan(s.getPlayer()));
        if (oc.isEmpty()) {
            // sendSuccess takes a supplier, and false keeps the reply from being broadcast to
            // other operators or logged.
            s.sendSuccess(() -> tag != null
                    ? Msg.error("No existe el clan " + tag + ".")
                    : Msg.error("No estás en un clan. Crea uno: /clan crear <TAG> <nombre> "
                          + "· mira los clanes: /clan lista"), false);
            return 0;
        }
        Clan cl = oc.get();
        // The header shows members as current/max, for example "· 4/10".
        MutableComponent m = Msg.ok("").append(tag(cl)).append(Msg.resaltado(" " + cl.nombre))
                .append(Msg.gris(" · " + cl.miembros.size() + "/" + NivelesClan.maxMiembros(cl, Config.CLAN_MAX_MIEMBROS.get())));
        // Each member gets one line: a green filled dot when online, a dark grey hollow dot
        // otherwise.
        for (UUID u : cl.miembros) {
            ServerPlayer o = s.getServer().getPlayerList().getPlayer(u);
            // Offline names come from the server's profile cache, and a UUID missing from it shows
            // as "?".
            String n = o != null ? o.getGameProfile().getName()
                    : s.getServer().getProfileCache().get(u).map(GameProfile::getName).orElse("?");
            m.append(Component.literal("\n  "))
                    .append(Component.literal(o != null ? "● " : "○ ")
                            .withStyle(o != null ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY))
                    .append(Msg.resaltado(n)).append(Msg.gris(" · " + cl.rangoTexto(u)));
        }
        s.sendSuccess(() -> m, false);
        return 1;
    }

    /**
     * The result is the number of clans, or 0 when there are none.
     */
    private static int lista(CommandContext<CommandSourceStack> c) {
        List<Clan> l = Clanes.todos();
        if (l.isEmpty()) {
            c.getSource().sendSuccess(() -> Msg.ok("Todavía no hay clanes. Crea el primero: /clan crear <TAG> <nombre>"), false);
            return 0;
        }
        MutableComponent m = Msg.ok("Clanes (" + l.size() + "):");
        l.sort((a, b) -> b.miembros.size() - a.miembros.size());
        for (Clan cl : l)
            m.append(Component.literal("\n  ")).append(tag(cl))
                    .append(Msg.resaltado(" " + cl.nombre))
                    .append(Msg.gris(" · " + cl.miembros.size() + " miembros"));
        c.getSource().sendSuccess(() -> m, false);
        return l.size();
    }

    /**
     * Only the leader can change the clan colour.
     */
    private static int color(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Optional<Clan> oc = miClan(p);
        // getByName returns null for an unknown name. The name is parsed before the leader check,
        // but the result is only used after it.
        ChatFormatting f = ChatFormatting.getByName(StringArgumentType.getString(c, "color"));
        if (oc.isEmpty() || !oc.get().dueno.equals(p.getUUID())) {
            p.sendSystemMessage(Msg.error("Solo el líder puede cambiar el color."));
            return 0;
        }
        // isColor rules out format codes such as BOLD or RESET, which getByName would otherwise
        // return.
        if (f == null || !f.isColor()) {
            p.sendSystemMessage(Msg.error("Color no válido. Usa el autocompletado (Tab)."));
            return 0;
        }
        // The colour is set on the clan directly and then cambiado is called. The confirmation's
        // badge is built with tag(), so it shows the new colour.
        oc.get().color = f;
        Clanes.get().cambiado(oc.get());
        p.sendSystemMessage(Msg.ok("Nuevo color: ").append(tag(oc.get())));
        return 1;
    }

    /**
     * Both /clan chat and /cc end up here.
     */
    private static int chat(CommandContext<CommandSourceStack> c, String mensaje) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Optional<Clan> oc = miClan(p);
        if (oc.isEmpty()) {
            p.sendSystemMessage(Msg.error("No estás en un clan."));
            return 0;
        }
        Clan cl = oc.get();
        // el texto pasa por ItemEnChat antes de enviarse al clan
        MutableComponent m = Component.literal("[CLAN " + cl.tag + "] ").withStyle(cl.color, ChatFormatting.BOLD)
                .append(Component.literal(p.getGameProfile().getName() + ": ").withStyle(ChatFormatting.WHITE))
                .append(ItemEnChat.reemplazar(
                        Component.literal(mensaje).withStyle(ChatFormatting.GRAY), p));
        // The whole line (prefix in the clan colour, the sender's name, and the body) is handed to
        // Clanes.avisar. Only the body went through ItemEnChat, with the sender passed along.
        Clanes.avisar(cl, m);
        return 1;
    }

    // ================================================================ ADMIN

    private static UUID uuidDeNick(String nick) {
        // UUID de modo offline para el nick
        return UUIDUtil.createOfflinePlayerUUID(nick);
    }

    /** Crea un clan desde cero con su tag, fundador y nombre. */
    private static int adminCrearPara(CommandContext<CommandSourceStack> c) {
        // Needs no player source. The tag is uppercased and checked as in crear.
        String tag = StringArgumentType.getString(c, "tag").toUpperCase();
        String nick = StringArgumentType.getString(c, "nick");
        String nombre = StringArgumentType.getString(c, "nombre").trim();
        Clanes cl = Clanes.get();
        String error = null;
        // Only the first failing check sets error, so each reply reports one problem. A nick must
        // be 3 to 16 letters, digits or underscores.
        if (!tag.matches("[A-Z0-9]{2,5}")) error = "tag invalido (2 a 5 letras o numeros)";
        else if (nombre.length() < 3 || nombre.length() > 24) error = "nombre de 3 a 24 caracteres";
        else if (!nick.matches("[A-Za-z0-9_]{3,16}")) error = "nick invalido";
        else if (cl.porTag(tag).isPresent()) error = "ya existe un clan con el tag " + tag;
        else if (cl.porNombre(nombre).isPresent()) error = "ya existe un clan con ese nombre";
        else if (cl.dePlayer(uuidDeNick(nick)).isPresent()) error = nick + " ya esta en un clan";
        if (error != null) {
            c.getSource().sendFailure(Component.literal("ERROR " + error));
            return 0;
        }
        // The founder's UUID is derived from the nick with the offline-mode scheme, so the same
        // nick always gives the same UUID. That is how dePlayer above, and adminNick later, find
        // this player.
        Clan nuevo = cl.crear(nombre, tag, uuidDeNick(nick));
        // The nick is recorded against that UUID in the clan's nicks map, and cambiado is called
        // because nicks changed after crear returned.
        nuevo.nicks.put(uuidDeNick(nick), nick);
        cl.cambiado(nuevo);
        // true lets the feedback be broadcast to other operators and logged.
        c.getSource().sendSuccess(() -> Component.literal("OK clan " + nuevo.tag + " creado, lider " + nick), true);
        return 1;
    }

    /** acción: unir | sacar | lider */
    private static int adminNick(CommandContext<CommandSourceStack> c, String que) {
        // The tag is uppercased, but the nick is kept as typed. Its letter case feeds the derived
        // UUID, so "Abc" and "abc" give different players.
        String tag = StringArgumentType.getString(c, "tag").toUpperCase();
        String nick = StringArgumentType.getString(c, "nick");
        Clanes cl = Clanes.get();
        Optional<Clan> oc = cl.porTag(tag);
        // An unknown tag and an invalid nick get the same error.
        if (oc.isEmpty() || !nick.matches("[A-Za-z0-9_]{3,16}")) {
            c.getSource().sendFailure(Component.literal("ERROR no existe el clan " + tag + " o el nick es invalido"));
            return 0;
        }
        Clan clan = oc.get();
        UUID u = uuidDeNick(nick);
        // suyo is the clan the nick belongs to now, if any. The actions below compare it with the
        // target clan by reference.
        Optional<Clan> suyo = cl.dePlayer(u);
        switch (que) {
            case "unir" -> {
                // Unlike adminUnir, a player who is already in any clan is refused rather than
                // moved.
                if (suyo.isPresent()) {
                    c.getSource().sendFailure(Component.literal("ERROR " + nick + " ya esta en el clan " + suyo.get().tag));
                    return 0;
                }
                // The same capacity rule as in invitar and responder.
                if (clan.miembros.size() >= com.welvatec.core.clanes.NivelesClan.maxMiembros(clan, com.welvatec.core.Config.CLAN_MAX_MIEMBROS.get())) {
                    c.getSource().sendFailure(Component.literal("ERROR clan lleno ("
                            + com.welvatec.core.clanes.NivelesClan.maxMiembros(clan, com.welvatec.core.Config.CLAN_MAX_MIEMBROS.get()) + ")"));
                    return 0;
                }
                // The nick is stored before unir, so the clan has a name for this UUID from the
                // moment it becomes a member.
                clan.nicks.put(u, nick);
                cl.unir(clan, u);
                Clanes.avisar(clan, Msg.ok(nick + " entro al clan (desde Discord)."));
            }
            case "sacar" -> {
                // The leader cannot be removed this way; leadership has to move first through
                // lidernick.
                if (suyo.isEmpty() || suyo.get() != clan || clan.dueno.equals(u)) {
                    c.getSource().sendFailure(Component.literal("ERROR " + nick + " no es miembro (o es el lider)"));
                    return 0;
                }
                cl.sacar(clan, u);
            }
            default -> { // "lider": pasa la corona
                if (suyo.isEmpty() || suyo.get() != clan) {
                    c.getSource().sendFailure(Component.literal("ERROR " + nick + " no es miembro del clan"));
                    return 0;
                }
                // The new leader is removed from oficiales before the old one is added, which is
                // the reverse of transferir. For two different players the result is the same.
                clan.oficiales.remove(u);
                clan.oficiales.add(clan.dueno);
                clan.dueno = u;
                cl.cambiado(clan);
            }
        }
        // que is echoed as the action name, so the feedback reads like "OK unir <nick> en ZRK".
        c.getSource().sendSuccess(() -> Component.literal("OK " + que + " " + nick + " en " + tag), true);
        return 1;
    }

    /**
     * The tag is uppercased, and the colour must pass the same isColor rule as in color. An
     * unknown clan and a bad colour share one error.
     */
    private static int adminColor(CommandContext<CommandSourceStack> c) {
        Optional<Clan> oc = Clanes.get().porTag(StringArgumentType.getString(c, "tag").toUpperCase());
        ChatFormatting col = ChatFormatting.getByName(StringArgumentType.getString(c, "color"));
        if (oc.isEmpty() || col == null || !col.isColor()) {
            c.getSource().sendFailure(Component.literal("ERROR clan o color invalido"));
            return 0;
        }
        oc.get().color = col;
        Clanes.get().cambiado(oc.get());
        c.getSource().sendSuccess(() -> Component.literal("OK color " + col.getName()), true);
        return 1;
    }


    /**
     * The tag is passed to porTag as typed, not uppercased as in adminColor and adminNick.
     */
    private static int adminBorrar(CommandContext<CommandSourceStack> c) {
        String tag = StringArgumentType.getString(c, "tag");
        var oc = Clanes.get().porTag(tag);
        if (oc.isEmpty()) { c.getSource().sendFailure(Msg.error("No existe " + tag)); return 0; }
        Clanes.get().disolver(oc.get());
        c.getSource().sendSuccess(() -> Msg.ok("Clan " + tag + " borrado."), true);
        return 1;
    }

    private static int adminUnir(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String tag = StringArgumentType.getString(c, "tag");
        var oc = Clanes.get().porTag(tag);
        if (oc.isEmpty()) { c.getSource().sendFailure(Msg.error("No existe " + tag)); return 0; }
        for (GameProfile g : GameProfileArgument.getGameProfiles(c, "jugador")) {
            // A player who is already in a clan is first removed from it with sacar, so the player
            // moves instead of ending up in two clans. No capacity check is made here. A leader
            // alone in his clan takes it with him; a leader with members must hand it over first.
            var viejo = Clanes.get().dePlayer(g.getId());
            if (viejo.isPresent() && viejo.get() == oc.get()) {
                c.getSource().sendFailure(Msg.error(g.getName() + " ya está en [" + oc.get().tag + "]."));
                continue;
            }
            if (viejo.isPresent() && viejo.get().dueno.equals(g.getId()) && viejo.get().miembros.size() > 1) {
                c.getSource().sendFailure(Msg.error(g.getName() + " lidera [" + viejo.get().tag + "]: que transfiera el clan primero."));
                continue;
            }
            viejo.ifPresent(v -> { if (v.dueno.equals(g.getId())) Clanes.get().disolver(v); else Clanes.get().sacar(v, g.getId()); });
            Clanes.get().unir(oc.get(), g.getId());
            c.getSource().sendSuccess(() -> Msg.ok(g.getName() + " unido a " + tag + "."), true);
        }
        // Returns 1 whenever the clan exists, however many profiles matched.
        return 1;
    }


}
