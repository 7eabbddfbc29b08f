/*
 * Runs a ship's AI ranged combat against its current target. Each tick it aims, fires the light
 * gun whenever the target is inside its range window, picks one special attack type from the
 * target's profile, and then either closes in or holds position before firing that attack.
 * canContinueToUse re-runs every canUse check, so the goal ends as soon as orders, the target,
 * affordability or range rule it out. A cooldown throttles special attacks and routeRetryTicks
 * spaces out surface-route attempts. start resets both counters.
 */
package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.CarrierShipEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.combat.AttackSpec;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.CombatTarget;
import com.brirera.shincolle.entity.combat.LegacyAttackSpecs;
import com.brirera.shincolle.entity.combat.TargetProfile;

import java.util.EnumSet;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public final class SpecialRangedAttackGoal extends Goal {
    private final PlayableShipEntity ship;
    /**
     * Alternates heavy and light aircraft: passed to chooseAiAircraftHeavy and flipped only after
     * a launch succeeds.
     */
    private boolean heavyAircraftNext;
    /**
     * cooldown counts ticks until the next special attack. routeRetryTicks enforces a 10-tick gap
     * between surface-route attempts in pursue.
     */
    private int cooldown, routeRetryTicks;

    public SpecialRangedAttackGoal(PlayableShipEntity ship) {
        this.ship = ship;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override public boolean canUse() {
        LivingEntity target = ship.getTarget();
        if (ship.isOrderedToWait() || ship.craneState() > 0 || !ship.commandAllowsCombat()
                || ship.travellingToPost() || target == null || !target.isAlive()
                || ship.behaviorSettings().sightOnly() && !ship.getSensing().hasLineOfSight(target)
                || ship.isFriendlyTarget(target)) return false;
        AttackType type = select(target);
        // Aircraft availability is judged by the carrier's launch check, and every other type by
        // canAffordAttack.
        if (type == null || (type == AttackType.AIRCRAFT
                ? !(ship instanceof CarrierShipEntity carrier) || !carrier.canLaunchAiAircraft()
                : !ship.canAffordAttack(type))) return false;
        AttackSpec spec = LegacyAttackSpecs.get(type);
        double distance = ship.distanceTo(target);
        // The distance must lie inside the window set by the spec's minimum range and the ship's
        // effective range. For example, with a minimum of 4 and an effective range of 20, a target
        // 3 blocks away is rejected.
        return distance >= spec.minimumRange() && distance <= ship.effectiveAttackRange(type);
    }
    @Override public boolean canContinueToUse() { return canUse(); }
    @Override public boolean requiresUpdateEveryTick() { return true; }
    @Override public void start() { cooldown = 0; routeRetryTicks = 0; }
    @Override public void stop() {
        routeRetryTicks = 0;
        if (ship.hasActiveSurfaceRoute()) ship.stopSurfaceRoute();
        if (!ship.riddenByPlayer()) ship.stopHorizontalMovement();
    }

    @Override public void tick() {
        LivingEntity target = ship.getTarget();
        if (target == null) return;
        ship.getLookControl().setLookAt(target, 20.0F, ship.getMaxHeadXRot());
        double lightDistance = ship.distanceTo(target);
        boolean aimed = ship.aimed(target);
        // The light gun fires independently of the special attack and before one is selected. Its
        // rest period and the morale cost of 4 apply only when fireLightAttack reports a shot.
        if (aimed && ship.lightGunReady() && ship.aiAttackEnabled(1)
                && ship.canFireLightAttack()
                && lightDistance >= ship.minimumLightAttackRange()
                && lightDistance <= ship.maximumLightAttackRange()
                && ship.getSensing().hasLineOfSight(target)
                && ship.fireLightAttack(target)) {
            ship.restLightGun(ship.lightAttackCooldownTicks()); ship.spendMorale(4);
        }
        AttackType selected = select(target);
        if (selected == null) return;
        if (routeRetryTicks > 0) routeRetryTicks--;
        double effectiveRange = ship.effectiveAttackRange(selected);
        // This is compared with a squared distance: the smaller squared range scaled by 0.75. For
        // example, ranges of 20 and 16 give min(400, 256) × 0.75 = 192, so the ship pursues beyond
        // about 13.9 blocks.
        double pursuitThreshold = Math.min(effectiveRange * effectiveRange,
                ship.maximumLightAttackRange() * ship.maximumLightAttackRange()) * 0.75D;
        // A ship ridden by a player is never steered by this goal.
        if (!ship.riddenByPlayer()) {
            if (ship.distanceToSqr(target) > pursuitThreshold) pursue(target);
            else {
                if (ship.hasActiveSurfaceRoute()) ship.stopSurfaceRoute();
                ship.stopHorizontalMovement();
            }
        }
        // A cooldown of 1 drops to 0 and falls through, so an attack can fire on that same tick. A
        // cooldown of 0 skips the decrement entirely.
        if (cooldown > 0 && --cooldown > 0) return;
        if (!aimed) return;
        AttackType type = selected;
        if (type == AttackType.AIRCRAFT && ship instanceof CarrierShipEntity carrier) {
            boolean heavy = carrier.chooseAiAircraftHeavy(heavyAircraftNext);
            if (ship.getSensing().hasLineOfSight(target) && carrier.launchAircraft(target, heavy)) {
                heavyAircraftNext = !heavy;
                // The attack delay is based on 4 for heavy aircraft and 3 for light, scaled by the
                // ship's attack speed.
                cooldown = ShipRuntimeConfig.attackDelay(heavy ? 4 : 3, ship.legacyAttackSpeed());
            }
        } else if (type != null && ship.getSensing().hasLineOfSight(target)
                && ship.fireSpecialAttack(type, target)) {
            cooldown = ship.attackCooldownTicks(type);
            ship.spendMorale(PlayableShipEntity.moraleCost(type));
        }
    }

    /**
     * An active surface route is kept while the target is in water or the route cannot be handed
     * to land navigation. Otherwise the route is dropped and land pathing takes over.
     */
    private void pursue(LivingEntity target) {
        if (ship.hasActiveSurfaceRoute()) {
            if (target.isInWater() || !ship.canHandOffSurfaceRouteToLandNavigation()) return;
            ship.stopSurfaceRoute();
        }
        boolean targetWater = target.isInWater()
                || ship.level().getFluidState(target.blockPosition()).is(FluidTags.WATER);
        // A route attempt happens at most once per 10 ticks. If it fails, the ship falls back to
        // the steps below.
        if ((ship.isInWater() || targetWater) && routeRetryTicks == 0) {
            routeRetryTicks = 10;
            if (ship.tryStartSurfaceRoute(target, 1.0D, 2)) return;
        }
        // A ship in water without a route stops path navigation instead of walking.
        if (ship.isInWater()) { ship.getNavigation().stop(); return; }
        // If no path can be built, the ship steers straight at the target's position.
        if (!ship.getNavigation().moveTo(target, 1.0D))
            ship.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 1.0D);
    }

    private AttackType select(LivingEntity target) { return select(ship, target); }

    /**
     * Priority order is anti-air for airborne targets, anti-sub for submerged targets, aircraft
     * for carriers able to launch, then heavy shell, then torpedo. Targets that are not
     * CombatTarget count as SURFACE. Aircraft selection does not consult aiAttackEnabled.
     */
    static AttackType select(PlayableShipEntity ship, LivingEntity target) {
        TargetProfile profile = target instanceof CombatTarget naval
                ? naval.combatTargetProfile() : TargetProfile.SURFACE;
        if (profile.airborne() && ship.supportsAttack(AttackType.ANTI_AIR) && ship.aiAttackEnabled(1)) return AttackType.ANTI_AIR;
        if (profile.submerged() && ship.supportsAttack(AttackType.ANTI_SUB) && ship.aiAttackEnabled(2)) return AttackType.ANTI_SUB;
        if (ship instanceof CarrierShipEntity carrier && carrier.canLaunchAiAircraft() && ship.supportsAttack(AttackType.AIRCRAFT)) {
            return AttackType.AIRCRAFT;
        }
        if (ship.supportsAttack(AttackType.HEAVY_SHELL) && ship.aiAttackEnabled(2)) return AttackType.HEAVY_SHELL;
        if (ship.supportsAttack(AttackType.TORPEDO) && ship.aiAttackEnabled(2)) return AttackType.TORPEDO;
        return null;
    }
}
