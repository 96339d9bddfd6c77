// Stand-in for the game's MinecraftServer: levels, player list, commands, scoreboard, tick count and queued jobs.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements java.util.concurrent.Executor {
    private static final Logger LOG = LoggerFactory.getLogger(MinecraftServer.class);
    private final Path serverDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache;
    private final Commands commands = new Commands();
    private final Scoreboard scoreboard = new Scoreboard();
    private final Queue<Runnable> pendientes = new ConcurrentLinkedQueue<>();
    private final List<TickTask> tareas = new ArrayList<>();
    private Thread hilo = Thread.currentThread();
    private boolean enTarea;
    private int tickCount;

    /** A server whose files (usercache.json, world/) live under {@code serverDirectory}; it becomes ServerLifecycleHooks' current server. */
    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        this.profileCache = new GameProfileCache(serverDirectory.resolve("usercache.json"));
        this.playerList = new PlayerList(this);
        ServerLifecycleHooks.setCurrentServer(this);
    }

    /** The host adds each level it creates (the first one, or the one keyed OVERWORLD, is the overworld). */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel overworld() {
        ServerLevel l = levels.get(Level.OVERWORLD);
        return l != null || levels.isEmpty() ? l : levels.values().iterator().next();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(new ArrayList<>(levels.values()));
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    /** Operator level of a profile (4 for operators, 0 otherwise). */
    public int getProfilePermissions(GameProfile g) {
        return playerList.getOpLevel(g);
    }

    public Commands getCommands() {
        return commands;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource r) {
        return serverDirectory.resolve("world").resolve(r.getId()).normalize();
    }

    public RegistryAccess registryAccess() {
        return overworld().registryAccess();
    }

    public int getTickCount() {
        return tickCount;
    }

    /** The console's command source: level 4, in the overworld at its spawn point. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel l = overworld();
        Vec3 pos = Vec3.ZERO;
        if (l != null) {
            var spawn = l.getSharedSpawnPos();
            pos = new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        }
        return new CommandSourceStack(null, this, l, pos, Vec2.ZERO, 4, "Server", Component.literal("Server"), false);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == hilo;
    }

    /** Runs the job now when called on the server thread outside a queued job; otherwise queues it for the next tick. */
    public void execute(Runnable r) {
        if (isSameThread() && !enTarea) r.run();
        else pendientes.add(r);
    }

    /** Queues the job; it runs once the tick count reaches the task's tick. */
    public void tell(TickTask t) {
        synchronized (tareas) {
            tareas.add(t);
        }
    }

    /**
     * One server tick for the host: the tick count goes up by one, then the queued jobs run and the
     * TickTasks that are due; every 6000 ticks (5 minutes) everything is saved. (The host posts the
     * tick events around it.)
     */
    public void tickServer() {
        hilo = Thread.currentThread();
        tickCount++;
        runAllTasks();
        if (tickCount % 6000 == 0) saveEverything();
    }

    /** Writes the online players' data and every level's saved data. */
    public void saveEverything() {
        playerList.saveAll();
        for (ServerLevel l : getAllLevels()) l.getDataStorage().save();
    }

    /** Runs the queued jobs and the TickTasks that are due now. */
    public void runAllTasks() {
        enTarea = true;
        try {
            Runnable r;
            while ((r = pendientes.poll()) != null) correr(r);
            while (true) {
                List<TickTask> listas = new ArrayList<>();
                synchronized (tareas) {
                    for (Iterator<TickTask> it = tareas.iterator(); it.hasNext(); ) {
                        TickTask t = it.next();
                        if (t.getTick() <= tickCount) {
                            listas.add(t);
                            it.remove();
                        }
                    }
                }
                if (listas.isEmpty()) break;
                for (TickTask t : listas) correr(t);
            }
        } finally {
            enTarea = false;
        }
    }

    private static void correr(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            LOG.error("Error executing task", e);
        }
    }
}
