// Stand-in for the game API: something blocks can be read from.
package net.minecraft.world.level;

import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Where the segment meets the shape in the block. */
    @Nullable default net.minecraft.world.phys.BlockHitResult clipWithInteractionOverride(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to,
            BlockPos pos, net.minecraft.world.phys.shapes.VoxelShape shape, BlockState state) {
        return shape.clip(from, to, pos);
    }

    /** Visits the blocks along the segment in order (in fine steps, as ClipContext does) until visit gives a result;
     *  onMiss's result otherwise. */
    static <C, T> T traverseBlocks(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, C context,
            java.util.function.BiFunction<C, BlockPos, T> visit, java.util.function.Function<C, T> onMiss) {
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 0.05));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            net.minecraft.world.phys.Vec3 p = from.add(to.subtract(from).scale((double) i / steps));
            BlockPos pos = BlockPos.containing(p.x, p.y, p.z);
            if (pos.equals(last)) continue;
            last = pos;
            T result = visit.apply(context, pos);
            if (result != null) return result;
        }
        return onMiss.apply(context);
    }
}
