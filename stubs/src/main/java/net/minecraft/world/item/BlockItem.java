// Stand-in for the game's BlockItem: an item that places its block when used on another block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /**
     * Puts the block's placement state where the context says; the place event may take it back; then runs
     * setPlacedBy and takes one item.
     */
    public InteractionResult place(BlockPlaceContext c) {
        if (!c.canPlace()) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(c);
        if (state == null) return InteractionResult.FAIL;
        Level level = c.getLevel();
        BlockPos pos = c.getClickedPos();
        BlockState antes = level.getBlockState(pos);
        if (!level.setBlock(pos, state, 11)) return InteractionResult.FAIL;
        Player p = c.getPlayer();
        if (!level.isClientSide && NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, p)).isCanceled()) {
            level.setBlock(pos, antes, 3);
            return InteractionResult.FAIL;
        }
        ItemStack stack = c.getItemInHand();
        block.setPlacedBy(level, pos, state, p, stack);
        if (p == null || !p.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    /**
     * The key is the item's id with "item." turned into "block.", unlike the game, which returns
     * the block's own description id; the two differ when the item and block ids differ.
     */
    @Override
    public String getDescriptionId() {
        return super.getDescriptionId().replaceFirst("^item\\.", "block.");
    }
}
