package com.brirera.shincolle.gametest;

import com.brirera.shincolle.construction.SmallConstructionRecipes;
import com.brirera.shincolle.entity.AbyssalDestroyerHaEntity;
import com.brirera.shincolle.entity.AbyssalDestroyerNiEntity;
import com.brirera.shincolle.entity.AbyssalDestroyerRoEntity;
import com.brirera.shincolle.entity.AkatsukiEntity;
import com.brirera.shincolle.entity.CarrierWoEntity;
import com.brirera.shincolle.entity.HeavyCruiserNeEntity;
import com.brirera.shincolle.entity.HeavyCruiserRiEntity;
import com.brirera.shincolle.entity.IkazuchiEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.TatsutaEntity;
import com.brirera.shincolle.entity.TenryuuEntity;
import com.brirera.shincolle.entity.definition.ShipClass;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.mojang.logging.LogUtils;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Path;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * Template names are used as written, not prefixed with this class's name, so every test here
 * resolves to the vanilla "minecraft:empty" structure.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {
    private static final Logger MOVEMENT_TRACE = LogUtils.getLogger();

    private ShinColleRegistryGameTests() {
    }

    /**
     * Without the "shincolle.movementProbeTest" property, all six test classes are registered.
     * With it, the value is taken as the name of a single test method, and only that method runs.
     */
    public static void register(RegisterGameTestsEvent event) {
        final String movementProbe = System.getProperty("shincolle.movementProbeTest");
        if (movementProbe == null) {
            event.register(ShinColleRegistryGameTests.class);
            event.register(AcquisitionGameTests.class);
            event.register(PresentationGameTests.class);
            event.register(ModelSyncGameTests.class);
            event.register(RuntimeSettingsGameTests.class);
            event.register(ConfigScreenGameTests.class);
        } else {
            // Only the named probe test and this class's after-batch callbacks are registered.
            try {
                Method selected;
                try {
                    // The probe is looked up by exact name with a single GameTestHelper parameter,
                    // in this order: this class, AcquisitionGameTests, PresentationGameTests,
                    // RuntimeSettingsGameTests. The first class that declares the name wins, so a
                    // duplicate name in a later class cannot be selected. ModelSyncGameTests and
                    // ConfigScreenGameTests are never searched.
                    selected = ShinColleRegistryGameTests.class.getDeclaredMethod(movementProbe, GameTestHelper.class);
                } catch (NoSuchMethodException firstMissing) {
                    try {
                        selected = AcquisitionGameTests.class.getDeclaredMethod(movementProbe, GameTestHelper.class);
                    } catch (NoSuchMethodException secondMissing) {
                        try {
                            selected = PresentationGameTests.class.getDeclaredMethod(movementProbe, GameTestHelper.class);
                        } catch (NoSuchMethodException thirdMissing) {
                            // This last lookup is not caught here. A name missing from all four
                            // classes surfaces at the outer catch.
                            selected = RuntimeSettingsGameTests.class.getDeclaredMethod(movementProbe, GameTestHelper.class);
                        }
                    }
                }
                // A method with a matching signature but no @GameTest is rejected rather than
                // registered.
                if (!selected.isAnnotationPresent(GameTest.class)) {
                    throw new IllegalArgumentException("Not a GameTest: " + movementProbe);
                }
                event.register(selected);
                for (final Method method : ShinColleRegistryGameTests.class.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(AfterBatch.class)) {
                        event.register(method);
                    }
                }
            } catch (final NoSuchMethodException exception) {
                // The property names no method in the searched classes. Startup fails with the bad
                // name in the message instead of silently running nothing.
                throw new IllegalArgumentException("Unknown movement probe: " + movementProbe, exception);
            }
        }
    }

    /**
     * Logs per-tick movement state for a ship and its owner. Positions are relative to the test
     * structure, so traces from different runs line up.
     */
    private static void traceMovementTick(
        final String fixture,
        final GameTestHelper helper,
        final InazumaEntity ship,
        final ServerPlayer player
    ) {
        // Off unless the "shincolle.movementDiagnostics" property is "true" (case-insensitive).
        // Any other value or an absent property makes this a no-op.
        if (!Boolean.getBoolean("shincolle.movementDiagnostics")) {
            return;
        }
        // Lists every other entity within 16 blocks of the ship's box, excluding the ship itself.
        // Each is shown as type, UUID and relative position.
        final List<String> nearby = helper.getLevel()
            .getEntities(ship, ship.getBoundingBox().inflate(16.0))
            .stream()
            .map(entity -> entity.getType().toShortString() + ":" + entity.getUUID() + "@"
                + helper.relativeVec(entity.position()))
            .toList();
        MOVEMENT_TRACE.info(
            "MOVEMENT_TRACE fixture={} tick={} ship={} velocity={} owner={} ownerVelocity={} "
                + "water={} ground={} navigationDone={} path={} route={} collecting={} target={} "
                + "wait={} nearby={} goals={} routeState={} ownerAlive={} ownerHealth={}",
            fixture,
            ship.tickCount,
            helper.relativeVec(ship.position()),
            ship.getDeltaMovement(),
            helper.relativeVec(player.position()),
            player.getDeltaMovement(),
            ship.isInWater(),
            ship.onGround(),
            ship.getNavigation().isDone(),
            ship.getNavigation().getPath(),
            ship.currentSurfaceRouteTarget(),
            ship.isCollectingNearbyItem(),
            ship.getTarget() == null ? null : ship.getTarget().getUUID(),
            ship.isOrderedToWait(),
            nearby,
            ship.runningGoalDiagnostics(),
            ship.surfaceRouteDiagnostics(),
            player.isAlive(),
            player.getHealth()
        );
        // Samples 12 cells (x 0..3, y 1..3, z = 1) with block, fluid type, amount, source flag and
        // height, so water level around the start can be checked.
        final StringBuilder cells = new StringBuilder();
        for (int x = 0; x <= 3; ++x) {
            for (int y = 1; y <= 3; ++y) {
                final BlockPos pos = helper.absolutePos(new BlockPos(x, y, 1));
                final FluidState fluid = helper.getLevel().getFluidState(pos);
                cells.append(x).append(',').append(y).append('=')
                    .append(helper.getLevel().getBlockState(pos)).append('/').append(fluid.getType())
                    .append(':').append(fluid.getAmount()).append(':').append(fluid.isSource())
                    .append(':').append(fluid.getHeight(helper.getLevel(), pos))
                    .append(';');
            }
        }
        MOVEMENT_TRACE.info("MOVEMENT_CELLS fixture={} tick={} cells={}", fixture, ship.tickCount, cells);
        // Only logged out of water and on ticks divisible by 10, for example ticks 10, 20 and 30.
        // This keeps the 84-block land dump (x 2..8, y 1..4, z 0..2) from flooding the log.
        if (!ship.isInWater() && ship.tickCount % 10 == 0) {
            final Path path = ship.getNavigation().getPath();
            final List<String> pathNodes = new ArrayList<>();
            // With no current path the node list stays empty, and reachability and next node are
            // logged as null.
            if (path != null) {
                for (int index = 0; index < path.getNodeCount(); ++index) {
                    pathNodes.add(helper.relativePos(path.getNodePos(index)).toString());
                }
            }
            final StringBuilder blocks = new StringBuilder();
            for (int x = 2; x <= 8; ++x) {
                for (int y = 1; y <= 4; ++y) {
                    for (int z = 0; z <= 2; ++z) {
                        blocks.append(x).append(',').append(y).append(',').append(z).append('=')
                            .append(helper.getLevel().getBlockState(helper.absolutePos(new BlockPos(x, y, z))))
                            .append(';');
                    }
                }
            }
            MOVEMENT_TRACE.info("MOVEMENT_LAND fixture={} tick={} pathReachable={} nextNode={} nodes={} blocks={}",
                fixture, ship.tickCount, path == null ? null : path.canReach(),
                path == null ? null : path.getNextNodeIndex(), pathNodes, blocks);
        }
    }

    /**
     * Mixes thrown AssertionErrors and helper.assertTrue. Either one fails the test at the first
     * mismatch. Some items must match an exact ID; others only need a key.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
    public static void grudgeItemIsRegistered(final GameTestHelper helper) {
        final ResourceLocation expected = ResourceLocation.fromNamespaceAndPath("shincolle", "grudge");
        final ResourceLocation actual = BuiltInRegistries.ITEM.getKey(ModItems.GRUDGE.get());
        if (!expected.equals(actual)) {
            throw new AssertionError("Expected " + expected + " but registry returned " + actual);
        }

        final ResourceLocation spawnEggId = BuiltInRegistries.ITEM.getKey(ModItems.INAZUMA_SPAWN_EGG.get());
        final ResourceLocation expectedSpawnEgg = ResourceLocation.fromNamespaceAndPath(
            "shincolle", "inazuma_spawn_egg"
        );
        if (!expectedSpawnEgg.equals(spawnEggId)) {
            throw new AssertionError("Expected " + expectedSpawnEgg + " but registry returned " + spawnEggId);
        }
        final ResourceLocation hibikiSpawnEggId = BuiltInRegistries.ITEM.getKey(ModItems.HIBIKI_SPAWN_EGG.get());
        final ResourceLocation expectedHibikiSpawnEgg = ResourceLocation.fromNamespaceAndPath(
            "shincolle", "hibiki_spawn_egg"
        );
        if (!expectedHibikiSpawnEgg.equals(hibikiSpawnEggId)) {
            throw new AssertionError("Expected " + expectedHibikiSpawnEgg + " but registry returned " + hibikiSpawnEggId);
        }

        final ResourceLocation akatsukiSpawnEggId = BuiltInRegistries.ITEM.getKey(ModItems.AKATSUKI_SPAWN_EGG.get());
        helper.assertTrue(
            ResourceLocation.fromNamespaceAndPath("shincolle", "akatsuki_spawn_egg").equals(akatsukiSpawnEggId),
            "Akatsuki spawn egg was not registered with the expected ID"
        );
        helper.assertTrue(
            ResourceLocation.fromNamespaceAndPath("shincolle", "carrier_kaga_spawn_egg").equals(
                BuiltInRegistries.ITEM.getKey(ModItems.CARRIER_KAGA_SPAWN_EGG.get())
            ),
            "Kaga spawn egg was not registered with the expected ID"
        );
        helper.assertTrue(
            BuiltInRegistries.ITEM.getKey(ModItems.IKAZUCHI_SPAWN_EGG.get()) != null
                && BuiltInRegistries.ITEM.getKey(ModItems.TENRYUU_SPAWN_EGG.get()) != null
                && BuiltInRegistries.ITEM.getKey(ModItems.TATSUTA_SPAWN_EGG.get()) != null,
            "Ikazuchi, Tenryuu, or Tatsuta spawn egg was not registered"
        );
        final ResourceLocation cannonId = BuiltInRegistries.ITEM.getKey(ModItems.FIVE_INCH_SINGLE_CANNON.get());
        final ResourceLocation expectedCannonId = ResourceLocation.fromNamespaceAndPath(
            "shincolle", "five_inch_single_cannon"
        );
        if (!expectedCannonId.equals(cannonId)) {
            throw new AssertionError("Expected " + expectedCannonId + " but registry returned " + cannonId);
        }
        helper.assertTrue(
            BuiltInRegistries.ITEM.getKey(ModItems.ABYSSIUM.get()) != null,
            "Abyssium was not registered"
        );
        helper.assertTrue(
            BuiltInRegistries.ITEM.getKey(ModItems.POLYMETAL.get()) != null,
            "Polymetal was not registered"
        );
        helper.assertTrue(
            ResourceLocation.fromNamespaceAndPath("shincolle", "combat_ration").equals(
                BuiltInRegistries.ITEM.getKey(ModItems.COMBAT_RATION.get())
            ),
            "Combat ration was not registered with the expected ID"
        );
        helper.succeed();
    }

    /**
     * Each batch name puts the test in its own batch, apart from the default one.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "third_playable_ship", skyAccess = true)
    public static void akatsukiUsesThirdPlayableDefinition(final GameTestHelper helper) {
        // create can return null, so the null check comes before any definition lookup.
        final AkatsukiEntity akatsuki = ModEntities.AKATSUKI.get().create(helper.getLevel());
        if (akatsuki == null) {
            throw new AssertionError("Failed to create Akatsuki");
        }
        helper.assertTrue("akatsuki".equals(akatsuki.definition().id()), "Akatsuki did not use its own definition");
        // Legacy class IDs and stats are pinned to exact values. Any change to the definition
        // fails this test.
        helper.assertTrue(akatsuki.definition().legacyClassId() == 51, "Akatsuki legacy class ID changed");
        helper.assertTrue(
            akatsuki.definition().legacyStats().baseHealth() == 32.0
                && akatsuki.definition().legacyStats().baseAttack() == 9.0,
            "Akatsuki legacy stats were not retained"
        );
        helper.assertTrue(akatsuki.equipment().getSlots() == 6, "Akatsuki did not inherit the playable equipment contract");
        // The entity was created but never added to the level. Discarding it before succeed keeps
        // it out of later ticks.
        akatsuki.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_cruiser_skills", skyAccess = true)
    public static void ikazuchiTenryuuAndTatsutaRetainDefinitionsAndSkillEntry(
        final GameTestHelper helper
    ) {
        final IkazuchiEntity ikazuchi = ModEntities.IKAZUCHI.get().create(helper.getLevel());
        final TenryuuEntity tenryuu = ModEntities.TENRYUU.get().create(helper.getLevel());
        final TatsutaEntity tatsuta = ModEntities.TATSUTA.get().create(helper.getLevel());
        // assertTrue throws on false, so the null dereferences below are only reached when all
        // three ships exist.
        helper.assertTrue(
            ikazuchi != null && tenryuu != null && tatsuta != null,
            "Failed to create one of the three new playable ships"
        );
        helper.assertTrue(
            ikazuchi.definition().legacyClassId() == 53
                && tenryuu.definition().legacyClassId() == 56
                && tatsuta.definition().legacyClassId() == 57,
            "New ship legacy IDs changed"
        );
        helper.assertTrue(
            tenryuu.definition().shipClass() == ShipClass.LIGHT_CRUISER
                && tatsuta.definition().legacyStats().baseAttack() == 13.0,
            "Light cruiser definition or stats changed"
        );
        final Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
        if (target == null) {
            throw new AssertionError("Failed to create skill target");
        }
        // Both cruisers get the same fixed grudge and ammo before the attempt, so the skill start
        // sees identical stocks on every run.
        tenryuu.setGrudge(16);
        tenryuu.setAmmo(4);
        tenryuu.setHeavyAmmo(4);
        tatsuta.setGrudge(16);
        tatsuta.setAmmo(4);
        tatsuta.setHeavyAmmo(4);
        // Short-circuits: Tatsuta's skill is not attempted if Tenryuu's start returns false.
        helper.assertTrue(
            tenryuu.tryStartLegacySkill(target) && tatsuta.tryStartLegacySkill(target),
            "Cruiser skills did not enter their server-authoritative first phase"
        );
        // Phase -1 is the first phase. At level one, Tenryuu has 3 attacks remaining and Tatsuta
        // has 2.
        helper.assertTrue(
            tenryuu.skillPhase() == -1 && tenryuu.skillRemaining() == 3
                && tatsuta.skillPhase() == -1 && tatsuta.skillRemaining() == 2,
            "Cruiser skill phase or level-1 attack count changed"
        );
        ikazuchi.discard();
        tenryuu.discard();
        tatsuta.discard();
        target.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "abyssal_destroyer_sequence", skyAccess = true)
    public static void roHaAndNiClassesRetainAscendingLegacyDefinitions(final GameTestHelper helper) {
        final AbyssalDestroyerRoEntity ro = ModEntities.ABYSSAL_DESTROYER_RO.get().create(helper.getLevel());
        final AbyssalDestroyerHaEntity ha = ModEntities.ABYSSAL_DESTROYER_HA.get().create(helper.getLevel());
        final AbyssalDestroyerNiEntity ni = ModEntities.ABYSSAL_DESTROYER_NI.get().create(helper.getLevel());
        helper.assertTrue(ro != null && ha != null && ni != null, "Failed to create the Ro/Ha/Ni destroyer sequence");
        helper.assertTrue(
            ro.definition().legacyClassId() == 1
                && ha.definition().legacyClassId() == 2
                && ni.definition().legacyClassId() == 3,
            "Abyssal destroyer legacy order changed"
        );
        // Exact double comparison, so the stored defense must be the literal 0.09, not a value
        // computed to something near it.
        helper.assertTrue(
            ro.definition().legacyStats().baseHealth() == 22.0
                && ha.definition().legacyStats().baseAttack() == 3.0
                && ni.definition().legacyStats().baseDefense() == 0.09,
            "Abyssal destroyer legacy stats changed"
        );
        // Each destroyer must be a PlayableShipEntity, so all three stay ownable.
        helper.assertTrue(
            ro instanceof PlayableShipEntity && ha instanceof PlayableShipEntity
                && ni instanceof PlayableShipEntity,
            "Abyssal destroyers are not ownable ships as in legacy"
        );
        ro.discard();
        ha.discard();
        ni.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "abyssal_heavy_cruisers", skyAccess = true)
    public static void riAndNeClassesRetainCombatAndPushContracts(final GameTestHelper helper) {
        final HeavyCruiserRiEntity ri = ModEntities.HEAVY_CRUISER_RI.get().create(helper.getLevel());
        final HeavyCruiserNeEntity ne = ModEntities.HEAVY_CRUISER_NE.get().create(helper.getLevel());
        final Cow target = EntityType.COW.create(helper.getLevel());
        helper.assertTrue(ri != null && ne != null && target != null, "Failed to create Ri, Ne, or the push target");
        // Ri at x = 1, Ne at x = 3, and the cow one block east of Ne at x = 4, all at y = 2, z =
        // 1. Only the Ne-class is asked to push the cow.
        ri.moveTo(helper.absolutePos(new BlockPos(1, 2, 1)), 0.0F, 0.0F);
        ne.moveTo(helper.absolutePos(new BlockPos(3, 2, 1)), 0.0F, 0.0F);
        target.moveTo(helper.absolutePos(new BlockPos(4, 2, 1)), 0.0F, 0.0F);
        helper.assertTrue(
            ri.definition().legacyClassId() == 9
                && ne.definition().legacyClassId() == 10
                && ri.definition().legacyStats().baseHealth() == 58.0
                && ne.definition().legacyStats().baseAttack() == 15.0,
            "Ri/Ne legacy identity or stats changed"
        );
        helper.assertTrue(
            ri.definition().shipClass() == ShipClass.HEAVY_CRUISER,
            "Heavy cruiser ship class is missing"
        );
        // isSeekingPushTarget is checked only after tryStartPushTarget returns true. The assertion
        // needs both.
        helper.assertTrue(
            ne.tryStartPushTarget(target) && ne.isSeekingPushTarget(),
            "Ne-class did not enter its legacy push pursuit state"
        );
        ri.discard();
        ne.discard();
        target.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "carrier_wo_fidelity", skyAccess = true)
    public static void carrierWoRetainsStatsScalingAndConstructionPath(final GameTestHelper helper) {
        final CarrierWoEntity ship = ModEntities.CARRIER_WO.get().create(helper.getLevel());
        helper.assertTrue(ship != null, "Failed to create carrier Wo-class");
        helper.assertTrue(
            ship.definition().legacyClassId() == 12
                && ship.definition().legacyStats().baseHealth() == 85.0
                && ship.definition().legacyStats().baseAttack() == 25.0
                && ship.definition().legacyStats().baseAccuracy() == 16.0,
            "Wo-class legacy identity or primary stats changed"
        );
        // One aiStep runs before the capacity check. The expected 8 is the level-one aircraft
        // capacity as read after that step.
        ship.aiStep();
        helper.assertTrue(ship.aircraft().capacity() == 8, "Wo-class level-one aircraft capacity changed");
        // The small-construction recipe for Wo-class must output the Wo-class spawn egg. This ties
        // construction to the registered egg item.
        helper.assertTrue(
            SmallConstructionRecipes.CARRIER_WO.outputStack().is(ModItems.CARRIER_WO_SPAWN_EGG.get()),
            "Wo-class construction path is missing"
        );
        ship.discard();
        helper.succeed();
    }

}
