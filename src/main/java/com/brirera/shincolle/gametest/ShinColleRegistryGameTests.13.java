package com.brirera.shincolle.gametest;

import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.goal.FollowOwnerGoal;
import com.brirera.shincolle.entity.movement.route.MinecraftSurfaceResolver;
import com.brirera.shincolle.entity.movement.route.MinecraftSurfaceRoutePlanner;
import com.brirera.shincolle.entity.movement.route.MovementSurface;
import com.brirera.shincolle.entity.movement.route.SurfaceCellNode;
import com.brirera.shincolle.entity.movement.route.SurfaceRoute;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.init.ModEntities;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * With prefixing off, the template name "empty" is used as given and is not prefixed with the
 * class name.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    private static final Logger MOVEMENT_TRACE = LogUtils.getLogger();

    @AfterBatch(batch = "waiting_buoyancy")
    public static void cleanupWaitingBuoyancy(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "waiting_buoyancy");
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        timeoutTicks = 240,
        batch = "water_to_shore",
        skyAccess = true
    )
    public static void inazumaFollowsOwnerFromWaterOntoShore(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 6, -2, 4, 8);
        // Columns x 0..1 hold water at y=1 and x 2..6 hold stone, so the shore top sits at y 2,
        // level with the top of the water cells.
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 2; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                if (x <= 1) {
                    helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
                } else {
                    helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                }
            }
        }
        // create may return null, and failing here gives a clear message instead of a later
        // NullPointerException.
        InazumaEntity inazuma = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
        if (inazuma == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        configureOwnerMovementFixture(inazuma);
        BlockPos waterCell = helper.absolutePos(new BlockPos(0, 1, 1));
        // The +0.2 offset places the hull low inside the water cell, so the test starts in water.
        inazuma.setPos(waterCell.getX() + 0.5, waterCell.getY() + 0.2, waterCell.getZ() + 0.5);
        helper.getLevel().addFreshEntity(inazuma);
        ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(helper.absoluteVec(new Vec3(5.5, 2.0, 1.5)));
        inazuma.setOwnerUUID(owner.getUUID());
        // Single-element arrays let the tick lambdas update values that must be effectively final.
        double[] maximumY = {inazuma.getY()};
        boolean[] usedSurfaceRoute = {false};
        helper.onEachTick(() -> {
            // succeedWhen sees only the current tick, so the peak height has to be recorded every
            // tick.
            maximumY[0] = Math.max(maximumY[0], inazuma.getY());
            usedSurfaceRoute[0] |= inazuma.hasActiveSurfaceRoute();
        });
        helper.succeedWhen(() -> {
            // Shore blocks start at relative x 2. A threshold of 1.7 passes once the hull centre
            // is within 0.3 of that edge.
            helper.assertTrue(
                helper.relativeVec(inazuma.position()).x > 1.7,
                "Inazuma did not leave the water and reach the shore: relativePosition="
                    + helper.relativeVec(inazuma.position()) + ", owner=" + helper.relativeVec(owner.position())
            );
            // Block level 2 is the top surface of the shore stone. Any peak more than 0.75 above
            // it counts as a jump.
            double shoreY = helper.absolutePos(new BlockPos(2, 2, 0)).getY();
            helper.assertTrue(
                maximumY[0] <= shoreY + 0.75,
                "Inazuma jumped excessively while leaving water: maximumY=" + maximumY[0] + ", shoreY=" + shoreY
            );
            helper.assertTrue(usedSurfaceRoute[0], "Water-to-shore owner follow never activated a surface route");
            // Discarding before succeed keeps these entities out of later tests in the same batch.
            discardOwnerMovementFixture(inazuma, owner);
            helper.succeed();
        });
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "water_headroom_contract",
        skyAccess = true
    )
    public static void waterRouteRejectsLowCeilingAndAcceptsClearedHeadroom(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 4; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
                helper.setBlock(new BlockPos(x, 2, z), Blocks.WATER);
                for (int y = 3; y <= 8; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                }
            }
        }
        Vec3 start = helper.absoluteVec(new Vec3(1.5, 1.2, 2.5));
        Vec3 end = helper.absoluteVec(new Vec3(9.5, 1.2, 2.5));
        // This first proves that the stone ceiling directly on the water limits clearance below
        // 1.5, the same value given as the fourth numeric argument to findRoute. That way the
        // empty route below cannot come from some other cause.
        Optional<MovementSurface> coveredWater = MinecraftSurfaceResolver.resolve(
            helper.getLevel(), helper.absolutePos(new BlockPos(1, 2, 2)), 0.35D, 4.0D
        );
        helper.assertTrue(
            coveredWater.isPresent() && coveredWater.get().clearance() < 1.5D,
            "Low-ceiling fixture did not restrict the water hull's headroom"
        );
        // Both findRoute calls use identical arguments, so the only difference between them is the
        // cleared ceiling.
        Optional<SurfaceRoute<SurfaceCellNode>> blocked = MinecraftSurfaceRoutePlanner.findRoute(
            helper.getLevel(), start, end,
            0.35D, 4.0D, 0.6D, 1.5D,
            1.0D, 0.8888888888888888D, 2, 2
        );
        helper.assertTrue(blocked.isEmpty(), "Water route ignored the ceiling above its buoyant hull");

        // Emptying y 3..8 is the only change to the world before the second route search.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 4; z++) {
                for (int y = 3; y <= 8; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            }
        }
        Optional<SurfaceRoute<SurfaceCellNode>> clear = MinecraftSurfaceRoutePlanner.findRoute(
            helper.getLevel(), start, end,
            0.35D, 4.0D, 0.6D, 1.5D,
            1.0D, 0.8888888888888888D, 2, 2
        );
        helper.assertTrue(clear.isPresent(), "Explicit headroom did not restore the water route");
        helper.succeed();
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        timeoutTicks = 400,
        batch = "shore_handoff",
        skyAccess = true
    )
    public static void inazumaHandsWaterRouteToLandNavigationAfterReachingShore(GameTestHelper helper) {
        runShoreHandoffProbe(helper, false);
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "shore_support_contract",
        skyAccess = true
    )
    public static void shoreHandoffKeepsTransitionAboveDistantFloor(GameTestHelper helper) {
        clearMovementFixture(helper, -2, 10, -2, 4, 8);
        for (int x = 0; x <= 8; x++) {
            for (int z = 0; z <= 2; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), x <= 1 ? Blocks.WATER : Blocks.STONE);
            }
        }
        InazumaEntity ship = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
        helper.assertTrue(ship != null, "Could not create shore support probe");
        ship.setPos(helper.absoluteVec(new Vec3(0.5, 1.2, 1.5)));
        ServerPlayer owner = GameTestPlayers.get(
            helper.getLevel(), new GameProfile(UUID.randomUUID(), "ShoreSupport")
        );
        owner.setPos(helper.absoluteVec(new Vec3(7.5, 2.0, 1.5)));
        ship.setOwnerUUID(owner.getUUID());
        helper.getLevel().addFreshEntity(owner);
        helper.getLevel().addFreshEntity(ship);
        // The goal is built and ticked by hand, and every step runs inside this one call with no
        // world tick between them. Each tick() therefore sees exactly the position set just before
        // it.
        FollowOwnerGoal follow = new FollowOwnerGoal(ship, 1.1D, 4.0F, 2.0F);
        helper.assertTrue(follow.canUse(), "Shore support probe could not acquire owner");
        helper.assertTrue(
            ship.tryStartSurfaceRoute(owner.position(), 1.1D, 2),
            "Shore support probe could not construct transition"
        );
        // Removing the x=1 water after the route exists leaves the hull over air with the stone
        // floor below, so the first tick checks a dry frame that has no shore support under it.
        for (int z = 0; z <= 2; z++) {
            helper.setBlock(new BlockPos(1, 1, z), Blocks.AIR);
        }
        ship.setPos(helper.absoluteVec(new Vec3(1.5, 1.8, 1.5)));
        // This guards the first handoff check: if the hull were still wet, an active route would
        // prove nothing about support.
        helper.assertTrue(!ship.isInWater(), "Support contract requires a dry transition frame");
        follow.tick();
        helper.assertTrue(
            ship.hasActiveSurfaceRoute(),
            "Follow handed off to land while the hull was still above the pond floor"
        );
        // Relative (3.5, 2.0) rests on the top of the stone shore, so this tick must hand off to
        // land navigation.
        ship.setPos(helper.absoluteVec(new Vec3(3.5, 2.0, 1.5)));
        follow.tick();
        helper.assertTrue(!ship.hasActiveSurfaceRoute(), "Actual shore support did not allow handoff");
        discardOwnerMovementFixture(ship, owner);
        helper.succeed();
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        timeoutTicks = 400,
        batch = "shore_handoff_items",
        skyAccess = true
    )
    public static void shoreHandoffWithControlledNearbyDrop(GameTestHelper helper) {
        runShoreHandoffProbe(helper, true);
    }

    private static void runShoreHandoffProbe(GameTestHelper helper, boolean withDrop) {
        // This must equal the batch of the calling test, because the matching AfterBatch handler
        // finishes cleanup only for that name.
        String cleanupBatch = withDrop ? "shore_handoff_items" : "shore_handoff";
        // Stone at y=9 caps the column, and y 2..8 are cleared to air, giving the hull fixed
        // headroom above the water and the shore.
        for (int x = 0; x <= 8; x++) {
            for (int z = 0; z <= 2; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), x <= 1 ? Blocks.WATER : Blocks.STONE);
                helper.setBlock(new BlockPos(x, 2, z), Blocks.AIR);
                helper.setBlock(new BlockPos(x, 3, z), Blocks.AIR);
                for (int y = 4; y <= 8; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
                helper.setBlock(new BlockPos(x, 9, z), Blocks.STONE);
            }
        }
        InazumaEntity inazuma = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
        if (inazuma == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        // Registering with the batch lets the batch cleanup reach the entity on failing or
        // timed-out runs, where the discards in succeedWhen are never reached.
        MovementFixtureCleanup.track(helper.getLevel(), cleanupBatch, inazuma);
        inazuma.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(0.0D);
        inazuma.setGrudge(10000);
        inazuma.setBehaviorSettings(
            inazuma.behaviorSettings()
                .with(ShipBehaviorSettings.Setting.FOLLOW_MIN, 1)
                .with(ShipBehaviorSettings.Setting.FOLLOW_MAX, 4)
        );
        BlockPos waterCell = helper.absolutePos(new BlockPos(0, 1, 1));
        inazuma.setPos(waterCell.getX() + 0.5, waterCell.getY() + 0.2, waterCell.getZ() + 0.5);
        helper.getLevel().addFreshEntity(inazuma);
        ServerPlayer owner = addFakePlayer(helper);
        MovementFixtureCleanup.track(helper.getLevel(), cleanupBatch, owner);
        BlockPos ownerCell = helper.absolutePos(new BlockPos(7, 2, 1));
        owner.setPos(ownerCell.getX() + 0.5, ownerCell.getY(), ownerCell.getZ() + 0.5);
        inazuma.setOwnerUUID(owner.getUUID());
        // The drop sits at relative (3.5, 1.2, -1.5), beside the z 0..2 lane rather than in it.
        ItemEntity probeDrop = withDrop
            ? new ItemEntity(
                helper.getLevel(),
                waterCell.getX() + 3.5,
                waterCell.getY() + 0.2,
                waterCell.getZ() - 2.5,
                new ItemStack(Items.APPLE)
            )
            : null;
        if (probeDrop != null) {
            MovementFixtureCleanup.track(helper.getLevel(), cleanupBatch, probeDrop);
            // Zero gravity and zero motion hold the drop at that spot, so runs stay repeatable. A
            // pickup delay of 0 makes it collectable at once.
            probeDrop.setNoGravity(true);
            probeDrop.setDeltaMovement(Vec3.ZERO);
            probeDrop.setPickUpDelay(0);
            helper.getLevel().addFreshEntity(probeDrop);
        }
        // A fixed seed keeps random choices repeatable between runs, and it matches the
        // randomSeed=42 written to the probe log.
        inazuma.getRandom().setSeed(42L);
        // Boolean.getBoolean reads a system property, so the terrain dump runs only when the
        // property is set to true. The dump writes 11 y values × 19 z values = 209 log lines, each
        // with 25 cells.
        if (Boolean.getBoolean("shincolle.movementDiagnostics")) {
            for (int y = -2; y <= 8; y++) {
                for (int z = -8; z <= 10; z++) {
                    StringBuilder row = new StringBuilder();
                    for (int x = -8; x <= 16; x++) {
                        BlockPos cell = helper.absolutePos(new BlockPos(x, y, z));
                        row.append(x).append('=').append(helper.getLevel().getBlockState(cell)).append(';');
                    }
                    MOVEMENT_TRACE.info(
                        "MOVEMENT_TERRAIN fixture={} y={} z={} row={}",
                        withDrop ? "shore_handoff_items" : "shore_handoff",
                        y,
                        z,
                        row
                    );
                }
            }
        }
        MOVEMENT_TRACE.info(
            "MOVEMENT_PROBE fixture={} randomSeed=42 drop={} collectionEnabled={}",
            withDrop ? "shore_handoff_items" : "shore_handoff",
            probeDrop == null ? null : probeDrop.getUUID(),
            inazuma.isAutoCollectionEnabled()
        );
        boolean[] usedSurfaceRoute = {false};
        boolean[] leftWater = {false};
        boolean[] handedOff = {false};
        int[] collectionTicks = {0};
        int[] combatTicks = {0};
        // Squared distances avoid a square root every tick. The root is taken only for failure
        // messages.
        double[] minimumDistanceSquared = {inazuma.distanceToSqr(owner)};
        helper.onEachTick(() -> {
            traceMovementTick(withDrop ? "shore_handoff_items" : "shore_handoff", helper, inazuma, owner);
            usedSurfaceRoute[0] |= inazuma.hasActiveSurfaceRoute();
            leftWater[0] |= !inazuma.isInWater();
            // Gating on leftWater keeps the early in-water ticks, before any route starts, from
            // counting as a handoff.
            handedOff[0] |= leftWater[0] && !inazuma.hasActiveSurfaceRoute();
            if (inazuma.isCollectingNearbyItem()) {
                collectionTicks[0]++;
            }
            if (inazuma.getTarget() != null) {
                combatTicks[0]++;
            }
            double distanceSquared = inazuma.distanceToSqr(owner);
            if (distanceSquared < minimumDistanceSquared[0]) {
                minimumDistanceSquared[0] = distanceSquared;
            }
        });
        // An empty default runs the real test. "failure" fails at once, and "timeout" never
        // registers succeedWhen, so the run lasts the full 400 ticks. In both cases the discards
        // at the end never run and only the batch cleanup remains.
        String cleanupProbe = System.getProperty("shincolle.movementCleanupProbe", "");
        if (cleanupProbe.equals("failure")) {
            helper.fail("Intentional fixture cleanup failure probe");
            return;
        }
        if (cleanupProbe.equals("timeout")) {
            return;
        }
        helper.succeedWhen(() -> {
            helper.assertTrue(
                usedSurfaceRoute[0],
                "Shore handoff test never activated the water surface route"
            );
            helper.assertTrue(
                !inazuma.isInWater(),
                "Inazuma was in water after land handoff attempt: everLeft="
                    + leftWater[0] + ", everHandedOff=" + handedOff[0]
                    + ", minimumDistance=" + Math.sqrt(minimumDistanceSquared[0])
                    + ", ship=" + helper.relativeVec(inazuma.position())
                    + ", owner=" + helper.relativeVec(owner.position())
                    + ", collecting=" + inazuma.isCollectingNearbyItem()
                    + ", collectionTicks=" + collectionTicks[0]
                    + ", combatTicks=" + combatTicks[0]
                    + ", navigationDone=" + inazuma.getNavigation().isDone()
                    + ", route=" + inazuma.currentSurfaceRouteTarget()
            );
            helper.assertTrue(
                !inazuma.hasActiveSurfaceRoute(),
                "Surface route remained active after both owner and Inazuma reached land: position="
                    + helper.relativeVec(inazuma.position())
                    + ", block=" + helper.relativePos(inazuma.blockPosition())
                    + ", onGround=" + inazuma.onGround()
                    + ", currentTarget=" + inazuma.currentSurfaceRouteTarget()
            );
            // A squared limit of 4.0 means within 2 blocks of the owner.
            helper.assertTrue(
                inazuma.distanceToSqr(owner) <= 4.0,
                "Land navigation did not finish owner follow after shore handoff: distance="
                    + Math.sqrt(inazuma.distanceToSqr(owner))
                    + ", ship=" + helper.relativeVec(inazuma.position())
                    + ", owner=" + helper.relativeVec(owner.position())
                    + ", collecting=" + inazuma.isCollectingNearbyItem()
                    + ", collectionTicks=" + collectionTicks[0]
                    + ", combatTicks=" + combatTicks[0]
                    + ", minimumDistance=" + Math.sqrt(minimumDistanceSquared[0])
                    + ", navigationDone=" + inazuma.getNavigation().isDone()
            );
            // succeedWhen repeats until every assertion passes, so these discards run only on the
            // passing tick.
            inazuma.discard();
            owner.discard();
            if (probeDrop != null) {
                probeDrop.discard();
            }
        });
    }

    @AfterBatch(batch = "shore_handoff")
    public static void cleanupShoreHandoffBatch(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "shore_handoff");
    }

    @AfterBatch(batch = "shore_handoff_items")
    public static void cleanupShoreHandoffItemsBatch(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "shore_handoff_items");
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "movement_gravity_contract",
        timeoutTicks = 80,
        skyAccess = true
    )
    public static void movementCeilingStopsNativeGravelFromEnteringLane(GameTestHelper helper) {
        clearMovementFixture(helper, -1, 5, -1, 1, 12);
        for (int x : new int[] {0, 4}) {
            helper.setBlock(new BlockPos(x, 0, 0), Blocks.STONE);
        }
        // The stone at (4, 9) holds up the gravel at (4, 10), so lane cells y 1..8 must stay air.
        helper.setBlock(new BlockPos(4, 9, 0), Blocks.STONE);
        // The control column at x=0 has no ceiling, so this gravel must fall to rest on the floor
        // at y=1. If it does not, gravity never ticked and the capped result means nothing.
        helper.setBlock(new BlockPos(0, 4, 0), Blocks.GRAVEL);
        helper.setBlock(new BlockPos(4, 10, 0), Blocks.GRAVEL);
        // Forty ticks give the control gravel time to land while staying inside the 80-tick
        // timeout.
        helper.runAfterDelay(40L, () -> {
            helper.assertTrue(
                helper.getLevel().getBlockState(helper.absolutePos(new BlockPos(0, 1, 0))).is(Blocks.GRAVEL),
                "Uncapped control did not reproduce gravel falling into the lane"
            );
            helper.assertTrue(
                helper.getLevel().getBlockState(helper.absolutePos(new BlockPos(4, 10, 0))).is(Blocks.GRAVEL),
                "Movement ceiling did not support the gravel above it"
            );
            for (int y = 1; y <= 8; y++) {
                helper.assertTrue(
                    helper.getLevel().getBlockState(helper.absolutePos(new BlockPos(4, y, 0))).isAir(),
                    "Gravel contaminated the capped movement lane at y=" + y
                );
            }
            helper.succeed();
        });
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        timeoutTicks = 240,
        batch = "water_to_slab",
        skyAccess = true
    )
    public static void inazumaFollowsOwnerFromOneBlockWaterOntoLowerSlab(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 8, -2, 4, 8);
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 2; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                // A stone slab placed with its default state is a bottom half, so its top at
                // relative y 1.5 lies below the top of the water cells.
                helper.setBlock(new BlockPos(x, 1, z), x <= 1 ? Blocks.WATER : Blocks.STONE_SLAB);
            }
        }
        InazumaEntity inazuma = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
        if (inazuma == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        configureOwnerMovementFixture(inazuma);
        BlockPos waterCell = helper.absolutePos(new BlockPos(0, 1, 1));
        inazuma.setPos(waterCell.getX() + 0.5, waterCell.getY() + 0.2, waterCell.getZ() + 0.5);
        helper.getLevel().addFreshEntity(inazuma);
        ServerPlayer owner = addFakePlayer(helper);
        BlockPos ownerCell = helper.absolutePos(new BlockPos(5, 2, 1));
        // Subtracting 0.5 from block level 2 stands the owner on the slab top at relative y 1.5.
        owner.setPos(ownerCell.getX() + 0.5, ownerCell.getY() - 0.5, ownerCell.getZ() + 0.5);
        inazuma.setOwnerUUID(owner.getUUID());
        boolean[] enteredWater = {false};
        helper.onEachTick(() -> {
            enteredWater[0] |= inazuma.isInWater();
            traceMovementTick("water_to_slab", helper, inazuma, owner);
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(
                enteredWater[0]
                    && !inazuma.isInWater()
                    && helper.relativeVec(inazuma.position()).x > 2.0
                    && inazuma.distanceToSqr(owner) <= 4.0,
                "Inazuma did not traverse water and reach the lower slab: "
                    + helper.relativeVec(inazuma.position())
                    + ", enteredWater=" + enteredWater[0]
                    + ", collecting=" + inazuma.isCollectingNearbyItem()
                    + ", route=" + inazuma.surfaceRouteDiagnostics()
                    + ", goals=" + inazuma.runningGoalDiagnostics()
            );
            discardOwnerMovementFixture(inazuma, owner);
        });
    }
}
