// Stand-in for NeoForge's RegisterKeyMappingsEvent: the key bindings the mod adds to the controls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    /** Bindings registered so far. */
    public static final List<KeyMapping> REGISTERED = new ArrayList<>();

    public void register(KeyMapping key) {
        REGISTERED.add(key);
    }
}
