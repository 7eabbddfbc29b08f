package com.brirera.shincolle.compat.inject;

import java.util.Set;

/**
 * Every method casts this to class_1297, so only that class may implement it. setInvulnerableTime
 * writes field_6008 directly.
 */
public interface EntityExt {

    private net.minecraft.class_1297 self() { return (net.minecraft.class_1297) this; }

    default Set<String> shincolle$entityTags() { return self().method_5752(); }
    default void shincolle$snapTo(double x, double y, double z, float yaw, float pitch) { self().method_5808(x, y, z, yaw, pitch); }
    default void shincolle$snapTo(net.minecraft.class_243 vec) { self().method_29495(vec); }
    default void shincolle$snapTo(double x, double y, double z) { self().method_24203(x, y, z); }
    default void shincolle$setPermanentlyInvulnerable(boolean value) { self().method_5684(value); }

    default void shincolle$setInvulnerableTime(int ticks) { self().field_6008 = ticks; }
}
