// Stand-in for the game's Screenshot: saves the HUD and open screen, drawn by the stand-in
// GuiGraphics, as <gameDirectory>/screenshots/<name>.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> done) {
        File png = new File(new File(gameDirectory, "screenshots"), name);
        try {
            GuiGraphics.save(png, -1, -1);
            done.accept(Component.literal("Saved screenshot as " + name));
        } catch (Exception e) {
            done.accept(Component.literal("Couldn't save screenshot: " + e));
        }
    }
}
