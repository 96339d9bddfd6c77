// Stand-in for NeoForge's RegisterEvent: mod-bus event posted once per registry; DeferredRegisters fill it then.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }

    /**
     * For the host: posts one RegisterEvent per registry, in an order where what an entry needs is
     * already there (blocks before their items and block entities, items before creative tabs), then
     * any other registry a DeferredRegister was made for.
     */
    public static void postAll(IEventBus modBus) {
        Set<ResourceKey<? extends Registry<?>>> order = new LinkedHashSet<>(List.of(
                Registries.DATA_COMPONENT_TYPE, Registries.SOUND_EVENT, NeoForgeRegistries.ATTACHMENT_TYPES,
                Registries.BLOCK, Registries.ITEM, Registries.ENTITY_TYPE, Registries.BLOCK_ENTITY_TYPE,
                Registries.MENU, Registries.CREATIVE_MODE_TAB));
        order.addAll(new ArrayList<>(DeferredRegister.usedRegistries()));
        for (ResourceKey<? extends Registry<?>> key : order) modBus.post(new RegisterEvent(key));
    }
}
