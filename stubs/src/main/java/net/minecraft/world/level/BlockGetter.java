// Stand-in for the game's BlockGetter: something blocks can be read from, with a ray test.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * The first block shape the ray meets, walking the blocks along it in order; a miss at the
     * end point when nothing is in the way.
     */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 a = ctx.getFrom(), b = ctx.getTo();
        Vec3 d = b.subtract(a);
        double len = d.length();
        int steps = Math.max(1, (int) Math.ceil(len * 8));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = a.add(d.scale((double) i / steps));
            BlockPos bp = BlockPos.containing(p.x, p.y, p.z);
            if (bp.equals(last)) continue;
            last = bp;
            BlockState s = getBlockState(bp);
            if (s.isAir()) continue;
            VoxelShape shape = ctx.block() == ClipContext.Block.OUTLINE ? s.getShape(this, bp) : s.getCollisionShape(this, bp);
            Vec3 best = null;
            for (AABB box : shape.toAabbs()) {
                var hit = box.move(bp).clip(a, b);
                if (hit.isPresent() && (best == null || hit.get().distanceToSqr(a) < best.distanceToSqr(a))) best = hit.get();
            }
            if (best != null) return new BlockHitResult(best, faceHit(best, bp), bp, false);
        }
        Vec3 n = d.scale(-1);
        return BlockHitResult.miss(b, Direction.getNearest(n.x, n.y, n.z), BlockPos.containing(b.x, b.y, b.z));
    }

    /** The face of the block the point lies on (nearest face). */
    private static Direction faceHit(Vec3 p, BlockPos bp) {
        double x = p.x - bp.getX(), y = p.y - bp.getY(), z = p.z - bp.getZ();
        double[] dist = {y, 1 - y, z, 1 - z, x, 1 - x};
        Direction[] faces = {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
        int best = 0;
        for (int i = 1; i < 6; i++) if (Math.abs(dist[i]) < Math.abs(dist[best])) best = i;
        return faces[best];
    }
}
