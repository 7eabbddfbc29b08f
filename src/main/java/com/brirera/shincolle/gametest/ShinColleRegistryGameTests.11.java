package com.brirera.shincolle.gametest;

import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.movement.route.MinecraftSurfaceEdgeEvaluator;
import com.brirera.shincolle.entity.movement.route.MinecraftSurfaceGraph;
import com.brirera.shincolle.entity.movement.route.MinecraftSurfaceRoutePlanner;
import com.brirera.shincolle.entity.movement.route.SurfaceCellNode;
import com.brirera.shincolle.entity.movement.route.SurfaceEdgeEvaluation;
import com.brirera.shincolle.entity.movement.route.SurfaceGraphEdge;
import com.brirera.shincolle.entity.movement.route.SurfaceRoute;
import com.brirera.shincolle.entity.movement.route.SurfaceRouteFinder;
import com.brirera.shincolle.entity.movement.route.SurfaceSweepCollision;
import com.brirera.shincolle.entity.movement.route.SurfaceTransition;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.init.ModEntities;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used as written, so every test loads the vanilla "empty" structure instead of
 * one named after this class.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    @GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
    public static void disconnectedShipRouteCrossesSurfaceHeightBarrier(GameTestHelper helper) {
        // Builds a five-block channel with its water surface at y = 2. The pillar at x = 2 cuts it
        // in two, so no water-only path joins the ends.
        for (int x = 0; x <= 4; x++) {
            helper.setBlock(new BlockPos(x, 0, 0), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 1, 0), Blocks.WATER);
            helper.setBlock(new BlockPos(x, 2, 0), Blocks.WATER);
        }
        // The pillar is solid at y = 1 and 2, so its top occupancy cell is (2, 3, 0). The final
        // assertion looks for that cell.
        helper.setBlock(new BlockPos(2, 1, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 2, 0), Blocks.STONE);

        MinecraftSurfaceGraph graph = new MinecraftSurfaceGraph(
                helper.getLevel(),
                0.35d,
                4.0d,
                0.6d,
                1.8d,
                1.0d,
                1.0d);
        SurfaceCellNode start = graph.nodeAt(helper.absolutePos(new BlockPos(0, 2, 0)));
        SurfaceCellNode goal = graph.nodeAt(helper.absolutePos(new BlockPos(4, 2, 0)));
        // 64 is the search budget. The route only has to cross a few cells, so the budget is not
        // what makes the search fail.
        SurfaceRoute<SurfaceCellNode> route = SurfaceRouteFinder.find(graph, start, goal, 64)
                .orElseThrow();

        helper.assertTrue(route.transitions().contains(SurfaceTransition.WATER_TO_LAND),
                "Disconnected route did not enter the barrier top: " + route.transitions());
        helper.assertTrue(route.transitions().contains(SurfaceTransition.LAND_TO_WATER),
                "Disconnected route did not return to water: " + route.transitions());
        // A route could report both transitions while stepping around the pillar. Requiring the
        // barrier-top cell proves it passes over the pillar.
        helper.assertTrue(route.nodes().stream()
                        .anyMatch(node -> node.cell().equals(helper.absolutePos(new BlockPos(2, 3, 0)))),
                "Disconnected route omitted the barrier-top occupancy cell: " + route.nodes());
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
    public static void shipSurfaceSweepUsesEntityWidthBetweenEndpoints(GameTestHelper helper) {
        // Row z = 0 is water at y = 1, and row z = 1 is solid stone beside it. Only the width
        // argument differs between the two evaluations (0.6 vs 1.4).
        for (int x = 0; x <= 1; x++) {
            helper.setBlock(new BlockPos(x, 0, 0), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 1, 0), Blocks.WATER);
            helper.setBlock(new BlockPos(x, 0, 1), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 1, 1), Blocks.STONE);
        }
        BlockPos from = helper.absolutePos(new BlockPos(0, 1, 0));
        BlockPos to = helper.absolutePos(new BlockPos(1, 1, 0));

        // If the hull is centred on the cell, width 0.6 reaches z = 0.8 and stays 0.2 short of the
        // stone row. Width 1.4 reaches z = 1.2, which is 0.2 inside the stone.
        SurfaceEdgeEvaluation narrow = MinecraftSurfaceEdgeEvaluator.evaluateWithCollision(
                helper.getLevel(), from, to, 0.35d, 4.0d, 0.6d, 1.8d, 1.0d, 1.0d)
                .orElseThrow();
        SurfaceEdgeEvaluation wide = MinecraftSurfaceEdgeEvaluator.evaluateWithCollision(
                helper.getLevel(), from, to, 0.35d, 4.0d, 1.4d, 1.8d, 1.0d, 1.0d)
                .orElseThrow();

        helper.assertTrue(narrow.transition() == SurfaceTransition.WATER_TO_WATER,
                "Normal Inazuma width should clear the side obstacle: " + narrow.transition());
        helper.assertTrue(wide.transition() == SurfaceTransition.BLOCKED,
                "Swept volume ignored entity width beside the route: " + wide.transition());
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
    public static void disconnectedShipRouteUsesDiagonalWithoutCuttingBlockedCorners(GameTestHelper helper) {
        // Two separate 2x2 water pools. The pool at x = 0..1 is fully open; the pool at x = 3..4
        // gets two stone corners below.
        for (int x = 0; x <= 1; x++) {
            for (int z = 0; z <= 1; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
            }
        }
        for (int x = 3; x <= 4; x++) {
            for (int z = 0; z <= 1; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
            }
        }
        // Stone at (4,1,0) and (3,1,1) blocks both cardinal cells between (3,1,0) and (4,1,1). The
        // diagonal between them must not become an edge.
        helper.setBlock(new BlockPos(4, 1, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.STONE);

        MinecraftSurfaceGraph graph = new MinecraftSurfaceGraph(
                helper.getLevel(), 0.35d, 4.0d, 0.6d, 1.8d, 1.0d, 1.0d);
        SurfaceCellNode openStart = graph.nodeAt(helper.absolutePos(new BlockPos(0, 1, 0)));
        SurfaceCellNode openGoal = graph.nodeAt(helper.absolutePos(new BlockPos(1, 1, 1)));
        SurfaceRoute<SurfaceCellNode> openRoute = SurfaceRouteFinder.find(
                graph, openStart, openGoal, 16).orElseThrow();
        // Exactly two nodes means start and goal are joined by one diagonal edge, not two cardinal
        // steps.
        helper.assertTrue(openRoute.nodes().size() == 2,
                "Open diagonal did not produce one direct edge: " + openRoute.nodes());

        SurfaceCellNode blockedStart = graph.nodeAt(helper.absolutePos(new BlockPos(3, 1, 0)));
        SurfaceCellNode blockedGoal = graph.nodeAt(helper.absolutePos(new BlockPos(4, 1, 1)));
        boolean hasForbiddenDirectEdge = false;
        // This checks the graph's neighbour list rather than the found route. A longer detour in a
        // route would hide a forbidden direct edge.
        for (SurfaceGraphEdge<SurfaceCellNode> edge : graph.neighbors(blockedStart)) {
            if (edge.destination().equals(blockedGoal)) {
                hasForbiddenDirectEdge = true;
                break;
            }
        }
        helper.assertTrue(!hasForbiddenDirectEdge,
                "Diagonal route cut through two blocked cardinal corners");
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 240, batch = "surface_route_execution", skyAccess = true)
    public static void inazumaExecutesExplicitSurfaceRouteAcrossBarrier(GameTestHelper helper) {
        for (int x = 0; x <= 4; x++) {
            helper.setBlock(new BlockPos(x, 0, 0), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 1, 0), Blocks.WATER);
            helper.setBlock(new BlockPos(x, 2, 0), Blocks.WATER);
            // Clears y = 3..8 so the barrier top and the space above the channel are air, whatever
            // the template contains there.
            for (int y = 3; y <= 8; y++) {
                helper.setBlock(new BlockPos(x, y, 0), Blocks.AIR);
            }
        }
        helper.setBlock(new BlockPos(2, 1, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 2, 0), Blocks.STONE);

        MinecraftSurfaceGraph graph = new MinecraftSurfaceGraph(
                helper.getLevel(), 0.35d, 4.0d, 0.6d, 1.8d, 1.0d, 1.0d);
        SurfaceCellNode start = graph.nodeAt(helper.absolutePos(new BlockPos(0, 2, 0)));
        SurfaceCellNode goal = graph.nodeAt(helper.absolutePos(new BlockPos(4, 2, 0)));
        SurfaceRoute<SurfaceCellNode> route = SurfaceRouteFinder.find(graph, start, goal, 64)
                .orElseThrow();
        // Land-water edges must be cardinal. Manhattan distance 1 in x/z means exactly one axis
        // changed by one block.
        for (int edgeIndex = 0; edgeIndex < route.transitions().size(); edgeIndex++) {
            SurfaceTransition transition = route.transitions().get(edgeIndex);
            if (transition == SurfaceTransition.WATER_TO_LAND
                    || transition == SurfaceTransition.LAND_TO_WATER) {
                BlockPos from = route.nodes().get(edgeIndex).cell();
                BlockPos to = route.nodes().get(edgeIndex + 1).cell();
                helper.assertTrue(Math.abs(from.getX() - to.getX())
                                + Math.abs(from.getZ() - to.getZ()) == 1,
                        "Land-water transition used a diagonal edge: " + from + " -> " + to);
            }
        }

        InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (inazuma == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        // Places the entity at the centre of the start cell, at the height the planner computed
        // for that surface.
        inazuma.setPos(start.cell().getX() + 0.5d,
                start.surface().entityBaseY(),
                start.cell().getZ() + 0.5d);
        inazuma.setOrderedToWait(true);
        helper.getLevel().addFreshEntity(inazuma);
        inazuma.startSurfaceRoute(route, 1.1d);

        // A one-element array lets the per-tick lambda update the peak height.
        double[] maximumY = {inazuma.getY()};
        helper.onEachTick(() -> maximumY[0] = Math.max(maximumY[0], inazuma.getY()));
        helper.succeedWhen(() -> {
            helper.assertTrue(!inazuma.hasActiveSurfaceRoute(),
                    "Explicit surface route did not complete: " + helper.relativeVec(inazuma.position()));
            // The goal cell's block x is its west face. Passing it shows the entity moved onto the
            // far water, e.g. to a centre at x + 0.5.
            helper.assertTrue(inazuma.getX() > goal.cell().getX(),
                    "Explicit route completed before reaching the far water: "
                            + helper.relativeVec(inazuma.position()));
            double barrierTopY = helper.absolutePos(new BlockPos(2, 3, 0)).getY();
            // The barrier top is the occupancy cell y = 3. The 0.1 margin allows small overshoot;
            // anything higher means the actuator climbed above the planned plane.
            helper.assertTrue(maximumY[0] <= barrierTopY + 0.1d,
                    "Transition actuator exceeded the planned barrier plane: " + maximumY[0]);
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
    public static void surfacePlannerSnapsSubmergedPositionToTopWaterCell(GameTestHelper helper) {
        // A two-deep water column. Querying from the lower water block must resolve to (0, 2, 0),
        // the block with no water above it.
        helper.setBlock(new BlockPos(0, 0, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(0, 1, 0), Blocks.WATER);
        helper.setBlock(new BlockPos(0, 2, 0), Blocks.WATER);

        BlockPos submerged = helper.absolutePos(new BlockPos(0, 1, 0));
        BlockPos resolved = MinecraftSurfaceRoutePlanner.findSurfaceCell(
                helper.getLevel(), submerged, submerged.getY() + 0.65d, 0.35d, 4.0d, 1.8d)
                .orElseThrow();
        helper.assertTrue(resolved.equals(submerged.above()),
                "Planner did not snap submerged position to top water cell: " + resolved);
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "shore_edge", skyAccess = true)
    public static void shoreEdgeClassifiesAndSweepsAsWaterToLand(GameTestHelper helper) {
        // Water covers x = 0..1 and stone covers x = 2..3, all at y = 1. Two air layers above give
        // headroom, and land cells sit at y = 2 on top of the stone.
        for (int x = 0; x <= 3; x++) {
            for (int z = 0; z <= 2; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z),
                        x <= 1 ? Blocks.WATER : Blocks.STONE);
                helper.setBlock(new BlockPos(x, 2, z), Blocks.AIR);
                helper.setBlock(new BlockPos(x, 3, z), Blocks.AIR);
            }
        }

        // The edge goes from a water block to the air cell above the first stone block, so the two
        // endpoints differ by one in y.
        BlockPos from = helper.absolutePos(new BlockPos(1, 1, 1));
        BlockPos to = helper.absolutePos(new BlockPos(2, 2, 1));
        SurfaceEdgeEvaluation endpoint = MinecraftSurfaceEdgeEvaluator.evaluate(
                helper.getLevel(), from, to, 0.35d, 4.0d, 1.8d,
                1.0d, 1.0d, true).orElseThrow();
        helper.assertTrue(endpoint.transition() == SurfaceTransition.WATER_TO_LAND,
                "Shore endpoints were not water-to-land: " + endpoint);
        // Feeds the evaluated endpoints back into the sweep. This checks that classification and
        // collision agree on the same shore edge.
        boolean sweepClear = SurfaceSweepCollision.isClear(
                helper.getLevel(), from, endpoint.from(), to, endpoint.to(),
                endpoint.transition(), 0.6d, 1.8d);
        helper.assertTrue(sweepClear,
                "Water-to-shore swept volume was blocked: from=" + endpoint.from()
                        + ", to=" + endpoint.to());

        SurfaceRoute<SurfaceCellNode> route = MinecraftSurfaceRoutePlanner.findRoute(
                helper.getLevel(),
                helper.absolutePos(new BlockPos(0, 1, 1)),
                helper.absolutePos(new BlockPos(0, 1, 1)).getY() + 0.2d,
                helper.absolutePos(new BlockPos(3, 2, 1)),
                helper.absolutePos(new BlockPos(3, 2, 1)).getY(),
                0.35d,
                4.0d,
                0.6d,
                1.8d,
                1.0d,
                1.0d,
                1,
                2).orElseThrow();
        helper.assertTrue(route.transitions().contains(SurfaceTransition.WATER_TO_LAND),
                "Shore route omitted its water-to-land edge: " + route);
        // Same route, but given as exact positions near the west and east cell edges (0.25 and
        // 3.75). Positions that are not block-aligned must still yield the shore edge.
        SurfaceRoute<SurfaceCellNode> edgePositionRoute = MinecraftSurfaceRoutePlanner.findRoute(
                helper.getLevel(),
                helper.absoluteVec(new Vec3(0.25d, 1.2d, 1.5d)),
                helper.absoluteVec(new Vec3(3.75d, 2.0d, 1.5d)),
                0.35d, 4.0d, 0.6d, 1.8d, 1.0d, 1.0d,
                1, 2).orElseThrow();
        helper.assertTrue(edgePositionRoute.transitions().contains(SurfaceTransition.WATER_TO_LAND),
                "Rotated edge-position route omitted water-to-land: " + edgePositionRoute);
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "slab_edge", skyAccess = true)
    public static void lowerSlabEdgesClassifyAndSweepInBothDirections(GameTestHelper helper) {
        // x = 0 is water, and x = 1..3 is a row of lower slabs whose occupancy cells sit at y = 2.
        for (int z = 0; z <= 2; z++) {
            for (int x = 0; x <= 3; x++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z),
                        x == 0 ? Blocks.WATER : Blocks.STONE_SLAB);
            }
        }

        BlockPos water = helper.absolutePos(new BlockPos(0, 1, 1));
        BlockPos slab = helper.absolutePos(new BlockPos(1, 2, 1));
        double lowerSlabHeight = 8.0d / 9.0d;
        // Both directions are evaluated because entering and leaving the slab are separate edges
        // that can be classified differently.
        SurfaceEdgeEvaluation ontoSlab = MinecraftSurfaceEdgeEvaluator.evaluateWithCollision(
                helper.getLevel(), water, slab, 0.35d, 4.0d, 0.6d, 1.8d,
                1.0d, lowerSlabHeight).orElseThrow();
        SurfaceEdgeEvaluation intoWater = MinecraftSurfaceEdgeEvaluator.evaluateWithCollision(
                helper.getLevel(), slab, water, 0.35d, 4.0d, 0.6d, 1.8d,
                1.0d, lowerSlabHeight).orElseThrow();
        helper.assertTrue(ontoSlab.transition() == SurfaceTransition.WATER_TO_LAND,
                "Water-to-lower-slab edge was blocked: " + ontoSlab);
        helper.assertTrue(intoWater.transition() == SurfaceTransition.LAND_TO_WATER,
                "Lower-slab-to-water edge was blocked: " + intoWater);

        BlockPos farSlab = helper.absolutePos(new BlockPos(3, 2, 1));
        // The start Y is half a block below the slab's occupancy cell, i.e. on the slab's top face
        // at y + 1.5.
        Optional<SurfaceRoute<SurfaceCellNode>> routeIntoWater =
                MinecraftSurfaceRoutePlanner.findRoute(helper.getLevel(), farSlab, farSlab.getY() - 0.5d,
                        water, water.getY() + 0.2d,
                        0.35d, 4.0d, 0.6d, 1.8d, 1.0d, lowerSlabHeight, 1, 2);
        helper.assertTrue(routeIntoWater.isPresent(),
                "Lower-slab-to-water route was not generated");
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
    public static void inazumaSpawnsAndPersistsState(GameTestHelper helper) {
        // Two instances: only the original is added to the level. The restored one gets its state
        // purely from the saved tag.
        InazumaEntity original = ModEntities.INAZUMA.get().create(helper.getLevel());
        InazumaEntity restored = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (original == null || restored == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        original.setPos(helper.absolutePos(BlockPos.ZERO).getCenter());
        original.setOrderedToWait(true);
        UUID ownerId = UUID.fromString("b73d1a42-3dd5-4b82-a8d7-7f5d27cc1e72");
        original.setOwnerUUID(ownerId);
        original.setGrudge(19);
        original.setAmmo(11);
        original.setHeavyAmmo(11);
        original.setHeavyAmmo(11);
        helper.getLevel().addFreshEntity(original);

        CompoundTag saved = new CompoundTag();
        // The tag is written after the entity joins the level, so join-time changes are included
        // in what is compared.
        original.saveWithoutId(saved);
        restored.load(saved);
        if (!restored.isOrderedToWait()) {
            throw new AssertionError("OrderedToWait did not survive save/load");
        }
        if (!ownerId.equals(restored.getOwnerUUID())) {
            throw new AssertionError("Owner UUID did not survive save/load");
        }
        if (restored.getGrudge() != 19) {
            throw new AssertionError("Grudge did not survive save/load");
        }
        // 補給ステートも保存／読込でちゃんと往復してるかの確認。
        if (restored.getAmmo() != 11) {
            throw new AssertionError("Ammo did not survive save/load");
        }
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 100, batch = "assigned_melee", skyAccess = true)
    public static void inazumaDamagesAssignedTarget(GameTestHelper helper) {
        InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        // A husk is used because it is a Zombie. No AI and no gravity keep it exactly 0.8 blocks
        // east of the attacker, inside melee reach.
        Zombie target = EntityType.HUSK.create(helper.getLevel());
        if (inazuma == null || target == null) {
            throw new AssertionError("Failed to create combat test entities");
        }

        Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        inazuma.setBehaviorSettings(inazuma.behaviorSettings()
                .with(ShipBehaviorSettings.Setting.MELEE, 1));
        inazuma.setPos(origin);
        target.setPos(origin.add(0.8d, 0.0d, 0.0d));
        // Both entities float, so they cannot fall apart vertically before the attack.
        inazuma.setNoGravity(true);
        target.setNoAi(true);
        target.setNoGravity(true);
        float initialHealth = target.getHealth();
        helper.getLevel().addFreshEntity(inazuma);
        helper.getLevel().addFreshEntity(target);
        inazuma.setTarget(target);
        // Registers the entities for the batch cleanup below, so they are removed even when this
        // test fails or times out before discarding them.
        MovementFixtureCleanup.track(helper.getLevel(), "assigned_melee", inazuma);
        MovementFixtureCleanup.track(helper.getLevel(), "assigned_melee", target);

        // A single check after 40 ticks; timeoutTicks = 100 leaves room past it. Success discards
        // both entities first, so the next test in the batch starts empty.
        helper.runAfterDelay(40L, () -> {
            if (target.getHealth() >= initialHealth) {
                helper.fail("Inazuma did not damage the assigned target");
                return;
            }
            target.discard();
            inazuma.discard();
            helper.succeed();
        });
    }

    @AfterBatch(batch = "assigned_melee")
    public static void cleanupAssignedMelee(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "assigned_melee");
    }

    /**
     * Unlike the assigned test, no target is set here. The attacker has to pick the husk itself.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 100, batch = "autonomous_melee", skyAccess = true)
    public static void inazumaAcquiresAndMeleeAttacksHostileMob(GameTestHelper helper) {
        InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        Zombie target = EntityType.HUSK.create(helper.getLevel());
        if (inazuma == null || target == null) {
            throw new AssertionError("Failed to create autonomous melee test entities");
        }

        Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        inazuma.setBehaviorSettings(inazuma.behaviorSettings()
                .with(ShipBehaviorSettings.Setting.MELEE, 1));
        inazuma.setPos(origin);
        target.setPos(origin.add(0.8d, 0.0d, 0.0d));
        inazuma.setNoGravity(true);
        target.setNoAi(true);
        target.setNoGravity(true);
        // The owner stands 8 blocks east, away from the fight.
        ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(origin.add(8.0d, 0.0d, 0.0d));
        inazuma.setOwnerUUID(owner.getUUID());
        float initialHealth = target.getHealth();
        helper.getLevel().addFreshEntity(inazuma);
        helper.getLevel().addFreshEntity(target);

        // succeedWhen re-runs this every tick until the assertions pass or the test times out.
        // Cleanup only happens once damage is seen, so a not-yet-hit husk stays for the next try.
        helper.succeedWhen(() -> {
            boolean damaged = target.getHealth() < initialHealth;
            // The pose is read before the discards below, so removing the entity cannot affect the
            // value that gets asserted.
            boolean poseStarted = inazuma.meleeAttackPoseTicks() > 0;
            if (damaged) {
                discardNearbyLightShells(inazuma);
                target.discard();
                inazuma.discard();
                owner.discard();
            }
            helper.assertTrue(damaged,
                    "Inazuma did not autonomously acquire and melee attack a hostile mob");
            helper.assertTrue(poseStarted,
                    "Successful melee attack did not start the synchronized pose state");
        });
    }

}
