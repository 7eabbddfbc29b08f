package com.brirera.shincolle.entity.goal;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.ShipEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Counts movement progress and teleports a stuck ship when the configured
 * teleport cooldown is exceeded.
 */
public final class ShipFollowTeleport {
	/**
	 * The active counter resets when the ship moves; the distant counter resets when the ship
	 * comes close. reset(), an attempted teleport or unavailable teleporting clears both.
	 */
	private int distantTicks;
	private int activeTicks;

	public void reset() {
		this.distantTicks = 0;
		this.activeTicks = 0;
	}

	/**
	 * Updates progress counters and teleports when the target remains too far
	 * away or the ship remains (nearly) motionless for too long.
	 */
	public boolean tick(ShipEntity mover, Vec3 target, boolean blockedDirectControlCounts) {
		if (!(mover.level() instanceof ServerLevel) || !ShipRuntimeConfig.canTeleport()) {
			this.reset();
			return false;
		}

		Vec3 velocity = mover.getDeltaMovement();
		// When blockedDirectControlCounts is false, every tick counts. Otherwise only ticks where
		// both horizontal speeds are under about 0.0173 blocks per tick count (0.0173² ≈ 0.0003).
		if (!blockedDirectControlCounts
				|| velocity.x * velocity.x < 0.0003
				&& velocity.z * velocity.z < 0.0003) {
			this.activeTicks++;
		} else {
			this.activeTicks = 0;
		}

		double distance = mover.distanceToSqr(target);
		if (distance > ShipRuntimeConfig.teleportDistanceSquared()) {
			this.distantTicks++;
		} else {
			this.distantTicks = 0;
		}

		// Teleports once either counter exceeds the cooldown. The counters are cleared before the
		// attempt, so a failed attempt waits a full cooldown again.
		if (this.activeTicks <= ShipRuntimeConfig.teleportCooldown()
				&& this.distantTicks <= ShipRuntimeConfig.teleportCooldown()) {
			return false;
		}

		this.reset();
		return ShipFollowTeleport.tryTeleport(mover, target, 0.75);
	}

	/**
	 * Teleports the ship above the target if the destination box is loaded,
	 * inside the world and free of block collisions.
	 */
	public static boolean tryTeleport(ShipEntity mover, Vec3 target, double verticalOffset) {
		if (!(mover.level() instanceof ServerLevel level) || !ShipRuntimeConfig.canTeleport()) {
			return false;
		}

		double distance = mover.distanceToSqr(target);

		/*
		 * A ship carrying a player never teleports; a ship riding another
		 * entity only dismounts and teleports when the target is more than
		 * 32 blocks away.
		 */
		if (mover.getPassengers().stream().anyMatch(Player.class::isInstance)) {
			return false;
		}
		boolean hasPassenger = mover.isPassenger();
		// 32² = 1024.
		if (hasPassenger && distance <= 32.0 * 32.0) {
			return false;
		}

		Vec3 next = target.add(0.0, verticalOffset, 0.0);
		// Shifts the current box so the ship's position lands on next.
		AABB nextBox = mover.getBoundingBox().move(next.subtract(mover.position()));
		if (nextBox.minY < level.getMinBuildHeight()
				|| nextBox.maxY > level.getMaxBuildHeight()
				|| !level.getWorldBorder().isWithinBounds(nextBox)) {
			return false;
		}

		// Chunk coordinates of every column the box touches. The >> 4 floors toward negative
		// values, so block -1 maps to chunk -1.
		int minX = BlockPos.containing(nextBox.minX, 0.0, 0.0).getX() >> 4;
		int maxX = BlockPos.containing(nextBox.maxX, 0.0, 0.0).getX() >> 4;
		int minZ = BlockPos.containing(0.0, 0.0, nextBox.minZ).getZ() >> 4;
		int maxZ = BlockPos.containing(0.0, 0.0, nextBox.maxZ).getZ() >> 4;
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				if (!level.hasChunk(x, z)) {
					return false;
				}
			}
		}

		if (level.getBlockCollisions(mover, nextBox).iterator().hasNext()) {
			return false;
		}

		// Dismounts only after every check has passed, so a failed attempt leaves the ride intact.
		if (hasPassenger) {
			mover.stopRiding();
		}
		mover.stopSurfaceRoute();
		mover.getNavigation().stop();
		mover.stopHorizontalMovement();
		// Clears motion and fall distance so no momentum or pending fall damage carries over to
		// the new spot.
		mover.setDeltaMovement(Vec3.ZERO);
		mover.fallDistance = 0.0f;
		mover.teleportTo(next.x, next.y, next.z);
		return true;
	}
}
