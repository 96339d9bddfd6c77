// Stand-in for NeoForge's EntityRenderersEvent: renderer registration (kept in EntityRenderers and
// BlockEntityRenderers) and extra layers on the player renderers.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Unlike NeoForge's AddLayers, this one only looks up player renderers by skin model, with no
 * lookup by entity type and no entity model set or context.
 */
public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    public static class RegisterRenderers extends EntityRenderersEvent {
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type,
                                                              EntityRendererProvider<T> provider) {
            EntityRenderers.register(type, provider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                                                                        BlockEntityRendererProvider<T> provider) {
            BlockEntityRenderers.register(type, provider);
        }
    }

    public static class AddLayers extends EntityRenderersEvent {
        private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins;

        public AddLayers(Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins) {
            this.skins = skins;
        }

        public Set<PlayerSkin.Model> getSkins() {
            return skins.keySet();
        }

        public EntityRenderer<? extends Player> getSkin(PlayerSkin.Model model) {
            return skins.get(model);
        }
    }
}
