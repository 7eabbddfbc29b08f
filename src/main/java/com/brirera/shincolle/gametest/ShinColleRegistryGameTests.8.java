package com.brirera.shincolle.gametest;

import com.brirera.shincolle.entity.goal.NearbyItemCollectionGoal;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.spawn.MarriageRingPossession;
import com.brirera.shincolle.spawn.RingGatePolicy;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.util.List;
import java.util.UUID;
import java.util.function.IntSupplier;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Uses the "minecraft:empty" template as written, without a class-name prefix.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

  /**
   * The timeout is set just past the last scheduled check at tick 2000.
   */
  @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 2020, batch = "collection_follow_oscillation", skyAccess = true)
  public static void ownerFollowAndCollectionDoNotAlternateForever(GameTestHelper helper) {
    prepareCappedMovementFixture(helper, -2, 12, -2, 4, 8);
    // Builds a stone floor with water two blocks deep over an 11 × 5 area.
    for (int x = 0; x <= 10; x += 1) {
      for (int z = 0; z <= 4; z += 1) {
        helper.setBlock(x, 0, z, Blocks.STONE);
        helper.setBlock(x, 1, z, Blocks.WATER);
        helper.setBlock(x, 2, z, Blocks.WATER);
      }
    }
    // Stone walls at z = -1 and z = 5, spanning x = -1..11 so the corners are closed.
    for (int y = 0; y <= 2; y += 1) {
      for (int x = -1; x <= 11; x += 1) {
        helper.setBlock(new BlockPos(x, y, -1), Blocks.STONE);
        helper.setBlock(new BlockPos(x, y, 5), Blocks.STONE);
      }
    }
    for (int y = 0; y <= 2; y += 1) {
      for (int z = 0; z <= 4; z += 1) {
        helper.setBlock(new BlockPos(-1, y, z), Blocks.STONE);
        helper.setBlock(new BlockPos(11, y, z), Blocks.STONE);
      }
    }
    var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
    helper.assertTrue(ship != null, "Failed to create collection/follow ship");
    var owner = addFakePlayer(helper);
    var origin = helper.absoluteVec(new Vec3(3.5, 2.2, 0.5));
    owner.setPos(origin);
    owner.setNoGravity(true);
    owner.setYRot(0.0f);
    owner.setYHeadRot(0.0f);
    owner.yHeadRotO = 0.0f;
    ship.setPos(origin.add(-2.0, 0.0, 0.0));
    ship.setOwnerUUID(owner.getUUID());
    var roster = AdmiralCapabilities.get(owner).orElseThrow().fleetRoster();
    roster.assignUnique(0, 1, ship.getUUID());
    roster.selectFleet(0);
    roster.setFormation(0, 5);
    ship.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(0.0);
    ship.setGrudge(10000);
    ship.setOrderedToWait(false);
    ship.setAutoCollectionEnabled(true);
    var fixtureItem = new ItemStack(Items.APPLE);
    // The custom name makes isSameItemSameComponents count only this apple, not any other apple in
    // cargo.
    fixtureItem.set(DataComponents.CUSTOM_NAME, Component.literal("Collection follow fixture"));
    var shipStart = origin.add(-2.0, 0.0, 0.0);
    double lineX = 7.0;
    double lineZ = 4.0;
    double lineLength = Math.sqrt(lineX * lineX + lineZ * lineZ);
    // The item sits half a block beyond itemPickupRange() from the ship's start, along the (7, 4)
    // diagonal, whose length is sqrt(65) ≈ 8.06. A range of 8.0 would give 8.5 blocks, an offset
    // of about (7.38, 4.22).
    double itemDistance = ship.itemPickupRange() + 0.5;
    var item = new ItemEntity(
        helper.getLevel(),
        shipStart.x + lineX / lineLength * itemDistance,
        origin.y,
        shipStart.z + lineZ / lineLength * itemDistance,
        fixtureItem.copy());
    // Adds up the fixture's count over all cargo slots. A value of 1 means it was collected
    // exactly once.
    IntSupplier collectedFixture = () -> IntStream.range(0, ship.cargo().getSlots())
        .map(
            slot -> ItemStack.isSameItemSameComponents(ship.cargo().getStackInSlot(slot), fixtureItem)
                ? ship.cargo().getStackInSlot(slot).getCount()
                : 0)
        .sum();
    // Zero pickup delay lets the ship collect at once. No gravity keeps the item at the ship's
    // height in the water.
    item.setPickUpDelay(0);
    item.setNoGravity(true);
    item.setDeltaMovement(Vec3.ZERO);
    helper.getLevel().addFreshEntity(ship);
    helper.getLevel().addFreshEntity(item);
    // Tracked entities are removed by the batch cleanup below.
    for (var entity : List.of(ship, owner, item)) {
      MovementFixtureCleanup.track(helper.getLevel(), "collection_follow_oscillation", entity);
    }
    // These are one-element arrays because the tick lambdas need effectively final captures they
    // can still change.
    final int[] switches = { 0 };
    final int[] attemptsBeforeMove = { 0 };
    final boolean[] collecting = { false };
    final boolean[] ownerMoved = { false };
    var distantItemPosition = item.position();
    // Pins the owner and item every tick so only the ship moves. The item stays at its far spot
    // until the owner moves. Any change in isCollectingNearbyItem() counts as one switch.
    helper.onEachTick(
        () -> {
          // After the move, the owner is held at origin + (1, 0, 1), the same spot set at tick
          // 600.
          var fixedOwner = ownerMoved[0] ? origin.add(1.0, 0.0, 1.0) : origin;
          owner.setPos(fixedOwner);
          owner.setDeltaMovement(Vec3.ZERO);
          if (!ownerMoved[0]) item.setPos(distantItemPosition);
          item.setDeltaMovement(Vec3.ZERO);
          if (ship.isCollectingNearbyItem() != collecting[0]) {
            collecting[0] = ship.isCollectingNearbyItem();
            switches[0] += 1;
          }
        });
    // Each attempt starts and stops collecting, so it adds two switches. Two to four switches
    // means one or two attempts, and the item is still alive because it was then given up.
    helper.runAtTickTime(600, () -> {
      helper.assertTrue(
          switches[0] >= 2 && switches[0] <= 4 && item.isAlive(),
          "Distant item was not tried a bounded number of times and then suppressed: switches="
              + switches[0]
              + " ship="
              + helper.relativeVec(ship.position())
              + " itemAlive="
              + item.isAlive()
              + " nearby="
              + helper.getLevel().getEntities(
                  ship,
                  ship.getBoundingBox().inflate(12.0)).stream()
                      .map(entity -> entity.getType() + "@" + helper.relativeVec(entity.position()))
                      .toList());
      LogUtils.getLogger().info(
          "COLLECTION_FOLLOW_BEFORE_MOVE ship={} owner={} item={} goals={}",
          helper.relativeVec(ship.position()),
          helper.relativeVec(owner.position()),
          helper.relativeVec(item.position()),
          ship.runningGoalDiagnostics());
      // Moving the owner should lift the suppression; the item must then be
      // collected exactly once.
      ownerMoved[0] = true;
      owner.setPos(origin.x + 1.0, origin.y, origin.z + 1.0);
      // Records the switch count before the move, so the next check can tell whether a new attempt
      // began.
      attemptsBeforeMove[0] = switches[0];
      // Moves the item to 1.5 blocks inside the pickup range, but never closer than 2 blocks. A
      // range of 8.0 gives 6.5; a range of 3.0 would still give 2.0.
      double nearer = Math.max(2.0, ship.itemPickupRange() - 1.5);
      item.setPos(
          shipStart.x + lineX / lineLength * nearer,
          distantItemPosition.y,
          shipStart.z + lineZ / lineLength * nearer);
    });
    helper.runAtTickTime(1200, () -> {
      // Passes if a new attempt started or the item was already picked up. It also requires that
      // the item either still exists or was collected as exactly one.
      helper.assertTrue(
          (switches[0] > attemptsBeforeMove[0] || collectedFixture.getAsInt() == 1)
              && (item.isAlive() || collectedFixture.getAsInt() == 1),
          "Owner movement did not reset the interrupted-target suppression: switches="
              + switches[0]
              + " ship="
              + helper.relativeVec(ship.position())
              + " owner="
              + helper.relativeVec(owner.position())
              + " item="
              + helper.relativeVec(item.position())
              + " itemAlive="
              + item.isAlive()
              + " collected="
              + collectedFixture.getAsInt()
              + " goals="
              + ship.runningGoalDiagnostics());
      // If the item is still alive, it is placed one block from the ship so it must be collected
      // before tick 2000.
      if (item.isAlive()) {
        item.setPos(ship.getX() + 1.0, ship.getY(), ship.getZ());
        item.setDeltaMovement(Vec3.ZERO);
      }
    });
    helper.runAtTickTime(2000, () -> {
      LogUtils.getLogger().info(
          "COLLECTION_FOLLOW_FIXTURE switches={} ship={} itemAlive={} goals={}",
          switches[0],
          ship.position(),
          item.isAlive(),
          ship.runningGoalDiagnostics());
      helper.assertTrue(
          !item.isAlive() && collectedFixture.getAsInt() == 1,
          "Fixture item was not collected exactly once after owner moved");
      // Caps all switches over the whole run, so endless alternating between following and
      // collecting fails.
      helper.assertTrue(
          switches[0] <= 8,
          "Collection/follow oscillation: switches="
              + switches[0]
              + ", ship="
              + ship.position()
              + ", itemAlive="
              + item.isAlive()
              + ", goals="
              + ship.runningGoalDiagnostics());
      helper.succeed();
    });
  }

  @AfterBatch(batch = "collection_follow_oscillation")
  public static void cleanupCollectionFollowOscillation(ServerLevel level) {
    MovementFixtureCleanup.finishBatch(level, "collection_follow_oscillation");
  }

  @GameTest(template = "empty", templateNamespace = "minecraft", batch = "water_item_pursuit", skyAccess = true)
  public static void itemCollectionUsesAndReplansSurfaceRouteInWater(GameTestHelper helper) {
    prepareCappedMovementFixture(helper, -2, 12, -2, 6, 8);
    for (int x = 0; x <= 10; x += 1) {
      for (int z = 0; z <= 4; z += 1) {
        helper.setBlock(x, 0, z, Blocks.STONE);
        helper.setBlock(x, 1, z, Blocks.WATER);
        helper.setBlock(x, 2, z, Blocks.WATER);
        // Clears the air above the water so the ship can route along the surface.
        for (int y = 3; y <= 8; y += 1) helper.setBlock(x, y, z, Blocks.AIR);
      }
    }
    for (int y = 1; y <= 2; y += 1) {
      for (int x = -1; x <= 11; x += 1) {
        helper.setBlock(x, y, -1, Blocks.STONE);
        helper.setBlock(x, y, 5, Blocks.STONE);
      }
      for (int z = 0; z <= 4; z += 1) {
        helper.setBlock(-1, y, z, Blocks.STONE);
        helper.setBlock(11, y, z, Blocks.STONE);
      }
    }
    var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
    if (ship == null) throw new AssertionError("Failed to create water item-pursuit ship");
    var owner = addFakePlayer(helper);
    var shipPosition = helper.absoluteVec(new Vec3(1.5, 2.2, 2.5));
    ship.setPos(shipPosition);
    ship.setOwnerUUID(owner.getUUID());
    owner.setPos(shipPosition);
    var item = new ItemEntity(
        helper.getLevel(),
        shipPosition.x + 5.0,
        shipPosition.y,
        shipPosition.z,
        new ItemStack(Items.COD));
    item.setPickUpDelay(0);
    item.setDeltaMovement(Vec3.ZERO);
    MovementFixtureCleanup.track(helper.getLevel(), "water_item_pursuit", ship);
    MovementFixtureCleanup.track(helper.getLevel(), "water_item_pursuit", owner);
    MovementFixtureCleanup.track(helper.getLevel(), "water_item_pursuit", item);
    helper.getLevel().addFreshEntity(ship);
    helper.getLevel().addFreshEntity(item);
    // Runs after two ticks so both added entities are in the level before the goal checks for
    // items.
    helper.runAfterDelay(2, () -> {
      var goal = new NearbyItemCollectionGoal(ship);
      helper.assertTrue(goal.canUse(), "A collectable water item within eight blocks was not selected");
      goal.start();
      helper.assertTrue(ship.hasActiveSurfaceRoute(), "Water item pursuit did not start a Surface Route");
      // Moves the item and owner two blocks after the route starts. The route must then be
      // replanned, not kept.
      item.setPos(item.getX() + 2.0, item.getY(), item.getZ());
      item.setDeltaMovement(Vec3.ZERO);
      owner.setPos(owner.getX() + 2.0, owner.getY(), owner.getZ());
      // A replan toward the item's new block is expected within these 11 goal ticks.
      for (int tick = 0; tick < 11; tick += 1) goal.tick();
      helper.assertTrue(
          ship.surfaceRouteDestination()
              .map(destination -> BlockPos.containing(destination).equals(item.blockPosition()))
              .orElse(false),
          "Water item pursuit did not replan to the item's new cell: item="
              + helper.relativeVec(item.position())
              + ", destination="
              + ship.surfaceRouteDestination());
      // Stopping the goal must also end the surface route it started.
      goal.stop();
      helper.assertTrue(
          !ship.hasActiveSurfaceRoute(),
          "Stopping water item pursuit left its Surface Route active");
      item.discard();
      ship.discard();
      owner.discard();
      helper.succeed();
    });
  }

  @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 280, batch = "ship_food_decay", skyAccess = true)
  public static void shipFoodSaturationDecaysOnLegacyCadence(GameTestHelper helper) {
    var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
    if (ship == null) throw new AssertionError("Failed to create food-decay ship");

    ship.setPos(helper.absoluteVec(new Vec3(0.5, 2.0, 0.5)));
    // No AI, so only the food timer changes saturation.
    ship.setNoAi(true);
    ship.addFoodSaturation(10);
    helper.getLevel().addFreshEntity(ship);

    // Saturation must still be 10 at tick 255 and drop by exactly one at tick 256.
    helper.runAfterDelay(255, () -> helper.assertTrue(
        ship.foodState().saturation() == 10, "Food saturation decayed before the legacy 256-tick boundary"));
    helper.runAfterDelay(256, () -> {
      helper.assertTrue(
          ship.foodState().saturation() == 9, "Food saturation did not decay by one at the 256-tick boundary");
      ship.discard();
      helper.succeed();
    });
  }

  @GameTest(template = "empty", templateNamespace = "minecraft", batch = "combat_ration", skyAccess = true)
  public static void combatRationFeedsOnlyOwnerAndConsumesAtomically(GameTestHelper helper) {
    var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
    var foreignShip = ModEntities.INAZUMA.get().create(helper.getLevel());
    var creativeShip = ModEntities.INAZUMA.get().create(helper.getLevel());
    if (ship == null || foreignShip == null || creativeShip == null) {
      throw new AssertionError("Failed to create combat-ration ships");
    }

    var owner = addFakePlayer(helper);
    var nonOwner = GameTestPlayers.get(
        helper.getLevel(), new GameProfile(UUID.randomUUID(), "shincolle_ration_non_owner"));
    ship.setOwnerUUID(owner.getUUID());
    foreignShip.setOwnerUUID(owner.getUUID());
    creativeShip.setOwnerUUID(owner.getUUID());
    ship.setPos(helper.absoluteVec(new Vec3(0.5, 2.0, 0.5)));
    foreignShip.setPos(helper.absoluteVec(new Vec3(2.5, 2.0, 0.5)));
    creativeShip.setPos(helper.absoluteVec(new Vec3(4.5, 2.0, 0.5)));
    ship.setNoAi(true);
    foreignShip.setNoAi(true);
    creativeShip.setNoAi(true);
    helper.getLevel().addFreshEntity(ship);
    helper.getLevel().addFreshEntity(foreignShip);
    helper.getLevel().addFreshEntity(creativeShip);

    var ownerRations = new ItemStack(ModItems.COMBAT_RATION.get(), 2);
    owner.setItemInHand(InteractionHand.MAIN_HAND, ownerRations);
    // One ration gives 4 saturation and is used only on a successful feed by the owner in survival
    // mode.
    var fed = owner.interactOn(ship, InteractionHand.MAIN_HAND);
    helper.assertTrue(fed.consumesAction(), "Owner feeding did not consume the interaction");
    helper.assertTrue(
        ship.foodState().saturation() == 4, "Combat ration did not feed the legacy four: " + ship.foodState().saturation());
    helper.assertTrue(ownerRations.getCount() == 1, "Successful survival feeding did not consume exactly one ration");

    // Adding the maximum on top of 4 leaves no room, so the next feed must not use a ration.
    ship.addFoodSaturation(ship.foodState().maximum());
    owner.interactOn(ship, InteractionHand.MAIN_HAND);
    helper.assertTrue(ownerRations.getCount() == 1, "Feeding an already-full ship consumed a ration");

    var foreignRation = new ItemStack(ModItems.COMBAT_RATION.get());
    nonOwner.setItemInHand(InteractionHand.MAIN_HAND, foreignRation);
    // The foreign ship belongs to the owner, so the non-owner's feed must change nothing.
    nonOwner.interactOn(foreignShip, InteractionHand.MAIN_HAND);
    helper.assertTrue(foreignShip.foodState().saturation() == 0, "Non-owner feeding changed ship food state");
    helper.assertTrue(foreignRation.getCount() == 1, "Non-owner feeding consumed a ration");

    // In creative mode the ship is still fed, but the ration stack stays at 1.
    owner.getAbilities().instabuild = true;
    var creativeRation = new ItemStack(ModItems.COMBAT_RATION.get());
    owner.setItemInHand(InteractionHand.MAIN_HAND, creativeRation);
    owner.interactOn(creativeShip, InteractionHand.MAIN_HAND);
    helper.assertTrue(creativeShip.foodState().saturation() == 4, "Creative owner feeding did not feed the ship");
    helper.assertTrue(creativeRation.getCount() == 1, "Creative owner feeding consumed a ration");

    ship.discard();
    foreignShip.discard();
    creativeShip.discard();
    owner.discard();
    nonOwner.discard();
    helper.succeed();
  }

  @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_spawn_gate", skyAccess = true)
  public static void marriageRingInventoryGateUsesRegisteredItem(GameTestHelper helper) {
    var expectedId = ResourceLocation.fromNamespaceAndPath("shincolle", "marriage_ring");
    helper.assertTrue(
        expectedId.equals(BuiltInRegistries.ITEM.getKey(ModItems.MARRIAGE_RING.get())),
        "Marriage ring was not registered with the expected ID");

    var player = addFakePlayer(helper);
    helper.assertTrue(!MarriageRingPossession.hasRing(player), "Empty player inventory unexpectedly satisfied the ring gate");
    // The arguments are (gate enabled, player has ring). A disabled gate allows spawning without a
    // ring.
    helper.assertTrue(RingGatePolicy.allowsSpawn(false, false), "Disabled ring gate rejected a player without a ring");
    helper.assertTrue(
        !RingGatePolicy.allowsSpawn(true, false), "Enabled ring gate accepted a player without a ring");

    // Slot 8 is in the hotbar but is not the default selected slot 0, so hasRing must scan the
    // whole inventory.
    player.getInventory().setItem(8, new ItemStack(ModItems.MARRIAGE_RING.get()));
    helper.assertTrue(
        MarriageRingPossession.hasRing(player), "Inventory scan did not find a marriage ring outside the selected hotbar slot");
    helper.assertTrue(
        RingGatePolicy.allowsSpawn(true, true), "Enabled ring gate rejected a player carrying a ring");

    player.discard();
    helper.succeed();
  }
}
