// Stand-in for the game's BlockPlaceContext: a use-on-block that places a block next to (or into) the clicked one.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;

    public BlockPlaceContext(UseOnContext c) {
        super(c.getLevel(), c.getPlayer(), c.getHand(), c.getItemInHand(), c.getHitResult());
        BlockPos clicked = c.getClickedPos();
        this.placePos = getLevel().getBlockState(clicked).isAir() ? clicked : clicked.relative(c.getClickedFace());
    }

    /** Where the block goes: the clicked block when it is air, otherwise the one against the clicked face. */
    @Override
    public BlockPos getClickedPos() { return placePos; }

    public boolean canPlace() {
        return getLevel().getBlockState(placePos).isAir();
    }
}
