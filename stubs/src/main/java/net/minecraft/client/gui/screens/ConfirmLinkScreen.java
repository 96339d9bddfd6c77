// Stand-in for the game's ConfirmLinkScreen: asks whether to open a link; Enter says yes, Esc no.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final String url;

    /**
     * The trusted flag is ignored here, while the game's screen uses it to decide whether to show
     * its warning about untrusted links.
     */
    public ConfirmLinkScreen(Consumer<Boolean> callback, String url, boolean trusted) {
        super(Component.literal("Open link"));
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, "Open this link?", width / 2, height / 2 - 20, 0xFFFFFF);
        g.drawCenteredString(font, url, width / 2, height / 2 - 6, 0x55FFFF);
        g.drawCenteredString(font, "[Enter] yes   [Esc] no", width / 2, height / 2 + 12, 0xA0A0A0);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key == 257 || key == 335) {
            callback.accept(true);
            return true;
        }
        if (key == 256) {
            callback.accept(false);
            return true;
        }
        return false;
    }
}
