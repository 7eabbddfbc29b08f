// Stand-in for the game API: the vertical bounds of a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    default int getHeight() { return 384; }

    default int getMinBuildHeight() { return -64; }

    /** The section (16-block slice) number of the index-th section from the bottom. */
    default int getSectionYFromSectionIndex(int index) { return (getMinBuildHeight() >> 4) + index; }

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }

    default int getMinY() { return getMinBuildHeight(); }

    default int getMaxY() { return getMaxBuildHeight() - 1; }

    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
}
