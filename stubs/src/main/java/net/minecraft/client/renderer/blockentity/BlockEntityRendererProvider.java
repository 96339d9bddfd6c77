// Stand-in for the game's BlockEntityRendererProvider: makes a renderer for a block entity type.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** What a block entity renderer gets when it is made (nothing is needed here). */
    class Context {
    }
}
