/*
 * Drives a ship toward its current target and strikes it once within reach, as a goal that claims
 * movement and look control. canUse and canContinueToUse apply the same gate: attack AI enabled,
 * no player riding, not told to wait, crane idle, combat allowed, not travelling to a post, and a
 * live, non-friendly target. Under a position command, only targets already in reach qualify. Each
 * tick counts down the shared retry and attack timers, then attacks when in reach; otherwise it
 * keeps or replans a surface route where water is involved, or falls back to land navigation or
 * direct move control. stop clears the target and timers and halts routes and horizontal movement.
 */
package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.entity.PlayableShipEntity;

import java.util.EnumSet;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Keeps a player-controlled ship close enough for melee attacks.
 * The movement path remains selected by the ship's surface/navigation state.
 */
public final class ShipMeleeAttackGoal extends Goal {
	/**
	 * Minimum ticks between surface route starts, shared by the stale-destination replan and the
	 * water entry attempt, so together they start at most one route per 10 ticks.
	 */
	private static final int ROUTE_REPLAN_INTERVAL_TICKS = 10;
	/**
	 * A route is replanned once the target has drifted at least one block horizontally from the
	 * route's destination, compared squared.
	 */
	private static final double ROUTE_REPLAN_DISTANCE_SQUARED = 1.0 * 1.0;

	private final PlayableShipEntity ship;

	private final double speed;
	private LivingEntity target;

	private int routeRetryTicks;
	private int attackCooldownTicks;

	public ShipMeleeAttackGoal(PlayableShipEntity ship, double speed, boolean followEvenIfNotSeen) {
		this.ship = ship;
		this.speed = speed;
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		LivingEntity currentTarget = ship.getTarget();
		if (!ship.aiAttackEnabled(0)
				|| ship.riddenByPlayer()
				|| ship.isOrderedToWait()
				|| ship.craneState() > 0
				|| !ship.commandAllowsCombat()
				|| ship.travellingToPost()
				|| currentTarget == null
				|| !currentTarget.isAlive()
				|| ship.isFriendlyTarget(currentTarget)) {
			return false;
		}
		if (!this.withinReachOfPost(currentTarget)) {
			return false;
		}
		this.target = currentTarget;
		return true;
	}

	/**
	 * While holding a commanded position, only targets already within melee
	 * reach are fought.
	 */
	private boolean withinReachOfPost(LivingEntity candidate) {
		if (!this.ship.hasPositionCommand()) {
			return true;
		}
		// Example: ship width 0.6 and target width 0.6 give 0.6 * 2 + 0.6 = 1.8 blocks, compared
		// as 3.24 against the squared distance so no square root is taken.
		double reach = this.ship.getBbWidth() * 2.0 + candidate.getBbWidth();
		return this.ship.distanceToSqr(candidate) <= reach * reach;
	}

	@Override
	public boolean canContinueToUse() {
		// The target field is only set in canUse, so the goal also ends as soon as the ship's
		// target switches to another entity.
		return this.ship.aiAttackEnabled(0)
				&& !this.ship.riddenByPlayer()
				&& !this.ship.isOrderedToWait()
				&& this.ship.craneState() == 0
				&& this.ship.commandAllowsCombat()
				&& !this.ship.travellingToPost()
				&& this.target != null
				&& this.target == this.ship.getTarget()
				&& this.target.isAlive()
				&& !this.ship.isFriendlyTarget(this.target)
				&& this.withinReachOfPost(this.target);
	}

	@Override
	public void stop() {
		this.target = null;
		this.routeRetryTicks = 0;
		this.attackCooldownTicks = 0;
		if (this.ship.hasActiveSurfaceRoute()) {
			this.ship.stopSurfaceRoute();
		}
		this.ship.stopHorizontalMovement();
	}

	@Override
	public void tick() {
		this.ship.getLookControl().setLookAt(this.target, 10.0f, this.ship.getMaxHeadXRot());

		if (this.routeRetryTicks > 0) {
			this.routeRetryTicks--;
		}
		if (this.attackCooldownTicks > 0) {
			this.attackCooldownTicks--;
		}

		// Uses the same formula as withinReachOfPost, so a ship holding a position can attack any
		// target the post check lets it fight.
		double attackReach = this.ship.getBbWidth() * 2.0 + this.target.getBbWidth();
		if (this.ship.distanceToSqr(this.target) <= attackReach * attackReach) {
			// A swing needs an expired cooldown and line of sight; the cooldown and morale cost
			// apply even when doHurtTarget reports no hit.
			if (this.attackCooldownTicks == 0 && this.ship.getSensing().hasLineOfSight(this.target)) {
				this.attackCooldownTicks = this.ship.meleeAttackCooldownTicks();
				this.ship.swing(InteractionHand.MAIN_HAND);
				this.ship.spendMorale(2);
				if (this.ship.doHurtTarget(this.target)) {
					this.ship.startMeleeAttackPose();
				}
			}
			// In reach the ship stops even while cooling down or without sight, holding position
			// instead of pushing into the target.
			this.ship.stopHorizontalMovement();
			return;
		}

		if (this.ship.hasActiveSurfaceRoute()) {
			if (this.surfaceRouteDestinationIsStale() && this.routeRetryTicks == 0) {
				this.routeRetryTicks = ROUTE_REPLAN_INTERVAL_TICKS;
				this.ship.tryStartSurfaceRoute(this.target, this.speed, 2);
			}
			// The surface route is kept while the target is in water or while the ship cannot hand
			// off to land navigation; otherwise it is dropped and the land movement below takes
			// over.
			if (this.targetOccupiesWater() || !this.ship.canHandOffSurfaceRouteToLandNavigation()) {
				return;
			}
			this.ship.stopSurfaceRoute();
		}

		/*
		 * In or toward water, try a surface route first.
		 */
		if ((this.ship.isInWater() || this.targetOccupiesWater()) && this.routeRetryTicks == 0) {
			// The timer is set before the attempt, so a failed start also waits 10 ticks instead
			// of retrying every tick.
			this.routeRetryTicks = ROUTE_REPLAN_INTERVAL_TICKS;
			if (this.ship.tryStartSurfaceRoute(this.target, this.speed, 2)) {
				return;
			}
		}

		// Reached in water when no route started this tick, including while the retry timer is
		// still running.
		if (this.ship.isInWater()) {
			/*
			 * Keep land navigation from competing with surface movement while
			 * in water.
			 */
			this.ship.getNavigation().stop();
			return;
		}

		// When moveTo finds no path, move control heads straight for the target's position.
		if (!this.ship.getNavigation().moveTo(this.target, this.speed)) {
			this.ship.getMoveControl().setWantedPosition(
					this.target.getX(), this.target.getY(), this.target.getZ(), this.speed);
		}
	}

	private boolean targetOccupiesWater() {
		// Also checks the fluid at the target's block, not only the entity's own water flag.
		return this.target.isInWater()
				|| this.ship.level().getFluidState(this.target.blockPosition()).is(FluidTags.WATER);
	}

	private boolean surfaceRouteDestinationIsStale() {
		return this.ship.surfaceRouteDestination().map(destination -> {
			double dx = this.target.getX() - destination.x;
			double dz = this.target.getZ() - destination.z;
			// With no destination the route is never treated as stale.
			return dx * dx + dz * dz >= ROUTE_REPLAN_DISTANCE_SQUARED;
		}).orElse(false);
	}
}
