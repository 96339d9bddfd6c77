// Stand-in for the game's PlayerList: the players online on the stand-in server, the operators, and broadcast messages.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> porUuid = new HashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The host logs a player in: listed, findable by UUID and name, and remembered in the profile cache. */
    public void addPlayer(ServerPlayer p) {
        if (porUuid.containsKey(p.getUUID())) return;
        players.add(p);
        porUuid.put(p.getUUID(), p);
        server.getProfileCache().add(p.getGameProfile());
    }

    /** The host logs a player out: its data is saved, it is marked disconnected and leaves the list. */
    public void remove(ServerPlayer p) {
        if (porUuid.get(p.getUUID()) == p) save(p);
        p.disconnect();
        players.remove(p);
        porUuid.remove(p.getUUID());
    }

    /** Reads what the player had when it last left (world/playerdata/<uuid>.dat) into it, and puts it
     *  back in the level it was in; null for a player new to this world. */
    public CompoundTag load(ServerPlayer p) {
        CompoundTag t;
        try {
            t = NbtIo.read(archivo(p));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (t == null) return null;
        p.load(t);
        ResourceLocation d = ResourceLocation.tryParse(t.getString("Dimension"));
        ServerLevel l = d == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, d));
        if (l != null) p.setLevel(l);
        return t;
    }

    /** Writes the player's data to world/playerdata/<uuid>.dat. */
    protected void save(ServerPlayer p) {
        try {
            NbtIo.write(p.saveWithoutId(new CompoundTag()), archivo(p));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saves every online player (the server's autosave and stop). */
    public void saveAll() {
        for (ServerPlayer p : getPlayers()) save(p);
    }

    private Path archivo(ServerPlayer p) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(p.getStringUUID() + ".dat");
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(new ArrayList<>(players));
    }

    public ServerPlayer getPlayer(UUID id) {
        return id == null ? null : porUuid.get(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public int getPlayerCount() {
        return players.size();
    }

    /** Every online player gets the message (in the action bar when {@code overlay}). */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : getPlayers()) {
            if (overlay) p.displayClientMessage(message, true);
            else p.sendSystemMessage(message);
        }
    }

    /**
     * The respawn button of a dead player: back alive on the surface at the world spawn (the stand-in has no beds),
     * then the clone and respawn events. The game makes a new player object; here the same one comes back.
     */
    public ServerPlayer respawn(ServerPlayer p) {
        net.minecraft.server.level.ServerLevel ow = server.overworld();
        net.minecraft.core.BlockPos s = ow.getHeightmapPos(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ow.getSharedSpawnPos());
        p.reaparecer();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone(p, p));
        p.teleportTo(ow, s.getX() + 0.5, s.getY(), s.getZ() + 0.5, ow.getSharedSpawnAngle(), 0);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(p, false));
        return p;
    }

    /** Makes the profile an operator (level 4). */
    public void op(GameProfile g) {
        ops.put(g.getId(), 4);
    }

    public boolean isOp(GameProfile g) {
        return ops.containsKey(g.getId());
    }

    /** The operator level of a profile: 0 for a plain player. */
    public int getOpLevel(GameProfile g) {
        return ops.getOrDefault(g.getId(), 0);
    }
}
