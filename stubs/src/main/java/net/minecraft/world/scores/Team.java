// Stand-in for the game's Team: a named group of scoreboard entries (players by name).
package net.minecraft.world.scores;

import java.util.Collection;

public abstract class Team {
    public abstract String getName();

    public abstract Collection<String> getPlayers();

    /** Who sees a team member's name tag or death message. */
    public enum Visibility {
        ALWAYS,
        NEVER,
        HIDE_FOR_OTHER_TEAMS,
        HIDE_FOR_OWN_TEAM
    }
}
