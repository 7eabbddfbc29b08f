package com.brirera.shincolle.utility;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

/**
 * Ownership comparisons between entities.
 */
public final class TeamHelper {
    private TeamHelper() {}

    /** Both have the same known owner; a player owns itself. */
    public static boolean checkSameOwner(Entity a, Entity b) {
        UUID oa = EntityHelper.ownerOf(a);
        return oa != null && oa.equals(EntityHelper.ownerOf(b));
    }
}
