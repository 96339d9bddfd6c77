/*
 * Blocks players from placing blocks by mod namespace until they hold the matching stage. The
 * place-event handler looks up the placed block's registry namespace in the shared static cfg,
 * cancels the placement when a listing stage is missing, and throttles the chat warning per
 * player. Stage ownership lives in the player's attached progress map under "etapa:" keys; /etapa
 * reads it, and dar/quitar write and persist it. cfg is loaded lazily and reloaded only while
 * empty, so every path calls recargar first when nothing has been loaded yet.
 */
package com.welvatec.core.misiones;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.datos.DatosJugador;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Club Z Core — bloqueo progresivo por etapas.
 *
 * Cada etapa va pegada a uno o más mods y posee sus bloques por namespace.
 * Si no la dominas, colocar los bloques de ese mod se cancela con un aviso
 * por chat.
 *
 *   - /etapa muestra al jugador qué etapas tiene desbloqueadas.
 *   - El staff da o quita etapas con /etapa dar|quitar <jugador> <etapa>.
 *   - Los jugadores con nivel de permisos 2 entran sin restricción.
 *
 * etapas.json → { "etapa": { "nombre": "...", "mods": ["ie"] } }
 */
public final class Etapas {
    private Etapas() {}

    /**
     * An empty object signals that nothing is loaded yet, which makes bloqueo and /etapa call
     * recargar. A failed parse leaves the previous value, so an empty cfg keeps retrying the read
     * on each check.
     */
    private static JsonObject cfg = new JsonObject();
    /** Último aviso por jugador, para no spamear el chat. */
    private static final java.util.Map<UUID, Long> AVISO = new HashMap<>();

    /**
     * Each top-level key is a stage id, "nombre" is its display name, and "mods" lists the block
     * namespaces it owns. It is written only when the file is absent.
     */
    private static final String POR_DEFECTO = """
            {
              "ie": { "nombre": "Immersive Engineering", "mods": ["immersiveengineering"] },
              "oritech": { "nombre": "Oritech", "mods": ["oritech"] }
            }
            """;

    /** Carga etapas.json (o la crea). Error legible o null. */
    public static String recargar() {
        Path f = Rangos.carpeta().resolve("etapas.json");
        try {
            if (!Files.exists(f)) {
                // The defaults are written first and then read back below, so a first run parses
                // exactly this text.
                Files.writeString(f, POR_DEFECTO, StandardCharsets.UTF_8);
            }
            // A root that is not a JSON object throws here; the catch turns that into the returned
            // message and leaves cfg unchanged.
            cfg = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            return null;
        } catch (Exception e) {
            WelvaTecCore.LOG.error("[Club Z Core] etapas.json", e);
            // Callers treat null as success and anything else as a readable error to show.
            return e.getMessage();
        }
    }

    /** OPs de staff y quienes tienen la etapa entran sin restricción. */
    public static boolean tiene(ServerPlayer p, String etapa) {
        // Permission level 2 short-circuits the lookup. Otherwise a missing key defaults to 0 and
        // counts as locked; fijar stores 1 when granting.
        return p.hasPermissions(2)
                || Adjuntos.de(p).progreso.getOrDefault("etapa:" + etapa, 0) > 0;
    }

