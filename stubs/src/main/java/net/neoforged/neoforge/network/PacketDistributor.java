// Stand-in for NeoForge's PacketDistributor: delivers payloads in this same process. A payload is really
// encoded and decoded with its registered codec, then handed to the handler of the other side.
package net.neoforged.neoforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    /**
     * Host hook: the client-side player that stands for a server player, when that player is the one
     * playing on this process's client; null means the player has no client here and the payload is dropped.
     */
    public static volatile Function<ServerPlayer, Player> clienteDe = p -> null;

    /** Host hook: the server player on whose behalf the client sends (null: no client connected). */
    public static volatile Supplier<ServerPlayer> jugadorDelCliente = () -> null;

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        Player client = clienteDe.apply(player);
        if (client == null) return;
        deliver(payload, client, true);
        for (CustomPacketPayload p : more) deliver(p, client, true);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) sendToPlayer(p, payload, more);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        ServerPlayer sender = jugadorDelCliente.get();
        if (sender == null) return;
        deliver(payload, sender, false);
        for (CustomPacketPayload p : more) deliver(p, sender, false);
    }

    /** Encodes the payload, decodes it again and runs the handler of the receiving side. */
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, Player receiverPlayer, boolean toClient) {
        @SuppressWarnings("unchecked")
        PayloadRegistrar.Registered<T> r = (PayloadRegistrar.Registered<T>) PayloadRegistrar.registered(payload.type().id());
        IPayloadHandler<T> handler = r == null ? null : toClient ? r.toClient() : r.toServer();
        if (handler == null) {
            throw new IllegalStateException("No " + (toClient ? "client" : "server") + " handler for payload " + payload.type().id());
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        @SuppressWarnings("unchecked")
        T typed = (T) payload;
        r.codec().encode(buf, typed);
        T received = r.codec().decode(buf);
        IPayloadContext context = () -> receiverPlayer;
        handler.handle(received, context);
    }
}
