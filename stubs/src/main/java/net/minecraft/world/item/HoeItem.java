// Stand-in for the game's HoeItem: a tiered hoe, which tills dirt into farmland.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;

public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, Properties properties) {
        super(tier, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext c) {
        var l = c.getLevel();
        // Only dirt tills here, and the hoe takes no wear.
        if (!l.getBlockState(c.getClickedPos()).is(Blocks.DIRT) || !l.getBlockState(c.getClickedPos().above()).isAir()) return InteractionResult.PASS;
        l.setBlock(c.getClickedPos(), Blocks.FARMLAND.defaultBlockState(), 11);
        return InteractionResult.SUCCESS;
    }
}
