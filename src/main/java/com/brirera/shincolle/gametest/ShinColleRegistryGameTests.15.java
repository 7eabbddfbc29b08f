package com.brirera.shincolle.gametest;

import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.goal.OwnedRandomStrollGoal;
import com.brirera.shincolle.entity.goal.SpecialRangedAttackGoal;
import com.brirera.shincolle.entity.movement.route.MovementSurface;
import com.brirera.shincolle.entity.movement.route.SurfaceCellNode;
import com.brirera.shincolle.entity.movement.route.SurfaceKind;
import com.brirera.shincolle.entity.movement.route.SurfaceRoute;
import com.brirera.shincolle.entity.movement.route.SurfaceTransition;
import com.brirera.shincolle.entity.task.ShipMiningTask;
import com.brirera.shincolle.init.ModEntities;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Turns off the class-name prefix on template names, so "empty" in namespace "minecraft" names the
 * vanilla empty structure as written.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    /**
     * Its own batch keeps this stalled-route test apart from the movement tests. The 180-tick
     * timeout has to leave room for the leg timeout, which the check requires to be over 100
     * active ticks.
     */
    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            timeoutTicks = 180,
            skyAccess = true,
            batch = "surface_route_timeout"
    )
    public static void inazumaAbandonsSurfaceRouteWhenLegCannotAdvance(GameTestHelper helper) {
        // The counter steps along x from 0 to 2, laying a stone floor with one layer of water on
        // top.
        int y = 0;
        while (y <= 2) {
            helper.setBlock(new BlockPos(y, 0, 0), Blocks.STONE);
            helper.setBlock(new BlockPos(y, 1, 0), Blocks.WATER);
            y = y + 1;
        }
        // Stone at x=1 in the water layer and the layer above walls off the two water cells, so
        // the one leg from x=0 to x=2 cannot finish.
        helper.setBlock(new BlockPos(1, 1, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(1, 2, 0), Blocks.STONE);

        InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (inazuma == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        inazuma.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(0.5D, 1.65D, 0.5D)));
        // Her AI is off, so no goal moves her or replaces the route while it stalls.
        inazuma.setNoAi(true);
        helper.getLevel().addFreshEntity(inazuma);

        // The surface height is the top face of the water block: its absolute y plus one.
        SurfaceCellNode start = new SurfaceCellNode(
                helper.absolutePos(new BlockPos(0, 1, 0)),
                new MovementSurface(
                        SurfaceKind.WATER_SURFACE,
                        helper.absolutePos(new BlockPos(0, 1, 0)).getY() + 1.0D,
                        inazuma.getY(),
                        4.0D,
                        1.0D
                )
        );
        SurfaceCellNode destination = new SurfaceCellNode(
                helper.absolutePos(new BlockPos(2, 1, 0)),
                new MovementSurface(
                        SurfaceKind.WATER_SURFACE,
                        helper.absolutePos(new BlockPos(2, 1, 0)).getY() + 1.0D,
                        inazuma.getY(),
                        4.0D,
                        1.0D
                )
        );
        // Two nodes joined by one water-to-water transition: a single leg straight into the wall.
        inazuma.startSurfaceRoute(new SurfaceRoute<>(List.of(start, destination), List.of(SurfaceTransition.WATER_TO_WATER)), 1.1D);

        // One-element arrays give the tick lambdas mutable state, because Java lambdas capture
        // only effectively final locals.
        final boolean[] observedActiveRoute = { false };
        final int[] activeRouteTicks = { 0 };
        helper.onEachTick(() -> {
            if (inazuma.hasActiveSurfaceRoute()) {
                observedActiveRoute[0] = true;
                activeRouteTicks[0]++;
            }
        });
        // Retried every tick until all assertions hold. It passes only after the route was seen
        // active for more than 100 ticks and then dropped. If the route is still active at tick
        // 180, the test times out.
        helper.succeedWhen(() -> {
            helper.assertTrue(observedActiveRoute[0], "Stalled route was never active");
            helper.assertTrue(activeRouteTicks[0] > 100,
                    "Stalled route ended before its configured leg timeout: activeTicks="
                            + activeRouteTicks[0]);
            helper.assertTrue(!inazuma.hasActiveSurfaceRoute(),
                    "Stalled surface route remained active after its leg timeout");
        });
    }

    /**
     * Its own batch keeps the water-barrier layout out of the runs of the land tests.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 240, skyAccess = true, batch = "water_barrier")
    public static void inazumaCrossesSurfaceHeightBarrierBetweenWaterAreas(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 6, -2, 4, 8);
        // A pool 5 blocks along x by 3 along z, with two blocks of water on a stone floor.
        int x = 0;
        while (x <= 4) {
            int z = 0;
            while (z <= 2) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
                helper.setBlock(new BlockPos(x, 2, z), Blocks.WATER);
                z++;
            }
            x++;
        }
        // A two-high stone wall across the whole pool at x=2 splits it into two water areas.
        int barrierZ = 0;
        while (barrierZ <= 2) {
            helper.setBlock(new BlockPos(2, 1, barrierZ), Blocks.STONE);
            helper.setBlock(new BlockPos(2, 2, barrierZ), Blocks.STONE);
            barrierZ++;
        }

        InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (inazuma == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }
        configureOwnerMovementFixture(inazuma);
        // She starts at the x=0 end and the owner at the x=4 end, 4.5 blocks apart, 20.25 squared.
        inazuma.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(0.25D, 1.65D, 1.5D)));
        helper.getLevel().addFreshEntity(inazuma);

        ServerPlayer owner = addFakePlayer(helper);
        // Gravity is off so the owner stays at the height he is set to.
        owner.setNoGravity(true);
        owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.75D, 1.65D, 1.5D)));
        inazuma.setOwnerUUID(owner.getUUID());
        // Highest y seen over the whole run, checked later against the top of the wall.
        final double[] maximumY = { inazuma.getY() };
        final double initialDistanceSquared = inazuma.distanceToSqr(owner);
        final boolean[] usedSurfaceRoute = { false };
        final boolean[] knockbackApplied = { false };
        final int[] ticksAfterKnockback = { 0 };

        helper.onEachTick(() -> {
            maximumY[0] = Math.max(maximumY[0], inazuma.getY());
            usedSurfaceRoute[0] |= inazuma.hasActiveSurfaceRoute();
            if (knockbackApplied[0]) {
                ticksAfterKnockback[0]++;
            }
        });
        // Two phases. Until the knockback is applied, each pass checks the crossing, pushes her,
        // then fails on purpose; after that, a pass only checks that the push was kept.
        helper.succeedWhen(() -> {
            if (knockbackApplied[0]) {
                // Holds back the velocity check if the knockback and this check fall in the same
                // tick.
                helper.assertTrue(ticksAfterKnockback[0] >= 1, "Waiting one tick after surface-route knockback");
                // knockback(0.8, 0, 1) pushes her along z with strength 0.8, so a z speed of 0.30
                // or less means surface movement cut the push down.
                helper.assertTrue(Math.abs(inazuma.getDeltaMovement().z) > 0.30D,
                        "Surface movement clamped knockback velocity: velocity=" + inazuma.getDeltaMovement());
                discardOwnerMovementFixture(inazuma, owner);
                helper.succeed();
                return;
            }

            double finalDistanceSquared = inazuma.distanceToSqr(owner);
            // The squared distance must drop by more than 4, e.g. from 20.25 to below 16.25.
            helper.assertTrue(finalDistanceSquared < initialDistanceSquared - 4.0D,
                    "Inazuma did not cross the surface-height barrier: relativePosition="
                            + helper.relativeVec(inazuma.position()) + ", owner="
                            + helper.relativeVec(owner.position()));
            // Relative y=3 is the block just above the wall, so its y is the wall's top face. She
            // may rise at most 0.75 above it.
            double barrierTopY = helper.absolutePos(new BlockPos(2, 3, 0)).getY();
            helper.assertTrue(maximumY[0] <= barrierTopY + 0.75D,
                    "Inazuma jumped excessively over the water barrier: maximumY=" + maximumY[0]);
            helper.assertTrue(usedSurfaceRoute[0], "Water-barrier owner follow never activated a surface route");
            // The push must land while the route is still active, or the velocity check would only
            // cover ordinary movement.
            helper.assertTrue(inazuma.hasActiveSurfaceRoute(),
                    "Surface route ended before knockback preservation could be checked");

            if (!knockbackApplied[0]) {
                inazuma.knockback(0.8D, 0.0D, 1.0D);
                knockbackApplied[0] = true;
            }
            // A deliberate failure, so succeedWhen tries again next tick and takes the knockback
            // branch above.
            helper.assertTrue(false, "Waiting one tick after surface-route knockback");
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 100, skyAccess = true, batch = "land_follow")
    public static void inazumaFollowsOwnerPlayer(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 12, -2, 6, 8);
        InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (inazuma == null) {
            throw new AssertionError("Failed to create shincolle:inazuma");
        }

        int x = 0;
        while (x <= 10) {
            int z = 0;
            while (z <= 4) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                z++;
            }
            x++;
        }

        Vec3 shipPosition = helper.absoluteVec(new net.minecraft.world.phys.Vec3(1.5D, 1.0D, 2.5D));
        // Eight blocks apart on flat stone, 64 squared. The distance must fall below 63.
        Vec3 ownerPosition = helper.absoluteVec(new net.minecraft.world.phys.Vec3(9.5D, 1.0D, 2.5D));
        configureOwnerMovementFixture(inazuma);
        inazuma.setPos(shipPosition);
        helper.getLevel().addFreshEntity(inazuma);
        ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(ownerPosition);
        inazuma.setOwnerUUID(owner.getUUID());
        double initialDistanceSquared = inazuma.distanceToSqr(owner);
        helper.succeedWhen(() -> {
            double finalDistanceSquared = inazuma.distanceToSqr(owner);
            helper.assertTrue(finalDistanceSquared < initialDistanceSquared - 1.0D,
                    "Waiting for Inazuma to follow its owner: initialDistanceSquared="
                            + initialDistanceSquared + ", finalDistanceSquared=" + finalDistanceSquared);
            inazuma.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 260, skyAccess = true, batch = "land_follow")
    public static void shipOrderedToPostShootsWhileWalking(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 45, -2, 10, 8);
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        Husk target = EntityType.HUSK.create(helper.getLevel());
        if (ship == null || target == null) {
            throw new AssertionError("Failed to create moving-fire fixtures");
        }
        for (int x = 0; x <= 40; x++) {
            for (int z = 0; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        configureOwnerMovementFixture(ship);
        ship.setAmmo(50);
        ship.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.5D, 1.0D, 2.5D)));
        helper.getLevel().addFreshEntity(ship);
        target.setNoAi(true);
        target.setInvulnerable(true);
        // The target is four blocks from her start along z. With no AI and invulnerable, it stays
        // put and cannot die during the run.
        target.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.5D, 1.0D, 6.5D)));
        helper.getLevel().addFreshEntity(target);
        ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(2.5D, 1.0D, 2.5D)));
        ship.setOwnerUUID(owner.getUUID());

        // Her post is far away; she must keep walking there while firing at the target in range.
        ship.startPositionCommand(helper.absolutePos(new BlockPos(34, 1, 2)), true);
        ship.setTarget(target);
        final double startX = ship.getX();
        final int startAmmo = ship.getAmmo();
        helper.succeedWhen(() -> {
            // Both 8 blocks of progress toward her post and at least one shot have to be seen
            // before the 260-tick timeout.
            helper.assertTrue(ship.getX() > startX + 8.0D,
                    "The ship stopped to fight instead of walking to her post: startX="
                            + startX + ", x=" + ship.getX());
            helper.assertTrue(ship.getAmmo() < startAmmo,
                    "The ship walked to her post without firing at the target in range: ammo="
                            + ship.getAmmo());
            ship.discard();
            target.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 200, skyAccess = true, batch = "land_follow")
    public static void shipFiresAtPointBlankTarget(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 20, -2, 10, 8);
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        Husk target = EntityType.HUSK.create(helper.getLevel());
        if (ship == null || target == null) {
            throw new AssertionError("Failed to create point-blank fixtures");
        }
        for (int x = 0; x <= 15; x++) {
            for (int z = 0; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        configureOwnerMovementFixture(ship);
        ship.setAmmo(50);
        ship.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.5D, 1.0D, 2.5D)));
        helper.getLevel().addFreshEntity(ship);
        target.setNoAi(true);
        target.setInvulnerable(true);
        // Two blocks from the ship along z, while the owner stands one block away from her along
        // x.
        target.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.5D, 1.0D, 4.5D)));
        helper.getLevel().addFreshEntity(target);
        ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(3.5D, 1.0D, 2.5D)));
        ship.setOwnerUUID(owner.getUUID());
        ship.setTarget(target);
        final int startAmmo = ship.getAmmo();
        helper.succeedWhen(() -> {
            helper.assertTrue(ship.getAmmo() < startAmmo,
                    "The ship did not fire at a target two blocks away: ammo=" + ship.getAmmo());
            ship.discard();
            target.discard();
            owner.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, skyAccess = true, batch = "land_follow")
    public static void lightGunKeepsFiringWhileTheTorpedoIsInRange(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 30, -2, 10, 8);
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        Husk target = EntityType.HUSK.create(helper.getLevel());
        if (ship == null || target == null) {
            throw new AssertionError("Failed to create dual-fire fixtures");
        }
        for (int x = 0; x <= 28; x++) {
            for (int z = 0; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        configureOwnerMovementFixture(ship);
        // Her AI is off, so her own goals spend no ammo. The counts change only through the goal
        // driven below.
        ship.setNoAi(true);
        // Large stocks rule out a lack of supply as the reason either weapon stays silent.
        ship.setGrudge(10000);
        ship.setAmmo(5000);
        ship.setHeavyAmmo(5000);
        ship.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.5D, 1.0D, 4.5D)));
        helper.getLevel().addFreshEntity(ship);
        target.setNoAi(true);
        target.setInvulnerable(true);
        // Eight blocks away from the ship.
        target.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(12.5D, 1.0D, 4.5D)));
        helper.getLevel().addFreshEntity(target);

        // The goal is driven by hand; the ship's own AI is off.
        ship.setTarget(target);
        SpecialRangedAttackGoal goal = new SpecialRangedAttackGoal(ship);
        // assertTrue throws at once, failing the test here if the goal will not start at eight
        // blocks.
        helper.assertTrue(goal.canUse(),
                "The torpedo goal could not start at " + ship.distanceTo(target) + " blocks");
        goal.start();
        // Run the goal through the ship's aim time plus two ticks.
        for (int tick = 0; tick < ship.aimTicks() + 2; tick++) {
            // Every goal tick runs inside this one call, within a single server tick. The 40-tick
            // timeout is never reached.
            goal.tick();
        }
        // Both stocks must drop, so the torpedo and the light gun have both fired in the same run
        // of the goal.
        helper.assertTrue(ship.getHeavyAmmo() < 5000,
                "The torpedo was never fired: heavy=" + ship.getHeavyAmmo());
        helper.assertTrue(ship.getAmmo() < 5000,
                "The light gun stayed silent while the torpedo was in range: ammo=" + ship.getAmmo());
        ship.discard();
        target.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 200, skyAccess = true, batch = "land_follow")
    public static void attackingTiresTheShipAndAKillCheersHer(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 20, -2, 10, 8);
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        Husk target = EntityType.HUSK.create(helper.getLevel());
        if (ship == null || target == null) {
            throw new AssertionError("Failed to create morale fixtures");
        }
        for (int x = 0; x <= 15; x++) {
            for (int z = 0; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        configureOwnerMovementFixture(ship);
        ship.setAmmo(50);
        ship.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.5D, 1.0D, 2.5D)));
        helper.getLevel().addFreshEntity(ship);
        target.setNoAi(true);
        target.setInvulnerable(true);
        target.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.5D, 1.0D, 5.5D)));
        helper.getLevel().addFreshEntity(target);
        ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(3.5D, 1.0D, 2.5D)));
        ship.setOwnerUUID(owner.getUUID());

        ship.setTarget(target);
        final int ammoStart = ship.getAmmo();
        final int moraleStart = ship.getMorale();
        helper.succeedWhen(() -> {
            helper.assertTrue(ship.getAmmo() < ammoStart, "The ship did not fire");
            // A light shot costs four morale.
            helper.assertTrue(ship.getMorale() == moraleStart - 4,
                    "A light shot did not cost 4 morale: " + moraleStart + " -> " + ship.getMorale());
            helper.assertTrue(ship.inCombat(), "Firing did not put the ship in combat");

            // Award the kill directly instead of waiting for a projectile to land it.
            ship.awardKillScore(target, 0, ship.damageSources().mobAttack(ship));
            // One shot and one kill together: the start minus 4 plus 2, i.e. the start minus 2.
            helper.assertTrue(ship.getMorale() == moraleStart - 4 + 2,
                    "A kill did not give 2 morale back: " + ship.getMorale());

            ship.discard();
            target.discard();
            owner.discard();
            helper.succeed();
        });
    }

    /**
     * No batch is given, so this runs in the default batch. It places no blocks or entities.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 20, skyAccess = true)
    public static void miningTableFollowsTheBiomeAndDimension(GameTestHelper helper) {
        // getHolderOrThrow throws for a biome key missing from the level's registry, which fails
        // the test at once.
        var biomes = helper.getLevel().registryAccess().registryOrThrow(Registries.BIOME);
        BiFunction<ResourceKey<Level>, ResourceKey<Biome>, Set<Item>> items = (dimension, biome) ->
                ShipMiningTask.entries(dimension, biomes.getHolderOrThrow(biome)).stream()
                        .map(entry -> entry.item().get())
                        .collect(Collectors.toSet());

        var overworld = Level.OVERWORLD;
        Set<Item> plains = items.apply(overworld, Biomes.PLAINS);
        Set<Item> ocean = items.apply(overworld, Biomes.DEEP_OCEAN);
        Set<Item> swamp = items.apply(overworld, Biomes.SWAMP);
        Set<Item> snowy = items.apply(overworld, Biomes.SNOWY_TAIGA);
        // The table is looked up by both keys, so the Nether biome is paired with the Nether
        // dimension.
        Set<Item> nether = items.apply(Level.NETHER, Biomes.NETHER_WASTES);

        helper.assertTrue(plains.containsAll(List.of(
                        Items.GRANITE, Items.FLINT, Items.GUNPOWDER, Items.BONE)),
                "Plains lost the stone variants, flint, gunpowder or bone");
        // Plains must not receive loot reserved for other biomes.
        helper.assertTrue(!plains.contains(Items.PRISMARINE_SHARD)
                        && !plains.contains(Items.CLAY_BALL)
                        && !plains.contains(Items.PACKED_ICE),
                "Plains has biome-only loot");
        helper.assertTrue(ocean.containsAll(List.of(
                        Items.PRISMARINE_SHARD, Items.PRISMARINE_CRYSTALS, Items.SPONGE)),
                "The ocean lacks prismarine or sponge");
        helper.assertTrue(swamp.contains(Items.CLAY_BALL) && swamp.contains(Items.MYCELIUM),
                "The swamp lacks clay or mycelium");
        helper.assertTrue(snowy.contains(Items.PACKED_ICE), "A cold taiga lacks packed ice");
        helper.assertTrue(nether.containsAll(List.of(
                        Items.NETHER_BRICK, Items.MAGMA_BLOCK, Items.FLINT, Items.GRAVEL)),
                "The Nether lacks bricks, magma, flint or gravel");
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, skyAccess = true, batch = "land_follow")
    public static void anIdleOwnedShipStrollsButNotFromHerPost(GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 30, -2, 10, 8);
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        for (int x = 0; x <= 28; x++) {
            for (int z = 0; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        configureOwnerMovementFixture(ship);
        // The ship and her owner stand together on the stone floor.
        ship.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(14.5D, 1.0D, 4.5D)));
        helper.getLevel().addFreshEntity(ship);
        ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(14.5D, 1.0D, 3.5D)));
        ship.setOwnerUUID(owner.getUUID());
        ship.setIdleStrollEnabled(true);

        // The goal is built and checked by hand. Only canUse is asked, so she never actually
        // walks.
        OwnedRandomStrollGoal stroll = new OwnedRandomStrollGoal(ship, 0.8D);
        // Trigger the goal, then let it choose.
        stroll.trigger();
        helper.assertTrue(stroll.canUse(), "An idle owned ship did not stroll");

        // A ship ordered to wait does not stroll.
        stroll.trigger();
        // The wait order is set after the trigger and cleared before the post case, so each case
        // tests a single reason not to stroll.
        ship.setOrderedToWait(true);
        helper.assertTrue(!stroll.canUse(), "A ship ordered to wait strolled");
        ship.setOrderedToWait(false);

        // A ship with a post does not stroll away from it.
        ship.startPositionCommand(ship.blockPosition(), true);
        // Her post is her own block, so any stroll would lead away from it.
        stroll.trigger();
        helper.assertTrue(!stroll.canUse(), "A ship with a post strolled away from it");

        ship.discard();
        owner.discard();
        helper.succeed();
    }

}
