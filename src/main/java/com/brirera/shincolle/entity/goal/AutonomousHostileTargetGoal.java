/*
 * Picks a hostile target on its own for an owned ship that has none, and drops it once it stops
 * being hostile or leaves range. canUse gathers hostile entities within the search range and drops
 * those too far from any commanded post. It keeps only the lowest priority value, sorts those
 * nearest first and lets LegacyTargetPick choose. start hands that choice to the ship and
 * remembers it as acquired. stop clears the ship's target only if it is still that entity and not
 * an ordered target.
 */
package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.combat.LegacyTargetPick;
import com.brirera.shincolle.entity.combat.ShipTargetPolicy;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public final class AutonomousHostileTargetGoal extends Goal {

    private final PlayableShipEntity ship;
    /**
     * Set by canUse and consumed by start, which hands it to the ship and clears it.
     */
    private LivingEntity candidate;
    /**
     * The target this goal assigned, so stop leaves targets set by other code alone.
     */
    private LivingEntity acquired;

    public AutonomousHostileTargetGoal(final PlayableShipEntity ship) {
        this.ship = ship;
        setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        // Ownerless ships, ships that already have a target, and ships held by wait, crane or
        // command state never search.
        if (ship.behaviorSettings().passive() || ship.getTarget() != null || ship.getOwnerUUID() == null
                || ship.isOrderedToWait() || ship.craneState() > 0 || !ship.commandAllowsCombat()) {
            return false;
        }
        final double range = ShipTargetPolicy.searchRange(ship);
        final List<LivingEntity> nearby = ship.level()
                .getEntitiesOfClass(LivingEntity.class, ship.getBoundingBox().inflate(range, range * 0.75D, range),
                        entity -> ShipTargetPolicy.isAutonomousHostileTarget(ship, entity));
        final List<LivingEntity> reachable = nearby.stream()
                .filter(this::withinReachOfPost)
                .toList();
        // A lower priority number is preferred; with nothing reachable the result is
        // Integer.MAX_VALUE and eligible ends up empty.
        final int bestPriority = reachable.stream()
                .mapToInt(entity -> ShipTargetPolicy.autonomousPriority(ship, entity))
                .min().orElse(Integer.MAX_VALUE);
        // For priorities 2, 1 and 1, only the two entities at 1 remain, ordered nearest first for
        // the picker.
        final List<LivingEntity> eligible = reachable.stream()
                .filter(entity -> ShipTargetPolicy.autonomousPriority(ship, entity) == bestPriority)
                .sorted(Comparator.comparingDouble(ship::distanceToSqr))
                .toList();
        candidate = LegacyTargetPick.pick(eligible, ship.getRandom());
        // A null pick means no target this round.
        return candidate != null;
    }

    @Override
    public void start() {
        acquired = candidate;
        ship.setTarget(candidate);
        candidate = null;
    }

    @Override
    public boolean canContinueToUse() {
        final LivingEntity target = ship.getTarget();
        if (ship.behaviorSettings().passive() || !ship.commandAllowsCombat() || target == null
                || !ShipTargetPolicy.isAutonomousHostileTarget(ship, target)) {
            return false;
        }
        final double range = ship.getAttributeValue(Attributes.FOLLOW_RANGE);
        // Both checks compare squared distances; for example, follow range 16 allows a squared
        // distance up to 256.
        return ship.distanceToSqr(target) <= range * range && withinReachOfPost(target);
    }

    /** With a commanded position, only targets within follow range of that position qualify. */
    private boolean withinReachOfPost(final LivingEntity candidate) {
        // Without a commanded position every candidate passes; with one, distance is measured from
        // the centre of that block.
        final BlockPos post = ship.commandedPosition().orElse(null);
        if (post == null) {
            return true;
        }
        final double range = ship.getAttributeValue(Attributes.FOLLOW_RANGE);
        return candidate.distanceToSqr(Vec3.atCenterOf(post)) <= range * range;
    }

    @Override
    public void stop() {
        if (ship.getTarget() == acquired && !ship.isOrderedTarget(ship.getTarget())) {
            ship.setTarget(null);
        }
        acquired = null;
        candidate = null;
    }
}
