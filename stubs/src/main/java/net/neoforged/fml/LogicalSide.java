// Stand-in for NeoForge's LogicalSide: whether code runs as the client or the server logic.
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isServer() { return this == SERVER; }

    public boolean isClient() { return this == CLIENT; }
}
