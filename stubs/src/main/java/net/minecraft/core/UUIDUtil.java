// Stand-in for the game's UUIDUtil: the offline-mode UUID of a player name.
package net.minecraft.core;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class UUIDUtil {
    private UUIDUtil() {}

    /** Name-based UUID of "OfflinePlayer:" + name, as offline servers give players. */
    public static UUID createOfflinePlayerUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
