// Stand-in for NeoForge's PayloadRegistrar: records each payload type with its codec and its client/server handlers.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** A registered payload type: its codec and the handler on each side (null: that side has none). */
    public record Registered<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
                                                             StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                             IPayloadHandler<T> toClient, IPayloadHandler<T> toServer,
                                                             String version, boolean optional) {
    }

    private static final Map<ResourceLocation, Registered<?>> REGISTERED = new ConcurrentHashMap<>();

    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    /** The registration for a payload type id, or null. */
    public static Registered<?> registered(ResourceLocation id) { return REGISTERED.get(id); }

    public PayloadRegistrar optional() { return new PayloadRegistrar(version, true); }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        put(new Registered<>(type, codec, handler, null, version, optional));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        put(new Registered<>(type, codec, null, handler, version, optional));
        return this;
    }

    private static void put(Registered<?> r) {
        // A second start in the same process registers again; the newer registration wins.
        REGISTERED.put(r.type().id(), r);
    }
}
