// Stand-in for the game's Gui: the in-game HUD as an ordered list of named layers (the vanilla
// ones draw nothing; the mod adds its own), plus the chat and the player list.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    /** HUD layers in drawing order; RegisterGuiLayersEvent adds to it. */
    public final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers = new ArrayList<>();
    public int leftHeight = 39;
    private final ChatComponent chat = new ChatComponent();
    private final PlayerTabOverlay tabList = new PlayerTabOverlay();

    public Gui() {
        for (ResourceLocation id : List.of(VanillaGuiLayers.CAMERA_OVERLAYS, VanillaGuiLayers.CROSSHAIR,
                VanillaGuiLayers.HOTBAR, VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.TITLE,
                VanillaGuiLayers.CHAT, VanillaGuiLayers.TAB_LIST)) {
            layers.add(Map.entry(id, (g, d) -> {
            }));
        }
    }

    public ChatComponent getChat() {
        return chat;
    }

    public PlayerTabOverlay getTabList() {
        return tabList;
    }

    /** Clears the title on screen (the stand-in shows none). */
    public void clear() {
    }

    /** Draws every layer, each between RenderGuiLayerEvent.Pre (which may cancel it) and Post. */
    public void render(GuiGraphics g, DeltaTracker delta) {
        if (Minecraft.getInstance().options.hideGui) return;
        leftHeight = 39;
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> e : new ArrayList<>(layers)) {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(g, delta, e.getKey())).isCanceled()) continue;
            e.getValue().render(g, delta);
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(g, delta, e.getKey()));
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g, delta));
    }
}
