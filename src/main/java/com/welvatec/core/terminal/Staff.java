/*
 * Builds the JSON state the staff terminal screen receives and carries out the actions that screen
 * sends back. estado gathers one entry per online player plus, for OPs, the ranks that can be
 * given by hand. accion parses a colon-separated request, finds the target by UUID and checks the
 * caller's level. It then acts directly, routes the request through an existing command via
 * comando, or opens an inventory view from VerInventario. Actions done directly here are logged
 * through registrar. Checks come in three tiers: esStaff for any action, esMod for moving,
 * healing, kicking and inventory access, and OP level 2 for ranks.
 */
package com.welvatec.core.terminal;

import com.welvatec.core.clanes.Clanes;
import com.welvatec.core.comandos.Afk;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.rangos.Rango;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * La logica del terminal de staff: el estado que ve el staff y las acciones
 * que pide desde la pantalla.
 */
public final class Staff {
    private Staff() {}

    /** Helper, moderador u OP. */
    public static boolean esStaff(ServerPlayer p) {
        // True for OP level 2 or for either rank permission, so a holder of welvatec.nexo_staff also
        // counts as staff; accion rejects anyone failing this before it reads the request.
        return p.hasPermissions(2) || Rangos.puede(p, "welvatec.helper")
                || Rangos.puede(p, "welvatec.nexo_staff");
    }

    /** Algunas acciones (mover a la gente) requieren mas que ser Helper. */
    static boolean esMod(ServerPlayer p) {
        // Narrower than esStaff: welvatec.helper alone is not enough, so a Helper passes esStaff but
        // fails here.
        return p.hasPermissions(2) || Rangos.puede(p, "welvatec.nexo_staff");
    }

    /** El estado que viaja al cliente. */
    public static JsonObject estado(ServerPlayer yo) {
        // The top-level mod and op flags tell the client which buttons the viewer may use; accion
        // still rechecks the same permissions on the server.
        JsonObject o = new JsonObject();
        o.addProperty("mod", esMod(yo));
        o.addProperty("op", yo.hasPermissions(2));

        JsonArray js = new JsonArray();
        // One object per connected player, the viewer included; the uuid sent here is what the
        // screen returns as the third field of an accion request.
        for (ServerPlayer p : yo.server.getPlayerList().getPlayers()) {
            JsonObject j = new JsonObject();
            j.addProperty("nick", p.getGameProfile().getName());
            j.addProperty("uuid", p.getUUID().toString());
            // Health is a float rounded to the nearest whole number, so 7.5 is sent as 8.
            j.addProperty("vida", Math.round(p.getHealth()));
            j.addProperty("vidaMax", Math.round(p.getMaxHealth()));
            j.addProperty("comida", p.getFoodData().getFoodLevel());
            j.addProperty("armadura", p.getArmorValue());
            // The int cast truncates toward zero, so an X of -3.7 shows as -3.
            j.addProperty("pos", (int) p.getX() + " " + (int) p.getY() + " " + (int) p.getZ());
            j.addProperty("dim", p.level().dimension().location().getPath());
            j.addProperty("ping", p.connection.latency());
            // A player with no main rank gets empty strings rather than a missing field.
            Rango r = Rangos.principal(p);
            j.addProperty("rango", r == null ? "" : r.nombre());
            j.addProperty("rangoId", r == null ? "" : r.id());
            // Empty string when the player belongs to no clan.
            j.addProperty("clan", Clanes.get().dePlayer(p.getUUID()).map(c -> c.tag).orElse(""));
            j.addProperty("banco", Economia.get().saldo(p.getUUID()));
            j.addProperty("efectivo", Economia.efectivo(p));
            j.addProperty("afk", Afk.esAfk(p));
            j.addProperty("modo", p.gameMode.getGameModeForPlayer().getName());
            // Avisos de las ultimas 24 horas; los que no tienen fecha cuentan siempre.
            CompoundTag pd = p.getPersistentData();
            int avisos = 0;
            try {
                long hace24 = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
                // The warnings are a JSON array kept in the player's persistent data, and an
                // absent or empty tag is read as []. A parse failure leaves the count at 0. A bad
                // entry stops the loop but keeps what was counted up to that point.
                for (var x : JsonParser.parseString(pd.getString("welvatec_chat_adv").isEmpty()
                        ? "[]" : pd.getString("welvatec_chat_adv")).getAsJsonArray()) {
                    // Admite un numero suelto o un objeto con el campo "t".
                    long t = x.isJsonPrimitive() ? x.getAsLong()
                            : x.getAsJsonObject().has("t") ? x.getAsJsonObject().get("t").getAsLong() : 0L;
                    // A time of 0, as with an object that has no t field, always counts; any other
                    // entry counts only if it is newer than 24 hours.
                    if (t == 0 || t > hace24) avisos++;
                }
            } catch (Exception ignored) {}
            // The remaining mute time is rounded up to whole minutes. With 90 s left, (90000 +
            // 59999) / 60000 = 2. A time already past ends up at 0 through Math.max.
            long hasta = 0;
            try {
                // The mute end is stored as millisecond text; an empty or unparsable value leaves
                // hasta at 0, which gives 0 minutes.
                hasta = Long.parseLong(pd.getString("welvatec_mute_hasta").isEmpty()
                        ? "0" : pd.getString("welvatec_mute_hasta"));
            } catch (Exception ignored) {}
            j.addProperty("avisos", avisos);
            // Minutos de silencio que quedan, redondeados hacia arriba.
            j.addProperty("silencio", Math.max(0L,
                    (hasta - System.currentTimeMillis() + 59_999L) / 60_000L));
            js.add(j);
        }
        o.add("jugadores", js);

        // Los rangos que un OP puede dar a mano (los automaticos no se listan).
        if (yo.hasPermissions(2)) {
            JsonArray rs = new JsonArray();
            for (Rango r : Rangos.definiciones().values()) {
                if (r.automatico()) continue;
                JsonObject j = new JsonObject();
                j.addProperty("id", r.id());
                j.addProperty("nombre", r.nombre());
                rs.add(j);
            }
            o.add("rangos", rs);
        }
        return o;
    }

