// Stand-in for the game API: test structure helpers.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

public final class StructureUtils {
    private StructureUtils() {}

    /** Replaces every barrier block inside the bounds with air. */
    public static void removeBarriers(AABB bounds, ServerLevel level) {
        BlockPos.betweenClosedStream(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                        BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ))
                .filter(pos -> level.getBlockState(pos).is(Blocks.BARRIER))
                .forEach(pos -> level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3));
    }
}
