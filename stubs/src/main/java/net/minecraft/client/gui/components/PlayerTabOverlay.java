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

    /** The name a mod set for the tab list, else the name formatted by the player's team. */
    public Component getNameForDisplay(PlayerInfo info) {
        if (info.getTabListDisplayName() != null) return info.getTabListDisplayName();
        return net.minecraft.world.scores.PlayerTeam.formatNameForTeam(info.getTeam(), Component.literal(info.getProfile().getName()));
    }
}
