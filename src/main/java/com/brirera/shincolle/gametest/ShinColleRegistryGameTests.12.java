package com.brirera.shincolle.gametest;

import com.brirera.shincolle.entity.HibikiEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.combat.ShipTargetPolicy;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralData;
import com.brirera.shincolle.player.FleetFormationLayout;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, template "empty" resolves to minecraft:empty and not to a name built from
 * this class.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 80,
            batch = "wait_suppression",
            skyAccess = true
    )
    public static void waitingInazumaDoesNotFollowAcquireOrAttack(final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final Zombie target = EntityType.HUSK.create(helper.getLevel());
        // create returns null if the entity type cannot be built, so the test fails at once
        // instead of later with a NullPointerException.
        if (ship == null || target == null) {
            throw new AssertionError("Failed to create wait suppression test entities");
        }
        final Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        ship.setPos(origin);
        target.setPos(origin.add(3.0D, 0.0D, 0.0D));
        ship.setNoGravity(true);
        ship.setInvulnerable(true);
        target.setNoAi(true);
        target.setNoGravity(true);
        target.setAbsorptionAmount(100.0F);

        final ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(origin.add(8.0D, 0.0D, 0.0D));
        ship.setOwnerUUID(owner.getUUID());
        // Fixed resource values let the later assertion detect any ranged attack that spent grudge
        // or ammo.
        ship.setGrudge(8);
        ship.setAmmo(2);
        ship.setHeavyAmmo(2);
        ship.setHeavyAmmo(2);
        ship.setTarget(target);
        // The wait order and target are set before the ship enters the world, so it never ticks
        // with them unset.
        ship.setOrderedToWait(true);

        // The baselines are read before spawning, so they hold the state from before the first
        // tick.
        final float initialHealth = target.getHealth();
        final Vec3 initialPosition = ship.position();
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(target);
        helper.runAfterDelay(40L, () -> {
            helper.assertTrue(ship.position().distanceToSqr(initialPosition) < 0.01D,
                    "Waiting Inazuma moved toward its owner or target");
            helper.assertTrue(ship.getTarget() == null,
                    "Waiting Inazuma retained or acquired a target");
            helper.assertTrue(target.getHealth() == initialHealth,
                    "Waiting Inazuma damaged a hostile mob");
            helper.assertTrue(ship.getGrudge() == 8 && ship.getAmmo() == 2,
                    "Waiting Inazuma consumed ranged attack resources");
            target.discard();
            ship.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 80,
            batch = "target_invalidation",
            skyAccess = true
    )
    public static void inazumaDropsAutonomousTargetOutsideFollowRange(final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final Zombie target = EntityType.HUSK.create(helper.getLevel());
        if (ship == null || target == null) {
            throw new AssertionError("Failed to create target invalidation test entities");
        }
        final Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        ship.setPos(origin);
        target.setPos(origin.add(4.0D, 0.0D, 0.0D));
        ship.setNoGravity(true);
        target.setNoAi(true);
        target.setNoGravity(true);

        final ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(origin.add(1.0D, 0.0D, 8.0D));
        ship.setOwnerUUID(owner.getUUID());
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(target);

        // Checking at tick 40 shows a target was acquired, so the later null result comes from the
        // move and not from the ship never targeting.
        helper.runAtTickTime(40L, () -> {
            helper.assertTrue(ship.getTarget() == target,
                    "Inazuma did not acquire the hostile mob before invalidation");
            // The target has no AI, so it stays where it is placed, 24 blocks from the ship's
            // start.
            target.setPos(origin.add(24.0D, 0.0D, 0.0D));
        });
        helper.runAtTickTime(60L, () -> {
            helper.assertTrue(ship.getTarget() == null,
                    "Inazuma retained an autonomous target outside follow range");
            target.discard();
            ship.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 60,
            batch = "friendly_target_exclusion",
            skyAccess = true
    )
    public static void inazumaDoesNotTargetOwnerAlliedShipOrPassiveMob(final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final InazumaEntity alliedShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        final Cow passiveMob = EntityType.COW.create(helper.getLevel());
        if (ship == null || alliedShip == null || passiveMob == null) {
            throw new AssertionError("Failed to create friendly target exclusion entities");
        }
        final Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        final ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(origin.add(2.0D, 0.0D, 0.0D));
        ship.setPos(origin);
        alliedShip.setPos(origin.add(1.0D, 0.0D, 0.0D));
        passiveMob.setPos(origin.add(0.0D, 0.0D, 1.0D));
        ship.setNoGravity(true);
        alliedShip.setNoGravity(true);
        passiveMob.setNoAi(true);
        passiveMob.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID());
        alliedShip.setOwnerUUID(owner.getUUID());
        // The allied ship is told to wait so it stays beside the ship under test.
        alliedShip.setOrderedToWait(true);
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(alliedShip);
        helper.getLevel().addFreshEntity(passiveMob);

        helper.runAfterDelay(30L, () -> {
            helper.assertTrue(ship.getTarget() != owner
                            && ship.getTarget() != alliedShip
                            && ship.getTarget() != passiveMob,
                    "Inazuma targeted its owner, an allied ship, or a passive mob");
            passiveMob.discard();
            alliedShip.discard();
            ship.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            batch = "ship_owner_combat",
            skyAccess = true
    )
    public static void shipDamageRespectsOwnerBoundary(final GameTestHelper helper) {
        final InazumaEntity attacker = ModEntities.INAZUMA.get().create(helper.getLevel());
        final HibikiEntity allied = ModEntities.HIBIKI.get().create(helper.getLevel());
        final HibikiEntity foreign = ModEntities.HIBIKI.get().create(helper.getLevel());
        if (attacker == null || allied == null || foreign == null) {
            throw new AssertionError("Failed to create owner-boundary combat ships");
        }
        final UUID firstOwner = UUID.randomUUID();
        final UUID secondOwner = UUID.randomUUID();
        attacker.setOwnerUUID(firstOwner);
        allied.setOwnerUUID(firstOwner);
        foreign.setOwnerUUID(secondOwner);

        final float alliedHealth = allied.getHealth();
        final float foreignHealth = foreign.getHealth();
        // This test calls doHurtTarget directly and never adds the ships to the world. A
        // same-owner hit must return false and leave health untouched.
        helper.assertTrue(!attacker.doHurtTarget(allied) && allied.getHealth() == alliedHealth,
                "A ship damaged another ship with the same owner");
        helper.assertTrue(attacker.doHurtTarget(foreign) && foreign.getHealth() < foreignHealth,
                "A ship could not damage a ship with a different owner");
        // A ship with a different owner can be damaged on purpose, but it must not be picked as an
        // automatic target.
        helper.assertTrue(!ShipTargetPolicy.isAutonomousHostileTarget(attacker, foreign),
                "A different-owner ship became an autonomous target instead of remaining neutral");
        helper.succeed();
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 60,
            skyAccess = true
    )
    public static void inazumaAppliesBuoyancyInWater(final GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 2, -2, 2, 8);
        // A stone floor and a stone ring around the centre leave a single isolated water block for
        // the ship.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                helper.setBlock(new BlockPos(x, -1, z), Blocks.STONE);
                if (x != 0 || z != 0) {
                    helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                }
            }
        }
        helper.setBlock(BlockPos.ZERO, Blocks.WATER);

        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        ship.setOwnerUUID(UUID.randomUUID());
        ship.setIdleStrollEnabled(false);
        // With no strolling and no follow range, rising in the water can only come from buoyancy.
        ship.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(0.0D);
        final Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        ship.setPos(origin);
        helper.getLevel().addFreshEntity(ship);

        // The check is retried every tick until all conditions hold or the 60-tick timeout fails
        // the test.
        helper.succeedWhen(() -> {
            helper.assertTrue(ship.isInWater() && !ship.hasActiveSurfaceRoute()
                            && ship.getY() > origin.y + 0.01D
                            && ship.getDeltaMovement().y > 0.0D,
                    "Waiting for isolated buoyancy: position=" + ship.position()
                            + ", velocity=" + ship.getDeltaMovement()
                            + ", water=" + ship.isInWater()
                            + ", route=" + ship.currentSurfaceRouteTarget());
            ship.discard();
            helper.succeed();
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            batch = "fluid_contact_contract",
            skyAccess = true
    )
    public static void shipExitsWaterAboveUnchangedSource(final GameTestHelper helper) {
        clearMovementFixture(helper, -2, 2, -2, 2, 6);
        // Only the centre cell at y=1 holds water, and stone surrounds it, so the source cannot
        // spread and its height stays fixed.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), x == 0 && z == 0
                        ? Blocks.WATER : Blocks.STONE);
            }
        }
        final BlockPos cell = helper.absolutePos(new BlockPos(0, 1, 0));
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        helper.assertTrue(ship != null, "Could not create fluid contact probe");
        ship.setNoAi(true);
        ship.setNoGravity(true);
        ship.setPos(helper.absoluteVec(new Vec3(0.5D, 1.2D, 0.5D)));
        helper.getLevel().addFreshEntity(ship);

        // Ticking directly updates fluid contact straight away, without waiting for a server tick.
        // No AI and no gravity mean only the explicit setPos calls move the hull.
        ship.tick();
        helper.assertTrue(ship.isInWater(), "Submerged hull did not detect the contained source");
        // Surface height is the cell's Y plus the fluid height. For an undisturbed source that is
        // 8/9, so with cell Y = 65 the surface is at 65.889.
        final double surfaceY = cell.getY() + helper.getLevel()
                .getFluidState(cell).getHeight(helper.getLevel(), cell);
        // The hull is placed 0.10 above the computed surface, so any fluid contact left after the
        // tick is wrong.
        ship.setPos(ship.getX(), surfaceY + 0.10D, ship.getZ());
        // The velocity is cleared so the next tick cannot carry the hull back down into the water
        // before contact is re-evaluated.
        ship.setDeltaMovement(Vec3.ZERO);
        ship.tick();
        helper.assertTrue(!ship.isInWater(), "Hull above water surface retained fluid contact");
        final FluidState fluid = helper.getLevel().getFluidState(cell);
        // This check shows that the lost contact came from the hull's new height. Without it, a
        // source that drained or turned into flowing water could also make the assertion above
        // pass.
        helper.assertTrue(fluid.isSource() && fluid.getAmount() == 8,
                "Fluid contact changed because the fixture lost its source");
        ship.discard();
        helper.succeed();
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 120,
            batch = "water_follow",
            skyAccess = true
    )
    public static void inazumaFollowsOwnerThroughWater(final GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 12, -2, 6, 8);
        // The channel is 11 by 5 with two water layers and air above. A ship starting 8 blocks
        // from its owner has to travel through water.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 4; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
                helper.setBlock(new BlockPos(x, 2, z), Blocks.WATER);
                for (int y = 3; y <= 8; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            }
        }
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        configureOwnerMovementFixture(ship);
        final Vec3 shipPosition = helper.absoluteVec(new Vec3(1.5D, 1.2D, 2.5D));
        final Vec3 ownerPosition = helper.absoluteVec(new Vec3(9.5D, 1.2D, 2.5D));
        ship.setPos(shipPosition);
        helper.getLevel().addFreshEntity(ship);
        final ServerPlayer owner = addFakePlayer(helper);
        // Without gravity the fake player stays at its set height above the water.
        owner.setNoGravity(true);
        owner.setPos(ownerPosition);
        ship.setOwnerUUID(owner.getUUID());
        // This starts at 8.0, so success needs the gap to shrink below 6.5.
        final double initialHorizontalDistance = Math.abs(ship.getX() - owner.getX());

        helper.succeedWhen(() -> {
            final double finalHorizontalDistance = Math.abs(ship.getX() - owner.getX());
            helper.assertTrue(finalHorizontalDistance < initialHorizontalDistance - 1.5D,
                    "Waiting for Inazuma to follow its owner through water: initialHorizontalDistance="
                            + initialHorizontalDistance + ", finalHorizontalDistance="
                            + finalHorizontalDistance + ", position=" + ship.position());
            ship.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 180,
            batch = "formation_water_follow",
            skyAccess = true
    )
    public static void inazumaFollowsFormationSlotThroughWater(final GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 12, -2, 6, 8);
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 4; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
                helper.setBlock(new BlockPos(x, 2, z), Blocks.WATER);
                for (int y = 3; y <= 8; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            }
        }
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) {
            throw new AssertionError("Failed to create formation water-follow ship");
        }
        // A follow range of zero keeps the ship from acquiring targets, so the only thing moving
        // it is the formation slot.
        ship.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(0.0D);
        final Vec3 shipPosition = helper.absoluteVec(new Vec3(1.5D, 1.2D, 3.5D));
        final Vec3 ownerPosition = helper.absoluteVec(new Vec3(9.5D, 1.2D, 3.5D));
        ship.setGrudge(10000);
        ship.setPos(shipPosition);
        helper.getLevel().addFreshEntity(ship);

        final ServerPlayer owner = addFakePlayer(helper);
        owner.setNoGravity(true);
        owner.setPos(ownerPosition);
        owner.setYRot(90.0F);
        owner.setYHeadRot(90.0F);
        // The previous head yaw is set too, so the first tick does not see a stale rotation.
        owner.yHeadRotO = 90.0F;
        ship.setOwnerUUID(owner.getUUID());

        final AdmiralData data = AdmiralCapabilities.get(owner).orElseThrow();
        data.fleetRoster().assignUnique(0, 1, ship.getUUID());
        data.fleetRoster().setFormation(0, 5);
        // The formation (5) and slot (1) here must match the roster assignment above, or the
        // expected point won't be where the ship is sent.
        final Vec3 expected = ownerPosition.add(FleetFormationLayout.offset(5, 1, -1.0D, 0.0D));
        final double initialDistance = horizontalDistanceSquared(ship.position(), expected);
        final boolean[] usedSurfaceRoute = {false};
        // The flag sticks once any tick shows an active surface route. The route may already be
        // finished by the time the success check passes.
        helper.onEachTick(() -> usedSurfaceRoute[0] |= ship.hasActiveSurfaceRoute());
        helper.succeedWhen(() -> {
            final double finalDistance = horizontalDistanceSquared(ship.position(), expected);
            // Distances are squared, so 4.0 is in squared blocks. The slot lies on the negative Z
            // side of the owner.
            helper.assertTrue(usedSurfaceRoute[0]
                            && finalDistance < initialDistance - 4.0D
                            && ship.getZ() < owner.getZ() - 0.5D,
                    "Waiting for a surface route toward the formation slot: ship="
                            + helper.relativeVec(ship.position()) + ", target="
                            + helper.relativeVec(expected)
                            + ", usedSurfaceRoute=" + usedSurfaceRoute[0]);
            ship.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 140,
            batch = "water_settle",
            skyAccess = true
    )
    public static void inazumaSettlesAtWaterSurfaceWithoutOscillation(final GameTestHelper helper) {
        // The pool is 3 by 3 and four blocks deep, and the walls below keep the water from
        // spreading. The ship starts at 1.2, near the floor, and has to rise to the surface.
        prepareCappedMovementFixture(helper, -2, 4, -2, 4, 8);
        for (int x = 0; x <= 2; x++) {
            for (int z = 0; z <= 2; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                for (int y = 1; y <= 4; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.WATER);
                }
            }
        }
        // Wall in the pool with stone on all four sides.
        for (int y = 0; y <= 4; y++) {
            for (int x = -1; x <= 3; x++) {
                helper.setBlock(new BlockPos(x, y, -1), Blocks.STONE);
                helper.setBlock(new BlockPos(x, y, 3), Blocks.STONE);
            }
            for (int z = 0; z <= 2; z++) {
                helper.setBlock(new BlockPos(-1, y, z), Blocks.STONE);
                helper.setBlock(new BlockPos(3, y, z), Blocks.STONE);
            }
        }
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        ship.setPos(helper.absoluteVec(new Vec3(1.5D, 1.2D, 1.5D)));
        ship.setOrderedToWait(false);
        helper.getLevel().addFreshEntity(ship);
        final ServerPlayer owner = addFakePlayer(helper);
        owner.setNoGravity(true);
        owner.setPos(helper.absoluteVec(new Vec3(2.5D, 4.65D, 1.5D)));
        ship.setOwnerUUID(owner.getUUID());
        // A still source block is 8/9 of a block tall, so the surface sits at block Y + 0.889, and
        // the ship should ride 0.35 below it. With block Y = 64 that gives 64 + 0.889 - 0.35 =
        // 64.539.
        final double expectedY = helper.absolutePos(new BlockPos(1, 4, 1)).getY()
                + (8.0D / 9.0D) - 0.35D;
        // Both entries start at infinity so the first sample replaces both. An array is used
        // because the tick lambda cannot reassign a captured local.
        final double[] observedRange = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};

        helper.onEachTick(() -> {
            final long tick = helper.getTick();
            // Sampling starts at tick 80 to give the ship time to rise from near the floor. The
            // 40-tick window then measures only the settled bob.
            if (tick >= 80L && tick <= 120L) {
                observedRange[0] = Math.min(observedRange[0], ship.getY());
                observedRange[1] = Math.max(observedRange[1], ship.getY());
            }
        });
        // This runs one tick after the sampling window closes, so the range covers the whole
        // window.
        helper.runAtTickTime(121L, () -> {
            final double range = observedRange[1] - observedRange[0];
            helper.assertTrue(range < 0.15D,
                    "Inazuma oscillated at the water surface: range=" + range
                            + ", y=" + ship.getY());
            helper.assertTrue(Math.abs(ship.getY() - expectedY) < 0.05D,
                    "Inazuma did not settle near the target surface height: y=" + ship.getY());
            discardOwnerMovementFixture(ship, owner);
            helper.succeed();
        });
    }

    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 660,
            batch = "waiting_buoyancy",
            skyAccess = true
    )
    public static void waitingInazumaKeepsBuoyancyWithoutDrowning(final GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 4, -2, 4, 8);
        for (int x = 0; x <= 2; x++) {
            for (int z = 0; z <= 2; z++) {
                // This pool has no walls. The ship is held only by its wait order and buoyancy.
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                for (int y = 1; y <= 4; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.WATER);
                }
            }
        }
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        helper.assertTrue(ship != null, "Failed to create Inazuma");
        final double expectedY = helper.absolutePos(new BlockPos(1, 4, 1)).getY()
                + (8.0D / 9.0D) - 0.35D;
        // The ship starts at the expected floating height, so any drift beyond 0.15 means buoyancy
        // stopped while waiting.
        final Vec3 start = helper.absoluteVec(new Vec3(1.5D, 0.0D, 1.5D));
        ship.setPos(start.x, expectedY, start.z);
        ship.setOrderedToWait(true);
        helper.getLevel().addFreshEntity(ship);
        MovementFixtureCleanup.track(helper.getLevel(), "waiting_buoyancy", ship);
        final float initialHealth = ship.getHealth();
        helper.onEachTick(() -> {
            // The checks cover 600 ticks, twice the default 300-tick air supply. A ship that could
            // drown would lose health inside this window.
            if (helper.getTick() > 600L) {
                return;
            }
            // Health must match exactly. Any drowning or other damage fails the test on the tick
            // it happens.
            helper.assertTrue(ship.isAlive() && ship.getHealth() == initialHealth,
                    "Waiting ship took damage: health=" + ship.getHealth());
            helper.assertTrue(Math.abs(ship.getY() - expectedY) < 0.15D,
                    "Waiting disabled buoyancy: y=" + ship.getY() + ", expected=" + expectedY);
            helper.assertTrue(Math.abs(ship.getX() - start.x) < 0.05D
                            && Math.abs(ship.getZ() - start.z) < 0.05D,
                    "Waiting ship moved horizontally");
        });
        // This runs one tick after the per-tick checks stop and stays inside the 660-tick timeout.
        // Releasing the wait order earlier would break the position assertions.
        helper.runAtTickTime(601L, () -> {
            ship.setOrderedToWait(false);
            helper.assertTrue(!ship.isOrderedToWait(), "Wait release was ignored");
            helper.succeed();
        });
    }

    @AfterBatch(batch = "water_item_pursuit")
    public static void cleanupWaterItemPursuit(final ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "water_item_pursuit");
    }
}
