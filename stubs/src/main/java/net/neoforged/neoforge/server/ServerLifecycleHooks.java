// Stand-in for NeoForge's ServerLifecycleHooks: the running server, which the host sets when it starts one.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer current;

    public static MinecraftServer getCurrentServer() { return current; }

    /** Called by the host when a server starts (and with null when it stops). */
    public static void setCurrentServer(MinecraftServer server) { current = server; }
}
