// Stand-in for the game's Connection: the client's link to the server; disconnect keeps the reason and tells the host.
package net.minecraft.network;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Connection {
    /** The host may hook this to act when the client leaves. */
    public static Consumer<Component> alDesconectar = r -> standin.Salida.host("desconectado: " + r.getString());

    public Connection() {}

    public void disconnect(Component reason) {
        alDesconectar.accept(reason);
    }
}
