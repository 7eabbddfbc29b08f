/*
 * Drives an owned ship to the nearest free dropped item within its pickup range and moves as much
 * of that stack into the ship's cargo as fits. canUse rejects ships that are ridden, waiting,
 * running a crane, patrolling, unowned or away from a commanded position, then picks a target.
 * start resets the chase counters, and each tick calls pursueOrCollect, which either moves toward
 * the item (a surface route when water is involved, ground navigation otherwise) or inserts it.
 * Two maps keyed by item UUID outlive each run: blockedTargets holds the item and owner positions
 * when a chase ends with the item still alive, and givenUp holds the game time until which a
 * stalled item is skipped.
 */
package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.sound.ShipVoices;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * Collects nearby dropped items into the ship's cargo.
 *
 * <p>A chase that stops making progress is abandoned and the item is then
 * ignored for {@link #GIVE_UP_TICKS} ticks.</p>
 */
public final class NearbyItemCollectionGoal extends Goal {
    /**
     * Compared against ship.distanceToSqr, so the ship collects once within 3 blocks of the item
     * and moves toward it beyond that.
     */
    private static final double COLLECTION_DISTANCE_SQUARED = 3.0D * 3.0D;
    /**
     * One block squared: once the item or the owner is at least this far from its recorded
     * position, isBlocked drops the record and the item becomes eligible again.
     */
    private static final double BLOCKED_TARGET_RESET_DISTANCE_SQUARED = 1.0D;
    /**
     * Horizontal squared offset of one block between the item and the surface route's destination
     * at which the route counts as stale and is replanned.
     */
    private static final double ROUTE_REPLAN_DISTANCE_SQUARED = 1.0D;
    /** 0.5 seconds at 20 TPS. */
    private static final int ROUTE_REPLAN_INTERVAL_TICKS = 10;
    /** Minimum shrink of the best distance so far that counts as headway. */
    public static final double PROGRESS_DISTANCE = 0.5;
    /** Ticks without headway before the chase is abandoned. */
    public static final int STALL_LIMIT_TICKS = 60;
    /** Maximum ticks spent chasing one item. */
    public static final int CHASE_LIMIT_TICKS = 300;
    /** Ticks an abandoned item is ignored. */
    public static final int GIVE_UP_TICKS = 600;
    /** Extra leash around a commanded post. */
    private static final double POST_SLACK = 3.0D;

    private final PlayableShipEntity ship;
    /**
     * Item being chased; set by canUse and cleared by stop.
     */
    private ItemEntity target;
    /**
     * Countdown that throttles surface-route planning; it is set to ROUTE_REPLAN_INTERVAL_TICKS
     * after each planning attempt and decremented once per out-of-range tick.
     */
    private int routeRetryTicks;
    /**
     * Cooldown between pickups; neither start nor stop resets it, so it carries over into the next
     * chase.
     */
    private int pickDelayTicks;
    /**
     * Items left uncollected when a chase ended, each stored with the item and owner positions at
     * that moment; records are pruned once the item entity no longer exists.
     */
    private final Map<UUID, BlockedTarget> blockedTargets = new HashMap<>();
    /**
     * Item UUID mapped to the game time until which a stalled item is skipped.
     */
    private final Map<UUID, Long> givenUp = new HashMap<>();
    /**
     * Smallest straight-line distance reached so far in the chase; it is Double.MAX_VALUE after
     * the ship was in range, so the next out-of-range tick always counts as headway.
     */
    private double bestDistance;
    private int stalledTicks;
    /**
     * Counts out-of-range ticks and is reset only in start, so CHASE_LIMIT_TICKS bounds the total
     * time spent away from the item across in-range spells.
     */
    private int chaseTicks;
    /** Set when the current chase is abandoned. */
    private boolean gaveUp;

    public NearbyItemCollectionGoal(PlayableShipEntity ship) {
        this.ship = ship;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
            // Cheap state checks come first, so the entity scan in nearestCollectableItem runs
            // only after every one passes. A ship with a position command may collect only if it
            // guards a fixed post and stands within pick range plus POST_SLACK of it.
            if (ship.riddenByPlayer()
                || ship.level().isClientSide()
                || !ship.collectsItems()
                || !ship.isAutoCollectionEnabled()
                || ship.isOrderedToWait()
                || ship.craneState() > 0
                || (ship.hasPositionCommand()
                    && (!ship.guardsFixedPost() || !nearPost()))
                // Patrol rounds are never broken for item pickups
                || ship.hasWaypointPatrol()
                // Only owned ships collect items
                || ship.getOwnerUUID() == null) {
            return false;
        }

        // The choice is kept in target for start, which reads it without a null check.
        target = nearestCollectableItem();
        return target != null;
    }

    @Override
    public boolean canContinueToUse() {
            // Besides the ship state, this re-checks that the chosen item is still alive, free,
            // within pick range and fits the cargo, and, with a post, that both ship and item are
            // near it. A gaveUp set by pursueOrCollect ends the goal at the next check.
            return !gaveUp
                && !ship.riddenByPlayer()
                && target != null
                && target.isAlive()
                && !target.hasPickUpDelay()
                && ship.isAutoCollectionEnabled()
                && !ship.isOrderedToWait()
                && ship.craneState() == 0
                && ship.getOwnerUUID() != null
                && (!ship.hasPositionCommand()
                    || (ship.guardsFixedPost() && nearPost() && targetNearPost()))
                && !ship.hasWaypointPatrol()
                // Stop once the target has left pickup range
                && ship.distanceToSqr(target) <= pickRange() * pickRange()
                && this.hasCargoSpaceFor(this.target);
    }

    /**
     * The leash is pick range plus 3 blocks; for example, a pick range of 8 lets the ship stand up
     * to 11 blocks from the bottom centre of the post block. Without a commanded position the
     * result is false.
     */
    private boolean nearPost() {
        double leash = this.pickRange() + POST_SLACK;
        return ship.commandedPosition()
                .map(post -> ship.position().distanceToSqr(Vec3.atBottomCenterOf(post)) <= leash * leash)
                .orElse(false);
    }

    /**
     * The item must lie within plain pick range of the post, which is tighter than the ship's own
     * leash.
     */
    private boolean targetNearPost() {
        return ship.commandedPosition()
                .map(post -> nearPost(target, Vec3.atBottomCenterOf(post), pickRange()))
                .orElse(false);
    }

    /**
     * Compares squared distances, so no square root is needed. It is shared with the candidate
     * filter in nearestCollectableItem.
     */
    private static boolean nearPost(ItemEntity item, Vec3 post, double reach) {
        return item.position().distanceToSqr(post) <= reach * reach;
    }

    @Override
    public void start() {
        // Cleared again in stop, so the flag covers exactly the span in which this goal runs.
        ship.setCollectingNearbyItem(true);
        routeRetryTicks = 0;
        // Seeds the headway check with the starting distance, so the ship must close half a block
        // before stalledTicks resets.
        bestDistance = Math.sqrt(ship.distanceToSqr(target));
        stalledTicks = 0;
        chaseTicks = 0;
        gaveUp = false;
        // Acting in start makes the first move or pickup happen on the same tick the goal begins.
        pursueOrCollect();
    }

    @Override
    public void tick() {
        // The pickup cooldown counts down only while this goal ticks.
        if (pickDelayTicks > 0) {
            pickDelayTicks--;
        }
        pursueOrCollect();
    }

    @Override
    public void stop() {
        ship.setCollectingNearbyItem(false);
        // A stalled chase records a timed give-up. Any other stop with the item still alive and an
        // owner present records a positional block instead, so the same item is not chosen again
        // until it or the owner moves.
        if (gaveUp && target != null) {
            // Ignore the item for a while; the failure is not tied to a
            // position, so a timer is used instead.
            givenUp.put(target.getUUID(), ship.level().getGameTime() + GIVE_UP_TICKS);
        } else if (target != null
                && target.isAlive()
                && ship.getOwnerPlayer() != null) {
            blockedTargets.put(target.getUUID(), new BlockedTarget(
                target.position(),
                ship.getOwnerPlayer().position()));
        }
        target = null;
        routeRetryTicks = 0;
        gaveUp = false;
        // Both movement systems are halted, so no route or path from the chase outlives the goal.
        if (ship.hasActiveSurfaceRoute()) {
            ship.stopSurfaceRoute();
        }
        ship.getNavigation().stop();
    }

    private void pursueOrCollect() {
            // An item that has despawned or gained a pickup delay is left alone; canContinueToUse
            // then ends the goal.
            if (target == null || !target.isAlive() || target.hasPickUpDelay()) {
                return;
            }

            ship.getLookControl().setLookAt(target, 10.0F, ship.getMaxHeadXRot());
            // Every out-of-range tick passes through makingHeadway first, so stalls are counted
            // even while a surface route is steering.
            if (ship.distanceToSqr(target) > COLLECTION_DISTANCE_SQUARED) {
                if (!makingHeadway()) {
                    gaveUp = true;
                    return;
                }

                if (routeRetryTicks > 0) {
                    routeRetryTicks--;
                }
                if (ship.hasActiveSurfaceRoute()) {
                    // Replanning needs both a stale destination and an expired countdown, which
                    // limits planning to once per 10 ticks.
                    if (surfaceRouteDestinationIsStale() && routeRetryTicks == 0) {
                        routeRetryTicks = ROUTE_REPLAN_INTERVAL_TICKS;
                        // Replan only when the target has moved away from the
                        // route's destination.
                        ship.tryStartSurfaceRoute(target, 1.0, 2);
                    }
                    // The route keeps control while the item or ship is in water, or while
                    // hand-off is refused. Only on dry ground with hand-off allowed is the route
                    // dropped, letting land navigation below take over.
                    if (targetOccupiesWater()
                        || ship.isInWater()
                        || !ship.canHandOffSurfaceRouteToLandNavigation()) {
                        return;
                    }
                    ship.stopSurfaceRoute();
                }

                // If planning fails the code falls through, but ground navigation is skipped while
                // the ship itself is in water.
                if ((ship.isInWater() || targetOccupiesWater()) && routeRetryTicks == 0) {
                    routeRetryTicks = ROUTE_REPLAN_INTERVAL_TICKS;
                    if (ship.tryStartSurfaceRoute(target, 1.0, 2)) {
                        return;
                    }
                }

                // When no path can be built, the move control steers straight at the item instead.
                if (!ship.isInWater() && !ship.getNavigation().moveTo(target, 1.0D)) {
                    ship.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 1.0D);
                }
                return;
            }

            // Reaching range clears the stall count and the best distance, so a later chase out of
            // range starts fresh.
            stalledTicks = 0;
            bestDistance = Double.MAX_VALUE;
            // While the previous pickup's cooldown runs, the ship stays in range without moving or
            // inserting.
            if (pickDelayTicks > 0) {
                return;
            }

            ItemStack original = target.getItem();
            int originalCount = original.getCount();
            // Inserts a copy for real, stacking onto existing cargo stacks first; the return value
            // is what did not fit. Example: a stack of 40 with room for 25 leaves a remainder of
            // 15, so collected is 25.
            ItemStack remainder = ItemHandlerHelper.insertItemStacked(ship.cargo(), original.copy(), false);
            int collected = originalCount - remainder.getCount();
            // When nothing fits, no state changes, and canContinueToUse ends the goal on its cargo
            // check.
            if (collected <= 0) {
                return;
            }

            // The item entity keeps only the remainder, and take plays the pickup animation for
            // the collected count.
            target.setItem(remainder);
            ship.take(target, collected);
            // The cooldown is 10 ticks divided by attack speed, with speeds below 1 treated as 1
            // and a floor of 1 tick. Speed 4 gives 2 ticks; speed 0.5 gives 10.
            pickDelayTicks =
                Math.max(1, (int) (10.0D / Math.max(1.0D, ship.legacyAttackSpeed())));
            // Each pickup grants collection experience.
            ship.addShipExperience(ShipRuntimeConfig.experience(
                ShipRuntimeConfig.Experience.COLLECTION));
            ShipVoices.play(ship, 6);
            // The pitch is 2 × (1 + 0.7 × the difference of two random floats), which lies between
            // 0.6 and 3.4.
            ship.level().playSound(null, ship.getX(), ship.getY(), ship.getZ(),
                SoundEvents.ITEM_PICKUP, ship.getSoundSource(), 0.2F,
                ((ship.getRandom().nextFloat() - ship.getRandom().nextFloat()) * 0.7F + 1.0F) * 2.0F);
            // Only a fully taken stack removes the item entity; a partial pickup leaves the
            // remainder on the ground.
            if (remainder.isEmpty()) {
                target.discard();
            }
            // A fully collected item needs no blocked record any more.
            if (remainder.isEmpty()) {
                blockedTargets.remove(target.getUUID());
            }
    }

    /**
     * Headway means the distance fell at least PROGRESS_DISTANCE below the best so far. Example:
     * with a best of 10, a distance of 9.6 raises the stall count, while 9.4 becomes the new best
     * and resets it. The check fails on the 60th consecutive stalled tick or the 300th
     * out-of-range tick.
     */
    private boolean makingHeadway() {
        double distance = Math.sqrt(ship.distanceToSqr(target));
        if (distance <= bestDistance - PROGRESS_DISTANCE) {
            bestDistance = distance;
            stalledTicks = 0;
        } else {
            stalledTicks++;
        }
        return ++chaseTicks < CHASE_LIMIT_TICKS && stalledTicks < STALL_LIMIT_TICKS;
    }

    private double pickRange() {
        return ship.itemPickupRange();
    }

    /**
     * Checks both the entity's water flag and the fluid at its block position.
     */
    private boolean targetOccupiesWater() {
        return target.isInWater()
            || ship.level().getFluidState(target.blockPosition()).is(FluidTags.WATER);
    }

    /**
     * Compares only X and Z, so the item drifting vertically never triggers a replan. With no
     * route destination the result is false.
     */
    private boolean surfaceRouteDestinationIsStale() {
        return ship.surfaceRouteDestination()
            .map(destination -> {
                double dx = target.getX() - destination.x;
                double dz = target.getZ() - destination.z;
                return dx * dx + dz * dz >= ROUTE_REPLAN_DISTANCE_SQUARED;
            })
            .orElse(false);
    }

    private ItemEntity nearestCollectableItem() {
        // Nearest free item within pickup range that is neither blocked nor
        // given up, fits in the cargo and, with a commanded post, lies near it.
        double range = pickRange();
        // The box extends by the pick range horizontally but only by half of it plus one block
        // vertically; a range of 8 reaches 8 blocks sideways and 5 up or down.
        AABB area = ship.getBoundingBox().inflate(range, range * 0.5D + 1.0D, range);
        List<ItemEntity> items = ship.level().getEntitiesOfClass(
            ItemEntity.class,
            area,
            item -> item.isAlive() && !item.hasPickUpDelay());
        // Sorting by squared distance makes the first candidate that survives the filters the
        // nearest one.
        items.sort(Comparator.comparingDouble(ship::distanceToSqr));

        // Looking entities up by UUID needs a ServerLevel; canUse has already returned before this
        // point on the client.
        if (ship.level() instanceof ServerLevel serverLevel) {
            // Forget items that no longer exist and expired give-ups, so the
            // records stay bounded.
            blockedTargets.keySet().removeIf(
                itemId -> serverLevel.getEntity(itemId) == null);
            long now = serverLevel.getGameTime();
            // A give-up expires once the current game time reaches its stored tick.
            givenUp.entrySet().removeIf(
                entry -> entry.getValue() <= now
                    || serverLevel.getEntity(entry.getKey()) == null);
        }

        // Candidates must lie within pick range of the post, the same rule canContinueToUse
        // applies through targetNearPost.
        Vec3 post = ship.commandedPosition().map(Vec3::atBottomCenterOf).orElse(null);
        // The cargo simulation runs only for items that passed the map and post checks, and
        // findFirst stops at the nearest survivor.
        return items.stream()
                .filter(item -> !isBlocked(item) && !givenUp.containsKey(item.getUUID()))
                .filter(item -> post == null || nearPost(item, post, range))
                .filter(this::hasCargoSpaceFor).findFirst().orElse(null);
    }

    /**
     * An item stays blocked only while both it and the owner are within one block of their
     * recorded positions. A missing owner, or either one moving, removes the record, so this check
     * can itself unblock an item.
     */
    private boolean isBlocked(ItemEntity item) {
        BlockedTarget blocked = blockedTargets.get(item.getUUID());
        if (blocked == null) {
            return false;
        }

        Player owner = ship.getOwnerPlayer();
        if (owner == null
            || item.position().distanceToSqr(blocked.itemPosition())
                >= BLOCKED_TARGET_RESET_DISTANCE_SQUARED
            || owner.position().distanceToSqr(blocked.ownerPosition())
                >= BLOCKED_TARGET_RESET_DISTANCE_SQUARED) {
            blockedTargets.remove(item.getUUID());
            return false;
        }

        return true;
    }

    private record BlockedTarget(Vec3 itemPosition, Vec3 ownerPosition) {
    }

    private boolean hasCargoSpaceFor(ItemEntity item) {
        // Simulated insertion: room for at least one item counts as space.
        ItemStack simulated = ItemHandlerHelper.insertItemStacked(
            ship.cargo(),
            item.getItem().copy(),
            true);
        // Any leftover count below the original counts as space; for example, 63 left of 64
        // passes.
        return simulated.getCount() < item.getItem().getCount();
    }
}