    /**
     * Una accion pedida desde la pantalla, con la forma "prefijo:accion:uuid[:extra]".
     *
     * Devuelve el mensaje de error para mostrarlo en la pantalla, "" si se abrio
     * otra pantalla, o null en cualquier otro caso.
     */
    public static String accion(ServerPlayer yo, String texto) {
        // Checked before any parsing, so a request from someone who is not staff never reaches the
        // target lookup.
        if (!esStaff(yo)) return "No eres staff.";
        // t[0] is the prefix and is not read here; t[1] picks the action, t[2] is the target UUID
        // and t[3] is an optional extra. With fewer than three fields the method returns null and
        // shows no message.
        String[] t = texto.split(":");
        if (t.length < 3) return null;

        ServerPlayer o;
        try {
            // A malformed UUID string returns null instead of an error message.
            o = yo.server.getPlayerList().getPlayer(java.util.UUID.fromString(t[2]));
        } catch (IllegalArgumentException e) {
            return null;
        }
        // El objetivo pudo desconectarse mientras se miraba la pantalla.
        if (o == null) return "Ese jugador ya no está conectado.";
        // The target's name is used in the log lines and in the command text built below.
        String quien = o.getGameProfile().getName();

        // Cases that return "" tell the screen that another menu opened. Cases that finish without
        // returning reach the final return null.
        switch (t[1]) {
            // Ir A donde esta, o traerlo a donde estoy yo.
            case "ir" -> {
                // No esMod check here, so any staff member may do this. The target's level is
                // used, so the teleport also crosses dimensions.
                yo.teleportTo(o.serverLevel(), o.getX(), o.getY(), o.getZ(), o.getYRot(), o.getXRot());
                registrar(yo, "fue hasta " + quien);
            }
            case "traer" -> {
                if (!esMod(yo)) return "Solo moderadores.";
                // The target takes the caller's exact position and facing.
                o.teleportTo(yo.serverLevel(), yo.getX(), yo.getY(), yo.getZ(),
                        yo.getYRot(), yo.getXRot());
                o.sendSystemMessage(Msg.ok("Un miembro del staff te llevó a su lado."));
                registrar(yo, "trajo a " + quien);
            }
            // Estas abren otra pantalla.
            case "inventario" -> {
                if (!esMod(yo)) return "Solo moderadores.";
                // Opens the editable view, the same one /invsee uses.
                VerInventario.abrir(yo, o, true);
                registrar(yo, "revisó el inventario de " + quien);
                return "";   // "" = abrio otra pantalla, no volver a esta
            }
            case "ender" -> {
                if (!esMod(yo)) return "Solo moderadores.";
                VerInventario.abrirEnder(yo, o);
                registrar(yo, "revisó el ender de " + quien);
                return "";
            }
            case "vigilar" -> {
                // Run as the caller, so the vigilar command's own permission checks apply.
                comando(yo, "vigilar " + quien);
                return "";
            }
            // Estas pasan por el comando del filtro.
            case "perdonar" -> comando(yo, "filtro perdonar " + quien);
            case "silenciar" -> {
                int min;
                // The minutes default to 5 when there is no fourth field; a value that is not a
                // number returns null with no message.
                try { min = Integer.parseInt(t.length > 3 ? t[3] : "5"); }
                catch (NumberFormatException e) { return null; }
                // Un Helper puede silenciar hasta 15 minutos.
                if (!esMod(yo) && min > 15) return "Como Helper puedes silenciar hasta 15 min.";
                // A Helper asking for 20 is refused above; a moderator's 20 goes out as "filtro
                // silenciar <name> 20".
                comando(yo, "filtro silenciar " + quien + " " + min);
            }
            // El resto se resuelve aca mismo.
            case "curar" -> {
                if (!esMod(yo)) return "Solo moderadores.";
                // Sets health to its maximum and food to 20, and puts out any fire.
                o.setHealth(o.getMaxHealth());
                o.getFoodData().setFoodLevel(20);
                o.clearFire();
                registrar(yo, "curó a " + quien);
            }
            case "expulsar" -> {
                if (!esMod(yo)) return "Solo moderadores.";
                // OP targets cannot be kicked, even by moderators.
                if (o.hasPermissions(2)) return "No puedes expulsar a un OP.";
                o.connection.disconnect(net.minecraft.network.chat.Component
                        .literal("Expulsado por el staff de Club Z"));
                registrar(yo, "expulsó a " + quien);
            }
            // Dar o quitar rangos: solo OP.
            case "rango" -> {
                // The same message is also returned when the rank id field is missing.
                if (!yo.hasPermissions(2) || t.length < 4) return "Solo OP puede cambiar rangos.";
                String id = t[3];
                // "ninguno" removes every rank the target holds, one id at a time, taken from
                // Rangos.de(o).
                if (id.equals("ninguno")) {
                    for (Rango r : Rangos.de(o)) Rangos.quitar(o.getUUID(), r.id());
                    registrar(yo, "le quitó los rangos a " + quien);
                } else if (Rangos.definiciones().containsKey(id)) {
                    Rangos.dar(o.getUUID(), quien, id, 0);
                    o.sendSystemMessage(Msg.ok("Ahora tienes el rango "
                            + Rangos.definiciones().get(id).nombre() + "."));
                    registrar(yo, "le dio " + id + " a " + quien);
                }
            }
            // Unknown action names return null.
            default -> { return null; }
        }
        return null;
    }

