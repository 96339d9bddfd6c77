// Stand-in for NeoForge's RenderNameTagEvent: whether an entity's name tag is drawn.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

public class RenderNameTagEvent extends Event {
    private final Entity entity;
    /**
     * Starts null here; NeoForge starts it at TriState.DEFAULT.
     */
    private TriState canRender;

    public RenderNameTagEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setCanRender(TriState canRender) {
        this.canRender = canRender;
    }
}
