// Stand-in for the game's Scoreboard: the teams by name and which team each entry (player name) is in.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamOf = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam t = new PlayerTeam(this, name);
        teams.put(name, t);
        return t;
    }

    public void removePlayerTeam(PlayerTeam t) {
        teams.remove(t.getName());
        for (String p : t.getPlayers()) teamOf.remove(p);
        t.getPlayers().clear();
    }

    public PlayerTeam getPlayersTeam(String entry) {
        return teamOf.get(entry);
    }

    /** Moves the entry into the team (out of any other); false if it was already there. */
    public boolean addPlayerToTeam(String entry, PlayerTeam t) {
        PlayerTeam antes = teamOf.get(entry);
        if (antes == t) return false;
        if (antes != null) removePlayerFromTeam(entry, antes);
        teamOf.put(entry, t);
        t.getPlayers().add(entry);
        return true;
    }

    public void removePlayerFromTeam(String entry, PlayerTeam t) {
        if (teamOf.get(entry) != t) throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + t.getName() + "'.");
        teamOf.remove(entry);
        t.getPlayers().remove(entry);
    }
}
