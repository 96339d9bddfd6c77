// Stand-in for the game's ServerAddress: host and port parsed from "host[:port]".
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    public static ServerAddress parseString(String text) {
        int i = text.lastIndexOf(':');
        if (i > 0) {
            try {
                return new ServerAddress(text.substring(0, i), Integer.parseInt(text.substring(i + 1)));
            } catch (NumberFormatException ignored) {
            }
        }
        return new ServerAddress(text, 25565);
    }
}
