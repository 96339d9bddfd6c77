// Stand-in for the game's GameProfileCache: every player profile the server has seen, by UUID and by name, kept in usercache.json.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final Path file;
    private final Map<UUID, GameProfile> porUuid = new LinkedHashMap<>();
    private final Map<String, GameProfile> porNombre = new LinkedHashMap<>();

    /** Reads the file if it exists; a missing or unreadable file gives an empty cache. */
    public GameProfileCache(Path file) {
        this.file = file;
        try {
            if (file != null && Files.exists(file)) {
                for (JsonElement el : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    JsonObject o = el.getAsJsonObject();
                    poner(new GameProfile(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString()));
                }
            }
        } catch (Exception ignored) {
            // an unreadable cache starts empty, as a fresh server does
        }
    }

    public Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(porUuid.get(id));
    }

    public Optional<GameProfile> get(String name) {
        return name == null ? Optional.empty() : Optional.ofNullable(porNombre.get(name.toLowerCase(Locale.ROOT)));
    }

    /** Remembers the profile (replacing an older name for the same UUID) and saves the file. */
    public void add(GameProfile p) {
        poner(p);
        save();
    }

    private void poner(GameProfile p) {
        GameProfile viejo = porUuid.put(p.getId(), p);
        if (viejo != null) porNombre.remove(viejo.getName().toLowerCase(Locale.ROOT));
        porNombre.put(p.getName().toLowerCase(Locale.ROOT), p);
    }

    public void save() {
        if (file == null) return;
        JsonArray arr = new JsonArray();
        for (GameProfile p : porUuid.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.getName());
            o.addProperty("uuid", p.getId().toString());
            arr.add(o);
        }
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, arr.toString(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // the cache stays in memory when the file can't be written
        }
    }
}
