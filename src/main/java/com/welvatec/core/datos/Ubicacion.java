/*
 * Immutable snapshot of a position and view direction. It is captured from a player, saved through
 * its codec, resolved back to a loaded level and printed for chat.
 */
package com.welvatec.core.datos;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Una ubicación exacta (dimensión + coordenadas + mirada) para casas y /volver. */
public record Ubicacion(ResourceKey<Level> dim, double x, double y, double z, float yaw, float pitch) {

    /**
     * Unlike DatosJugador, all six fields here are required, so a stored location missing any of
     * them fails to decode.
     */
    public static final Codec<Ubicacion> CODEC = RecordCodecBuilder.create(i -> i.group(
            Level.RESOURCE_KEY_CODEC.fieldOf("dim").forGetter(Ubicacion::dim),
            Codec.DOUBLE.fieldOf("x").forGetter(Ubicacion::x),
            Codec.DOUBLE.fieldOf("y").forGetter(Ubicacion::y),
            Codec.DOUBLE.fieldOf("z").forGetter(Ubicacion::z),
            Codec.FLOAT.fieldOf("yaw").forGetter(Ubicacion::yaw),
            Codec.FLOAT.fieldOf("pitch").forGetter(Ubicacion::pitch)
    ).apply(i, Ubicacion::new));

    public static Ubicacion de(ServerPlayer p) {
        // getYRot is the horizontal yaw and getXRot the vertical pitch, matching the record's
        // field order.
        return new Ubicacion(p.level().dimension(), p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
    }

    public ServerLevel nivel(MinecraftServer server) {
        // Returns null when the server has no level for the stored dimension key, so callers must
        // check before using it.
        return server.getLevel(dim);
    }

    public String texto() {
        String d = dim.location().getPath();
        // Coordinates are floored, not truncated, so x = -0.5 prints as -1. The dimension path is
        // appended except for the overworld, giving for example "12 64 -3 (the_nether)".
        return String.format("%d %d %d%s", (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z),
                d.equals("overworld") ? "" : " (" + d + ")");
    }
}
