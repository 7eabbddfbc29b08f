// Stand-in for the game API: a ray from one point to another through the blocks of a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.tags.FluidTags;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    /** With a collision context instead of an entity (the context's entity, if it has one, is the one clipping). */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, net.minecraft.world.phys.shapes.CollisionContext context) {
        this(from, to, block, fluid, context instanceof net.minecraft.world.phys.shapes.EntityCollisionContext e ? e.getEntity() : null);
    }

    /** Walks the ray in small steps; the first block (or fluid) the modes count is hit, on the face it entered. */
    static BlockHitResult clip(BlockGetter level, ClipContext context) {
        Vec3 from = context.from, to = context.to;
        double length = from.distanceTo(to);
        int steps = Math.max(1, (int) Math.ceil(length / 0.05));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(to.subtract(from).scale((double) i / steps));
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            if (pos.equals(last)) continue;
            BlockState state = level.getBlockState(pos);
            FluidState fluidState = level.getFluidState(pos);
            if (context.block.counts(state) || context.fluid.counts(fluidState)) {
                Direction face = last == null ? Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z)
                        : Direction.getNearest(last.getX() - pos.getX(), last.getY() - pos.getY(), last.getZ() - pos.getZ());
                return new BlockHitResult(point, face, pos, last == null);
            }
            last = pos;
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to.x, to.y, to.z));
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING;

        /**
         * OUTLINE, VISUAL and FALLDAMAGE_RESETTING share one test here; the game gives each its
         * own shape.
         */
        boolean counts(BlockState state) { return this == COLLIDER ? state.blocksMotion() : !state.isAir() && state.getFluidState().isEmpty() || state.blocksMotion(); }
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;

        boolean counts(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.isSource();
                case ANY -> !state.isEmpty();
                case WATER -> state.is(FluidTags.WATER);
            };
        }
    }
}
