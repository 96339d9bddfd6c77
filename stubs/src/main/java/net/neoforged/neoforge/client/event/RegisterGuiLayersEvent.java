// Stand-in for NeoForge's RegisterGuiLayersEvent: puts the mod's HUD layers into the Gui's layer list.
package net.neoforged.neoforge.client.event;

import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers = Minecraft.getInstance().gui.layers;

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(Map.entry(id, layer));
    }

    /** Right after the layer named other (at the top if there is none). */
    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getKey().equals(other)) {
                layers.add(i + 1, Map.entry(id, layer));
                return;
            }
        }
        registerAboveAll(id, layer);
    }
}
