package com.brirera.shincolle.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Hit result compatibility shim: entity, side and block position accessors
 * for a {@link HitResult}.
 */
public final class LegacyHit {
    private LegacyHit() {}

    /** Hit entity, or {@code null} if not an entity hit. */
    public static Entity entity(HitResult hit) {
        // A null hit or a block or miss hit gives null.
        return (hit instanceof EntityHitResult e) ? e.getEntity() : null;
    }

    /**
     * Hit side of a block hit, or {@code null} otherwise.
     */
    public static Direction side(HitResult hit) {
        return (hit instanceof BlockHitResult b) ? b.getDirection() : null;
    }

    /**
     * Block position of the hit.
     */
    public static BlockPos pos(HitResult hit) {
        if (hit instanceof BlockHitResult b) return b.getBlockPos();
        // Other hits: the block containing the hit location.
        return (hit == null) ? null : BlockPos.containing(hit.getLocation());
    }
}
