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

    /** The client's own commands (RegisterClientCommandsEvent), asked for with the first command sent. */
    private com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> delCliente;

    /** A command of the client's own runs here (its errors go to the local chat); any other goes to the server. */
    public void sendCommand(String command) {
        if (delCliente == null) {
            delCliente = new com.mojang.brigadier.CommandDispatcher<>();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RegisterClientCommandsEvent(delCliente));
        }
        var yo = net.minecraft.client.Minecraft.getInstance().player;
        if (yo == null || delCliente.getRoot().getChild(command.split(" ", 2)[0]) == null) {
            onCommand.accept(command);
            return;
        }
        try {
            delCliente.execute(command, new net.minecraft.commands.CommandSourceStack(yo));
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            yo.displayClientMessage(net.minecraft.network.chat.Component.literal(e.getMessage()), false);
        }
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
