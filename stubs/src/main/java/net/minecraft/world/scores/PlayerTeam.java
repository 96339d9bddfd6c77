// Stand-in for the game's PlayerTeam: a scoreboard team with its display name, colour, prefix and rules.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private Component playerPrefix = Component.empty();
    private ChatFormatting color = ChatFormatting.RESET;
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;
    private Visibility nameTagVisibility = Visibility.ALWAYS;
    private Visibility deathMessageVisibility = Visibility.ALWAYS;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.literal(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Collection<String> getPlayers() {
        return players;
    }

    /**
     * The setters here only store the value; the game's PlayerTeam also tells its scoreboard
     * through onTeamChanged.
     */
    public void setDisplayName(Component c) {
        displayName = c;
    }

    public void setColor(ChatFormatting c) {
        color = c;
    }

    public void setPlayerPrefix(Component c) {
        playerPrefix = c == null ? Component.empty() : c;
    }

    /** A member's name as the team shows it: its prefix, then the name in its colour. */
    public MutableComponent getFormattedName(Component name) {
        // Only the name takes the colour and no suffix is added; the game colours the whole line
        // unless the colour is RESET.
        return Component.empty().append(playerPrefix).append(name.copy().withStyle(color));
    }

    /** The name as the team (if any) shows it. */
    public static MutableComponent formatNameForTeam(Team team, Component name) {
        return team instanceof PlayerTeam t ? t.getFormattedName(name) : name.copy();
    }

    public void setAllowFriendlyFire(boolean b) {
        allowFriendlyFire = b;
    }

    public void setSeeFriendlyInvisibles(boolean b) {
        seeFriendlyInvisibles = b;
    }

    public void setNameTagVisibility(Visibility v) {
        nameTagVisibility = v;
    }

    public void setDeathMessageVisibility(Visibility v) {
        deathMessageVisibility = v;
    }
}
