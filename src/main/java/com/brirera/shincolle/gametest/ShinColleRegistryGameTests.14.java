package com.brirera.shincolle.gametest;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.movement.route.MinecraftSurfaceEdgeEvaluator;
import com.brirera.shincolle.entity.movement.route.MinecraftSurfaceRoutePlanner;
import com.brirera.shincolle.entity.movement.route.SurfaceCellNode;
import com.brirera.shincolle.entity.movement.route.SurfaceEdgeEvaluation;
import com.brirera.shincolle.entity.movement.route.SurfaceRoute;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.init.ModEntities;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used as written ("minecraft:empty") instead of being prefixed with the class
 * name.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {
	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 300,
			batch = "raised_slab_shore", skyAccess = true)
	public static void inazumaCrossesRaisedLowerSlabFromWaterToLand(final GameTestHelper helper) {
		prepareCappedMovementFixture(helper, -2, 10, -2, 4, 8);
		for (int x = 0; x <= 8; x++) {
			for (int z = 0; z <= 2; z++) {
				helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
				// Layout: stone floor, water at x 0..1 on y1 and stone elsewhere, with a lower
				// slab on top of the stone at x=2. The slab is the raised step between the water
				// and the land.
				helper.setBlock(new BlockPos(x, 1, z), x <= 1 ? Blocks.WATER : Blocks.STONE);
				helper.setBlock(new BlockPos(x, 2, z), x == 2 ? Blocks.STONE_SLAB : Blocks.AIR);
				helper.setBlock(new BlockPos(x, 3, z), Blocks.AIR);
			}
		}
		final InazumaEntity inazuma = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
		if (inazuma == null) {
			throw new AssertionError("Failed to create shincolle:inazuma");
		}
		// Follow range is zeroed here, and combat and collection ticks are still counted, so a
		// failure message shows whether either one pulled the ship off course.
		inazuma.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(0.0D);
		inazuma.setGrudge(10_000);
		inazuma.setBehaviorSettings(inazuma.behaviorSettings()
				.with(ShipBehaviorSettings.Setting.FOLLOW_MIN, 1)
				.with(ShipBehaviorSettings.Setting.FOLLOW_MAX, 4));
		final BlockPos waterCell = helper.absolutePos(new BlockPos(0, 1, 1));
		// The +0.2 offset places the ship inside the water cell at x=0.
		inazuma.setPos(waterCell.getX() + 0.5D, waterCell.getY() + 0.2D, waterCell.getZ() + 0.5D);
		helper.getLevel().addFreshEntity(inazuma);

		final ServerPlayer owner = addFakePlayer(helper);
		final BlockPos ownerCell = helper.absolutePos(new BlockPos(7, 2, 1));
		owner.setPos(ownerCell.getX() + 0.5D, ownerCell.getY(), ownerCell.getZ() + 0.5D);
		inazuma.setOwnerUUID(owner.getUUID());
		// One-element arrays let the tick lambdas update state, because lambdas can capture only
		// effectively final locals.
		final boolean[] usedSurfaceRoute = {false};
		final int[] collectionTicks = {0};
		final int[] combatTicks = {0};
		// Holds a squared distance; the failure message takes the square root.
		final double[] minimumDistance = {inazuma.distanceToSqr(owner)};
		helper.onEachTick(() -> {
			traceMovementTick("raised_slab_shore", helper, inazuma, owner);
			// The |= latches true, so one tick with an active route is enough.
			usedSurfaceRoute[0] |= inazuma.hasActiveSurfaceRoute();
			if (inazuma.isCollectingNearbyItem()) {
				collectionTicks[0]++;
			}
			if (inazuma.getTarget() != null) {
				combatTicks[0]++;
			}
			minimumDistance[0] = Math.min(minimumDistance[0], inazuma.distanceToSqr(owner));
		});
		helper.succeedWhen(() -> {
			helper.assertTrue(usedSurfaceRoute[0],
					"Raised-slab shore follow never activated a surface route");
			// A squared distance of 4 or less means within 2 blocks of the owner.
			helper.assertTrue(!inazuma.isInWater() && inazuma.distanceToSqr(owner) <= 4.0D,
					"Inazuma did not cross the raised lower slab and finish on land: position="
					+ helper.relativeVec(inazuma.position())
					+ ", owner=" + helper.relativeVec(owner.position())
					+ ", collecting=" + inazuma.isCollectingNearbyItem()
					+ ", collectionTicks=" + collectionTicks[0]
					+ ", combatTicks=" + combatTicks[0]
					+ ", minimumDistance=" + Math.sqrt(minimumDistance[0])
					+ ", navigationDone=" + inazuma.getNavigation().isDone()
					+ ", route=" + inazuma.currentSurfaceRouteTarget());
			// succeedWhen retries until its assertions pass, so the entities are discarded only on
			// success.
			inazuma.discard();
			owner.discard();
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 240,
			batch = "slab_to_water", skyAccess = true)
	public static void inazumaFollowsOwnerFromLowerSlabIntoOneBlockWater(final GameTestHelper helper) {
		prepareCappedMovementFixture(helper, -2, 8, -2, 4, 8);
		for (int x = 0; x <= 6; x++) {
			for (int z = 0; z <= 2; z++) {
				helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
				helper.setBlock(new BlockPos(x, 1, z), x <= 1 ? Blocks.WATER : Blocks.STONE_SLAB);
				for (int y = 2; y <= 8; y++) {
					helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
				}
			}
		}
		final InazumaEntity inazuma = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
		if (inazuma == null) {
			throw new AssertionError("Failed to create shincolle:inazuma");
		}
		inazuma.setGrudge(10_000);
		inazuma.setBehaviorSettings(inazuma.behaviorSettings()
				.with(ShipBehaviorSettings.Setting.FOLLOW_MIN, 1)
				.with(ShipBehaviorSettings.Setting.FOLLOW_MAX, 4));
		final BlockPos shipCell = helper.absolutePos(new BlockPos(5, 2, 1));
		// Lower slabs are half a block high, so y-0.5 (1.5 relative) puts the ship on the top face
		// of the slab at y1.
		inazuma.setPos(shipCell.getX() + 0.5D, shipCell.getY() - 0.5D, shipCell.getZ() + 0.5D);
		helper.getLevel().addFreshEntity(inazuma);

		final ServerPlayer owner = addFakePlayer(helper);
		// Without gravity the owner stays at +0.2 inside the water cell and does not sink or
		// drift.
		owner.setNoGravity(true);
		final BlockPos waterCell = helper.absolutePos(new BlockPos(0, 1, 1));
		owner.setPos(waterCell.getX() + 0.5D, waterCell.getY() + 0.2D, waterCell.getZ() + 0.5D);
		inazuma.setOwnerUUID(owner.getUUID());
		helper.succeedWhen(() -> {
			helper.assertTrue(inazuma.isInWater(),
					"Inazuma did not move from the lower slab into one-block water: "
					+ helper.relativeVec(inazuma.position()));
			discardOwnerMovementFixture(inazuma, owner);
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 300,
			batch = "raised_slab_to_water", skyAccess = true)
	public static void inazumaCrossesRaisedLowerSlabFromLandToWaterWithoutTurningAway(final GameTestHelper helper) {
		prepareCappedMovementFixture(helper, -2, 10, -2, 4, 8);
		for (int x = 0; x <= 8; x++) {
			for (int z = 0; z <= 2; z++) {
				helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
				helper.setBlock(new BlockPos(x, 1, z), x <= 1 ? Blocks.WATER : Blocks.STONE);
				helper.setBlock(new BlockPos(x, 2, z), x == 2 ? Blocks.STONE_SLAB : Blocks.AIR);
				helper.setBlock(new BlockPos(x, 3, z), Blocks.AIR);
			}
		}
		final InazumaEntity inazuma = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
		if (inazuma == null) {
			throw new AssertionError("Failed to create shincolle:inazuma");
		}
		configureOwnerMovementFixture(inazuma);
		final BlockPos shipCell = helper.absolutePos(new BlockPos(7, 2, 1));
		// Start slightly off-center on the land cell.
		inazuma.setPos(shipCell.getX() + 0.5D, shipCell.getY(), shipCell.getZ() + 0.7D);
		helper.getLevel().addFreshEntity(inazuma);
		// Paired with cleanupRaisedSlabToWater, which finishes this batch's tracked entities.
		MovementFixtureCleanup.track(helper.getLevel(), "raised_slab_to_water", inazuma);

		final ServerPlayer owner = addFakePlayer(helper);
		MovementFixtureCleanup.track(helper.getLevel(), "raised_slab_to_water", owner);
		owner.setNoGravity(true);
		final BlockPos waterCell = helper.absolutePos(new BlockPos(0, 1, 1));
		owner.setPos(waterCell.getX() + 0.5D, waterCell.getY() + 0.2D, waterCell.getZ() + 0.5D);
		inazuma.setOwnerUUID(owner.getUUID());
		final BlockPos grassSurface = helper.absolutePos(new BlockPos(3, 2, 1));
		final BlockPos slabSurface = helper.absolutePos(new BlockPos(2, 3, 1));
		final BlockPos adjacentWater = helper.absolutePos(new BlockPos(1, 1, 1));
		// Checks the two steps the route must take, land up onto the slab and slab down into
		// water, before any movement happens.
		final Optional<SurfaceEdgeEvaluation> grassToSlab = MinecraftSurfaceEdgeEvaluator.evaluateWithCollision(
				helper.getLevel(), grassSurface, slabSurface, 0.35D, 4.0D,
				inazuma.getBbWidth(), inazuma.getBbHeight(), inazuma.maxUpStep(), 8.0D / 9.0D);
		final Optional<SurfaceEdgeEvaluation> slabToWater = MinecraftSurfaceEdgeEvaluator.evaluateWithCollision(
				helper.getLevel(), slabSurface, adjacentWater, 0.35D, 4.0D,
				inazuma.getBbWidth(), inazuma.getBbHeight(), inazuma.maxUpStep(), 8.0D / 9.0D);
		helper.assertTrue(grassToSlab.isPresent(), "Raised-slab grass-to-slab edge was blocked");
		helper.assertTrue(slabToWater.isPresent(), "Raised-slab slab-to-water edge was blocked");
		// Uses the same parameters as the two edge checks above.
		final Optional<SurfaceRoute<SurfaceCellNode>> plannedRoute = MinecraftSurfaceRoutePlanner.findRoute(
				helper.getLevel(), inazuma.position(), owner.position(), 0.35D, 4.0D,
				inazuma.getBbWidth(), inazuma.getBbHeight(), inazuma.maxUpStep(), 8.0D / 9.0D, 2, 2);
		helper.assertTrue(plannedRoute.isPresent(), "Raised-slab land-to-water surface route was not generated");
		final double startX = inazuma.getX();
		// Yaw 90 faces -X, toward the owner at x=0. Turning 150 degrees away gives -60, which
		// points mostly along +X, away from the owner. The maximumX check then catches a ship that
		// walks forward before turning.
		inazuma.setYRot(90.0F - 150.0F);
		inazuma.yBodyRot = 90.0F - 150.0F;
		final boolean[] usedSurfaceRoute = {false};
		final double[] maximumX = {startX};
		final int[] observedLeg = {-1};
		final double[] minimumLegDistance = {Double.POSITIVE_INFINITY};
		final int[] overshootEvents = {0};
		final int[] overshootLeg = {-1};
		final double[] maximumOvershoot = {0.0D};
		final int[] consecutiveTargetBehindTicks = {0};
		final int[] maximumTargetBehindTicks = {0};
		final boolean[] enteredWater = {false};
		// The sentinels make the entry checks fail unless the snapshot below was taken.
		final int[] overshootEventsAtEntry = {Integer.MAX_VALUE};
		final double[] maximumOvershootAtEntry = {Double.POSITIVE_INFINITY};
		final int[] maximumTargetBehindTicksAtEntry = {Integer.MAX_VALUE};
		helper.onEachTick(() -> {
			// Only the approach before the ship first enters water is measured.
			if (enteredWater[0]) {
				return;
			}
			usedSurfaceRoute[0] |= inazuma.hasActiveSurfaceRoute();
			maximumX[0] = Math.max(maximumX[0], inazuma.getX());
			inazuma.currentSurfaceRouteTarget().ifPresent(target -> {
				final int leg = inazuma.currentSurfaceRouteLegIndex();
				final double dx = target.x() - inazuma.getX();
				final double dz = target.z() - inazuma.getZ();
				final double distance = Math.sqrt(dx * dx + dz * dz);
				// Converts to Minecraft yaw. Example: a target straight along -X gives atan2(0,-1)
				// = 180 degrees, and 180 - 90 = 90.
				final float targetYaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
				// Wrapped into [-180, 180), so a magnitude over 90 means the target is behind the
				// ship.
				final float yawError = Mth.wrapDegrees(targetYaw - inazuma.getYRot());
				// A new leg has a new target, so the closest distance and the behind streak start
				// over.
				if (leg != observedLeg[0]) {
					observedLeg[0] = leg;
					minimumLegDistance[0] = distance;
					consecutiveTargetBehindTicks[0] = 0;
				} else {
					// An overshoot is the distance growing more than 0.05 past the closest point
					// reached on this leg. The margin ignores small jitter.
					if (distance > minimumLegDistance[0] + 0.05D) {
						overshootEvents[0]++;
						overshootLeg[0] = leg;
						maximumOvershoot[0] = Math.max(maximumOvershoot[0], distance - minimumLegDistance[0]);
					}
					minimumLegDistance[0] = Math.min(minimumLegDistance[0], distance);
				}
				if (Math.abs(yawError) > 90.0F) {
					consecutiveTargetBehindTicks[0]++;
					maximumTargetBehindTicks[0] = Math.max(maximumTargetBehindTicks[0],
							consecutiveTargetBehindTicks[0]);
				} else {
					consecutiveTargetBehindTicks[0] = 0;
				}
			});
			// This runs after the route sample, so the tick on which the ship enters water is
			// still measured before the values are frozen.
			if (inazuma.isInWater()) {
				enteredWater[0] = true;
				overshootEventsAtEntry[0] = overshootEvents[0];
				maximumOvershootAtEntry[0] = maximumOvershoot[0];
				maximumTargetBehindTicksAtEntry[0] = maximumTargetBehindTicks[0];
			}
		});
		helper.succeedWhen(() -> {
			helper.assertTrue(usedSurfaceRoute[0],
					"Raised-slab land-to-water follow never activated a surface route");
			helper.assertTrue(enteredWater[0],
					"Inazuma did not cross the raised lower slab into water: position="
					+ helper.relativeVec(inazuma.position())
					+ ", activeRoute=" + inazuma.hasActiveSurfaceRoute()
					+ ", leg=" + inazuma.currentSurfaceRouteLegIndex()
					+ ", target=" + inazuma.currentSurfaceRouteTarget()
					+ ", velocity=" + inazuma.getDeltaMovement());
			// The ship starts at relative x 7.5 facing +X, so any drift past 7.65 counts as moving
			// away.
			helper.assertTrue(maximumX[0] <= startX + 0.15D,
					"Inazuma moved away from the owner before entering water: maximumX="
					+ maximumX[0] + ", startX=" + startX);
			helper.assertTrue(overshootEventsAtEntry[0] <= 6 && maximumOvershootAtEntry[0] <= 0.20D,
					"Inazuma overshot a surface-route leg before entering water: events="
					+ overshootEventsAtEntry[0] + ", leg=" + overshootLeg[0]
					+ ", maximumOvershoot=" + maximumOvershootAtEntry[0]);
			// Tolerate up to three consecutive ticks with the route target behind the ship,
			// but reject sustained backwards steering.
			helper.assertTrue(maximumTargetBehindTicksAtEntry[0] <= 3,
					"Surface-route target remained behind Inazuma while steering: events="
					+ maximumTargetBehindTicksAtEntry[0]);
		});
	}

	@AfterBatch(batch = "raised_slab_to_water")
	public static void cleanupRaisedSlabToWater(final ServerLevel level) {
		MovementFixtureCleanup.finishBatch(level, "raised_slab_to_water");
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 240,
			batch = "water_detour", skyAccess = true)
	public static void inazumaDetoursAroundSurfaceHeightBarrierInWater(final GameTestHelper helper) {
		prepareCappedMovementFixture(helper, -2, 6, -2, 6, 8);
		for (int x = 0; x <= 4; x++) {
			for (int z = 0; z <= 4; z++) {
				helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
				helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
				helper.setBlock(new BlockPos(x, 2, z), Blocks.WATER);
			}
		}
		// A two-block stone wall across the middle of the pool; the ship has to go around it.
		for (int z = 1; z <= 3; z++) {
			helper.setBlock(new BlockPos(2, 1, z), Blocks.STONE);
			helper.setBlock(new BlockPos(2, 2, z), Blocks.STONE);
		}
		final InazumaEntity inazuma = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
		if (inazuma == null) {
			throw new AssertionError("Failed to create shincolle:inazuma");
		}
		configureOwnerMovementFixture(inazuma);
		// Ship and owner are both at z=2.5, and the wall blocks z 1..3 at x=2. A straight line is
		// blocked, so the way round is through z=0 or z=4. Height 1.65 is inside the lower water
		// layer.
		inazuma.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(0.25D, 1.65D, 2.5D)));
		helper.getLevel().addFreshEntity(inazuma);
		final ServerPlayer owner = addFakePlayer(helper);
		owner.setNoGravity(true);
		owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.75D, 1.65D, 2.5D)));
		inazuma.setOwnerUUID(owner.getUUID());
		final double initialDistanceSquared = inazuma.distanceToSqr(owner);
		final boolean[] usedSurfaceRoute = {false};
		helper.onEachTick(() -> usedSurfaceRoute[0] |= inazuma.hasActiveSurfaceRoute());
		helper.succeedWhen(() -> {
			// The initial distance is 4.5 blocks (20.25 squared). Passing needs less than 16.25
			// squared, about 4.03 blocks, together with a route seen at some point.
			helper.assertTrue(inazuma.distanceToSqr(owner) < initialDistanceSquared - 4.0D
					&& usedSurfaceRoute[0],
					"Inazuma did not use a surface route around the water barrier: position="
					+ inazuma.position());
			discardOwnerMovementFixture(inazuma, owner);
			helper.succeed();
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 220,
			batch = "moving_owner_surface_route", skyAccess = true)
	public static void inazumaReplansSurfaceRouteWhenOwnerMoves(final GameTestHelper helper) {
		prepareCappedMovementFixture(helper, -2, 8, -2, 7, 8);
		for (int x = 0; x <= 6; x++) {
			for (int z = 0; z <= 5; z++) {
				helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
				helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
			}
		}
		final InazumaEntity inazuma = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
		if (inazuma == null) {
			throw new AssertionError("Failed to create shincolle:inazuma");
		}
		configureOwnerMovementFixture(inazuma);
		inazuma.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(0.5D, 1.65D, 1.5D)));
		helper.getLevel().addFreshEntity(inazuma);
		final ServerPlayer owner = addFakePlayer(helper);
		owner.setNoGravity(true);
		owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(5.5D, 1.65D, 1.5D)));
		inazuma.setOwnerUUID(owner.getUUID());
		// NaN marks that no route destination has been seen yet; it is checked at the end.
		final double[] originalDestinationZ = {Double.NaN};
		final int[] ticksWithInitialRoute = {0};
		final boolean[] ownerMoved = {false};
		final boolean[] replanned = {false};
		helper.onEachTick(() -> {
			if (!ownerMoved[0]) {
				inazuma.surfaceRouteDestination().ifPresent(destination -> {
					// Overwritten every tick until the owner moves, so this keeps the last
					// destination seen before the move.
					originalDestinationZ[0] = destination.z;
					ticksWithInitialRoute[0]++;
					// Move the owner once the initial route has been observed for five ticks.
					if (ticksWithInitialRoute[0] >= 5) {
						// The owner moves 3 blocks along +z, from z=1.5 to 4.5. A replanned
						// destination must then lie more than 2 blocks past the original z.
						owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(0.5D, 1.65D, 4.5D)));
						ownerMoved[0] = true;
					}
				});
				// Returns here so the replan check never runs on the tick the owner is moved.
				return;
			}
			// The value is assigned rather than OR'd, so it reflects the latest destination and
			// can fall back to false.
			inazuma.surfaceRouteDestination().ifPresent(destination -> replanned[0] =
					destination.z > originalDestinationZ[0] + 2.0D);
		});
		helper.succeedWhen(() -> {
			helper.assertTrue(ownerMoved[0] && !Double.isNaN(originalDestinationZ[0]),
					"Owner was not moved after the initial route was observed");
			helper.assertTrue(replanned[0],
					"Surface route was not observed replanning toward the owner's current position: ship="
					+ helper.relativeVec(inazuma.position()) + ", owner="
					+ helper.relativeVec(owner.position()) + ", destination="
					+ inazuma.surfaceRouteDestination() + ", initialDestinationZ="
					+ originalDestinationZ[0]);
			inazuma.discard();
			owner.discard();
		});
	}

}