    /** Por donde salen las acciones que ya tienen su comando propio. */
    private static void comando(ServerPlayer yo, String cmd) {
        // Runs the text from the caller's own command source, so permission checks and feedback go
        // to the caller.
        yo.server.getCommands().performPrefixedCommand(yo.createCommandSourceStack(), cmd);
    }

    /** Registra /invsee y /verender, solo para moderadores. */
    public static void registrarComandos(CommandDispatcher<CommandSourceStack> d) {
        // requires hides the command from the console and from players who are not moderators, so
        // getPlayerOrException inside executes always has a player.
        d.register(Commands.literal("invsee")
                .requires(s -> s.getPlayer() != null && esMod(s.getPlayer()))
                .then(Commands.argument("jugador", EntityArgument.player())
                        .executes(c -> {
                            ServerPlayer o = EntityArgument.getPlayer(c, "jugador");
                            // Same editable view as the inventario action, and logged the same
                            // way.
                            VerInventario.abrir(c.getSource().getPlayerOrException(), o, true);
                            registrar(c.getSource().getPlayerOrException(),
                                    "revisó el inventario de " + o.getGameProfile().getName());
                            return 1;
                        })));
        d.register(Commands.literal("verender")
                .requires(s -> s.getPlayer() != null && esMod(s.getPlayer()))
                .then(Commands.argument("jugador", EntityArgument.player())
                        .executes(c -> {
                            ServerPlayer o = EntityArgument.getPlayer(c, "jugador");
                            // Opens the ender view; this command writes no log line.
                            VerInventario.abrirEnder(c.getSource().getPlayerOrException(), o);
                            return 1;
                        })));
    }

    /** Deja constancia en el log de lo que hizo el staff. */
    private static void registrar(ServerPlayer yo, String que) {
        // Log format: [Staff], then the acting player's name, then the action text.
        com.welvatec.core.WelvaTecCore.LOG.info("[Staff] {} {}", yo.getGameProfile().getName(), que);
    }
}
