package com.brirera.shincolle.compat.inject;

import java.util.Set;

/**
 * Every method casts this to Entity, so only that class may implement it. setInvulnerableTime
 * writes invulnerableTime directly.
 */
public interface EntityExt {

    private net.minecraft.world.entity.Entity self() { return (net.minecraft.world.entity.Entity) this; }

    default Set<String> shincolle$entityTags() { return self().entityTags(); }
    default void shincolle$snapTo(double x, double y, double z, float yaw, float pitch) { self().snapTo(x, y, z, yaw, pitch); }
    default void shincolle$snapTo(net.minecraft.world.phys.Vec3 vec) { self().snapTo(vec); }
    default void shincolle$snapTo(double x, double y, double z) { self().snapTo(x, y, z); }
    default void shincolle$setPermanentlyInvulnerable(boolean value) { self().setInvulnerable(value); }

    default void shincolle$setInvulnerableTime(int ticks) { self().invulnerableTime = ticks; }
}
