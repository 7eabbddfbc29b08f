/*
 * Reads brightness and vertical build limits by casting this to Level, so only Level may implement
 * it.
 */
package com.brirera.shincolle.compat.inject;

public interface LevelExt {

    default boolean shincolle$isBrightOutside() { return ((net.minecraft.world.level.Level) this).isBrightOutside(); }

    default int shincolle$getMinY() { return ((net.minecraft.world.level.Level) this).getMinY(); }

    /** 返回最高可放置方块的 y（含）。 */
    default int shincolle$getMaxY() { return ((net.minecraft.world.level.Level) this).getMaxBuildHeight() - 1; }
}
