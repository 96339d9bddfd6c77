/*
 * Shows another online player's profile as a page of text blocks with two buttons. The perfil
 * command either opens the caller's own profile or records in VIENDO whom the caller is viewing,
 * then opens the perfilde section. estado and accion read that record later, so the target is
 * looked up again by name each time and may have logged off in between. Pressing a button runs a
 * tpa or clan invitation command as the viewer.
 */
package com.welvatec.core.secciones;

import com.welvatec.core.rangos.Rango;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

/**
 * La ficha de otro jugador conectado, con botones para pedirle un TPA o
 * invitarlo a tu clan.
 */
public final class PerfilDe {
    private PerfilDe() {}

    /**
     * Maps the viewer's UUID to the viewed player's exact name; a new view overwrites the viewer's
     * previous entry.
     */
    static final java.util.Map<java.util.UUID, String> VIENDO = new java.util.HashMap<>();

    public static void registrar(
            CommandDispatcher<CommandSourceStack> d) {
        // Without an argument the command opens the caller's own profile; with one it looks for an
        // online player of that name.
        d.register(Commands.literal("perfil")
                .executes(c -> {
                    Secciones.abrir(c.getSource().getPlayerOrException(), "perfil", null);
                    return 1;
                })
                .then(Commands.argument("jugador", StringArgumentType.word())
                        .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider
                                .suggest(c.getSource().getOnlinePlayerNames(), b))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            String n = StringArgumentType.getString(c, "jugador");
                            // The comparison ignores case, so typing your own name in any case
                            // opens your own profile rather than this page.
                            if (n.equalsIgnoreCase(p.getGameProfile().getName())) {
                                Secciones.abrir(p, "perfil", null); // el tuyo: «Mi perfil»
                                return 1;
                            }
                            ServerPlayer o = p.server.getPlayerList().getPlayerByName(n);
                            // Only connected players can be shown; returning 0 reports the command
                            // as failed.
                            if (o == null) {
                                p.sendSystemMessage(Msg.error(n
                                        + " no está conectado: solo se ve el perfil "
                                        + "de los que están en línea."));
                                return 0;
                            }
                            // The name is taken from the found player's profile rather than the
                            // typed text, so later lookups use the exact spelling.
                            VIENDO.put(p.getUUID(), o.getGameProfile().getName());
                            Secciones.abrir(p, "perfilde", null);
                            return 1;
                        })));
    }

    /**
     * A null title leaves the titulo key out of the block.
     */
    private static JsonObject bloque(String t, String x) {
        JsonObject b = new JsonObject();
        if (t != null) b.addProperty("titulo", t);
        b.addProperty("texto", x);
        return b;
    }

    static JsonObject estado(ServerPlayer p) {
        String n = VIENDO.get(p.getUUID());
        ServerPlayer o = n == null ? null : p.server.getPlayerList().getPlayerByName(n);
        JsonObject v = new JsonObject();
        v.addProperty("tipo", "pagina");
        var b = new JsonArray();
        // The viewer may have no record, or the target may have logged off since the command;
        // either way only a notice block is returned, with no buttons.
        if (o == null) {
            v.addProperty("titulo", "Perfil");
            b.add(bloque(null, "§7Ese jugador ya no está conectado."));
            v.add("bloques", b);
            return v;
        }
        v.addProperty("titulo", "Perfil de " + o.getGameProfile().getName());
        Rango r = Rangos.principal(o);
        var clan = com.welvatec.core.clanes.Clanes.get().dePlayer(o.getUUID());
        // Rango y clan.
        StringBuilder datos = new StringBuilder();
        // The text uses § formatting codes. With no clan the line reads sin clan; otherwise it
        // shows tag, name and the target's rank within the clan.
        datos.append("§7Rango §f").append(r == null ? "Miembro" : r.nombre());
        datos.append("\n§7Clan ").append(clan
                .map(c -> "§f[" + c.tag + "] " + c.nombre + " §7· " + c.rangoDe(o.getUUID()))
                .orElse("§8sin clan"));
        b.add(bloque("§a" + o.getGameProfile().getName(), datos.toString()));

        // Los oficios con su nivel y el título de ese nivel.
        List<String> ofs = com.welvatec.core.oficios.Oficios.oficiosDe(o);
        StringBuilder of = new StringBuilder();
        for (String id : ofs) {
            int nv = com.welvatec.core.oficios.Oficios.nivel(o, id);
            // Trades at level zero or below are skipped; if none remain, the block shows a
            // placeholder.
            if (nv <= 0) continue;
            if (of.length() > 0) of.append("\n");
            of.append("§f").append(com.welvatec.core.oficios.Oficios.nombre(id))
                    .append(" §7nivel §a").append(nv).append(" §8(")
                    .append(com.welvatec.core.oficios.Oficios.tituloNivel(id, nv)).append(")");
        }
        b.add(bloque("Oficios", of.length() == 0 ? "§8Todavía sin oficio." : of.toString()));

        var st = o.getStats();
        // Ticks divided by 1200 give minutes, which are then split into hours and minutes: 7,830
        // minutes shows as 130 h 30 min.
        int min = st.getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) / 1200;
        b.add(bloque("Estadísticas", "§7Jugado §f" + (min / 60) + " h " + (min % 60)
                + " min\n§7Zombis y mobs §f"
                + st.getValue(Stats.CUSTOM.get(Stats.MOB_KILLS)) + "   §7PvP §f"
                + st.getValue(Stats.CUSTOM.get(Stats.PLAYER_KILLS)) + "   §7Muertes §f"
                + st.getValue(Stats.CUSTOM.get(Stats.DEATHS))
                + "\n§7ELO de duelos §f" + com.welvatec.core.duelos.Duelos.elo(o.getUUID())));
        v.add("bloques", b);

        // Botones: pedir TPA e invitar a mi clan.
        var bt = new JsonArray();
        // Order matters: accion treats index 0 as the TPA request and any other index as the clan
        // invitation.
        for (String t : new String[] {"Pedir TPA", "Invitar a mi clan"}) {
            JsonObject bo = new JsonObject();
            bo.addProperty("texto", t);
            bo.addProperty("url", false);
            bt.add(bo);
        }
        v.add("botones", bt);
        return v;
    }

    static String accion(ServerPlayer p, String[] args) {
        // The target name comes from VIENDO rather than from the client and goes straight into the
        // command; with no record the press is ignored.
        if (args.length >= 4 && args[2].equals("boton")) {
            String n = VIENDO.get(p.getUUID());
            if (n == null) return "";
            String cmd = args[3].equals("0") ? "tpa " + n : "clan invitar " + n;
            p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), cmd);
            return null;
        }
        return "";
    }
}
