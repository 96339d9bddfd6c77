// Stand-in for the game's TitleScreen: the main menu (nothing on it in the stand-in).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title"));
    }
}
