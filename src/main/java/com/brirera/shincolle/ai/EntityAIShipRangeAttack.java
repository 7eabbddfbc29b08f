/*
 * Each time the goal is checked it picks a target: the ship's own entity target if that is living,
 * otherwise the mob's standard target. While running it chases that target and shoots at it. The
 * cooldown field carries over between ticks and between runs.
 */
package com.brirera.shincolle.ai;

import com.brirera.shincolle.entity.BasicEntityShipHostile;
import com.brirera.shincolle.entity.IShipAttackBase;
import com.brirera.shincolle.entity.IShipEmotion;
import com.brirera.shincolle.entity.PlayableShipEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Closes in on the unit's target and fires at it from up to 16 blocks while it is in sight:
 * a ship fires its light attack, a hostile unit its ranged hit. Another shot follows 20-39 ticks
 * later.
 */
public class EntityAIShipRangeAttack extends Goal {

    /**
     * The range is kept squared so it can be compared with distanceToSqr without a square root: 16
     * × 16 = 256.
     */
    private static final double RANGE_SQ = 16.0D * 16.0D;

    private final Mob host;
    private LivingEntity target;
    private int cooldown;

    public EntityAIShipRangeAttack(Mob host) {
        this.host = host;
        // Holding MOVE and LOOK stops other goals that need those controls from running at the
        // same time.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (host instanceof IShipEmotion e && e.getIsSitting()) return false;
        Entity found = host instanceof IShipAttackBase ship ? ship.getEntityTarget() : null;
        // If the ship's target exists but is not a LivingEntity, the code falls back to the mob's
        // own target.
        target = found instanceof LivingEntity living ? living : host.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public void stop() {
        target = null;
        host.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        host.getLookControl().setLookAt(target, 30.0F, 30.0F);
        boolean sees = host.getSensing().hasLineOfSight(target);
        boolean inRange = host.distanceToSqr(target) <= RANGE_SQ;
        if (sees && inRange) host.getNavigation().stop();
        else host.getNavigation().moveTo(target, 1.0D);
        // The cooldown counts down every tick, even while the unit is still chasing, so a shot can
        // fire as soon as the target comes into range and sight. Starting from 0, the first
        // eligible tick fires at once.
        if (--cooldown > 0 || !sees || !inRange) return;
        // nextInt(20) gives 0 to 19, so the delay is 20 to 39 ticks.
        cooldown = 20 + host.getRandom().nextInt(20);
        // A host that is neither of these two types resets its cooldown but fires nothing.
        if (host instanceof PlayableShipEntity ship) ship.fireLightAttack(target);
        else if (host instanceof BasicEntityShipHostile hostile) hostile.attackEntityWithAmmo(target);
    }
}
