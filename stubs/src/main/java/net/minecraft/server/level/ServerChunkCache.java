// Stand-in for the game's ServerChunkCache: a level's chunk source. Every chunk of the stand-in world stays loaded, so tickets change nothing.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {}

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {}
}
