// Stand-in for the game's MenuProvider: what ServerPlayer.openMenu takes — a menu builder with a title.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
