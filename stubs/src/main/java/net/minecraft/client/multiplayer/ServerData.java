// Stand-in for the game's ServerData: a saved server entry (name and address).
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public enum Type {
        LAN,
        REALM,
        OTHER
    }
}
