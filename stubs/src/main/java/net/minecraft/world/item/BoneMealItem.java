// Stand-in for the game's BoneMealItem: bone meal, which makes the crop it is used on grow a few stages.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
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
        if (!(s.getBlock() instanceof CropBlock crop) || crop.isMaxAge(s)) return InteractionResult.PASS;
        l.setBlock(c.getClickedPos(), s.setValue(CropBlock.AGE, Math.min(crop.getMaxAge(), s.getValue(CropBlock.AGE) + 2 + l.getRandom().nextInt(4))), 3);
        c.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
