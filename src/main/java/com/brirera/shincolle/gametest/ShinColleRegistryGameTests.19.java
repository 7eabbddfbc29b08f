package com.brirera.shincolle.gametest;
import com.brirera.shincolle.command.ShinColleCommand;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.menu.FleetCommandMenu;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralFleetRoster;
import com.brirera.shincolle.player.FleetEntityResolver;
import com.brirera.shincolle.player.FleetRosterTransaction;
import com.mojang.authlib.GameProfile;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used as written, so "empty" in the minecraft namespace resolves without a
 * class-name prefix.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "commands", timeoutTicks = 40, skyAccess = true)
    public static void shinColleCommandsInspectAndControlShipsInWorld(GameTestHelper helper) {
        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) throw new AssertionError("Failed to create command fixture ship");
        var player = addFakePlayer(helper);
        // The ship floats three blocks above the structure origin with gravity off so it stays
        // put. The player stands one block away so "nearby" commands find it.
        var position = helper.absolutePos(BlockPos.ZERO).getCenter().add(0D, 3D, 0D);
        ship.setPos(position); ship.setNoGravity(true); ship.setOwnerUUID(player.getUUID());
        ship.trainLevels(9); player.setPos(position.add(1D, 0D, 0D));
        helper.getLevel().addFreshEntity(ship);
        var commands = helper.getLevel().getServer().getCommands();
        // Level 4 keeps permission checks from rejecting the commands, and suppressed output keeps
        // the run quiet.
        var source = player.createCommandSourceStack().withPermission(4).withSuppressedOutput();
        helper.assertTrue(GameTestCommands.run(commands, source, "shincolle info") > 0,
                "/shincolle info did not find the nearby ship");
        helper.assertTrue(GameTestCommands.run(commands, source, "shincolle attrs 50") > 0,
                "/shincolle attrs did not report level attributes");
        helper.assertTrue(GameTestCommands.run(commands, source, "shincolle list") > 0,
                "/shincolle list did not report the owned ship");
        GameTestCommands.run(commands, source, "shincolle emote happy");
        helper.assertTrue(ship.expression() == ShipExpressionState.HAPPY,
                "/shincolle emote did not change the expression");
        GameTestCommands.run(commands, source, "shincolle stopai");
        helper.assertTrue(ShinColleCommand.isAiStopped(),
                "/shincolle stopai did not freeze ship AI");
        // AI stopping is static state shared across the server, so the second call toggles it
        // back. Leaving it frozen would affect later tests in the same run.
        GameTestCommands.run(commands, source, "shincolle stopai");
        helper.assertTrue(!ShinColleCommand.isAiStopped(),
                "/shincolle stopai did not toggle back");
        // A result of one or more means at least one entity was removed. The ship's own state is
        // checked separately below.
        helper.assertTrue(GameTestCommands.run(commands, source, "shincolle kill inazuma 4") >= 1,
                "/shincolle kill did not remove the fixture ship");
        helper.assertTrue(!ship.isAlive(), "/shincolle kill left the ship alive");
        // Players added with addNewPlayer stay in the level until discarded.
        player.discard(); helper.succeed();
    }

    /**
     * Each call makes a distinct player through a random UUID. Adding it to the level lets
     * ownership checks and nearby lookups see it.
     */
    private static ServerPlayer addFakePlayer(GameTestHelper helper) {
        var player = GameTestPlayers.get(helper.getLevel(), new GameProfile(
                UUID.randomUUID(), "shincolle-gametest"));
        helper.getLevel().addNewPlayer(player);
        return player;
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "training_book", skyAccess = true)
    public static void trainingBookRaisesOwnedShipRespectsCapsAndConsumption(
            GameTestHelper helper) {
        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        var cappedShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        var marriedShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null || cappedShip == null || marriedShip == null)
            throw new AssertionError("Failed to create training-book test ships");
        var owner = addFakePlayer(helper);
        var otherPlayer = addFakePlayer(helper);
        ship.setOwnerUUID(owner.getUUID()); cappedShip.setOwnerUUID(owner.getUUID());
        marriedShip.setOwnerUUID(owner.getUUID());
        helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(cappedShip);
        helper.getLevel().addFreshEntity(marriedShip);
        // Health 1 and experience 1 let the assertion prove the book heals and leaves experience
        // untouched.
        ship.addShipExperience(1); ship.setHealth(1F);
        var book = new ItemStack(ModItems.TRAINING_BOOK.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, book);
        var result = owner.interactOn(ship, InteractionHand.MAIN_HAND);
        // A fresh ship starts at level 1, so a gain of five to ten gives 6 to 11. Experience must
        // stay at the 1 added above, and health must go from 1 to full.
        helper.assertTrue(result.consumesAction() && ship.getShipLevel() >= 6
                && ship.getShipLevel() <= 11 && ship.getShipExperience() == 1
                && ship.getHealth() == ship.getMaxHealth() && book.isEmpty(),
                "Training book did not add five to ten levels, preserve experience, heal, or consume exactly one book");
        var levelBeforeCreativeUse = ship.getShipLevel();
        // With instabuild set, the book should apply its levels but never be consumed.
        owner.getAbilities().instabuild = true;
        var creativeBook = new ItemStack(ModItems.TRAINING_BOOK.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, creativeBook);
        owner.interactOn(ship, InteractionHand.MAIN_HAND);
        helper.assertTrue(ship.getShipLevel() >= levelBeforeCreativeUse + 5
                && ship.getShipLevel() <= levelBeforeCreativeUse + 10
                && creativeBook.getCount() == 1,
                "Creative training consumed the book or applied an invalid level gain");
        owner.getAbilities().instabuild = false;
        // At the unmarried cap of 100 the book is refused and must stay in hand.
        cappedShip.addShipExperience(Integer.MAX_VALUE);
        var cappedBook = new ItemStack(ModItems.TRAINING_BOOK.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, cappedBook);
        owner.interactOn(cappedShip, InteractionHand.MAIN_HAND);
        helper.assertTrue(cappedShip.getShipLevel() == 100 && cappedBook.getCount() == 1,
                "Unmarried level cap consumed a training book or changed the level");
        // Marriage is set after reaching 100, so one book should give 105 to 110.
        marriedShip.addShipExperience(Integer.MAX_VALUE); marriedShip.setMarried(true);
        var marriedBook = new ItemStack(ModItems.TRAINING_BOOK.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, marriedBook);
        owner.interactOn(marriedShip, InteractionHand.MAIN_HAND);
        helper.assertTrue(marriedShip.getShipLevel() >= 105 && marriedShip.getShipLevel() <= 110
                && marriedBook.isEmpty(),
                "Married ship did not train beyond the unmarried level cap");
        // The ship belongs to owner, so this player's book must change nothing.
        var foreignBook = new ItemStack(ModItems.TRAINING_BOOK.get());
        otherPlayer.setItemInHand(InteractionHand.MAIN_HAND, foreignBook);
        var levelBeforeForeignUse = ship.getShipLevel();
        otherPlayer.interactOn(ship, InteractionHand.MAIN_HAND);
        helper.assertTrue(ship.getShipLevel() == levelBeforeForeignUse
                && foreignBook.getCount() == 1,
                "Non-owner trained a ship or consumed the training book");
        ship.discard(); cappedShip.discard(); marriedShip.discard(); owner.discard();
        otherPlayer.discard(); helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "training_book_loot", skyAccess = true)
    public static void trainingBookPoolIsInjectedIntoLegacyChestTables(
            GameTestHelper helper) {
        var lootData = helper.getLevel().getServer().reloadableRegistries();
        var requiredTables = java.util.List.of(BuiltInLootTables.SIMPLE_DUNGEON,
                BuiltInLootTables.ABANDONED_MINESHAFT, BuiltInLootTables.DESERT_PYRAMID,
                BuiltInLootTables.NETHER_BRIDGE, BuiltInLootTables.STRONGHOLD_LIBRARY,
                BuiltInLootTables.STRONGHOLD_CROSSING, BuiltInLootTables.STRONGHOLD_CORRIDOR,
                BuiltInLootTables.END_CITY_TREASURE);
        for (var tableId : requiredTables) {
            helper.assertTrue(lootData.getLootTable(tableId).getPool(
                            "shincolle_acquisition") != null,
                    "Training-book pool was not injected into " + tableId);
        }
        // The igloo table is checked on its own with its own failure message.
        helper.assertTrue(lootData.getLootTable(BuiltInLootTables.IGLOO_CHEST).getPool(
                        "shincolle_acquisition") != null,
                "The legacy igloo loot category was not injected");
        var dungeonTable = lootData.getLootTable(BuiltInLootTables.SIMPLE_DUNGEON);
        var lootParams = new LootParams.Builder(helper.getLevel())
                .withParameter(LootContextParams.ORIGIN, helper.absoluteVec(Vec3.ZERO))
                .create(LootContextParamSets.CHEST);
        var sawBook = false;
        var sawMissingBook = false;
        // Fixed seeds 0 to 255 keep this deterministic. Both a drop and a miss must occur, which
        // shows the pool is weighted, neither guaranteed nor empty.
        for (long seed = 0L; seed < 256L; seed++) {
            var count = dungeonTable.getRandomItems(lootParams, seed).stream()
                    .filter(stack -> stack.is(ModItems.TRAINING_BOOK.get()))
                    .mapToInt(ItemStack::getCount)
                    .sum();
            helper.assertTrue(count >= 0 && count <= 12,
                    "Training-book chest loot produced an invalid count: " + count);
            sawBook |= count > 0;
            sawMissingBook |= count == 0;
        }
        helper.assertTrue(sawBook && sawMissingBook,
                "Weighted loot seeds did not produce both training-book outcomes");
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_progression", skyAccess = true)
    public static void shipProgressionGainsCombatExperienceRespectsCapsAndPersists(
            GameTestHelper helper) {
        var source = ModEntities.INAZUMA.get().create(helper.getLevel());
        var decodedEntity = ModEntities.INAZUMA.get().create(helper.getLevel());
        var target = EntityType.COW.create(helper.getLevel());
        if (source == null || decodedEntity == null || target == null)
            throw new AssertionError("Failed to create progression test entities");
        helper.getLevel().addFreshEntity(source);
        helper.assertTrue(source.doHurtTarget(target) && source.getShipExperience() == 2,
                "Successful melee attack did not grant two ship experience");

        // Two experience from the hit plus 38 reaches the level-one threshold of 40 exactly, so
        // the ship becomes level 2 with nothing left over.
        source.addShipExperience(38);
        helper.assertTrue(source.getShipLevel() == 2 && source.getShipExperience() == 0,
                "Ship did not level up at the level-one threshold");
        // Attributes are doubles, so they are compared within 1e-09 rather than with equality.
        helper.assertTrue(Math.abs(source.getAttributeValue(Attributes.MAX_HEALTH) - 30.6D) < 1e-09
                        && Math.abs(source.getAttributeValue(Attributes.ATTACK_DAMAGE)
                        - 0.63564D) < 1e-09,
                "Level up did not recalculate legacy health and attack growth");

        // Experience past the cap is discarded rather than stored, so Integer.MAX_VALUE leaves
        // level 100 with 0 experience and cannot overflow.
        source.addShipExperience(Integer.MAX_VALUE);
        helper.assertTrue(source.getShipLevel() == 100 && source.getShipExperience() == 0,
                "Unmarried ship did not stop at level one hundred");
        var admiral = addFakePlayer(helper);
        source.setOwnerUUID(admiral.getUUID());
        source.setHealth(20F);
        source.addFoodSaturation(7);
        // The menu is built before setMarried, yet isAtLevelCap changes afterwards, so it must
        // read the ship's live state rather than a snapshot. Seven is only a container id.
        var equipmentMenu = new ShipEquipmentMenu(7, admiral.getInventory(), source);
        // Max health is exposed as an int, so the check uses the rounded value.
        helper.assertTrue(equipmentMenu.shipHealth() == 20
                        && equipmentMenu.shipMaxHealth()
                        == Math.round(source.getMaxHealth())
                        && equipmentMenu.foodSaturation() == 7
                        && equipmentMenu.maximumFoodSaturation() == 10,
                "Equipment menu did not expose server health and food condition data");
        helper.assertTrue(equipmentMenu.isAtLevelCap(),
                "Equipment menu did not show unmarried level one hundred as capped");
        source.setMarried(true);
        helper.assertTrue(!equipmentMenu.isAtLevelCap(),
                "Equipment menu still showed married level one hundred as capped");
        // At level 100, married, 2020 experience is exactly one level's worth, leaving 101 with 0
        // remaining.
        source.addShipExperience(2020);
        helper.assertTrue(source.getShipLevel() == 101 && source.getShipExperience() == 0,
                "Married ship did not progress beyond level one hundred");
        helper.assertTrue(Math.abs(source.getAttributeValue(Attributes.MAX_HEALTH) - 60.3D) < 1e-09,
                "Married level progression did not apply health growth");

        // saveWithoutId writes no type id, so the tag is loaded into a second ship of the same
        // type.
        var tag = new net.minecraft.nbt.CompoundTag();
        source.saveWithoutId(tag); decodedEntity.load(tag);
        helper.assertTrue(decodedEntity.getShipLevel() == 101 && decodedEntity.getShipExperience() == 0
                        && Math.abs(decodedEntity.getAttributeValue(Attributes.MAX_HEALTH)
                        - 60.3D) < 1e-09,
                "Ship level and experience did not survive entity save/load");
        source.discard(); target.discard(); admiral.discard(); helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "admiral_capability", skyAccess = true)
    public static void admiralCapabilityAttachesAndCopiesForClone(
            GameTestHelper helper) {
        var original = addFakePlayer(helper);
        var replacement = addFakePlayer(helper);
        // orElse(null) lets a missing capability fail through the assertion message instead of an
        // exception.
        var sourceData = AdmiralCapabilities.get(original).orElse(null);
        var targetData = AdmiralCapabilities.get(replacement).orElse(null);
        helper.assertTrue(sourceData != null && targetData != null,
                "Admiral capability was not attached to a Forge player");
        helper.assertTrue(sourceData.admiralId() != null
                        && !sourceData.admiralId().equals(targetData.admiralId()),
                "New players did not receive distinct persistent admiral identities");
        var admiralId = UUID.randomUUID();
        var shipId = UUID.randomUUID();
        var nbt = new CompoundTag();
        // The AdmiralId key replaces the generated identity, so the copy can be checked against a
        // known value.
        nbt.putUUID("AdmiralId", admiralId);
        sourceData.deserializeNBT(nbt);
        // The roster entry is added after deserializing, so the clone must carry both the loaded
        // identity and the later change.
        sourceData.fleetRoster().assign(3, 5, shipId);
        // The handler must write into the replacement's existing capability object, because
        // targetData was fetched before the event and is read afterwards. Passing true takes the
        // death-clone path.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(replacement, original, true));
        helper.assertTrue(admiralId.equals(targetData.admiralId()),
                "Posted death clone event did not preserve the persistent admiral identity");
        helper.assertTrue(shipId.equals(targetData.fleetRoster().member(3, 5).orElse(null)),
                "Posted death clone event did not preserve the fleet roster UUID");
        original.discard(); replacement.discard(); helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "fleet_roster", skyAccess = true)
    public static void fleetRosterAssignmentRequiresOwnedLiveShip(
            GameTestHelper helper) {
        var owner = addFakePlayer(helper);
        var otherPlayer = addFakePlayer(helper);
        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) throw new AssertionError("Failed to create fleet roster ship");
        ship.setOwnerUUID(owner.getUUID());
        helper.getLevel().addFreshEntity(ship);
        var data = AdmiralCapabilities.get(owner).orElseThrow();
        var identity = FleetRosterTransaction.ShipIdentity.of(ship);
        // The failed non-owner attempt must leave slot 0,0 free, since the owner then assigns into
        // the same slot.
        helper.assertTrue(FleetRosterTransaction.assign(data.fleetRoster(), otherPlayer.getUUID(),
                        identity, 0, 0) == FleetRosterTransaction.Result.NOT_OWNER,
                "Non-owner assigned a ship to the owner's fleet roster");
        helper.assertTrue(FleetRosterTransaction.assign(
                        data.fleetRoster(), owner.getUUID(), identity, 0, 0)
                        == FleetRosterTransaction.Result.SUCCESS,
                "Owner could not assign a live owned ship");
        helper.assertTrue(ship.getUUID().equals(data.fleetRoster().member(0, 0).orElse(null)),
                "Fleet roster did not store the ship's persistent UUID");
        // The distance argument is squared, so a huge value still must not allow an owned ship to
        // despawn.
        helper.assertTrue(!ship.removeWhenFarAway(1_000_000D),
                "Owned playable ship was eligible for distance despawn");
        // Death alone must remove the ship from the owner's roster, with no separate unassign
        // call.
        ship.die(helper.getLevel().damageSources().generic());
        helper.assertTrue(!data.fleetRoster().contains(ship.getUUID()),
                "Dead ship remained in the owner's fleet roster");
        owner.discard(); otherPlayer.discard(); helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "fleet_roster", skyAccess = true)
    public static void fleetRosterResolvesOnlyLoadedOwnedShips(GameTestHelper helper) {
        var owner = addFakePlayer(helper);
        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        var foreignShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        var notShip = EntityType.ZOMBIE.create(helper.getLevel());
        if (ship == null || foreignShip == null || notShip == null) {
            throw new AssertionError("Failed to create fleet resolver entities");
        }
        ship.setOwnerUUID(owner.getUUID());
        foreignShip.setOwnerUUID(UUID.randomUUID());
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(foreignShip);
        helper.getLevel().addFreshEntity(notShip);
        var roster = new AdmiralFleetRoster();
        // Slot 1 holds a UUID with no entity, giving NOT_LOADED. Slot 4 is never assigned, so
        // results must cover at least five slots and end with EMPTY.
        roster.assign(0, 0, ship.getUUID()); roster.assign(0, 1, UUID.randomUUID());
        roster.assign(0, 2, foreignShip.getUUID()); roster.assign(0, 3, notShip.getUUID());
        var results = FleetEntityResolver.resolveFleet(
                helper.getLevel(), roster, owner.getUUID(), 0);
        helper.assertTrue(results.get(0).status() == FleetEntityResolver.Status.RESOLVED
                && results.get(0).resolvedShip().orElse(null) == ship,
                "Loaded owned fleet member did not resolve");
        helper.assertTrue(results.get(1).status() == FleetEntityResolver.Status.NOT_LOADED,
                "Missing UUID was not treated as an unloaded member");
        helper.assertTrue(results.get(2).status()
                        == FleetEntityResolver.Status.OWNER_MISMATCH,
                "Foreign-owned ship resolved into the owner's fleet");
        helper.assertTrue(results.get(3).status()
                        == FleetEntityResolver.Status.NOT_PLAYABLE_SHIP,
                "Non-ship UUID resolved as a playable fleet member");
        helper.assertTrue(results.get(4).status() == FleetEntityResolver.Status.EMPTY,
                "Empty fleet slot did not remain empty");
        ship.discard(); foreignShip.discard(); notShip.discard();
        owner.discard(); helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "fleet_command", skyAccess = true)
    public static void fleetCommandItemAndMenuMutateRosterOnServer(GameTestHelper helper) {
        var owner = addFakePlayer(helper);
        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) throw new AssertionError("Failed to create fleet command ship");
        ship.setOwnerUUID(owner.getUUID());
        helper.getLevel().addFreshEntity(ship);
        var command = new ItemStack(ModItems.FLEET_COMMAND.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, command);
        var data = AdmiralCapabilities.get(owner).orElseThrow();
        // The first interaction assigns the ship to the first empty slot, 0,0. The next one on the
        // same ship removes it.
        helper.assertTrue(ship.interact(owner, InteractionHand.MAIN_HAND).consumesAction()
                        && data.fleetRoster().member(0, 0).orElse(null).equals(ship.getUUID()),
                "Fleet command item did not assign the owned ship to the first empty slot");
        helper.assertTrue(ship.interact(owner, InteractionHand.MAIN_HAND).consumesAction()
                        && !data.fleetRoster().contains(ship.getUUID()),
                "Second fleet command interaction did not remove the assigned ship");
        var menu = new FleetCommandMenu(7, owner);
        // Formation 0 is reset so button 2 steps back from it and wraps to 5.
        data.fleetRoster().selectFleet(0); data.fleetRoster().setFormation(0, 0);
        // Button 0 moves to the previous fleet. With nine fleets, index 0 wraps to index 8.
        helper.assertTrue(menu.clickMenuButton(owner, 0)
                        && data.fleetRoster().selectedFleet() == 8,
                "Previous fleet button did not wrap fleet zero to fleet nine");
        // The previous click moved the selection to 8, so fleet 0 is reselected before
        // formation(0) is checked.
        data.fleetRoster().selectFleet(0);
        helper.assertTrue(menu.clickMenuButton(owner, 2)
                        && data.fleetRoster().formation(0) == 5,
                "Previous formation button did not wrap no formation to line abreast");
        helper.assertTrue(!menu.clickMenuButton(owner, 99),
                "Fleet command menu accepted an unknown button");
        ship.discard(); owner.discard(); helper.succeed();
    }
}
