// Stand-in for the game API: a readable level (blocks, heights, loaded state).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends CollisionGetter {
    default boolean isClientSide() { return false; }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    default boolean hasChunkAt(BlockPos pos) { return true; }

    default boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }

    /** The y above the highest block matching the heightmap type in the column. */
    default int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--)
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        return getMinBuildHeight();
    }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }

    default int getSeaLevel() { return 63; }

    /**
     * The brighter of the sky light (where the sky is open above 15, at night in a level 4; 0 under a roof) and the
     * light of the light-emitting blocks nearby, less one for each block of the way (so it reaches at most 15 blocks).
     */
    default int getMaxLocalRawBrightness(BlockPos pos) {
        int light = !canSeeSky(pos) ? 0 : this instanceof Level level && !level.isDay() ? 4 : 15;
        for (int dx = -14; dx <= 14; dx++)
            for (int dy = Math.abs(dx) - 14; dy <= 14 - Math.abs(dx); dy++) {
                int reach = 14 - Math.abs(dx) - Math.abs(dy);
                for (int dz = -reach; dz <= reach; dz++) {
                    int emitted = getBlockState(pos.offset(dx, dy, dz)).getLightEmission();
                    if (emitted > 0) light = Math.max(light, emitted - Math.abs(dx) - Math.abs(dy) - Math.abs(dz));
                }
            }
        return light;
    }

    default boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++)
            if (getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).blocksMotion()) return false;
        return true;
    }
}
