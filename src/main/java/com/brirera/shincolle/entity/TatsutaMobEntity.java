/*
 * A hostile Tatsuta whose number of whirlwind passes and rise speed come from its scale level
 * rather than the skill level. It retargets within a smaller radius and pushes struck targets
 * slightly along its facing as well as upward.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.combat.CombatStatsProvider;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public final class TatsutaMobEntity extends TatsutaEntity implements Enemy {
    public TatsutaMobEntity(EntityType<? extends TatsutaMobEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override public boolean isHostileCruiser() { return true; }

    /**
     * Ignores skillLevel: scale 0 gives 1 and scale 3 gives 4.
     */
    @Override protected int initialAttackCount(int skillLevel) { return 1 + scaleLevel(); }

    @Override protected double skillRetargetRadius() { return 13.0; }

    @Override protected double whirlwindRiseSpeed() {
        // Adds 0.1 per scale level, so level 2 rises at 0.5 per tick during phase 2.
        return 0.3 + scaleLevel() * 0.1;
    }

    @Override protected void onSkillContactHit(LivingEntity target) {
        if (!target.isPushable()) return;
        boolean ladderPlayer = target instanceof CombatStatsProvider;
        double strength = ladderPlayer ? 0.02 : 0.05;
        double yaw = Math.toRadians(getYRot());
        // Pushes along the facing yaw, using the same convention as faceSkillDirection.
        // CombatStatsProvider targets get the weaker push of 0.02 sideways and 0.2 up, instead of
        // 0.05 and 0.4.
        target.push(-Math.sin(yaw) * strength, ladderPlayer ? 0.2 : 0.4, Math.cos(yaw) * strength);
    }
}
