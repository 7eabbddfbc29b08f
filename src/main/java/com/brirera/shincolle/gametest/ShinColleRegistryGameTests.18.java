package com.brirera.shincolle.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirera.shincolle.entity.HibikiEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralData;
import com.brirera.shincolle.player.FleetFormationLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With false, template names are not prefixed with the class name, so "empty" resolves to
 * minecraft:empty.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {
	@GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
	public static void everyItemTooltipKeyNamesARegisteredItem(GameTestHelper helper) {
		for (String language : new String[]{"ja_jp", "en_us", "zh_cn", "zh_tw"}) {
			// A missing language file gives a null stream, which fails the test when the reader is
			// built.
			try (InputStream stream = ShinColleRegistryGameTests.class
					.getResourceAsStream("/assets/shincolle/lang/" + language + ".json")) {
				JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
						.getAsJsonObject();
				int checked = 0;
				for (String key : json.keySet()) {
					if (!key.startsWith("tooltip.shincolle.item.")) continue;
					// Multi-line tooltips end in a line index, which is not part of the item name.
					String path = key.substring("tooltip.shincolle.item.".length()).replaceFirst("\\.\\d+$", "");
					helper.assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("shincolle",
							path)), language + ": tooltip key " + key + " names no registered item");
					checked++;
				}
				// This guards against a file that parses but has lost its tooltip keys, where the
				// loop would pass with nothing checked.
				helper.assertTrue(checked > 20, language + " has too few item tooltip keys: " + checked);
			} catch (IOException exception) {
				// Read errors fail the test as an assertion, since the method declares no checked
				// exceptions.
				throw new AssertionError(exception);
			}
		}
		// This is reached only after all four languages pass.
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 900, batch = "land_follow", skyAccess = true)
	public static void lightShellHitsATargetStandingAgainstTheShip(GameTestHelper helper) {
		prepareCappedMovementFixture(helper, -2, 20, -2, 10, 8);
		InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		Husk target = EntityType.HUSK.create(helper.getLevel());
		if (ship == null || target == null) throw new AssertionError("Failed to create point-blank hit fixtures");
		for (int x = 0; x <= 15; x++)
			for (int z = 0; z <= 8; z++) helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
		configureOwnerMovementFixture(ship);
		ship.setAmmo(500);
		// The target stands only 0.6 blocks from the ship.
		ship.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(4.5, 1.0, 4.5)));
		helper.getLevel().addFreshEntity(ship);
		// Without AI the husk neither walks off nor fights back during the test.
		target.setNoAi(true);
		// setHealth clamps to the current maximum, so the base maximum must be raised before the
		// health is set to 300.
		target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(300.0);
		target.setHealth(300.0f);
		// An x of 5.1 against the ship's 4.5, with the same y and z, gives the 0.6-block gap.
		target.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(5.1, 1.0, 4.5)));
		helper.getLevel().addFreshEntity(target);
		ServerPlayer owner = addFakePlayer(helper);
		owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(3.5, 1.0, 4.5)));
		ship.setOwnerUUID(owner.getUUID());
		ship.setTarget(target);
		// succeedWhen retries this every tick until no assertion fails or the timeout ends, so the
		// discards run only on success.
		helper.succeedWhen(() -> {
			helper.assertTrue(target.getHealth() < 300.0f, "No shell hit a target 0.6 blocks away");
			ship.discard();
			target.discard();
			owner.discard();
			helper.succeed();
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
	public static void enemyHitBoxFollowsTheSizeLevelSyncedToTheClient(GameTestHelper helper) {
		var level = helper.getLevel();
		record Case(EntityType<? extends PlayableShipEntity> type, float height) {}
		for (Case c : List.of(
				new Case(ModEntities.YAMATO_MOB.get(), 8.4f),
				new Case(ModEntities.SUBMARINE_RO500_MOB.get(), 5.6f),
				new Case(ModEntities.CARRIER_KAGA_MOB.get(), 7.5f))) {
			// Two fresh copies stand in for the server's ship and the client's view of it; the
			// hit box must re-derive from the synced copy.
			var server = c.type().create(level);
			var client = c.type().create(level);
			server.setScaleLevel(3);
			helper.assertTrue(Math.abs(server.getBbHeight() - c.height()) < 1.0e-3f,
					c.type() + ": the server hit box is not the largest size");
			// The client copy must start at least a block short of the target height; otherwise
			// the final check would pass without any sync.
			helper.assertTrue(client.getBbHeight() < c.height() - 1.0f,
					c.type() + ": the fixture client is already large");
			// Copy the server's entity data to the client copy the way vanilla's sync does.
			client.getEntityData().assignValues(server.getEntityData().getNonDefaultValues());
			// Heights are compared within 0.001 because they are floats.
			helper.assertTrue(Math.abs(client.getBbHeight() - c.height()) < 1.0e-3f,
					c.type() + ": the hit box stayed small after the size level synced: " + client.getBbHeight());
		}
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
	public static void aDryShipRefillsHerPoolsFromTheHold(GameTestHelper helper) {
		// A dry pool with rounds in her hold reloads itself.
		var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		ship.setPos(helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 2.0, 0.0));
		ship.setNoAi(true);
		// With no AI and no gravity she stays where she was placed, two blocks up, during the
		// tick.
		ship.setNoGravity(true);
		ship.setGrudge(10000);
		ship.setAmmo(0);
		ship.setHeavyAmmo(0);
		ship.cargo().insertItem(0, new ItemStack(com.brirera.shincolle.init.ModItems.AMMO.get(), 2), false);
		ship.cargo().insertItem(1, new ItemStack(com.brirera.shincolle.init.ModItems.HEAVY_AMMO.get(), 2), false);
		helper.getLevel().addFreshEntity(ship);

		// Run one server tick so that she reaches tick 128.
		ship.tickCount = 127;
		// One direct entity tick advances tickCount from 127 to 128 without waiting on the level.
		helper.getLevel().tickNonPassenger(ship);

		// Only lower bounds are checked on the pools; the exact spend is checked on the hold
		// below.
		helper.assertTrue(ship.getAmmo() >= 30 && ship.getHeavyAmmo() >= 15,
				"The dry ship did not refill from her hold: ammo=" + ship.getAmmo()
						+ " heavy=" + ship.getHeavyAmmo());
		// Each slot started with 2, so a count of 1 means exactly one of each was spent.
		helper.assertTrue(ship.cargo().getStackInSlot(0).getCount() == 1
				&& ship.cargo().getStackInSlot(1).getCount() == 1,
				"The refill did not spend one round of each from the hold");
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 200, batch = "land_follow", skyAccess = true)
	public static void shellsDoNotHitTheOwnersShipsInTheirPath(GameTestHelper helper) {
		prepareCappedMovementFixture(helper, -2, 20, -2, 10, 8);
		InazumaEntity shooter = ModEntities.INAZUMA.get().create(helper.getLevel());
		HibikiEntity friend = ModEntities.HIBIKI.get().create(helper.getLevel());
		Husk target = EntityType.HUSK.create(helper.getLevel());
		if (shooter == null || friend == null || target == null)
			throw new AssertionError("Failed to create friendly-fire fixtures");

		// The friend stands between the shooter and the target along the x axis.
		for (int x = 0; x <= 16; x++)
			for (int z = 0; z <= 8; z++) helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
		var owner = addFakePlayer(helper);
		// The owner stands four blocks off the firing line at z 2.5, so no shell path crosses her.
		owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(1.5, 1.0, 6.5)));
		for (PlayableShipEntity ship : List.of(shooter, friend)) {
			ship.setNoAi(true);
			ship.setOwnerUUID(owner.getUUID());
		}
		shooter.setGrudge(10000);
		shooter.setAmmo(500);
		shooter.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(2.5, 1.0, 2.5)));
		friend.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(5.5, 1.0, 2.5)));
		target.setNoAi(true);
		target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(300.0);
		target.setHealth(300.0f);
		target.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(9.5, 1.0, 2.5)));
		helper.getLevel().addFreshEntity(shooter);
		helper.getLevel().addFreshEntity(friend);
		helper.getLevel().addFreshEntity(target);

		float friendHealth = friend.getHealth();
		// This is an array so the lambda can update the count for the failure message.
		int[] fired = {0};
		helper.succeedWhen(() -> {
			// Keep firing every other tick until the target has been hit.
			if (helper.getTick() % 2 == 0 && target.getHealth() >= 300.0f
					&& shooter.fireLightAttack(target)) fired[0]++;
			// Assertions here fail only the current attempt. Once the friend loses health, every
			// later attempt fails until the timeout, unless her health returns to its starting
			// value.
			helper.assertTrue(friend.getHealth() == friendHealth,
					"The owner's ship was hit by a shell fired through her: "
							+ friend.getHealth() + "/" + friendHealth);
			helper.assertTrue(target.getHealth() < 300.0f,
					"No shell reached the target behind the friend yet, fired=" + fired[0]);
			shooter.discard();
			friend.discard();
			target.discard();
			owner.discard();
			helper.succeed();
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 200, batch = "land_follow", skyAccess = true)
	public static void farOwnerPullsShipAwayFromTargetInRange(GameTestHelper helper) {
		prepareCappedMovementFixture(helper, -2, 45, -2, 6, 8);
		InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		Husk target = EntityType.HUSK.create(helper.getLevel());
		if (ship == null || target == null) throw new AssertionError("Failed to create follow-priority fixtures");

		for (int x = 0; x <= 40; x++) {
			for (int z = 0; z <= 4; z++) helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
		}
		configureOwnerMovementFixture(ship);
		ship.setAmmo(50);
		ship.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(20.5, 1.0, 2.5)));
		helper.getLevel().addFreshEntity(ship);
		target.setNoAi(true);
		// An invulnerable target cannot die, so she keeps it as her target for the whole test.
		target.setInvulnerable(true);
		// The target is 4 blocks towards low x and the owner 16 blocks towards high x, so
		// following means leaving the target behind.
		target.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(16.5, 1.0, 2.5)));
		helper.getLevel().addFreshEntity(target);
		ServerPlayer owner = addFakePlayer(helper);
		owner.setPos(helper.absoluteVec(new net.minecraft.world.phys.Vec3(36.5, 1.0, 2.5)));
		ship.setOwnerUUID(owner.getUUID());
		ship.setTarget(target);

		double startX = ship.getX();
		helper.succeedWhen(() -> {
			// She keeps her target but still moves towards her owner.
			helper.assertTrue(ship.getTarget() == target, "The fixture target was dropped");
			// Moving more than 3 blocks towards high x rules out drifting while she stands and
			// fights.
			helper.assertTrue(ship.getX() > startX + 3.0,
					"A ship far from her owner stayed to fight: startX=" + startX + ", x=" + ship.getX());
			ship.discard();
			target.discard();
			owner.discard();
			helper.succeed();
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 100, batch = "land_follow", skyAccess = true)
	public static void tenryuuFollowsOwnerPlayer(GameTestHelper helper) {
		cruiserSkillShipFollowsOwnerPlayer(helper,
				ModEntities.TENRYUU.get().create(helper.getLevel()));
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 100, batch = "land_follow", skyAccess = true)
	public static void tatsutaFollowsOwnerPlayer(GameTestHelper helper) {
		cruiserSkillShipFollowsOwnerPlayer(helper, ModEntities.TATSUTA.get().create(helper.getLevel()));
	}

	private static void cruiserSkillShipFollowsOwnerPlayer(GameTestHelper helper,
			com.brirera.shincolle.entity.CruiserSkillShipEntity ship) {
		prepareCappedMovementFixture(helper, -2, 12, -2, 6, 8);
		if (ship == null) throw new AssertionError("Failed to create a skill cruiser");
		for (int x = 0; x <= 10; x++) {
			for (int z = 0; z <= 4; z++) helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
		}
		var shipPosition = helper.absoluteVec(new net.minecraft.world.phys.Vec3(1.5, 1.0, 2.5));
		var ownerPosition = helper.absoluteVec(new net.minecraft.world.phys.Vec3(9.5, 1.0, 2.5));

		configureOwnerMovementFixture(ship);
		ship.setPos(shipPosition);
		helper.getLevel().addFreshEntity(ship);
		ServerPlayer owner = addFakePlayer(helper);
		owner.setPos(ownerPosition);
		ship.setOwnerUUID(owner.getUUID());
		// Ship at x 1.5 and owner at x 9.5 start 8 blocks apart, a squared distance of 64.
		double initialDistanceSquared = ship.distanceToSqr(owner);

		helper.succeedWhen(() -> {
			double finalDistanceSquared = ship.distanceToSqr(owner);
			// A drop of more than 1.0 in squared distance, say from 64 to under 63, is enough to
			// pass.
			helper.assertTrue(finalDistanceSquared < initialDistanceSquared - 1.0,
					"Waiting for " + ship.getType() + " to follow its owner: initialDistanceSquared="
							+ initialDistanceSquared + ", finalDistanceSquared=" + finalDistanceSquared
							+ ", skillPhase=" + ship.skillPhase());
			ship.discard();
			owner.discard();
			helper.succeed();
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 240, batch = "formation_follow",
			skyAccess = true)
	public static void inazumaFollowsSelectedFleetFormationSlot(GameTestHelper helper) {
		InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		if (ship == null) throw new AssertionError("Failed to create formation-follow ship");
		clearMovementFixture(helper, -2, 12, -2, 6, 4);
		for (int x = 0; x <= 10; x++) {
			for (int z = 0; z <= 4; z++) helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
		}
		var shipPosition = helper.absoluteVec(new net.minecraft.world.phys.Vec3(1.5, 1.0, 3.5));
		var ownerPosition = helper.absoluteVec(new net.minecraft.world.phys.Vec3(9.5, 1.0, 3.5));
		ship.setPos(shipPosition);
		configureOwnerMovementFixture(ship);
		helper.getLevel().addFreshEntity(ship);
		ServerPlayer owner = addFakePlayer(helper);
		owner.setPos(ownerPosition);
		// Yaw 90 faces negative x, towards the ship's start; the -1.0, 0.0 passed to the layout
		// below match that facing's x and z.
		owner.setYRot(90.0f);
		owner.setXRot(0.0f);
		ship.setOwnerUUID(owner.getUUID());
		// Without admiral data the test fails here instead of later.
		AdmiralData data = AdmiralCapabilities.get(owner).orElseThrow();
		data.fleetRoster().assignUnique(0, 1, ship.getUUID());
		data.fleetRoster().selectFleet(0);
		data.fleetRoster().setFormation(0, 5);
		// The slot the ship should head for in formation 5.
		var expected = ownerPosition.add(FleetFormationLayout.offset(5, 1, -1.0, 0.0));
		double initialDistance = ship.distanceToSqr(expected);
		helper.succeedWhen(() -> {
			// Both start at z 3.5, so the z check shows she heads for the slot on the owner's
			// low-z side rather than straight at the owner.
			helper.assertTrue(ship.distanceToSqr(expected) < initialDistance - 4.0 && ship.getZ() < owner.getZ() - 0.5,
					"Waiting for ship to approach selected formation slot: ship="
							+ helper.relativeVec(ship.position()) + ", target=" + helper.relativeVec(expected));
			ship.discard();
			owner.discard();
			helper.succeed();
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", skyAccess = true)
	public static void inazumaRejectsNonOwnerPlayerCommand(GameTestHelper helper) {
		InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
		if (inazuma == null) {
			throw new AssertionError("Failed to create shincolle:inazuma");
		}
		inazuma.setPos(helper.absolutePos(BlockPos.ZERO).getCenter());
		helper.getLevel().addFreshEntity(inazuma);
		ServerPlayer owner = addFakePlayer(helper);
		ServerPlayer nonOwner = addFakePlayer(helper);
		// Matching UUIDs would turn the non-owner's click into an owner's.
		if (owner.getUUID().equals(nonOwner.getUUID())) {
			throw new AssertionError("GameTest mock players unexpectedly shared a UUID");
		}

		InteractionResult claimResult = owner.interactOn(inazuma, InteractionHand.MAIN_HAND);
		if (!claimResult.consumesAction() || !owner.getUUID().equals(inazuma.getOwnerUUID())) {
			throw new AssertionError("Owner could not claim Inazuma through player interaction");
		}

		// The wait state is recorded so that any toggle by the non-owner can be detected.
		boolean waitBeforeRejectedCommand = inazuma.isOrderedToWait();
		InteractionResult rejectedResult = nonOwner.interactOn(inazuma, InteractionHand.MAIN_HAND);
		// Rejection must be exactly CONSUME, not PASS or SUCCESS.
		if (rejectedResult != InteractionResult.CONSUME) {
			throw new AssertionError("Non-owner rejection was not handled: " + rejectedResult);
		}
		if (inazuma.isOrderedToWait() != waitBeforeRejectedCommand
				|| !owner.getUUID().equals(inazuma.getOwnerUUID())) {
			throw new AssertionError("Non-owner command changed Inazuma state");
		}
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "marriage", skyAccess = true)
	public static void ownerMarriageIsAtomicAndCannotBeRepeated(GameTestHelper helper) {
		InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		if (ship == null) throw new AssertionError("Failed to create marriage test ship");
		ship.setPos(helper.absolutePos(BlockPos.ZERO).getCenter());
		helper.getLevel().addFreshEntity(ship);
		ServerPlayer owner = addFakePlayer(helper);
		ship.setOwnerUUID(owner.getUUID());
		ItemStack ring = new ItemStack(ModItems.MARRIAGE_RING.get());
		owner.setItemInHand(InteractionHand.MAIN_HAND, ring);
		// The ring is used while sneaking.
		owner.setShiftKeyDown(true);

		// A freshly created ship is not yet levelled enough, so this must change nothing.
		InteractionResult underLevel = owner.interactOn(ship, InteractionHand.MAIN_HAND);
		AdmiralData admiralData = AdmiralCapabilities.get(owner).orElse(null);
		helper.assertTrue(underLevel == InteractionResult.CONSUME
				&& !ship.isMarried() && ring.getCount() == 1
				&& admiralData != null && admiralData.marriageCount() == 0,
				"Under-level marriage changed ship, capability, or ring");

		// Maximum experience clears whatever level the marriage needs.
		ship.addShipExperience(Integer.MAX_VALUE);
		InteractionResult first = owner.interactOn(ship, InteractionHand.MAIN_HAND);
		helper.assertTrue(first.consumesAction() && ship.isMarried() && ring.isEmpty()
				&& admiralData != null && admiralData.marriageCount() == 1
				&& ship.expression() == ShipExpressionState.SHY,
				"Successful marriage did not update ship, capability, and ring atomically");

		ItemStack secondRing = new ItemStack(ModItems.MARRIAGE_RING.get());
		owner.setItemInHand(InteractionHand.MAIN_HAND, secondRing);
		// A fresh ring shows that a repeat neither consumes it nor raises the count.
		InteractionResult repeated = owner.interactOn(ship, InteractionHand.MAIN_HAND);
		owner.setShiftKeyDown(false);
		// The first assertion already required admiralData to be non-null, so it can be used here
		// without a check.
		helper.assertTrue(repeated == InteractionResult.CONSUME && secondRing.getCount() == 1
				&& admiralData.marriageCount() == 1,
				"Repeated marriage consumed a ring or incremented the marriage count");
		ship.discard();
		owner.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "marriage", skyAccess = true)
	public static void marriageRejectsNonOwnerAndDoesNotConsumeCreativeRing(GameTestHelper helper) {
		HibikiEntity ship = ModEntities.HIBIKI.get().create(helper.getLevel());
		if (ship == null) throw new AssertionError("Failed to create marriage test ship");
		ship.setPos(helper.absolutePos(BlockPos.ZERO).getCenter());
		helper.getLevel().addFreshEntity(ship);
		ServerPlayer owner = addFakePlayer(helper);
		ServerPlayer nonOwner = addFakePlayer(helper);
		ship.setOwnerUUID(owner.getUUID());
		// Experience is given first so that the non-owner is rejected for ownership, not for
		// level.
		ship.addShipExperience(Integer.MAX_VALUE);

		ItemStack rejectedRing = new ItemStack(ModItems.MARRIAGE_RING.get());
		nonOwner.setItemInHand(InteractionHand.MAIN_HAND, rejectedRing);
		nonOwner.setShiftKeyDown(true);
		InteractionResult rejected = nonOwner.interactOn(ship, InteractionHand.MAIN_HAND);
		nonOwner.setShiftKeyDown(false);
		helper.assertTrue(rejected == InteractionResult.CONSUME && !ship.isMarried()
				&& rejectedRing.getCount() == 1, "Non-owner marriage changed the ship or consumed the ring");

		// In creative mode the ring must stay at count 1 even though the marriage succeeds.
		owner.getAbilities().instabuild = true;
		ItemStack creativeRing = new ItemStack(ModItems.MARRIAGE_RING.get());
		owner.setItemInHand(InteractionHand.MAIN_HAND, creativeRing);
		owner.setShiftKeyDown(true);
		InteractionResult married = owner.interactOn(ship, InteractionHand.MAIN_HAND);
		owner.setShiftKeyDown(false);
		helper.assertTrue(married.consumesAction() && ship.isMarried() && creativeRing.getCount() == 1,
				"Creative marriage consumed the ring or failed to marry the ship");
		ship.discard();
		owner.discard();
		nonOwner.discard();
		helper.succeed();
	}
}
