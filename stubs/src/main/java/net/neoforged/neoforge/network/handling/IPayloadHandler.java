// Stand-in for NeoForge's IPayloadHandler: what a mod does with a payload of one type when it arrives.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
