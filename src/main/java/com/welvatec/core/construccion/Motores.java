/*
 * Answers which motor covers a block and who may build there. It reads the JSON that KubeJS stores
 * in the server's persistent data under "welvatec_motores". lista keeps the parsed "motores" array
 * for 5 seconds, and refrescar forces a reread. motorEn returns the first entry in the same
 * dimension whose box contains the position. duenoEn and autorizado build on it, and autorizado
 * also checks clans.
 */
package com.welvatec.core.construccion;

import com.welvatec.core.clanes.Clanes;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Los motores: se leen del persistentData de KubeJS en el server (clave "welvatec_motores"), con una caché
 *  de 5 s. Un motor cubre un radio de 16 en horizontal y ±24 de altura. */
public final class Motores {
    /**
     * Horizontal reach on X and Z, inclusive, so the covered box is 33 blocks wide.
     */
    public static final int RADIO = 16;
    public static final int ALTO  = 24;

    private Motores() {}

    /** Un motor: dónde está, de quién es y quién más está autorizado. */
    public record Motor(String dim, int x, int y, int z, UUID dueno, Set<UUID> aut, boolean activo) {
        /**
         * For example "minecraft:overworld|10|64|-3".
         */
        public String clave() { return dim + "|" + x + "|" + y + "|" + z; }
    }

    /**
     * Shared static cache with the time it was read in milliseconds. refrescar clears the cache.
     */
    private static JsonArray cache;
    private static long leido;

    /** Descarta la caché para que la próxima consulta vuelva a leer. */
    public static void refrescar() { cache = null; }

    private static JsonArray lista(MinecraftServer srv) {
        long ahora = System.currentTimeMillis();
        if (cache != null && ahora - leido < 5000) return cache;
        // The timestamp is updated before the read, so a failed read also caches an empty array
        // for 5 s.
        leido = ahora;
        cache = new JsonArray();
        try {
            // persistentData de KubeJS (kjs$getPersistentData), leído por reflexión
            CompoundTag t = (CompoundTag) srv.getClass().getMethod("kjs$getPersistentData").invoke(srv);
            String s = t.getString("welvatec_motores");
            if (!s.isEmpty()) {
                JsonObject o = JsonParser.parseString(s).getAsJsonObject();
                // JSON without "motores" leaves an empty array.
                if (o.has("motores")) cache = o.getAsJsonArray("motores");
            }
        } catch (Throwable ignorado) {}
        return cache;
    }

    /** El motor de la misma dimensión cuyo radio y altura cubren el bloque; los apagados solo si
     *  `incluirApagados`. null si no hay ninguno. */
    public static Motor motorEn(ServerLevel l, BlockPos p, boolean incluirApagados) {
        // A dimension id such as "minecraft:overworld", compared with each entry's "dim".
        String dim = l.dimension().location().toString();
        for (JsonElement e : lista(l.getServer())) {
            JsonObject m = e.getAsJsonObject();
            try {
                // A missing or wrong-typed field throws, and the inner catch skips only that
                // entry.
                if (!dim.equals(m.get("dim").getAsString())) continue;
                // fuel > 0 = encendido
                boolean activo = m.has("fuel") && m.get("fuel").getAsDouble() > 0;
                if (!activo && !incluirApagados) continue;
                int x = m.get("x").getAsInt(), y = m.get("y").getAsInt(), z = m.get("z").getAsInt();
                // Inclusive box check. For example, a motor at (0,64,0) covers (16,88,-16) but not
                // (17,64,0).
                if (Math.abs(x - p.getX()) > RADIO || Math.abs(z - p.getZ()) > RADIO || Math.abs(y - p.getY()) > ALTO) continue;
                Set<UUID> aut = new HashSet<>();
                if (m.has("aut"))
                    for (JsonElement a : m.getAsJsonArray("aut"))
                        try { aut.add(UUID.fromString(a.getAsString())); } catch (Exception mala) {}
                // The first match in array order wins, not the nearest. A missing or bad "dueno"
                // skips the entry.
                return new Motor(dim, x, y, z, UUID.fromString(m.get("dueno").getAsString()), aut, activo);
            } catch (Exception ignorado) {}
        }
        return null;
    }

    /** El dueño del motor encendido que cubre el bloque; null si no hay. */
    public static UUID duenoEn(ServerLevel l, BlockPos p) {
        // Only lit motors count here.
        Motor m = motorEn(l, p, false);
        return m == null ? null : m.dueno();
    }

    /** Autorizado: el dueño, alguien de su clan o alguien de la lista del motor. */
    public static boolean autorizado(Motor m, UUID jugador) {
        // The owner check runs first, then the clan, then the motor's own list.
        return m.dueno().equals(jugador) || Clanes.mismoClan(m.dueno(), jugador)
                || m.aut().contains(jugador);
    }
}
