// Stand-in for the game's Packet: a vanilla message sent to a client (kept as a plain value).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
