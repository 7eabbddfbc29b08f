/*
 * Callback told of a light attack's target along with its damage value.
 */
package com.brirera.shincolle.entity.projectile;

import net.minecraft.world.entity.Entity;

public interface LightAttackImpactListener {
    void onLightAttackImpact(Entity target, float damage);
}