    /** Etapa que bloquea colocar un bloque de este namespace, o null si no aplica. */
    private static String bloqueo(ServerPlayer p, String mod) {
        if (cfg.size() == 0) {
            recargar();
        }
        // A namespace listed under several stages needs all of them: holding A but not B still
        // returns B, so the placement is blocked.
        for (var e : cfg.entrySet()) {
            JsonArray mods = e.getValue().getAsJsonObject().getAsJsonArray("mods");
            for (JsonElement m : mods) {
                if (m.getAsString().equals(mod) && !tiene(p, e.getKey())) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    // ---- el guardián: cancelar colocar mientras no hay etapa ----

    @SubscribeEvent
    public static void alColocar(BlockEvent.EntityPlaceEvent e) {
        // Only server-side players are gated; placements by any other entity pass through.
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // For a block id such as "immersiveengineering:x" this yields "immersiveengineering",
        // which is compared against the "mods" entries.
        String mod = BuiltInRegistries.BLOCK.getKey(e.getPlacedBlock().getBlock()).getNamespace();
        String et = bloqueo(p, mod);
        if (et == null) {
            return;
        }
        // Cancelling happens before the throttle, so the placement is refused even when the
        // warning is suppressed.
        e.setCanceled(true);
        long ahora = System.currentTimeMillis();
        // A missing entry reads as 0, so the first warning always goes out. After a warning at
        // 10000 ms, an attempt at 13000 (3000 ≤ 4000) stays silent, and one at 14001 warns again.
        if (ahora - AVISO.getOrDefault(p.getUUID(), 0L) <= 4000) {
            return;
        }
        // The timestamp changes only when a message is actually sent, so repeated attempts do not
        // extend the silence.
        AVISO.put(p.getUUID(), ahora);
        String nombre = cfg.getAsJsonObject(et).get("nombre").getAsString();
        p.sendSystemMessage(Msg.error("Todavía no dominas " + nombre
                + ". Sigue las misiones de la Terminal (J) para desbloquearlo."));
    }

    // ---- comandos: /etapa para todos, dar y quitar solo staff ----

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("etapa")
                .executes(c -> {
                    // /etapa (sin args): muestra el estado al jugador.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // This is the same lazy load as in bloqueo, so the listing works before any
                    // block has been placed.
                    if (cfg.size() == 0) {
                        recargar();
                    }
                    StringBuilder b = new StringBuilder();
                    // Builds one line with every stage and its state, separated by two spaces; the
                    // trailing spaces are trimmed before sending.
                    for (var e : cfg.entrySet()) {
                        b.append(e.getValue().getAsJsonObject().get("nombre").getAsString())
                                .append(tiene(p, e.getKey()) ? ": desbloqueado  " : ": bloqueado  ");
                    }
                    p.sendSystemMessage(Msg.gris(b.toString().trim()));
                    return 1;
                })
                .then(Commands.literal("dar").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .then(Commands.argument("etapa", StringArgumentType.word())
                                        .executes(c -> fijar(c.getSource(),
                                                EntityArgument.getPlayer(c, "jugador"),
                                                StringArgumentType.getString(c, "etapa"), true)))))
                .then(Commands.literal("quitar").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .then(Commands.argument("etapa", StringArgumentType.word())
                                        .executes(c -> fijar(c.getSource(),
                                                EntityArgument.getPlayer(c, "jugador"),
                                                StringArgumentType.getString(c, "etapa"), false))))));
    }

    /**
     * Writes the "etapa:" key for any word given, whether or not it appears in cfg; only the
     * player's notification depends on cfg.
     */
    private static int fijar(CommandSourceStack s, ServerPlayer p, String etapa, boolean dar) {
        DatosJugador d = Adjuntos.de(p);
        if (dar) {
            d.progreso.put("etapa:" + etapa, 1);
        } else {
            d.progreso.remove("etapa:" + etapa);
        }
        // The progress map is saved right after the change so the grant or removal persists.
        Adjuntos.guardar(p, d);
        if (cfg.size() == 0) {
            recargar();
        }
        // The celebration message and sound go out only when granting a stage that exists in cfg.
        if (dar && cfg.has(etapa)) {
            p.sendSystemMessage(Msg.ok("¡Desbloqueaste " + cfg.getAsJsonObject(etapa).get("nombre").getAsString()
                    + "! Ya puedes construir sus máquinas."));
            p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.8f, 1f);
        }
        // Passing true also broadcasts the confirmation to other operators.
        s.sendSuccess(() -> Msg.ok("Etapa " + etapa + (dar ? " dada a " : " quitada a ")
                + p.getGameProfile().getName()), true);
        return 1;
    }
}
