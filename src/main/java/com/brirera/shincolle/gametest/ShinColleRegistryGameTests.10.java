package com.brirera.shincolle.gametest;

import com.brirera.shincolle.blockentity.SmallShipyardBlockEntity;
import com.brirera.shincolle.construction.EquipRoll;
import com.brirera.shincolle.construction.SmallConstructionRecipes;
import com.brirera.shincolle.construction.SmallShipyardConstruction;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.movement.route.MinecraftSurfaceEdgeEvaluator;
import com.brirera.shincolle.entity.movement.route.MinecraftSurfaceResolver;
import com.brirera.shincolle.entity.movement.route.MovementSurface;
import com.brirera.shincolle.entity.movement.route.SurfaceEdgeEvaluation;
import com.brirera.shincolle.entity.movement.route.SurfaceKind;
import com.brirera.shincolle.entity.movement.route.SurfaceTransition;
import com.brirera.shincolle.equipment.LegacyCombatEquipment;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.ConstructionEggItem;
import com.brirera.shincolle.item.StackData;
import com.brirera.shincolle.menu.SmallShipyardMenu;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used as given, without a class prefix, so "minecraft:empty" resolves
 * directly.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_small_construction", skyAccess = true)
    public static void legacySmallShipyardRollsEggsAndEquipmentFromLoadedMaterials(GameTestHelper helper) {
        BlockPos shipyardPos = new BlockPos(1, 1, 1);
        helper.setBlock(shipyardPos, (Block) ModBlocks.SMALL_SHIPYARD.get());
        SmallShipyardBlockEntity shipyard = (SmallShipyardBlockEntity) helper.getLevel().getBlockEntity(helper.absolutePos(shipyardPos));
        SmallShipyardConstruction construction = shipyard.construction();
        ServerPlayer operator = addFakePlayer(helper);
        // The player stands at the shipyard centre because the menu refuses requests from players
        // who are too far away.
        operator.setPos(helper.absolutePos(shipyardPos).getCenter());
        SmallShipyardMenu legacyMenu = new SmallShipyardMenu(2, operator.getInventory(), shipyard, true);
        SmallShipyardMenu fixedMenu = new SmallShipyardMenu(3, operator.getInventory(), shipyard, false);
        RandomSource random = helper.getLevel().getRandom();
        int speed = 48;
        IntConsumer load = amount -> {
            construction.inventory().setStackInSlot(0, new ItemStack((ItemLike) ModItems.GRUDGE.get(), amount));
            construction.inventory().setStackInSlot(1, new ItemStack((ItemLike) ModItems.ABYSSIUM.get(), amount));
            construction.inventory().setStackInSlot(2, new ItemStack((ItemLike) ModItems.AMMO.get(), amount));
            construction.inventory().setStackInSlot(3, new ItemStack((ItemLike) ModItems.POLYMETAL.get(), amount));
        };
        Runnable build = () -> {
            // The first tick, with coal as fuel, is meant to begin the build selected by the menu
            // button.
            construction.inventory().setStackInSlot(4, new ItemStack(Items.COAL));
            construction.tickLegacy(460800, speed, 1.0, random, helper.getLevel().registryAccess());
            construction.inventory().setStackInSlot(4, new ItemStack((ItemLike) ModItems.INSTANT_CONSTRUCTION_MATERIAL.get(), 8));
            // Coal alone does not finish the build within this test. Instant construction material
            // in slot 4 completes it, and the loop stops as soon as slot 5 holds an output, or
            // after 8 ticks.
            for (int tick = 0; tick < 8 && construction.inventory().getStackInSlot(5).isEmpty(); tick++) {
                construction.tickLegacy(460800, speed, 1.0, random,
                        helper.getLevel().registryAccess());
            }
            // The fuel slot is emptied so leftover instant material does not carry into the next
            // build.
            construction.inventory().setStackInSlot(4, ItemStack.EMPTY);
        };

        // Button 101 is a fixed recipe (Hibiki, as shown further down), and button 0 is a legacy
        // build type. Each menu must refuse the other mode's buttons.
        helper.assertTrue(!legacyMenu.clickMenuButton(operator, 101),
                "The legacy shipyard menu accepted a fixed recipe");
        helper.assertTrue(!fixedMenu.clickMenuButton(operator, 0),
                "The fixed-recipe menu accepted a legacy build type");
        load.accept(16);
        helper.assertTrue(legacyMenu.clickMenuButton(operator, 0) && construction.buildType() == 1,
                "The ship button did not select a ship build");
        build.run();
        ItemStack egg = construction.inventory().getStackInSlot(5);
        helper.assertTrue(egg.is((Item) ModItems.SMALL_SHIP_EGG.get())
                        && Arrays.equals(ConstructionEggItem.materials(egg), new int[] {16, 16, 16, 16}),
                "The ship build did not output a primary egg with its materials: " + egg + " "
                        + StackData.get(egg));
        // Sixteen of each was loaded and a single build uses all of it. The build type then drops
        // back to 0.
        helper.assertTrue(construction.availableMaterials().grudge() == 0 && construction.buildType() == 0,
                "A single ship build did not use up the materials and reset the build type");

        // Output slot 5 is cleared so the next build has room, and a copy of the egg is hatched.
        construction.inventory().setStackInSlot(5, ItemStack.EMPTY);
        Entity hatched = ((ConstructionEggItem) egg.getItem())
                .hatch(helper.getLevel(), operator, egg.copy(), helper.absolutePos(new BlockPos(3, 2, 3)));
        Set<EntityType<?>> primary = Set.of(
                (EntityType<?>) ModEntities.ABYSSAL_DESTROYER_I.get(), (EntityType<?>) ModEntities.ABYSSAL_DESTROYER_RO.get(),
                (EntityType<?>) ModEntities.ABYSSAL_DESTROYER_HA.get(), (EntityType<?>) ModEntities.ABYSSAL_DESTROYER_NI.get(),
                (EntityType<?>) ModEntities.TRANSPORT_WA.get(), (EntityType<?>) ModEntities.SUBMARINE_KA.get(),
                (EntityType<?>) ModEntities.SUBMARINE_YO.get(), (EntityType<?>) ModEntities.SUBMARINE_SO.get(),
                (EntityType<?>) ModEntities.HEAVY_CRUISER_RI.get(), (EntityType<?>) ModEntities.HEAVY_CRUISER_NE.get());
        // The hatched entity must be a ship from the primary table and must be owned by the player
        // who hatched it.
        helper.assertTrue(hatched instanceof PlayableShipEntity ship
                        && primary.contains(hatched.getType())
                        && operator.getUUID().equals(ship.getOwnerUUID()),
                "The primary egg did not hatch an owned primary-table ship: " + hatched);
        // The hatched ship is removed so it does not interfere with the rest of the test.
        hatched.discard();

        load.accept(64);
        helper.assertTrue(legacyMenu.clickMenuButton(operator, 1)
                        && construction.buildType() == 2,
                "The equipment button did not select an equipment build");
        build.run();
        ItemStack equipment = construction.inventory().getStackInSlot(5);
        helper.assertTrue(EquipRoll.items().contains(equipment.getItem()),
                "The equipment build did not output an equipment item: " + equipment);

        // Slot 5 is cleared so the loop build can place its egg there.
        construction.inventory().setStackInSlot(5, ItemStack.EMPTY);
        load.accept(20);
        // The first click selects a ship build and a second click on the same button turns it into
        // a loop build.
        legacyMenu.clickMenuButton(operator, 0);
        legacyMenu.clickMenuButton(operator, 0);
        helper.assertTrue(construction.buildType() == 3,
                "Two ship clicks did not select a loop build");
        // The loop build recorded 20 of each at the second click, not the 45 now loaded. One build
        // must take only 20, leaving 25, and stay in loop mode (type 3).
        load.accept(45);
        build.run();
        helper.assertTrue(construction.inventory().getStackInSlot(5).is((Item) ModItems.SMALL_SHIP_EGG.get())
                        && construction.availableMaterials().grudge() == 25
                        && construction.buildType() == 3,
                "A loop build did not use its recorded 20 of each and keep looping: grudge="
                        + construction.availableMaterials().grudge());

        List<Item> items = EquipRoll.items();
        // Any roll entry that fails to resolve would show up as air, so the table must hold 92
        // real items.
        helper.assertTrue(items.size() == 92 && items.stream().noneMatch(item -> item == Items.AIR),
                "The equipment roll table does not resolve to 92 items");
        for (boolean small : new boolean[] {true, false}) {
            for (int type : EquipRoll.types(small)) {
                // Every equipment type must yield an item, both at a small amount (200) and at a
                // large amount (3200).
                ItemStack rolled = EquipRoll.rollOfType(type, small ? 200 : 3_200, small, random,
                        helper.getLevel().registryAccess());
                helper.assertTrue(items.contains(rolled.getItem()),
                        "Equipment type " + type + " rolled nothing");
            }
        }
        int quad = 0;
        int eightInch = 0;
        // Across 200 type-3 rolls at the 4000 maximum large amount, the quadruple cannon must come
        // up more often than the 8-inch triple.
        for (int i = 0; i < 200; i++) {
            Item rolled = EquipRoll.rollOfType(3, 4_000, false, random,
                    helper.getLevel().registryAccess()).getItem();
            if (rolled == ModItems.COMBAT_EQUIPMENT.get(LegacyCombatEquipment.FIFTEEN_INCH_QUADRUPLE_CANNON).get()) {
                quad++;
            }
            if (rolled == ModItems.COMBAT_EQUIPMENT.get(LegacyCombatEquipment.EIGHT_INCH_TRIPLE_CANNON).get()) {
                eightInch++;
            }
        }
        helper.assertTrue(quad > eightInch,
                "A maximum large build did not favour the rarest triple cannon: quad=" + quad
                        + " eightInch=" + eightInch);
        operator.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "small_construction", skyAccess = true)
    public static void smallConstructionConsumesAtomicallyPersistsAndOutputsShip(GameTestHelper helper) {
        BlockPos shipyardPos = new BlockPos(1, 1, 1);
        helper.setBlock(shipyardPos, (Block) ModBlocks.SMALL_SHIPYARD.get());
        BlockEntity blockEntity = helper.getLevel().getBlockEntity(helper.absolutePos(shipyardPos));
        helper.assertTrue(blockEntity instanceof SmallShipyardBlockEntity,
                "Small shipyard did not create its block entity");
        SmallShipyardConstruction construction = ((SmallShipyardBlockEntity) blockEntity).construction();
        helper.assertTrue(helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                blockEntity.getBlockPos(), null) != null,
                "Small shipyard did not expose its server item capability");
        construction.inventory().setStackInSlot(0, new ItemStack((ItemLike) ModItems.GRUDGE.get(), 20));
        construction.inventory().setStackInSlot(1, new ItemStack((ItemLike) ModItems.ABYSSIUM.get(), 20));
        construction.inventory().setStackInSlot(2, new ItemStack((ItemLike) ModItems.AMMO.get(), 20));
        construction.inventory().setStackInSlot(3, new ItemStack((ItemLike) ModItems.POLYMETAL.get(), 15));
        construction.inventory().setStackInSlot(4, new ItemStack(Items.COAL, 1));
        // Polymetal is one short of the 16 needed, so the start must fail without taking any of
        // the other three materials.
        helper.assertTrue(!construction.start(SmallConstructionRecipes.HIBIKI),
                "Construction started without all four required materials");
        helper.assertTrue(construction.availableMaterials().polymetal() == 15
                        && construction.availableMaterials().grudge() == 20,
                "A rejected construction start consumed materials");

        construction.inventory().setStackInSlot(3, new ItemStack((ItemLike) ModItems.POLYMETAL.get(), 20));
        ServerPlayer operator = addFakePlayer(helper);
        SmallShipyardMenu menu = new SmallShipyardMenu(1, operator.getInventory(),
                (SmallShipyardBlockEntity) blockEntity, false);
        // Twenty blocks from the shipyard is too far, so the menu must refuse the request. The
        // player is moved back before the valid request.
        operator.setPos(helper.absolutePos(shipyardPos).getCenter().add(20.0D, 0.0D, 0.0D));
        helper.assertTrue(!menu.clickMenuButton(operator, 101),
                "A distant player started construction through the menu");
        operator.setPos(helper.absolutePos(shipyardPos).getCenter());
        helper.assertTrue(!menu.clickMenuButton(operator, 99),
                "The menu accepted an unknown construction button");
        helper.assertTrue(menu.clickMenuButton(operator, 101),
                "Valid Hibiki menu request did not start construction");
        // Each material was loaded at 20 and Hibiki takes 16 of each, so every slot must end at 4.
        // All four are taken at once at start, not spread over the build.
        helper.assertTrue(construction.availableMaterials().grudge() == 4
                        && construction.availableMaterials().abyssium() == 4
                        && construction.availableMaterials().ammo() == 4
                        && construction.availableMaterials().polymetal() == 4,
                "Construction did not consume exactly sixteen of each material atomically");

        for (int tick = 0; tick < 40; tick++) {
            construction.tick();
        }
        // With one coal in the fuel slot, 33 ticks is what 1600 power buys at 48 per tick (33 × 48
        // = 1584). The leftover 16 is not enough for a 34th tick, so the build pauses but keeps
        // its progress.
        helper.assertTrue(construction.progressTicks() == 33
                        && construction.isPausedForFuel(),
                "Construction did not pause at its saved progress when fuel ran out: progress="
                        + construction.progressTicks() + ", power=" + construction.powerRemaining());
        construction.tick();
        // A tick with no power must not advance progress.
        helper.assertTrue(construction.progressTicks() == 33,
                "Fuel-starved construction advanced without consuming power");

        construction.inventory().setStackInSlot(4, new ItemStack(Items.COAL, 35));
        // 35 coal is far more than the remaining 567 ticks need (567 × 48 = 27216), so this loop
        // cannot stall.
        while (construction.progressTicks() < 600) {
            construction.tick();
        }
        // The build is saved at 600 ticks of progress and restored into a fresh instance. The
        // restored copy must still be building the same recipe and must not be paused for fuel.
        CompoundTag saved = construction.serializeNBT(helper.getLevel().registryAccess());
        SmallShipyardConstruction restored = new SmallShipyardConstruction();
        restored.deserializeNBT(helper.getLevel().registryAccess(), saved);
        helper.assertTrue(restored.isBuilding()
                        && "hibiki".equals(restored.activeRecipeId())
                        && restored.progressTicks() == 600
                        && !restored.isPausedForFuel(),
                "Construction progress did not survive NBT restoration");
        // The 1000-tick cap keeps the test from spinning forever if the restored build never
        // completes.
        for (int tick = 0; tick < 1_000 && restored.isBuilding(); tick++) {
            restored.tick();
        }
        helper.assertTrue(!restored.isBuilding(),
                "Completed construction remained active");
        helper.assertTrue(restored.inventory().getStackInSlot(5).is((Item) ModItems.HIBIKI_SPAWN_EGG.get()),
                "Completed Hibiki construction produced the wrong output");
        // The Hibiki egg still sits in output slot 5, so a new start is refused. Grudge staying at
        // 4 shows nothing was consumed.
        helper.assertTrue(!restored.start(SmallConstructionRecipes.INAZUMA),
                "Construction started while the output slot was occupied");
        helper.assertTrue(restored.availableMaterials().grudge() == 4,
                "Blocked restart consumed remaining materials");

        // This build is a standalone construction with no block entity, so power can be checked in
        // isolation.
        SmallShipyardConstruction lavaFueled = new SmallShipyardConstruction();
        lavaFueled.inventory().setStackInSlot(0, new ItemStack((ItemLike) ModItems.GRUDGE.get(), 16));
        lavaFueled.inventory().setStackInSlot(1, new ItemStack((ItemLike) ModItems.ABYSSIUM.get(), 16));
        lavaFueled.inventory().setStackInSlot(2, new ItemStack((ItemLike) ModItems.AMMO.get(), 16));
        lavaFueled.inventory().setStackInSlot(3, new ItemStack((ItemLike) ModItems.POLYMETAL.get(), 16));
        lavaFueled.inventory().setStackInSlot(4, new ItemStack(Items.LAVA_BUCKET));
        helper.assertTrue(lavaFueled.start(SmallConstructionRecipes.INAZUMA),
                "Lava-fueled construction did not start");
        lavaFueled.tick();
        // A lava bucket adds 20000 power and the first tick spends 48, leaving 19952. The empty
        // bucket must come back in the fuel slot.
        helper.assertTrue(lavaFueled.powerRemaining() == 19952
                        && lavaFueled.inventory().getStackInSlot(4).is(Items.BUCKET),
                "Lava bucket did not provide 20000 power and return its empty bucket");

        SmallShipyardConstruction cannonBuild = new SmallShipyardConstruction();
        cannonBuild.inventory().setStackInSlot(0, new ItemStack((ItemLike) ModItems.GRUDGE.get(), 32));
        cannonBuild.inventory().setStackInSlot(1, new ItemStack((ItemLike) ModItems.ABYSSIUM.get(), 32));
        cannonBuild.inventory().setStackInSlot(2, new ItemStack((ItemLike) ModItems.AMMO.get(), 32));
        cannonBuild.inventory().setStackInSlot(3, new ItemStack((ItemLike) ModItems.POLYMETAL.get(), 32));
        // Twelve coal blocks at 16000 power each give 192000, which is exactly 4000 ticks × 48.
        // The cannon build should just finish on the last tick of the loop below.
        cannonBuild.inventory().setStackInSlot(4, new ItemStack(Items.COAL_BLOCK, 12));
        helper.assertTrue(cannonBuild.start(SmallConstructionRecipes.FIVE_INCH_SINGLE_CANNON),
                "Valid cannon construction did not start");
        helper.assertTrue("five_inch_single_cannon".equals(cannonBuild.activeRecipeId())
                        && cannonBuild.activeDurationTicks() == 4_000,
                "Cannon construction did not retain its deterministic recipe contract");
        for (int tick = 0; tick < 4_000; tick++) {
            cannonBuild.tick();
        }
        helper.assertTrue(cannonBuild.inventory().getStackInSlot(5)
                        .is((Item) ModItems.FIVE_INCH_SINGLE_CANNON.get()),
                "Completed cannon construction produced the wrong output");
        operator.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
    public static void shipSurfaceResolverMapsMinecraftTerrainPlanes(GameTestHelper helper) {
        helper.setBlock(new BlockPos(0, 0, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(0, 1, 0), Blocks.WATER);
        helper.setBlock(new BlockPos(0, 2, 0), Blocks.WATER);
        helper.setBlock(new BlockPos(1, 2, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 1, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 3, 0), Blocks.STONE);
        BlockPos waterCell = helper.absolutePos(new BlockPos(0, 2, 0));
        BlockPos submergedCell = helper.absolutePos(new BlockPos(0, 1, 0));
        // This cell sits directly on the stone at (1,2,0), so it should resolve as land.
        BlockPos landCell = helper.absolutePos(new BlockPos(1, 3, 0));
        // There is stone at (2,1,0) below and (2,3,0) above, leaving a single block of headroom,
        // which is less than 1.8.
        BlockPos lowCeilingCell = helper.absolutePos(new BlockPos(2, 2, 0));

        MovementSurface water = (MovementSurface) MinecraftSurfaceResolver.resolve(
                helper.getLevel(), waterCell, 0.35D, 4.0D).orElseThrow();
        MovementSurface submerged = (MovementSurface) MinecraftSurfaceResolver.resolve(
                helper.getLevel(), submergedCell, 0.35D, 4.0D).orElseThrow();
        MovementSurface land = (MovementSurface) MinecraftSurfaceResolver.resolve(
                helper.getLevel(), landCell, 0.35D, 4.0D).orElseThrow();
        MovementSurface lowCeiling = (MovementSurface) MinecraftSurfaceResolver.resolve(
                helper.getLevel(), lowCeilingCell, 0.35D, 4.0D).orElseThrow();

        helper.assertTrue(water.kind() == SurfaceKind.WATER_SURFACE,
                "Top water cell was not resolved as a water surface");
        helper.assertTrue(Math.abs(water.entityBaseY() - (water.planeY() - 0.35D)) < 1.0e-9D,
                "Water entity base did not apply draft");
        // The stone top is at y=1 and the upper source block's surface is at 2 + 8/9, so the depth
        // is 17/9.
        helper.assertTrue(Math.abs(water.waterDepth() - 17.0D / 9.0D) < 1.0e-6D,
                "Expected Minecraft's source-water depth but got " + water.waterDepth());
        // The lower water cell has water above it, so it counts as submerged and is not a surface.
        helper.assertTrue(submerged.kind() == SurfaceKind.SUBMERGED_WATER,
                "Lower water cell was not rejected as submerged");
        helper.assertTrue(land.kind() == SurfaceKind.LAND,
                "Solid support was not resolved as land");
        helper.assertTrue(Math.abs(land.entityBaseY() - land.planeY()) < 1.0e-9D,
                "Land entity base did not match its support plane");
        helper.assertTrue(lowCeiling.clearance() < 1.8D,
                "Low ceiling was not reflected in clearance: " + lowCeiling.clearance());
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
    public static void shipSurfaceEdgeExposesWaterToBarrierHeightDelta(GameTestHelper helper) {
        helper.setBlock(new BlockPos(0, 0, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(0, 1, 0), Blocks.WATER);
        helper.setBlock(new BlockPos(0, 2, 0), Blocks.WATER);
        helper.setBlock(new BlockPos(1, 0, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(1, 1, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(1, 2, 0), Blocks.STONE);
        BlockPos waterCell = helper.absolutePos(new BlockPos(0, 2, 0));
        BlockPos barrierTopCell = helper.absolutePos(new BlockPos(1, 3, 0));

        SurfaceEdgeEvaluation edge = (SurfaceEdgeEvaluation) MinecraftSurfaceEdgeEvaluator.evaluate(
                helper.getLevel(), waterCell, barrierTopCell,
                0.35D, 4.0D, 1.8D, 1.0D, 1.0D, true).orElseThrow();

        helper.assertTrue(edge.transition() == SurfaceTransition.WATER_TO_LAND,
                "Expected water-to-land edge but got " + edge.transition());
        // The water plane is at 2 + 8/9 and the barrier top is at 3, a rise of 1/9. The entity
        // base moves up by that plus the 0.35 draft, because on water the base sits below the
        // plane and on land it sits on it.
        helper.assertTrue(Math.abs(edge.planeDelta() - 1.0D / 9.0D) < 1.0e-6D,
                "Expected Minecraft water-to-block plane delta 1/9 but got "
                        + edge.planeDelta());
        helper.assertTrue(Math.abs(edge.entityBaseDelta() - (1.0D / 9.0D + 0.35D)) < 1.0e-6D,
                "Expected plane delta plus draft but got " + edge.entityBaseDelta());
        helper.succeed();
    }

}
