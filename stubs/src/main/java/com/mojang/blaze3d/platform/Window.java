// Stand-in for the game's Window: a fixed-size window with a GUI scale of 2 (854x480 GUI pixels).
package com.mojang.blaze3d.platform;

public class Window {
    private final int width = 1708;
    private final int height = 960;
    private final int guiScale = 2;

    /** The native window handle; there is none here. */
    public long getWindow() {
        return 0L;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }
}
