/*
 * Lets a playable ship shoot at hostile aircraft near it with its anti-air attack, turning its
 * head toward the nearest one. canUse checks passivity, AI attack mode, wait and crane state,
 * combat permission, anti-air support and cost, and yields to a priority PvP target. It then
 * stores the closest aircraft found within the shorter of follow range and anti-air range.
 * canContinueToUse re-checks a smaller set of conditions every tick. tick fires once the cooldown
 * has run down and line of sight holds, then resets the cooldown and spends morale, and stop
 * clears target and cooldown.
 */
package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.LegacyAttackSpecs;
import com.brirera.shincolle.entity.combat.ShipTargetPolicy;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public final class AntiAirInterceptGoal extends Goal {

    private final PlayableShipEntity ship;
    private Entity target;
    private int cooldown;

    public AntiAirInterceptGoal(final PlayableShipEntity ship) {
        this.ship = ship;
        // Only LOOK is claimed, so movement goals keep running while this goal aims and fires.
        this.setFlags(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (ship.behaviorSettings().passive() || !ship.aiAttackEnabled(1) || ship.isOrderedToWait()
                || ship.craneState() > 0 || !ship.commandAllowsCombat() || !ship.isAntiAirEnabled()
                || !ship.supportsAttack(AttackType.ANTI_AIR) || !ship.canAffordAttack(AttackType.ANTI_AIR)) {
            return false;
        }
        // The smaller limit wins; for example, follow range 32 and anti-air range 20 give a reach
        // of 20.
        final double reach = Math.min(
                ship.getAttributeValue(Attributes.FOLLOW_RANGE),
                ship.effectiveAttackRange(AttackType.ANTI_AIR)
        );
        if (ShipTargetPolicy.hasPriorityPvpTarget(ship, reach)) {
            return false;
        }
        // The search box extends reach sideways and 0.75 × reach vertically (20 gives 15 up and
        // down), and the aircraft with the smallest squared distance is stored, or null if none
        // passed the filter.
        this.target = ship.level()
                .getEntities(ship, ship.getBoundingBox().inflate(reach, reach * 0.75D, reach),
                        entity -> ShipTargetPolicy.isHostileAircraftTarget(ship, entity)).stream()
                .min(Comparator.comparingDouble(ship::distanceToSqr))
                .orElse(null);
        return target != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Unlike canUse, the distance limit here is the anti-air range alone, and wait orders,
        // crane state, the anti-air toggle and attack cost are not checked again.
        return !ship.behaviorSettings().passive() && ship.aiAttackEnabled(1) && target != null && target.isAlive()
                && ShipTargetPolicy.isHostileAircraftTarget(ship, target)
                && ship.distanceTo(target) <= ship.effectiveAttackRange(AttackType.ANTI_AIR)
                && !ShipTargetPolicy.hasPriorityPvpTarget(
                        ship,
                        Math.min(ship.getAttributeValue(Attributes.FOLLOW_RANGE),
                                ship.effectiveAttackRange(AttackType.ANTI_AIR))
                );
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        cooldown = 0;
    }

    @Override
    public void tick() {
        if (target == null) {
            return;
        }
        ship.getLookControl().setLookAt(target, 20.0F, ship.getMaxHeadXRot());
        // The decrement happens before the test, so with a cooldown of 3 the first two ticks
        // return and the third reaches 0 and tries to fire.
        if (cooldown > 0 && --cooldown > 0) {
            return;
        }
        if (ship.getSensing().hasLineOfSight(target)
                && ship.fireSpecialAttack(AttackType.ANTI_AIR, target)) {
            // Cooldown and morale cost apply only after a successful shot; a refused or blocked
            // shot is retried on the next tick.
            cooldown = LegacyAttackSpecs.get(AttackType.ANTI_AIR).cooldownTicks();
            ship.spendMorale(4);
        }
    }

    @Override
    public void stop() {
        target = null;
        cooldown = 0;
    }
}
