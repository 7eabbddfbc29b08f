package com.brirera.shincolle.gametest;
import com.brirera.shincolle.entity.AkatsukiEntity;
import com.brirera.shincolle.entity.CarrierHimeEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.InazumaMobEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.goal.HostileAircraftDefenseGoal;
import com.brirera.shincolle.entity.goal.NearbyItemCollectionGoal;
import com.brirera.shincolle.entity.projectile.CarrierAircraftEntity;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.ship.ShipCache;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

// Game tests for ship behaviour: doors, marriage effects, feeding and leashing,
// aircraft combat, item pickup, the command list and pursuit.
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {
	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 20,skyAccess = true)
	public static void shipsOpenDoorsAndTheirNavigationAllowsIt(
		GameTestHelper helper
	) {
		PlayableShipEntity friendly = ModEntities.INAZUMA.get().create(
			helper.getLevel()
		);
		PlayableShipEntity hostile = ModEntities.INAZUMA_MOB.get().create(
			helper.getLevel()
		);

		// Both the owned and the hostile variant must get door-opening ground navigation.
		for (PlayableShipEntity ship : List.of(friendly, hostile)) {
			helper.assertTrue(
				ship.getNavigation() instanceof GroundPathNavigation path
					&& path.canOpenDoors(),
				"A ship's navigation does not open doors"
			);
		}

		helper.succeed();
	}

	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 20,skyAccess = true)
	public static void destroyersGiveTheirAdmiralTheirMarriageEffect(
		GameTestHelper helper
	) {
		ServerLevel level = helper.getLevel();
		ServerPlayer admiral = addFakePlayer(helper);
		// The admiral stands one block from the spot where each ship is placed.
		admiral.setPos(
			helper.absoluteVec(new Vec3(3.5, 1.0, 2.5))
		);

		record Case(
			PlayableShipEntity ship,
			Holder<MobEffect> effect
		) {
		}

		List<Case> cases = List.of(
			new Case(
				ModEntities.INAZUMA.get().create(level), MobEffects.MOVEMENT_SPEED
			),
			new Case(ModEntities.HIBIKI.get().create(level), MobEffects.JUMP),
			new Case(
				ModEntities.AKATSUKI.get().create(level),
				MobEffects.DIG_SPEED
			)
		);
		for (Case c : cases) {
			PlayableShipEntity ship = c.ship();
			ship.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 2.5)));
			ship.setOwnerUUID(admiral.getUUID());
			ship.setGrudge(5000);
			level.addFreshEntity(ship);

			// Unmarried, she must give nothing even though the effect is applied.
			ship.applyDestroyerRingEffect();
			helper.assertTrue(
				!admiral.hasEffect(c.effect()),
				ship.getName().getString()
					+ " blessed her admiral before the wedding"
			);

			ship.setMarried(true);
			// Married but with the switch off, she must still give nothing.
			ship.setRingEffectEnabled(false);
			ship.applyDestroyerRingEffect();
			helper.assertTrue(
				!admiral.hasEffect(c.effect()),
				ship.getName().getString() + " ignored the ring-effect switch"
			);
			ship.setRingEffectEnabled(true);
			ship.applyDestroyerRingEffect();
			helper.assertTrue(
				admiral.hasEffect(c.effect()),
				ship.getName().getString() + " gave no marriage effect"
			);

			// Clearing effects and discarding the ship gives each case an admiral with no effects
			// and no earlier ship left in the level.
			admiral.removeAllEffects();
			ship.discard();
		}

		admiral.discard();
		helper.succeed();
	}

	/**
	 * Only a married Akatsuki has a searchlight and sees the invisible; the
	 * ring-effect switch turns the searchlight off, and another destroyer has none.
	 */
	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 20,skyAccess = true)
	public static void aMarriedAkatsukiCarriesHerOwnSearchlight(
		GameTestHelper helper
	) {
		AkatsukiEntity akatsuki = ModEntities.AKATSUKI.get().create(helper.getLevel());
		InazumaEntity inazuma = ModEntities.INAZUMA.get().create(
			helper.getLevel()
		);

		helper.assertTrue(
			!akatsuki.hasSearchlight() && !akatsuki.detectsInvisible(),
			"An unmarried Akatsuki had a searchlight"
		);
		akatsuki.setMarried(true);
		helper.assertTrue(
			akatsuki.hasSearchlight() && akatsuki.detectsInvisible(),
			"A married Akatsuki lacked her searchlight"
		);
		// Only the searchlight is checked once the switch is off.
		akatsuki.setRingEffectEnabled(false);
		helper.assertTrue(
			!akatsuki.hasSearchlight(), "The ring-effect switch left her searchlight on"
		);

		inazuma.setMarried(true);
		helper.assertTrue(
			!inazuma.hasSearchlight(), "Another destroyer had a searchlight"
		);
		helper.succeed();
	}

	/**
	 * Ordinary food raises a ship's morale, a potion costs 100 morale and gives its
	 * effect, and Abyssium mends her. A full ship refuses ammunition and food. Lead
	 * and name tag are reserved for her owner.
	 */
	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 40,skyAccess = true)
	public static void shipsAcceptOrdinaryFoodPotionsAndMetalAndRefuseWhenFull(
		GameTestHelper helper
	) {
		ServerLevel level = helper.getLevel();
		ServerPlayer owner = addFakePlayer(helper);
		InazumaEntity ship = ModEntities.INAZUMA.get().create(level);
		ship.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 2.5)));
		ship.setOwnerUUID(owner.getUUID());
		level.addFreshEntity(ship);
		owner.setPos(ship.position().add(1.0, 0.0, 0.0));

		int morale = ship.getMorale();
		owner.setItemInHand(
			InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD, 2)
		);
		ship.interact(owner, InteractionHand.MAIN_HAND);
		// Of two loaves only one is eaten per interaction, leaving 1, and saturation goes to
		// exactly 1.
		helper.assertTrue(
			owner.getMainHandItem().getCount() == 1
				&& ship.getMorale() > morale
				&& ship.foodState().saturation() == 1,
			"A loaf of bread was not eaten: left=" + owner.getMainHandItem().getCount()
				+ " morale=" + ship.getMorale()
		);

		// Starting from 3000 makes the 100-morale cost of a potion show as exactly 2900.
		ship.setMorale(3000);
		owner.setItemInHand(
			InteractionHand.MAIN_HAND, PotionContents.createItemStack(
				Items.POTION, Potions.SWIFTNESS
			)
		);
		ship.interact(owner, InteractionHand.MAIN_HAND);
		helper.assertTrue(
			ship.getMorale() == 2900 && ship.hasEffect(MobEffects.MOVEMENT_SPEED),
			"A potion did not cost 100 morale and give its effect: " + ship.getMorale()
		);

		// Half health leaves room for Abyssium to mend her.
		ship.setHealth(ship.getMaxHealth() * 0.5f);
		float hurt = ship.getHealth();
		owner.setItemInHand(
			InteractionHand.MAIN_HAND, new ItemStack(ModItems.ABYSSIUM.get())
		);
		ship.interact(owner, InteractionHand.MAIN_HAND);
		helper.assertTrue(
			ship.getHealth() > hurt && owner.getMainHandItem().isEmpty(),
			"Abyssium did not mend her"
		);

		// A full ship takes nothing.
		ship.addFoodSaturation(100);
		owner.setItemInHand(
			InteractionHand.MAIN_HAND, new ItemStack(ModItems.AMMO.get(), 3)
		);
		int ammo = ship.getAmmo();
		ship.interact(owner, InteractionHand.MAIN_HAND);
		// After saturation is raised by 100 she is full, so all three rounds stay in hand and her
		// ammo is unchanged.
		helper.assertTrue(
			owner.getMainHandItem().getCount() == 3 && ship.getAmmo() == ammo,
			"A full ship took ammunition"
		);
		owner.setItemInHand(
			InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD, 2)
		);
		ship.interact(owner, InteractionHand.MAIN_HAND);
		helper.assertTrue(
			owner.getMainHandItem().getCount() == 2, "A full ship ate bread"
		);

		// The lead is reserved for her owner.
		ServerPlayer stranger = GameTestPlayers.get(
			level, new GameProfile(UUID.randomUUID(), "Stranger")
		);
		helper.assertTrue(
			!ship.mayBeLeashedBy(stranger) && ship.mayBeLeashedBy(owner),
			"The lead is not reserved for her owner"
		);

		stranger.setItemInHand(
			InteractionHand.MAIN_HAND, new ItemStack(Items.NAME_TAG)
		);
		// Posting the event to the bus directly makes its cancel flag readable, so the stranger's
		// and the owner's name tags can be compared.
		PlayerInteractEvent.EntityInteract strangerTag = new PlayerInteractEvent.EntityInteract(
			stranger, InteractionHand.MAIN_HAND, ship
		);
		NeoForge.EVENT_BUS.post(strangerTag);
		owner.setItemInHand(
			InteractionHand.MAIN_HAND, new ItemStack(Items.NAME_TAG)
		);
		PlayerInteractEvent.EntityInteract ownerTag = new PlayerInteractEvent.EntityInteract(
			owner, InteractionHand.MAIN_HAND, ship
		);
		NeoForge.EVENT_BUS.post(ownerTag);

		// A stranger's name tag is vetoed, while her owner's goes through.
		helper.assertTrue(
			strangerTag.isCanceled() && !ownerTag.isCanceled(),
			"A name tag is not reserved for her owner"
		);
		ship.discard();
		owner.discard();
		helper.succeed();
	}

	/**
	 * With a lead, her owner's plain right-click clears the ship's current movement
	 * but keeps her position order; sneaking still attaches the lead.
	 */
	@GameTest(template = "empty",templateNamespace = "minecraft",batch = "lead_path_clear",skyAccess = true)
	public static void leadClearsCurrentPathButKeepsTheOrderAndSneakingStillLeashes(
		GameTestHelper helper
	) {
		InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		ServerPlayer stranger = GameTestPlayers.get(
			helper.getLevel(), new GameProfile(UUID.randomUUID(), "LeadStranger")
		);
		try {
			ship.setOwnerUUID(owner.getUUID());
			ship.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 2.5)));
			helper.getLevel().addFreshEntity(ship);
			BlockPos destination = helper.absolutePos(new BlockPos(8, 1, 2));
			ship.startPositionCommand(destination, false);
			// This movement is set after the position order so the test can tell the two apart:
			// clearing must zero this movement but leave the order in place.
			ship.setDeltaMovement(0.2, 0.0, 0.1);

			// A stranger's lead click is cancelled without consuming the action, and
			// neither her movement nor her leash changes.
			stranger.setItemInHand(
				InteractionHand.MAIN_HAND, new ItemStack(Items.LEAD)
			);
			PlayerInteractEvent.EntityInteract unauthorized = new PlayerInteractEvent.EntityInteract(
				stranger, InteractionHand.MAIN_HAND, ship
			);
			NeoForge.EVENT_BUS.post(unauthorized);
			// The stranger's click must be cancelled without consuming the action, and the 0.2
			// x-movement must survive untouched.
			helper.assertTrue(
				unauthorized.isCanceled()
					&& !unauthorized.getCancellationResult().consumesAction()
					&& !ship.isLeashed()
					&& ship.getDeltaMovement().x == 0.2,
				"A stranger cleared the owner's ship path or leashed her"
			);

			// Two leads, so the count shows that clearing the path used none (still 2) and that
			// leashing used one (then 1).
			owner.setItemInHand(
				InteractionHand.MAIN_HAND, new ItemStack(Items.LEAD, 2)
			);
			PlayerInteractEvent.EntityInteract clear = new PlayerInteractEvent.EntityInteract(
				owner, InteractionHand.MAIN_HAND, ship
			);
			NeoForge.EVENT_BUS.post(clear);
			helper.assertTrue(
				clear.isCanceled() && clear.getCancellationResult().consumesAction(),
				"Normal lead click did not intercept vanilla leashing"
			);
			helper.assertTrue(
				ship.getDeltaMovement().x == 0.0 && ship.getDeltaMovement().z == 0.0
					&& ship.commandedPosition().filter(destination::equals).isPresent(),
				"Lead did not clear movement, or erased the position order"
			);
			helper.assertTrue(
				!ship.isLeashed() && owner.getMainHandItem().getCount() == 2,
				"Clearing the path consumed the lead"
			);

			// Sneaking is what lets the owner's lead click through to normal leashing instead of
			// clearing her path.
			owner.setShiftKeyDown(true);
			PlayerInteractEvent.EntityInteract leash = new PlayerInteractEvent.EntityInteract(
				owner, InteractionHand.MAIN_HAND, ship
			);
			NeoForge.EVENT_BUS.post(leash);
			helper.assertTrue(
				!leash.isCanceled(), "Sneaking could no longer attach a lead"
			);
			// Posting the event only decides whether vanilla handling may go ahead; the lead is
			// actually attached by this direct interact call, which then uses one of the two
			// leads.
			ship.interact(owner, InteractionHand.MAIN_HAND);
			helper.assertTrue(
				ship.isLeashed() && ship.getLeashHolder() == owner
					&& owner.getMainHandItem().getCount() == 1,
				"Sneaking did not attach the lead"
			);
		} finally {
			ship.discard();
			owner.discard();
			stranger.discard();
		}
		helper.succeed();
	}

	/**
	 * A ship can pass through a closed fence gate set in a stone wall.
	 */
	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 300,batch = "land_follow",skyAccess = true)
	public static void aShipWalksThroughAClosedFenceGate(
		GameTestHelper helper
	) {
		prepareCappedMovementFixture(helper, -2, 14, -2, 8, 8);
		for (int x = 0; x <= 12; x++) {
			for (int z = 0; z <= 6; z++) {
				helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
				for (int y = 1; y <= 3; y++) {
					helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
				}
			}
		}
		for (int z = 0; z <= 6; z++) {
			for (int y = 1; y <= 3; y++) {
				helper.setBlock(new BlockPos(6, y, z), Blocks.STONE);
			}
		}
		// The gate is placed from its default state, so it stays closed; only FACING is changed to
		// east.
		helper.setBlock(
			new BlockPos(6, 1, 3),
			Blocks.OAK_FENCE_GATE.defaultBlockState().setValue(
				FenceGateBlock.FACING, Direction.EAST
			)
		);
		// Air above the gate leaves a two-high opening with the gate at its foot.
		helper.setBlock(new BlockPos(6, 2, 3), Blocks.AIR);
		// Side walls at z = -1 and z = 7 close off the corridor, so the only way east past x = 6
		// is through the gate.
		for (int x = 0; x <= 12; x++) {
			for (int y = 1; y <= 3; y++) {
				helper.setBlock(new BlockPos(x, y, -1), Blocks.STONE);
				helper.setBlock(new BlockPos(x, y, 7), Blocks.STONE);
			}
		}

		InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		// Idle strolling is off so that only the repathing below moves her.
		ship.setIdleStrollEnabled(false);
		ship.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 3.5)));
		helper.getLevel().addFreshEntity(ship);

		helper.absolutePos(new BlockPos(6, 1, 3));

		// Repath whenever her navigation is done before she is past the gate.
		helper.onEachTick(
			() -> {
				// She is given x = 10.5 as the goal but counts as through at x = 7.5, one block
				// past the wall at x = 6.
				if (ship.getNavigation().isDone()
					&& ship.getX() < helper.absoluteVec(new Vec3(8.5, 1.0, 3.5)).x) {
					ship.getNavigation().moveTo(
						helper.absoluteVec(new Vec3(10.5, 1.0, 3.5)).x, ship.getY(),
						helper.absoluteVec(new Vec3(10.5, 1.0, 3.5)).z, 1.0
					);
				}
			}
		);

		helper.succeedWhen(
			() -> {
				helper.assertTrue(
					ship.getX() > helper.absoluteVec(new Vec3(7.5, 1.0, 3.5)).x,
					"The ship did not get through the closed gate: x=" + ship.getX()
				);
				ship.discard();
				helper.succeed();
			}
		);
	}

	/**
	 * An enemy ship shoots down a player's aircraft, but leaves her own aircraft alone.
	 */
	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 60,batch = "land_follow",skyAccess = true)
	public static void anEnemyShipShootsDownAnAircraft(
		GameTestHelper helper
	) {
		ServerLevel level = helper.getLevel();

		CarrierHimeEntity carrier = ModEntities.CARRIER_HIME.get().create(level);
		InazumaMobEntity enemy = ModEntities.INAZUMA_MOB.get().create(level);
		carrier.setPos(helper.absoluteVec(new Vec3(2.5, 5.0, 2.5)));
		enemy.setPos(helper.absoluteVec(new Vec3(8.5, 5.0, 2.5)));
		// Without gravity both ships stay at y = 5, the same height as the aircraft.
		enemy.setNoGravity(true);
		carrier.setNoGravity(true);
		level.addFreshEntity(carrier);
		level.addFreshEntity(enemy);

		CarrierAircraftEntity plane = new CarrierAircraftEntity(level, carrier);
		plane.setPos(helper.absoluteVec(new Vec3(5.5, 5.5, 2.5)));

		// Gravity is off so the plane holds its place in the air.
		plane.setNoGravity(true);
		level.addFreshEntity(plane);

		CarrierAircraftEntity enemyPlane = new CarrierAircraftEntity(level, enemy);
		enemyPlane.setPos(enemy.position().add(1.0, 0.5, 0.0));
		enemyPlane.setNoGravity(true);
		level.addFreshEntity(enemyPlane);
		// The check has to be true for the carrier's plane and false for the enemy's own plane, or
		// the rest of the test proves nothing.
		helper.assertTrue(
			HostileAircraftDefenseGoal.isOwnedSummon(plane)
				&& !HostileAircraftDefenseGoal.isOwnedSummon(enemyPlane),
			"The enemy does not tell the player's aircraft from her own"
		);

		// Drive the defense goal by hand until the plane is gone or the ticks run out.
		HostileAircraftDefenseGoal goal = new HostileAircraftDefenseGoal(enemy);
		// Up to 400 goal ticks run in one loop, independent of the 60-tick test timeout; the loop
		// stops as soon as the plane is removed.
		for (int tick = 0; tick < 400 && !plane.isRemoved(); tick++) {
			enemy.restLightGun(0);

			// Keep the plane still in the air.
			plane.setDeltaMovement(Vec3.ZERO);
			plane.setNoGravity(true);
			// Ticking only when canUse or canContinueToUse holds means the goal does no work in
			// states where it would not run.
			if (goal.canUse() || goal.canContinueToUse()) {
				goal.tick();
			}
		}
		helper.assertTrue(
			plane.isRemoved(), "The enemy ship did not shoot the aircraft down"
		);

		helper.assertTrue(
			!enemyPlane.isRemoved(), "The enemy ship shot down her own aircraft"
		);

		// The plane has already been removed, so it needs no discard.
		carrier.discard();
		enemy.discard();
		enemyPlane.discard();
		helper.succeed();
	}

	/**
	 * A ship far from her owner still collects dropped items in reach.
	 */
	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 20,batch = "land_follow",skyAccess = true)
	public static void aShipFarFromHerOwnerStillGoesForNearbyItems(
		GameTestHelper helper
	) {
		ServerLevel level = helper.getLevel();
		ServerPlayer owner = addFakePlayer(helper);
		owner.setPos(
			helper.absoluteVec(new Vec3(1.5, 1.0, 1.5)).add(40.0, 0.0, 0.0)
		);
		InazumaEntity ship = ModEntities.INAZUMA.get().create(level);
		ship.setPos(helper.absoluteVec(new Vec3(3.5, 1.0, 3.5)));
		ship.setOwnerUUID(owner.getUUID());
		level.addFreshEntity(ship);

		ItemEntity item = new ItemEntity(
			level, ship.getX() + 2.0, ship.getY(), ship.getZ(),
			new ItemStack(Items.APPLE)
		);
		// Pickup delay 0 means the apple can be picked up at once.
		item.setPickUpDelay(0);
		level.addFreshEntity(item);

		NearbyItemCollectionGoal goal = new NearbyItemCollectionGoal(ship);
		// canUse is checked straight away, with no ticks, while the owner is 40 blocks east of
		// her.
		helper.assertTrue(
			goal.canUse(),
			"A ship 40 blocks from her owner would not collect an item at her feet"
		);

		ship.discard();
		item.discard();
		owner.discard();
		helper.succeed();
	}

	/**
	 * /shincolle list shows a recorded ship that is not loaded now.
	 */
	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 20,skyAccess = true)
	public static void listShowsShipsThatAreNotLoaded(
		GameTestHelper helper
	) {
		ServerLevel level = helper.getLevel();
		ServerPlayer player = addFakePlayer(helper);

		InazumaEntity ship = ModEntities.INAZUMA.get().create(level);
		ship.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 2.5)));
		ship.setOwnerUUID(player.getUUID());
		level.addFreshEntity(ship);

		// Record the ship in the cache, then take her out of the world.
		ShipCache.get(level.getServer()).record(ship);

		ship.discard();

		// The ship is no longer loaded, so only the cache can list her.
		int listed = GameTestCommands.run(
			level.getServer().getCommands(),
			player.createCommandSourceStack(), "shincolle list"
		);
		helper.assertTrue(
			listed >= 1,
			"/shincolle list did not show a recorded ship that is not loaded: "
				+ listed
		);

		// Removing the record keeps this ship out of later list results on the same server.
		ShipCache.get(level.getServer()).remove(ship.getUUID());
		player.discard();
		helper.succeed();
	}

	/**
	 * A ship closes on a held target that stands beyond her gun range, and fires at it.
	 */
	@GameTest(template = "empty",templateNamespace = "minecraft",timeoutTicks = 300,batch = "land_follow",skyAccess = true)
	public static void shipClosesOnHeldTargetBeyondGunRange(
		GameTestHelper helper
	) {
		prepareCappedMovementFixture(helper, -2, 30, -2, 10, 8);
		InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		Husk target = EntityType.HUSK.create(helper.getLevel());
		// create may return null, so the test fails fast here rather than with a later
		// NullPointerException.
		if (ship == null || target == null) {
			throw new AssertionError("Failed to create pursuit fixtures");
		}
		for (int x = 0; x <= 28; x++) {
			for (int z = 0; z <= 8; z++) {
				helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
			}
		}
		configureOwnerMovementFixture(ship);
		// The husk is 16 blocks from her start (x 4.5 to 20.5), inside a follow range of 24.
		ship.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(24.0);

		// Let her follow far enough to reach the target; she has to close in before
		// she can fire.
		ship.setBehaviorSettings(
			ship.behaviorSettings().with(ShipBehaviorSettings.Setting.FOLLOW_MAX, 30)
		);
		ship.setAmmo(50);
		ship.setPos(helper.absoluteVec(new Vec3(4.5, 1.0, 2.5)));
		helper.getLevel().addFreshEntity(ship);

		// Without AI and with invulnerability the husk stays at x = 20.5 and survives her shots.
		target.setNoAi(true);
		target.setInvulnerable(true);
		target.setPos(helper.absoluteVec(new Vec3(20.5, 1.0, 2.5)));
		helper.getLevel().addFreshEntity(target);

		ServerPlayer owner = addFakePlayer(helper);
		owner.setPos(helper.absoluteVec(new Vec3(6.5, 1.0, 2.5)));
		ship.setOwnerUUID(owner.getUUID());
		ship.setTarget(target);

		double startX = ship.getX();
		int startAmmo = ship.getAmmo();
		helper.succeedWhen(
			() -> {
				// Success needs her to gain more than 3 blocks toward the target and spend at
				// least one round of ammo.
				helper.assertTrue(
					ship.getX() > startX + 3.0 && ship.getAmmo() < startAmmo,
					"The ship did not close on and fire at a target beyond gun range: x="
						+ ship.getX() + ", startX=" + startX + ", ammo=" + ship.getAmmo()
				);
				ship.discard();
				target.discard();
				owner.discard();
				helper.succeed();
			}
		);
	}
}
