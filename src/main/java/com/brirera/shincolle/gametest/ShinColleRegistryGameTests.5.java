package com.brirera.shincolle.gametest;

import com.brirera.shincolle.blockentity.WaypointBlockEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.combat.ShipDamageRules;
import com.brirera.shincolle.entity.command.PointerCommands;
import com.brirera.shincolle.entity.state.ShipModernization;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.PointerStaffItem;
import com.brirera.shincolle.item.StackData;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.player.AdmiralFleetRoster;
import com.brirera.shincolle.player.FleetFormationLayout;
import java.util.ArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Gameplay tests run on the NeoForge game test server. */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {
  /** Adds, selects, removes and persists fleet ships and cycles the pointer staff modes. */
  @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "pointer_fleet", skyAccess = true)
  public static void pointerStaffEditsTheFleetAndSwitchesModesLikeLegacy(GameTestHelper helper) {
    var admiral = addFakePlayer(helper);
    admiral.setPos(helper.absoluteVec(new Vec3(1.5, 2.0, 1.5)));
    var roster = pointerRoster(admiral);
    roster.selectFleet(0);
    var ships = new ArrayList<InazumaEntity>();
    for (int index = 0; index < 3; index++) {
      var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
      ship.setOwnerUUID(admiral.getUUID());
      ship.setPos(helper.absoluteVec(new Vec3(2.5 + index, 2.0, 2.5)));
      ship.setNoGravity(true);
      helper.getLevel().addFreshEntity(ship);
      ships.add(ship);
    }
    // Mode values passed to PointerCommands: 0 adds or selects one ship, 1 toggles selection per
    // ship; 2 (used in later tests) acts on the whole fleet.
    final int single = 0, group = 1;
    try {
      PointerCommands.addOrSelect(admiral, ships.get(0), single);
      PointerCommands.addOrSelect(admiral, ships.get(1), single);
      // Single mode adds each clicked ship and moves the selection to the latest one, so only slot
      // 1 is selected after two adds.
      helper.assertTrue(roster.slotOf(0, ships.get(0).getUUID()).isPresent() && roster.slotOf(0, ships.get(1).getUUID()).isPresent()
              && !roster.isSelected(0, 0) && roster.isSelected(0, 1), "Adding in single mode did not move the selection");
      PointerCommands.addOrSelect(admiral, ships.get(0), single);
      helper.assertTrue(roster.isSelected(0, 0) && !roster.isSelected(0, 1), "Left click did not select a listed ship");
      // Before this step slot 0 is selected and slot 1 is not. Group mode toggles each clicked
      // ship once, so the two selections swap.
      PointerCommands.addOrSelect(admiral, ships.get(1), group);
      PointerCommands.addOrSelect(admiral, ships.get(0), group);
      helper.assertTrue(!roster.isSelected(0, 0) && roster.isSelected(0, 1), "Group mode did not toggle selections");
      // Slot 1 is made the only selection first, so the removal must hand the selection to the one
      // ship left in slot 0.
      PointerCommands.addOrSelect(admiral, ships.get(1), single);
      PointerCommands.removeShip(admiral, ships.get(1), single);
      helper.assertTrue(roster.slotOf(0, ships.get(1).getUUID()).isEmpty() && roster.isSelected(0, 0), "Removing the selected ship did not select another");

      var wand = new ItemStack(ModItems.POINTER_STAFF.get());
      admiral.setItemInHand(InteractionHand.MAIN_HAND, wand);
      // A fresh staff starts in mode single, so three cycles visit group, 2, and then return to
      // single.
      for (int expected : new int[] { group, 2, single }) {
        PointerCommands.cycleMode(admiral, wand, PointerStaffItem.mode(wand));
        helper.assertTrue(PointerStaffItem.mode(wand) == expected, "Mode cycle differs from legacy");
      }
      PointerCommands.cycleFormation(admiral);
      // Only one ship is listed at this point, so the formation must stay 0.
      helper.assertTrue(roster.formation(0) == 0, "A formation was set with fewer than five ships");
      PointerCommands.clearFleet(admiral);
      helper.assertTrue(roster.slotOf(0, ships.get(0).getUUID()).isEmpty(), "Clearing left a ship in the fleet");

      // Slot 3 is used with slots 0 to 2 empty, so the save round-trip must keep a selection that
      // is not in the first slot.
      roster.assign(0, 3, ships.get(2).getUUID());
      roster.setSelected(0, 3, true);
      var restored = new AdmiralFleetRoster();
      restored.load(roster.save());
      helper.assertTrue(restored.isSelected(0, 3), "Pointer selection did not survive saving");
    } finally {
      // Each UUID is cleared from the roster before its ship is discarded, so no roster entry
      // points at a removed entity.
      ships.forEach(ship -> {
        roster.clear(ship.getUUID());
        ship.discard();
      });
      admiral.discard();
    }
    // This runs only after the finally block, so a failed assertion ends the test before it can
    // succeed.
    helper.succeed();
  }

  /** An ordered ship must keep its post instead of acquiring any nearby mob. */
  @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 120, batch = "pointer_fleet", skyAccess = true)
  public static void anOrderedShipKeepsToItsPostInsteadOfChasing(GameTestHelper helper) {
    var admiral = addFakePlayer(helper);
    admiral.setPos(helper.absoluteVec(new Vec3(1.5, 2.0, 1.5)));
    var ships = pointerFleet(helper, admiral, 1);
    var ship = ships.get(0);
    var roster = pointerRoster(admiral);
    var prey = EntityType.SPIDER.create(helper.getLevel());
    prey.setPos(helper.absoluteVec(new Vec3(6.5, 2.0, 6.5)));
    // With no AI the spider stays at its spawn point, well away from the post the ship is ordered
    // to.
    prey.setNoAi(true);
    helper.getLevel().addFreshEntity(prey);
    try {
      PointerCommands.addOrSelect(admiral, ship, 0);
      ship.setTarget(prey);
      var post = helper.absolutePos(new BlockPos(1, 2, 9));
      PointerCommands.move(admiral, 0, post, false);
      helper.assertTrue(ship.commandedPosition().filter(post::equals).isPresent(), "The ship took no order");
      // The target is set again after the move order, so the check covers a ship that still has
      // live prey, not one whose target the order cleared.
      ship.setTarget(prey);
      // The goals get 40 ticks to run. Any running goal whose diagnostic text contains "Melee"
      // counts as chasing.
      helper.runAtTickTime(40, () -> {
        helper.assertTrue(ship.runningGoalDiagnostics().stream().noneMatch(goal -> goal.contains("Melee")),
            "An ordered ship chased a distant mob: " + ship.runningGoalDiagnostics());
        prey.discard();
        ships.forEach(item -> {
          roster.clear(item.getUUID());
          item.discard();
        });
        admiral.discard();
        helper.succeed();
      });
    } catch (RuntimeException failure) {
      prey.discard();
      ships.forEach(item -> {
        roster.clear(item.getUUID());
        item.discard();
      });
      admiral.discard();
      throw failure;
    }
  }

  /** Issuing a move or escort order must take a waiting ship off its bench. */
  @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "pointer_fleet", skyAccess = true)
  public static void orderedShipsStopWaitingSoTheyActuallyMove(GameTestHelper helper) {
    var admiral = addFakePlayer(helper);
    admiral.setPos(helper.absoluteVec(new Vec3(1.5, 2.0, 1.5)));
    var ships = pointerFleet(helper, admiral, 1);
    var ship = ships.get(0);
    var roster = pointerRoster(admiral);
    try {
      final int single = 0;
      PointerCommands.addOrSelect(admiral, ship, single);
      // The wait flag is set right before each order, so the move and the escort order must each
      // clear it themselves.
      ship.setOrderedToWait(true);
      var target = helper.absolutePos(new BlockPos(1, 2, 9));
      PointerCommands.move(admiral, single, target, false);
      helper.assertTrue(ship.commandedPosition().filter(target::equals).isPresent() && !ship.isOrderedToWait(),
          "A waiting ship kept waiting after a move order: waiting=" + ship.isOrderedToWait()
              + " target=" + ship.commandedPosition().orElse(null));

      var escort = EntityType.PIG.create(helper.getLevel());
      escort.setPos(admiral.position().add(2, 0, 0));
      helper.getLevel().addFreshEntity(escort);
      ship.setOrderedToWait(true);
      PointerCommands.guardEntity(admiral, single, escort);
      helper.assertTrue(escort.equals(ship.guardedEntity()) && !ship.isOrderedToWait(),
          "A waiting ship kept waiting after an escort order");
      escort.discard();
    } finally {
      ships.forEach(item -> {
        roster.clear(item.getUUID());
        item.discard();
      });
      admiral.discard();
    }
    helper.succeed();
  }

  /** Legacy follower math, formation toggle, position guard and the special sitting fleet command. */
  @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "pointer_fleet", skyAccess = true)
  public static void pointerStaffFormationGuardAndSitFollowLegacy(GameTestHelper helper) {
    var admiral = addFakePlayer(helper);
    admiral.setPos(helper.absoluteVec(new Vec3(1.5, 2.0, 1.5)));
    var ships = pointerFleet(helper, admiral, 5);
    var roster = pointerRoster(admiral);
    try {
      final int formationMode = 2;
      // Five listed ships are enough for cycleFormation to move from formation 0 to 1.
      PointerCommands.cycleFormation(admiral);
      helper.assertTrue(roster.formation(0) == 1, "Five ships could not take a formation");
      var target = helper.absolutePos(new BlockPos(1, 2, 12));
      PointerCommands.move(admiral, formationMode, target, false);
      var admiralShip = ships.get(0);
      helper.assertTrue(admiralShip.commandedPosition().filter(target::equals).isPresent(), "The flagship did not take the target");
      // Horizontal vector from the flagship to the target's block center. For example, a flagship
      // 9 blocks short of the target on z gives (0, 9), length 9, unit vector (0, 1).
      double screenX = target.getX() + 0.5 - admiralShip.getX(), screenZ = target.getZ() + 0.5 - admiralShip.getZ();
      double length = Math.sqrt(screenX * screenX + screenZ * screenZ);
      for (int slot = 1; slot < ships.size(); slot++) {
        // Each follower's post is the target's bottom center plus the layout offset for its slot
        // and facing, floored to a block by containing().
        var expected = BlockPos.containing(Vec3.atBottomCenterOf(target)
          .add(FleetFormationLayout.offset(roster.formation(0), slot,
            screenX / length, screenZ / length)));
        var actual = ships.get(slot).commandedPosition().orElse(null);
        helper.assertTrue(expected.equals(actual), "Formation slot " + slot + " expected " + expected + " got " + actual);
      }

      // The formation is reset to 0 so the guard and sit checks below do not involve formation
      // placement.
      roster.setFormation(0, 0);
      var escort = EntityType.PIG.create(helper.getLevel());
      escort.setPos(helper.absoluteVec(new Vec3(6.5, 2.0, 6.5)));
      escort.setNoAi(true);
      helper.getLevel().addFreshEntity(escort);
      // Only slot 1 is selected, so the single-mode guard order reaches that ship alone.
      roster.clearSelection(0);
      roster.setSelected(0, 1, true);
      final int single = 0;
      PointerCommands.guardEntity(admiral, single, escort);
      var shadowing = ships.get(1);
      // A guard order also turns off the ship's own combat and syncs the guarded entity id to
      // clients.
      helper.assertTrue(shadowing.guardedEntity() == escort && !shadowing.commandAllowsCombat()
        && shadowing.syncedGuardedEntityId() == escort.getId(), "The selected ship did not guard the entity");
      // The pig moves 5 blocks, and one aiStep must move the commanded position to within 2 blocks
      // of it (distSqr at most 4).
      escort.setPos(escort.getX() + 5.0, escort.getY(), escort.getZ());
      shadowing.aiStep();
      helper.assertTrue(shadowing.commandedPosition().filter(position -> position.distSqr(escort.blockPosition()) <= 4).isPresent(),
        "The guarding ship did not keep its position on the moving entity");
      // Giving the same guard order again toggles it off and also drops the position command.
      PointerCommands.guardEntity(admiral, single, escort);
      helper.assertTrue(shadowing.guardedEntity() == null && !shadowing.hasPositionCommand(), "Guarding the same entity again did not end it");

      // In mode 2, sitting any listed ship seats the whole fleet, not just the one clicked.
      PointerCommands.toggleSit(admiral, formationMode, ships.get(2));
      helper.assertTrue(ships.stream().allMatch(PlayableShipEntity::isOrderedToWait), "Formation mode did not seat the whole fleet");
      // Once ship 4 is out of the roster, toggling it only affects that ship: it stands while the
      // listed ships stay seated.
      roster.clear(ships.get(4).getUUID());
      PointerCommands.toggleSit(admiral, formationMode, ships.get(4));
      helper.assertTrue(!ships.get(4).isOrderedToWait() && ships.get(0).isOrderedToWait(), "A ship outside the fleet did not stand alone");
      escort.discard();
    } finally {
      // The formation is reset here as well, because an assertion can fail before line 197 runs.
      roster.setFormation(0, 0);
      ships.forEach(ship -> {
        roster.clear(ship.getUUID());
        ship.discard();
      });
      admiral.discard();
    }
    helper.succeed();
  }

  /** An owned ship takes the wrench selection as a patrol command and then patrols between linked waypoints on land. */
  @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 180, batch = "waypoint_patrol", skyAccess = true)
  public static void ownedShipConsumesWaypointSelectionAndPatrolsOnLand(GameTestHelper helper) {
    prepareCappedMovementFixture(helper, -1, 13, -1, 5, 8);
    var first = helper.absolutePos(new BlockPos(2, 1, 2));
    var second = helper.absolutePos(new BlockPos(10, 1, 2));
    // A 13 by 5 stone floor under both waypoints keeps the patrol on land.
    for (int x = 0; x <= 12; x++) {
      for (int z = 0; z <= 4; z++) {
        helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
      }
    }
    helper.getLevel().setBlockAndUpdate(first, ModBlocks.WAYPOINT.get().defaultBlockState());
    helper.getLevel().setBlockAndUpdate(second, ModBlocks.WAYPOINT.get().defaultBlockState());
    var firstPoint = (WaypointBlockEntity) helper.getLevel().getBlockEntity(first);
    var secondPoint = (WaypointBlockEntity) helper.getLevel().getBlockEntity(second);
    var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
    if (firstPoint == null || secondPoint == null || ship == null) {
      throw new AssertionError("Failed to create waypoint patrol fixtures");
    }
    var owner = addFakePlayer(helper);
    owner.setPos(helper.absoluteVec(new Vec3(12.5, 1.0, 4.5)));
    firstPoint.setOwner(owner.getUUID());
    secondPoint.setOwner(owner.getUUID());
    firstPoint.linkTo(secondPoint);
    ship.setOwnerUUID(owner.getUUID());
    // A follow range of 0 and clearing the target every tick keep the ship from being pulled into
    // combat, so only the patrol moves it.
    ship.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(0.0);
    ship.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 3.5)));
    helper.getLevel().addFreshEntity(ship);
    helper.onEachTick(() -> ship.setTarget(null));

    var wrench = new ItemStack(ModItems.TARGET_WRENCH.get());
    owner.setItemInHand(InteractionHand.MAIN_HAND, wrench);
    // The wrench is used while sneaking to store the first waypoint in its stack data. The
    // interaction that follows must consume that data (StackData becomes null).
    owner.setShiftKeyDown(true);
    wrench.useOn(new UseOnContext(owner, InteractionHand.MAIN_HAND,
      new BlockHitResult(Vec3.atCenterOf(first), Direction.UP, first, false)));
    owner.setShiftKeyDown(false);
    var command = ship.interact(owner, InteractionHand.MAIN_HAND);
    helper.assertTrue(command.consumesAction() && ship.hasWaypointPatrol()
      && ship.waypointTarget().filter(first::equals).isPresent() && StackData.get(wrench) == null,
      "Owned ship did not consume the wrench selection as a patrol command");
    // succeedWhen keeps retrying these assertions until the timeout, so the ship has up to 180
    // ticks to reach the first waypoint and switch to the second.
    helper.succeedWhen(() -> {
      helper.assertTrue(ship.waypointTarget().filter(second::equals).isPresent(),
        "Waiting for waypoint patrol to advance: target=" + ship.waypointTarget()
          + ", position=" + helper.relativeVec(ship.position())
          + ", wait=" + ship.isOrderedToWait()
          + ", navigationDone=" + ship.getNavigation().isDone());
      var saved = new CompoundTag();
      ship.addAdditionalSaveData(saved);
      var restored = ModEntities.INAZUMA.get().create(helper.getLevel());
      if (restored == null) throw new AssertionError("Failed to restore patrol ship");
      restored.readAdditionalSaveData(saved);
      // The last waypoint has to be saved as well as the target, because it records which way the
      // patrol is heading.
      helper.assertTrue(restored.waypointTarget().filter(second::equals).isPresent()
        && restored.lastWaypoint().filter(first::equals).isPresent(),
        "Waypoint patrol target and direction did not survive NBT round-trip");
      ship.discard();
      owner.discard();
      helper.succeed();
    });
  }

  /** The toolkit raises the remaining axis, every effective attribute changes with modernization, and levels persist. */
  @GameTest(template = "empty", templateNamespace = "minecraft", batch = "modernization", skyAccess = true)
  public static void modernizationToolkitAppliesAllSixEffectiveAttributesAndPersists(GameTestHelper helper) {
    var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
    if (ship == null) {
      throw new AssertionError("Failed to create modernization ship");
    }
    var owner = addFakePlayer(helper);
    var intruder = addFakePlayer(helper);
    ship.setOwnerUUID(owner.getUUID());
    helper.getLevel().addFreshEntity(ship);
    // The ship gets as much experience as an int can hold before the toolkit is used.
    ship.addShipExperience(Integer.MAX_VALUE);

    // Every axis is at 3 except health at 2, so exactly one axis can be raised. The stack of 2
    // checks that only one toolkit is used.
    var almostFull = new ShipModernization();
    for (var axis : ShipModernization.Axis.values()) almostFull.setLevel(axis, 3);
    almostFull.setLevel(ShipModernization.Axis.HEALTH, 2);
    ship.setModernization(almostFull);
    var kit = new ItemStack(ModItems.MODERNIZATION_TOOLKIT.get(), 2);
    owner.setItemInHand(InteractionHand.MAIN_HAND, kit);
    var successInteraction = ship.interact(owner, InteractionHand.MAIN_HAND);
    helper.assertTrue(successInteraction.consumesAction() && kit.getCount() == 1
      && ship.modernizationLevel(ShipModernization.Axis.HEALTH) == 3,
      "Modernization Toolkit did not upgrade the only available axis atomically");

    double maxHealth = ship.getMaxHealth();
    double melee = ship.effectiveMeleeDamage();
    double movement = ship.getAttributeValue(Attributes.MOVEMENT_SPEED);
    double lightRange = ship.maximumLightAttackRange();
    int meleeCooldown = ship.meleeAttackCooldownTicks();
    int lightCooldown = ship.lightAttackCooldownTicks();
    double defense = ship.combatStats().defense();
    var fullyModernized = ship.modernization();
    float protectedCombatDamage = ShipDamageRules.reduceByDefense(
      4.0F, (float) ship.combatStats().defense(), 0.5F);
    var origin = new ShipModernization();
    ship.setModernization(origin);
    // Health is reset to the lower, unmodernized maximum before the baseline values are read.
    ship.setHealth(ship.getMaxHealth());
    ship.invulnerableTime = 0;
    float unprotectedCombatDamage = ShipDamageRules.reduceByDefense(
      4.0F, (float) ship.combatStats().defense(), 0.5F);
    // Cooldowns fall as modernization rises, so they are compared the other way round. Movement
    // only has to not drop here, since the combined set may sit at the speed cap; the separate
    // fixture below checks the movement axis on its own.
    helper.assertTrue(maxHealth > ship.getMaxHealth() && melee > ship.effectiveMeleeDamage()
        && movement >= ship.getAttributeValue(Attributes.MOVEMENT_SPEED)
        && lightRange > ship.maximumLightAttackRange()
        && meleeCooldown < ship.meleeAttackCooldownTicks()
        && lightCooldown < ship.lightAttackCooldownTicks()
        && defense > ship.combatStats().defense()
        && protectedCombatDamage < unprotectedCombatDamage,
      "One or more modernization axes did not change its effective gameplay value: health="
        + maxHealth + "/" + ship.getMaxHealth()
        + ", attack=" + melee + "/" + ship.effectiveMeleeDamage()
        + ", movement=" + movement + "/" + ship.getAttributeValue(Attributes.MOVEMENT_SPEED)
        + ", range=" + lightRange + "/" + ship.maximumLightAttackRange()
        + ", meleeCooldown=" + meleeCooldown + "/" + ship.meleeAttackCooldownTicks()
        + ", lightCooldown=" + lightCooldown + "/" + ship.lightAttackCooldownTicks()
        + ", defense=" + defense + "/" + ship.combatStats().defense()
        + ", damage=" + protectedCombatDamage + "/" + unprotectedCombatDamage);
    var campaignMovement = InazumaEntity.class.cast(
        ModEntities.INAZUMA.get().create(helper.getLevel()));
    if (campaignMovement == null) {
      throw new AssertionError("Failed to create movement modernization fixture");
    }
    double originalMovement = campaignMovement.getAttributeValue(Attributes.MOVEMENT_SPEED);
    var movementOnly = new ShipModernization();
    movementOnly.setLevel(ShipModernization.Axis.MOVEMENT, 3);
    campaignMovement.setModernization(movementOnly);
    helper.assertTrue(campaignMovement.getAttributeValue(Attributes.MOVEMENT_SPEED) > originalMovement,
      "Movement modernization had no effect below the legacy MOV cap");
    campaignMovement.discard();
    ship.setModernization(fullyModernized); // Reapply the six-axis set for the persistence path.

    var saved = new CompoundTag();
    ship.addAdditionalSaveData(saved);
    var restored = ModEntities.INAZUMA.get().create(helper.getLevel());
    if (restored == null) {
      throw new AssertionError("Failed to restore modernization ship");
    }
    restored.readAdditionalSaveData(saved);
    for (var axis : ShipModernization.Axis.values()) {
      helper.assertTrue(restored.modernizationLevel(axis) == 3,
        "Modernization axis did not survive entity NBT: " + axis);
    }
    var menu = new ShipEquipmentMenu(19, owner.getInventory(), ship);
    // The menu indexes the six axes as 0 to 5.
    for (int axis = 0; axis < 6; axis++) {
      helper.assertTrue(menu.modernizationLevel(axis) == 3,
        "Modernization axis was not exposed through menu data: " + axis);
    }

    var foreignKit = new ItemStack(ModItems.MODERNIZATION_TOOLKIT.get());
    intruder.setItemInHand(InteractionHand.MAIN_HAND, foreignKit);
    // A non-owner gets CONSUME back, but the toolkit stack is left unchanged.
    helper.assertTrue(ship.interact(intruder, InteractionHand.MAIN_HAND) == InteractionResult.CONSUME
        && foreignKit.getCount() == 1,
      "Non-owner consumed a Modernization Toolkit");
    // Every axis is now at 3, so another toolkit must be refused without using up the item.
    var cappedKit = new ItemStack(ModItems.MODERNIZATION_TOOLKIT.get());
    owner.setItemInHand(InteractionHand.MAIN_HAND, cappedKit);
    helper.assertTrue(ship.interact(owner, InteractionHand.MAIN_HAND) == InteractionResult.CONSUME
        && cappedKit.getCount() == 1,
      "Fully modernized ship consumed another toolkit");
    ship.discard();
    owner.discard();
    intruder.discard();
    helper.succeed();
  }
}
