// Stand-in for the game's PlayerTabOverlay: the player list's visibility, footer and names.
package net.minecraft.client.gui.components;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    private boolean visible;
    private Component footer;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setFooter(Component footer) {
        this.footer = footer;
    }

    public Component getNameForDisplay(PlayerInfo info) {
        return net.minecraft.world.scores.PlayerTeam.formatNameForTeam(info.getTeam(), Component.literal(info.getProfile().getName()));
    }
}
