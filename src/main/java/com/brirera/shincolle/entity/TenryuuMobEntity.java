/*
 * A hostile Tenryuu whose number of slashes comes from its scale level. It uses a tighter contact
 * radius of 1.5, a retarget radius of 8, and flatter damage: 0.4× per contact tick and 1.0× for
 * the final strike.
 */
package com.brirera.shincolle.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public final class TenryuuMobEntity extends TenryuuEntity implements Enemy {
    public TenryuuMobEntity(EntityType<? extends TenryuuMobEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public boolean isHostileCruiser() {
        return true;
    }

    /**
     * 2 + 2 × scale, ignoring skillLevel. If the skill starts with this many remaining, scale 1
     * gives 4, which means three slashes before the drop.
     */
    @Override protected int initialAttackCount(int skillLevel) { return 2 + scaleLevel() * 2; }

    @Override protected double skillRetargetRadius() { return 8.0; }

    @Override protected double skillContactRadius() { return 1.5; }

    @Override protected float skillDamageMultiplier(boolean finalStrike) {
        return finalStrike ? 1.0F : 0.4F;
    }

}
