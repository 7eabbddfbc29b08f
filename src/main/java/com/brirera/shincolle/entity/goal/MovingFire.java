/*
 * Keeps its own target, sight counter and two cooldowns per ship, and its owner must call tick
 * once per game tick. Whenever the ship is passive, waiting, ridden or barred from combat, tick
 * calls reset. The target is re-picked every 32 ticks, preferring the ship's own target. Light and
 * special attacks use separate cooldowns and may both fire in one tick. Carriers alternate between
 * heavy and light aircraft launches.
 */
package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.CarrierShipEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.LegacyAttackSpecs;
import com.brirera.shincolle.entity.combat.ShipTargetPolicy;

import java.util.Comparator;

import net.minecraft.world.entity.LivingEntity;

/**
 * Fires while the ship moves: finds a target in range, keeps it in sight
 * until the aim delay passes, then fires light and special attacks.
 */
final class MovingFire {
    private static final int FIND_INTERVAL_TICKS = 32;
    private final PlayableShipEntity ship;
    private LivingEntity target;
    private int onSightTicks;
    private int findCountdown;
    private int lightCooldown;
    private int specialCooldown;
    /**
     * Passed to chooseAiAircraftHeavy and flipped after each launch.
     */
    private boolean heavyAircraftNext;

    MovingFire(PlayableShipEntity ship) {
        this.ship = ship;
    }

    void reset() {
        target = null;
        onSightTicks = 0;
        // Cooldowns are kept, so pausing combat does not refresh the guns.
        findCountdown = 0;
    }

    void tick() {
        if (ship.behaviorSettings().passive() || !ship.commandAllowsCombat() || ship.isOrderedToWait()
                || ship.craneState() > 0 || ship.riddenByPlayer()) {
            reset();
            return;
        }
        if (lightCooldown > 0) lightCooldown--;
        if (specialCooldown > 0) specialCooldown--;
        // After reset the countdown is 0, so the next tick searches immediately.
        if (--findCountdown <= 0) {
            findCountdown = FIND_INTERVAL_TICKS;
            target = find();
        }
        if (target == null || !target.isAlive() || !ship.getSensing().hasLineOfSight(target)) {
            // Dead targets are dropped, but an out-of-sight one is kept until the next search; the
            // aim delay restarts either way.
            if (target != null && !target.isAlive()) target = null;
            onSightTicks = 0;
            return;
        }

        onSightTicks++;
        // Aim delay shrinks as the ship levels up.
        int aimTicks = (int) (20.0F * (150 - ship.getShipLevel()) / 150.0F) + 10;
        if (onSightTicks < aimTicks) return;

        // True distance, not squared, because it is compared directly with the ranges.
        double distance = ship.distanceTo(target);
        if (lightCooldown <= 0 && ship.aiAttackEnabled(1) && ship.canFireLightAttack()
                && distance >= ship.minimumLightAttackRange()
                && distance <= ship.maximumLightAttackRange()
                && ship.fireLightAttack(target)) {
            lightCooldown = ship.lightAttackCooldownTicks();
            ship.spendMorale(4);
        }
        if (specialCooldown <= 0) fireSpecial(distance);
    }

    private void fireSpecial(double distance) {
        AttackType type = SpecialRangedAttackGoal.select(ship, target);
        if (type == null) return;
        // An aircraft attack from a ship that is not a carrier is rejected below.
        boolean aircraft = type == AttackType.AIRCRAFT && ship instanceof CarrierShipEntity;
        if (type == AttackType.AIRCRAFT) {
            if (!aircraft || !((CarrierShipEntity) ship).canLaunchAiAircraft()) return;
        } else if (!ship.canAffordAttack(type)) {
            return;
        }
        // The minimum comes from the attack spec table and the maximum from the ship's effective
        // range for that type.
        if (distance < LegacyAttackSpecs.get(type).minimumRange()
                || distance > ship.effectiveAttackRange(type)) return;
        if (aircraft) {
            CarrierShipEntity carrier = (CarrierShipEntity) ship;
            boolean heavy = carrier.chooseAiAircraftHeavy(heavyAircraftNext);
            if (carrier.launchAircraft(target, heavy)) {
                heavyAircraftNext = !heavy;
                // Heavy launches pass 4 and light launches pass 3 to attackDelay, together with
                // the ship's attack speed.
                specialCooldown = ShipRuntimeConfig.attackDelay(
                        heavy ? 4 : 3, ship.legacyAttackSpeed());
            }
            // The aircraft path never falls through to fireSpecialAttack and spends no morale
            // here.
            return;
        }
        if (ship.fireSpecialAttack(type, target)) {
            specialCooldown = ship.attackCooldownTicks(type);
            ship.spendMorale(PlayableShipEntity.moraleCost(type));
        }
    }

    private LivingEntity find() {
        LivingEntity own = ship.getTarget();
        // The ship's own living, non-friendly target wins even if it lies outside the search box.
        if (own != null && own.isAlive() && !ship.isFriendlyTarget(own)) return own;
        double range = ship.maximumLightAttackRange();
        // The box extends 0.9 of the maximum light range sideways and 0.6 vertically, e.g. 18 and
        // 12 for range 20; the nearest match is returned, or null.
        return ship.level().getEntitiesOfClass(LivingEntity.class,
                ship.getBoundingBox().inflate(range * 0.9, range * 0.6, range * 0.9),
                        entity -> ShipTargetPolicy.isAutonomousHostileTarget(ship, entity)).stream()
                .min(Comparator.comparingDouble(ship::distanceToSqr))
                .orElse(null);
    }
}
