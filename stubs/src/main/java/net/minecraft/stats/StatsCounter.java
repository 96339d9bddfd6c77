// Stand-in for the game's StatsCounter: a player's statistic values, kept in a map.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

public class StatsCounter {
    protected final Map<Stat<?>, Integer> stats = new HashMap<>();

    public void increment(Player player, Stat<?> stat, int amount) {
        setValue(player, stat, (int) Math.min((long) getValue(stat) + amount, Integer.MAX_VALUE));
    }

    public void setValue(Player player, Stat<?> stat, int value) {
        stats.put(stat, value);
    }

    public int getValue(Stat<?> stat) {
        return stats.getOrDefault(stat, 0);
    }
}
