// Stand-in for the game's AbstractContainerScreen: a screen over a menu, centred panel with its
// slots (items drawn as blank squares) and labels.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/**
 * Unlike the game's container screen, clicking a slot here moves no items, since clicks reach only
 * widgets, and no hover highlight or carried stack is drawn.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;
    protected int leftPos;
    protected int topPos;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        for (Slot s : menu.slots) g.renderItem(s.getItem(), leftPos + s.x, topPos + s.y);
        g.pose().pushPose();
        g.pose().translate(leftPos, topPos, 0);
        renderLabels(g, mouseX, mouseY);
        g.pose().popPose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        renderBg(g, partialTick, mouseX, mouseY);
    }

    protected abstract void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    /** The name of the item under the mouse, if any. */
    protected void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {
        for (Slot s : menu.slots) {
            int x = leftPos + s.x, y = topPos + s.y;
            // The game uses its hovered slot and shows no tooltip while a stack is carried. Here
            // any 16-pixel square over a filled slot counts.
            if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16 && !s.getItem().isEmpty()) {
                g.renderTooltip(font, s.getItem(), mouseX, mouseY);
                return;
            }
        }
    }

    /** Closing the screen (Escape) closes the menu on the client and, as the game's close packet does, on the server. */
    @Override
    public void onClose() {
        var sp = net.neoforged.neoforge.network.PacketDistributor.jugadorDelCliente.get();
        if (sp != null) sp.closeContainer();
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
