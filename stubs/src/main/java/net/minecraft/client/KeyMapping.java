// Stand-in for the game's KeyMapping: a named key binding that counts presses made by the host.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final int key;
    private final String category;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    /** True once for every press the host made and the mod has not taken yet. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    public Component getTranslatedKeyMessage() {
        return Component.literal(key >= 32 && key < 127 ? String.valueOf((char) key) : "key " + key);
    }

    public String getName() {
        return name;
    }

    /** Host side: one press of the key (consumeClick will answer true once more). */
    public void press() {
        clickCount++;
    }

    /** Host side: holds the key down or lets it go. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** Host side: presses every binding on the given GLFW key; false if none uses it. */
    public static boolean press(int key) {
        boolean any = false;
        for (KeyMapping k : ALL) {
            if (k.key == key) {
                k.press();
                any = true;
            }
        }
        return any;
    }
}
