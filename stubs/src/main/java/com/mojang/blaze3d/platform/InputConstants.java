// Stand-in for the game's InputConstants: the kinds of input a key binding can use.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM
    }
}
