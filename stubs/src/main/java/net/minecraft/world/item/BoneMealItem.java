// Stand-in for the game's BoneMealItem: bone meal, which makes the crop it is used on grow a few stages, and a sapling a tree.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext c) {
        Level l = c.getLevel();
        BlockState s = l.getBlockState(c.getClickedPos());
        if (s.is(Blocks.OAK_SAPLING)) {   // a small oak: four logs under a crown of natural leaves
            BlockPos p = c.getClickedPos();
            for (BlockPos q : BlockPos.betweenClosed(p.offset(-2, 2, -2), p.offset(2, 4, 2)))
                if (l.getBlockState(q).isAir()) l.setBlock(q, Blocks.OAK_LEAVES.defaultBlockState(), 3);
            for (int y = 0; y < 4; y++) l.setBlock(p.above(y), Blocks.OAK_LOG.defaultBlockState(), 3);
            c.getItemInHand().shrink(1);
            return InteractionResult.SUCCESS;
        }
        if (!(s.getBlock() instanceof CropBlock crop) || crop.isMaxAge(s)) return InteractionResult.PASS;
        l.setBlock(c.getClickedPos(), s.setValue(CropBlock.AGE, Math.min(crop.getMaxAge(), s.getValue(CropBlock.AGE) + 2 + l.getRandom().nextInt(4))), 3);
        c.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
