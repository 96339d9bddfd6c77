// Stand-in for NeoForge's RenderPlayerEvent: posted around drawing a player (never posted here).
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public abstract class RenderPlayerEvent extends Event {
    private final Player player;
    private final PlayerRenderer renderer;
    private final PoseStack poseStack;
    private final MultiBufferSource multiBufferSource;
    private final int packedLight;

    protected RenderPlayerEvent(Player player, PlayerRenderer renderer, PoseStack poseStack,
                                MultiBufferSource multiBufferSource, int packedLight) {
        this.player = player;
        this.renderer = renderer;
        this.poseStack = poseStack;
        this.multiBufferSource = multiBufferSource;
        this.packedLight = packedLight;
    }

    public Player getEntity() {
        return player;
    }

    public PlayerRenderer getRenderer() {
        return renderer;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public MultiBufferSource getMultiBufferSource() {
        return multiBufferSource;
    }

    public int getPackedLight() {
        return packedLight;
    }

    /**
     * Not cancellable here, unlike NeoForge's RenderPlayerEvent.Pre, where cancelling skips
     * drawing the player.
     */
    public static class Pre extends RenderPlayerEvent {
        public Pre(Player player, PlayerRenderer renderer, PoseStack poseStack, MultiBufferSource buffers, int light) {
            super(player, renderer, poseStack, buffers, light);
        }
    }

    public static class Post extends RenderPlayerEvent {
        public Post(Player player, PlayerRenderer renderer, PoseStack poseStack, MultiBufferSource buffers, int light) {
            super(player, renderer, poseStack, buffers, light);
        }
    }
}
