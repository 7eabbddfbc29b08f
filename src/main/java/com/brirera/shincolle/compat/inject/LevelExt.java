package com.brirera.shincolle.compat.inject;

public interface LevelExt {

    default boolean shincolle$isBrightOutside() { return ((net.minecraft.class_1937) this).method_8530(); }

    default int shincolle$getMinY() { return ((net.minecraft.class_1937) this).method_31607(); }

    /** 返回最高可放置方块的 y（含）。 */
    default int shincolle$getMaxY() { return ((net.minecraft.class_1937) this).method_31600() - 1; }
}
