// Stand-in for the game's InBedChatScreen: the chat shown while lying in bed.
package net.minecraft.client.gui.screens;

public class InBedChatScreen extends ChatScreen {
    public InBedChatScreen() {
        super("");
    }
}
