// Stand-in for the game's ServerStatsCounter: the server's statistic counter of one player (in memory).
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {
    public ServerStatsCounter() {}
}
