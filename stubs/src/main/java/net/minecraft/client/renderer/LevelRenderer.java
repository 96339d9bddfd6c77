// Stand-in for the game's LevelRenderer: light lookups answer full bright, line boxes draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    public static int getLightColor(Level level, BlockPos pos) {
        return LightTexture.pack(15, 15);
    }

    public static void renderLineBox(PoseStack pose, VertexConsumer vc, AABB box, float r, float g, float b, float a) {
    }
}
