// Stand-in for the game's ConnectScreen: there is no network client here, so starting a
// connection only reports the address asked for (the host's own server is the one played on).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public class ConnectScreen {
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
                                       boolean quickPlay, TransferState transfer) {
        standin.Salida.host("conectando a " + address.host() + ":" + address.port() + " (" + data.name + ")");
    }
}
