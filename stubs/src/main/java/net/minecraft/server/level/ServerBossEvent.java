// Stand-in for the game's ServerBossEvent: a boss bar on the server and the players who see it.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    @Override
    public void setProgress(float progress) {
        super.setProgress(Mth.clamp(progress, 0f, 1f));
    }

    /** A player who starts seeing the bar gets it as a line (name and health left, in per cent). */
    public void addPlayer(ServerPlayer p) {
        if (players.add(p)) standin.Salida.jugador(p.getGameProfile().getName(), "jefe", name.getString() + " " + Math.round(progress * 100) + "%");
    }

    public void removePlayer(ServerPlayer p) {
        players.remove(p);
    }

    public void removeAllPlayers() {
        players.clear();
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableSet(players);
    }
}
