/*
 * Picks a random surface cell within 10 blocks horizontally and moves the ship there, using a
 * surface route where water is involved and land navigation otherwise. canUse passes a
 * one-in-interval roll, or skips it after trigger, and stores the chosen target that start then
 * consumes. The goal runs while the ship has no passengers and either a surface route is active or
 * navigation is unfinished. stop drops the target and halts both movement systems.
 */
package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.movement.route.MinecraftSurfaceResolver;
import com.brirera.shincolle.entity.movement.route.MinecraftSurfaceRoutePlanner;
import com.brirera.shincolle.entity.movement.route.MovementSurface;
import com.brirera.shincolle.entity.movement.route.SurfaceKind;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Lets a ship without passengers wander to a random surface cell within a few
 * blocks. A ship that starts in water only picks water-surface cells that a
 * surface route can reach.
 */
public class ShipRandomStrollGoal extends Goal {
	/**
	 * With the default, each check has a 1 in 120 chance to start a stroll.
	 */
	private static final int DEFAULT_INTERVAL = 120;
	private static final int HORIZONTAL_RANGE = 10;

	protected final ShipEntity ship;

	private final double speed;
	private final int interval;
	private Vec3 target;
	private boolean forced;

	public ShipRandomStrollGoal(ShipEntity ship, double speed) {
		this(ship, speed, DEFAULT_INTERVAL);
	}

	/**
	 * Interval must be positive, since nextInt rejects a bound of zero or less.
	 */
	ShipRandomStrollGoal(ShipEntity ship, double speed, int interval) {
		this.ship = ship;
		this.speed = speed;
		this.interval = interval;
		this.setFlags(EnumSet.of(Flag.MOVE));
	}

	@Override
	public boolean canUse() {
		// forced is only cleared once the passenger check passes, so a trigger made while carrying
		// passengers waits until they leave.
		if (this.ship.isVehicle() || (!this.forced && this.ship.getRandom().nextInt(this.interval) != 0)) {
			return false;
		}
		this.forced = false;
		this.target = this.chooseTarget();
		return this.target != null;
	}

	@Override
	public boolean canContinueToUse() {
		return !this.ship.isVehicle()
				&& (this.ship.hasActiveSurfaceRoute() || !this.ship.getNavigation().isDone());
	}

	@Override
	public void start() {
		if (this.target == null) {
			return;
		}
		BlockPos origin = this.ship.blockPosition();
		BlockPos destination = BlockPos.containing(this.target);
		// Water counts if the ship is in water or either the origin or destination block holds any
		// fluid.
		boolean waterInvolved = this.ship.isInWater()
				|| !this.ship.level().getFluidState(origin).isEmpty()
				|| !this.ship.level().getFluidState(destination).isEmpty();
		/* Use a surface route when water is involved, otherwise land navigation. */
		if (!waterInvolved || !this.ship.tryStartSurfaceRoute(
				this.target, this.speed, 2)) {
			// Reached on dry land, or when the surface route could not start; navigation then
			// tries the same point.
			this.ship.getNavigation().moveTo(this.target.x, this.target.y, this.target.z, this.speed);
		}
	}

	@Override
	public void stop() {
		this.target = null;
		if (this.ship.hasActiveSurfaceRoute()) {
			this.ship.stopSurfaceRoute();
		}
		// Navigation is stopped unconditionally because start may have used either system.
		this.ship.getNavigation().stop();
	}

	/** Makes the next check pick a target without the random roll. */
	public final void trigger() {
		this.forced = true;
	}

	private Vec3 chooseTarget() {
		BlockPos origin = this.ship.blockPosition();
		boolean startsInWater = !this.ship.level().getFluidState(origin).isEmpty();
		/* Scan the square around the ship, starting at a random cell. */
		int diameter = HORIZONTAL_RANGE * 2 + 1;
		// Range 10 gives a 21 by 21 square of 441 cells; every cell is tried at most once,
		// wrapping around from a random start.
		int positions = diameter * diameter;
		int first = this.ship.getRandom().nextInt(positions);
		for (int tries = 0; tries < positions; tries++) {
			// Example: first 435 and tries 10 give index 445 % 441 = 4, so x = 4 % 21 - 10 = -6
			// and z = 4 / 21 - 10 = -10.
			int index = (first + tries) % positions;
			int x = index % diameter - HORIZONTAL_RANGE;
			int z = index / diameter - HORIZONTAL_RANGE;
			// The ship's own column is never a destination.
			if (x == 0 && z == 0) {
				continue;
			}
			Optional<BlockPos> cell = MinecraftSurfaceRoutePlanner.findSurfaceCell(
					this.ship.level(), origin.offset(x, 0, z), this.ship.getY(),
					0.35, 4.0,
					this.ship.getBbHeight());
			// The found cell can fall back onto the origin column; such results are skipped too.
			if (cell.isEmpty() || (cell.get().getX() == origin.getX() && cell.get().getZ() == origin.getZ())) {
				continue;
			}
			Optional<MovementSurface> surface = MinecraftSurfaceResolver.resolve(
					this.ship.level(), cell.get(), 0.35,
					4.0);
			// A ship starting in water ignores every surface kind other than water surface.
			if (surface.isEmpty() || (startsInWater && surface.get().kind() != SurfaceKind.WATER_SURFACE)) {
				continue;
			}
			// The candidate is the cell centre at the surface's entity base height.
			Vec3 candidate = new Vec3(cell.get().getX() + 0.5, surface.get().entityBaseY(), cell.get().getZ() + 0.5);
			// For a water start the cell is rejected when no route is found or the route has no
			// transitions.
			if (startsInWater && MinecraftSurfaceRoutePlanner.findRoute(
					this.ship.level(), this.ship.position(), candidate,
					0.35, 4.0,
					this.ship.getBbWidth(), this.ship.getBbHeight(), this.ship.maxUpStep(),
					0.8888888888888888,
					2, 2)
					.filter(route -> !route.transitions().isEmpty()).isEmpty()) {
				continue;
			}
			// The first suitable cell in scan order wins, so the choice is random only through the
			// start index.
			return candidate;
		}
		/* No suitable cell within range. */
		return null;
	}
}
