// Stand-in for the game's LevelResource: a named folder inside the world folder.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource PLAYER_STATS_DIR = new LevelResource("stats");

    private final String id;

    private LevelResource(String id) { this.id = id; }

    public String getId() { return id; }

    @Override public String toString() { return "/" + id; }
}
