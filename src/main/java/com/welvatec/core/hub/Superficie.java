/*
 * Registers the /superficie and /bunker commands, each of which teleports the caller to a point
 * stored as JSON in the folder Rangos.carpeta() returns, plus a fijar subcommand that overwrites
 * that point with the caller's current position. The point is read from disk on every trip, so a
 * new fijar takes effect at once without a restart. ir resolves the stored dimension, briefly
 * blinds the player, plays door and piston sounds, teleports, and then sends a zone title through
 * Titulos. Only the bunker has a built-in fallback point, and the surface moves no one until staff
 * have saved one.
 */
package com.welvatec.core.hub;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.util.Titulos;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;

/** Comandos /superficie y /bunker: viaje a puntos guardados en JSON por el staff. */
public final class Superficie {
    private Superficie() {}
    private static final Gson GSON = new Gson();
    /**
     * Each destination has its own file named after its command, for example bunker.json.
     */
    private static Path archivo(String nombre) { return Rangos.carpeta().resolve(nombre + ".json"); }
    private static JsonObject leer(String nombre) {
        // Any failure here falls into the catch below instead of propagating: a missing file, an
        // unreadable file or invalid JSON.
        try { return GSON.fromJson(Files.readString(archivo(nombre), StandardCharsets.UTF_8), JsonObject.class); }
        catch (Exception e) {
            // Punto por defecto del búnker si el staff no ha fijado otro con /bunker fijar
            if (nombre.equals("bunker")) return GSON.fromJson(BUNKER_DEFECTO, JsonObject.class);
            return null; // la superficie sí exige fijar el punto
        }
    }

    // Punto por defecto del búnker. El fijado por el staff con /bunker fijar lo reemplaza.
    private static final String BUNKER_DEFECTO = "{\"dim\":\"minecraft:overworld\","
            + "\"x\":-936.5,\"y\":-40.0,\"z\":205.5,\"yaw\":0}";

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        registrarDestino(d, "superficie", "Salida a la superficie");
        registrarDestino(d, "bunker", "Bajada al búnker");
    }

    /**
     * The root command is open to everyone for superficie but needs permission level 2 for bunker,
     * and fijar needs level 2 on both.
     */
    private static void registrarDestino(CommandDispatcher<CommandSourceStack> d, String nombre, String texto) {
        d.register(Commands.literal(nombre)
            .requires(s -> !nombre.equals("bunker") || s.hasPermission(2))
            .executes(c -> ir(c.getSource().getPlayerOrException(), nombre))
            .then(Commands.literal("fijar").requires(s -> s.hasPermission(2))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Stores the dimension id, the coordinates and the yaw but not the pitch, so
                    // ir always arrives with pitch 0.
                    JsonObject o = new JsonObject();
                    o.addProperty("dim", p.level().dimension().location().toString());
                    o.addProperty("x", p.getX());
                    o.addProperty("y", p.getY());
                    o.addProperty("z", p.getZ());
                    o.addProperty("yaw", p.getYRot());
                    try {
                        // The folder is created first so the first fijar also works when it
                        // doesn't exist yet; an I/O error is reported to the caller and the
                        // command returns 0.
                        java.nio.file.Files.createDirectories(archivo(nombre).getParent());
                        java.nio.file.Files.writeString(archivo(nombre), o.toString(), java.nio.charset.StandardCharsets.UTF_8);
                    } catch (Exception e) {
                        c.getSource().sendFailure(Component.literal("No se pudo guardar: " + e));
                        return 0;
                    }
                    c.getSource().sendSuccess(() -> Component.literal(texto + " fijada aquí."), true);
                    return 1;
                })));
    }

    /** Salida del laboratorio hacia la superficie. */
    public static int ir(ServerPlayer p) { return ir(p, "superficie"); }

    public static int ir(ServerPlayer p, String nombre) {
        JsonObject o = leer(nombre);
        if (o == null) {
            p.sendSystemMessage(Component.literal("La compuerta todavía está cerrada (el staff no fijó la salida)."
                ).withStyle(s -> s.withColor(0xFF6B5E)));
            return 0;
        }
        ResourceKey<Level> dimKey = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(o.get("dim").getAsString()));
        // An unknown or unloaded dimension ends the trip with 0 and sends the player no message.
        ServerLevel destino = p.server.getLevel(dimKey);
        if (destino == null) return 0;
        // Blindness for 40 ticks (2 s), with no particles or icon, hides the jump, and the door
        // sound plays before the move and only for this player.
        p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, false, false));
        p.playNotifySound(SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1f, 0.5f);
        p.teleportTo(destino, o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble(),
            o.get("yaw").getAsFloat(), 0f);
        // It runs after teleportTo, so the piston sound plays at the destination, where the
        // traveller and anyone near them hear it.
        destino.playSound(null, p.blockPosition(), SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 1f, 0.5f);
        if (nombre.equals("bunker")) {
            com.welvatec.core.util.Titulos.enviar(p, "zona", "BAJANDO AL BÚNKER",
                "El Búnker", "☢ Radiación nivel 2 · CM7M o CM8M",
                0xFF7A6B, 5200);
        } else {
            com.welvatec.core.util.Titulos.enviar(p, "zona", "SALIDA DEL LABORATORIO",
                "La Superficie", "Lo que quedó de la ciudad",
                0x5CFF8A, 5200);
        }
        WelvaTecCore.LOG.debug("[{}] {}", nombre, p.getGameProfile().getName());
        return 1;
    }
}
