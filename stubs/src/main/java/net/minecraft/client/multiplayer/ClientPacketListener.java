// Stand-in for the game's ClientPacketListener: the client's link to the server. Commands and
// chat lines go to hooks the host sets; the online player list is kept in a map.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    /** Host side: receives each command the client sends, without the leading "/". */
    public Consumer<String> onCommand = c -> {
    };
    /** Host side: receives each chat line the client sends. */
    public Consumer<String> onChat = c -> {
    };
    /** Host side: the online players, by UUID. */
    public final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    private final Connection connection;

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    public void sendCommand(String command) {
        onCommand.accept(command);
    }

    public void sendChat(String message) {
        onChat.accept(message);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return players.values();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return true;
    }

    public Connection getConnection() {
        return connection;
    }
}
