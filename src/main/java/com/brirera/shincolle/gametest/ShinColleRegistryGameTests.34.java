package com.brirera.shincolle.gametest;

import com.brirera.shincolle.entity.AirfieldHimeEntity;
import com.brirera.shincolle.entity.CarrierHimeEntity;
import com.brirera.shincolle.entity.CarrierWDEntity;
import com.brirera.shincolle.entity.HimeRiggingPart;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.TenryuuEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.supply.GrudgeSupply;
import com.brirera.shincolle.entity.supply.ShipSupply;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import java.util.List;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The template name "empty" is used as given, not prefixed with the class name.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

	/**
	 * The four legacy fluid drums hold their legacy capacities and fill up to them.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_items", skyAccess = true)
	public static void theFluidDrumsCarryTheirLegacyCapacities(GameTestHelper helper) {
		record Case(DeferredHolder<net.minecraft.world.item.Item, net.minecraft.world.item.Item> item, int capacity) {}
		List<Case> cases = List.of(
			new Case(ModItems.SHIP_TANK_SMALL, 32_000),
			new Case(ModItems.SHIP_TANK_MEDIUM, 128_000),
			new Case(ModItems.SHIP_TANK_LARGE, 512_000),
			new Case(ModItems.SHIP_TANK_HUGE, 2_048_000));

		// Each drum holds four times the one before: 32,000 × 4 = 128,000, and so on up to
		// 2,048,000.
		for (Case one : cases) {
			ItemStack stack = new ItemStack(one.item().get());
			IFluidHandlerItem tank = stack.getCapability(Capabilities.FluidHandler.ITEM);
			helper.assertTrue(tank != null,
				one.item().getId() + " holds no fluid at all");
			// assertTrue throws on failure, so the tank is known to be present here.
			helper.assertTrue(tank.getTankCapacity(0) == one.capacity(),
				one.item().getId() + " holds " + tank.getTankCapacity(0) + " instead of the legacy "
					+ one.capacity());

			// Asking for more than the drum holds fills it, no further.
			int filled = tank.fill(new FluidStack(Fluids.WATER, one.capacity() + 1000),
				IFluidHandler.FluidAction.EXECUTE);
			helper.assertTrue(filled == one.capacity(),
				one.item().getId() + " took " + filled + " rather than filling up");
		}
		helper.succeed();
	}

	/**
	 * Ammunition and grudge are resupplied from the ship's own hold, scaled by her equipment's
	 * AMMO and GRUDGE attributes.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "mount_attributes", skyAccess = true)
	public static void aShipResuppliesHerAmmoFromHerOwnHoldLikeLegacy(GameTestHelper helper) {
		InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
		ship.setPos(helper.absoluteVec(new Vec3(2.5, 2.0, 2.5)));
		ship.setNoGravity(true);
		helper.getLevel().addFreshEntity(ship);

		Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
		target.setPos(helper.absoluteVec(new Vec3(6.5, 2.0, 2.5)));
		// No AI and invulnerable so the target stays put and alive through every shot.
		target.setNoAi(true);
		target.setInvulnerable(true);
		helper.getLevel().addFreshEntity(target);

		try {
			// Taken from the ship's definition so the test follows whatever the light shot costs.
			int cost = ship.definition().lightAttackAmmoCost();
			// Plenty of grudge so fuel never blocks a shot here.
			ship.setGrudge(1000);

			// One light round from the hold tops the light pool up by 30.
			ship.setAmmo(cost);
			ship.cargo().setStackInSlot(0, new ItemStack(ModItems.AMMO.get(), 2));
			helper.assertTrue(ship.fireLightAttack(target), "A supplied ship refused to fire");
			helper.assertTrue(ship.getAmmo() == 30,
				"The hold did not top the light pool up by the legacy 30: " + ship.getAmmo());
			helper.assertTrue(ship.cargo().getStackInSlot(0).getCount() == 1,
				"Resupplying spent more than the one legacy round");

			// A container is worth nine rounds.
			ship.setAmmo(cost);
			ship.cargo().setStackInSlot(0, ItemStack.EMPTY);
			ship.cargo().setStackInSlot(1, new ItemStack(ModItems.AMMO_CONTAINER.get(), 1));
			helper.assertTrue(ship.fireLightAttack(target), "A ship with a container refused to fire");
			// 9 rounds × 30 = 270.
			helper.assertTrue(ship.getAmmo() == 270,
				"A container is worth nine legacy rounds, the pool holds " + ship.getAmmo());
			helper.assertTrue(ship.cargo().getStackInSlot(1).isEmpty(),
				"The spent container stayed in the hold");

			// The Type 91 shell's AMMO attribute multiplies what the hold delivers.
			ship.equipment().setStackInSlot(0, new ItemStack(ModItems.SUPPORT_EQUIPMENT
				.get(LegacySupportEquipment.TYPE_91_ARMOR_PIERCING_SHELL).get()));
			helper.assertTrue(Math.abs(ship.ammoSupplyMultiplier() - 1.1) < 1.0e-6,
				"The Type 91 shell did not contribute its legacy AMMO attribute");

			ship.setAmmo(cost);
			ship.cargo().setStackInSlot(0, new ItemStack(ModItems.AMMO.get(), 1));
			helper.assertTrue(ship.fireLightAttack(target), "An AMMO-boosted ship refused a loose round");
			// 30 light points × 1.1 = 33.
			helper.assertTrue(ship.getAmmo() == 33,
				"The legacy AMMO multiplier did not turn a loose light round into 33: " + ship.getAmmo());

			ship.setAmmo(cost);
			// The 297 expectation relies on the loose round in slot 0 having been spent by the
			// previous shot, so only the container can resupply.
			ship.cargo().setStackInSlot(1, new ItemStack(ModItems.AMMO_CONTAINER.get(), 1));
			helper.assertTrue(ship.fireLightAttack(target), "An AMMO-boosted ship refused a container");
			// 270 × 1.1 = 297, nine boosted rounds.
			helper.assertTrue(ship.getAmmo() == 297,
				"The legacy AMMO multiplier did not turn a light container into 297: " + ship.getAmmo());

			// Hand feeding is random, so it is sampled repeatedly against its bounds.
			for (int sample = 0; sample < 20; sample++) {
				int handFed = ShipSupply.handFeedAmount(ship, ShipSupply.Kind.LIGHT, false);
				// The lower bound is the plain 30 times the 1.1 multiplier.
				helper.assertTrue(handFed >= 33 && handFed <= 42,
					"Hand feeding did not apply the receiving ship's AMMO multiplier: " + handFed);
			}

			ship.equipment().setStackInSlot(1, new ItemStack(ModItems.SUPPORT_EQUIPMENT
				.get(LegacySupportEquipment.NEW_GEARED_TURBINE).get()));
			helper.assertTrue(Math.abs(ship.grudgeSupplyMultiplier() - 1.6) < 1.0e-6,
				"The geared turbine did not contribute its legacy GRUDGE attribute");
			for (int sample = 0; sample < 20; sample++) {
				int handFed = GrudgeSupply.handFeedAmount(ship);
				// The lower bound is 300 × 1.6 = 480.
				helper.assertTrue(handFed >= 480 && handFed <= 1278,
					"Hand feeding fuel did not apply the receiving ship's GRUDGE multiplier: "
						+ handFed);
			}

			// Running out of fuel draws one grudge item, or a grudge block worth nine, from the hold.
			ship.setGrudge(5);
			ship.cargo().setStackInSlot(2, new ItemStack(ModItems.GRUDGE.get()));
			// 5 - 5 + 480: the exhausted tank takes one grudge item at 300 × 1.6.
			helper.assertTrue(ship.consumeGrudge(5) && ship.getGrudge() == 480,
				"Fuel exhaustion did not consume one stored grudge with the GRUDGE multiplier");
			ship.setGrudge(5);
			ship.cargo().setStackInSlot(2, new ItemStack(ModItems.GRUDGE_BLOCK.get()));
			// Nine items' worth: 9 × 480 = 4320.
			helper.assertTrue(ship.consumeGrudge(5) && ship.getGrudge() == 4320,
				"Fuel exhaustion did not consume one stored grudge block as nine items");

			// With both pools empty and no ammunition left in the hold she cannot fire.
			ship.setAmmo(0);
			ship.setHeavyAmmo(0);
			// Both pools are emptied and every hold slot used above has been spent, so nothing can
			// resupply.
			helper.assertTrue(!ship.fireLightAttack(target) && !ship.canFireLightAttack(),
				"A ship with no ammunition anywhere still fired");
		} finally {
			// Removed even when an assertion throws, so no entity is left in the shared batch.
			target.discard();
			ship.discard();
		}
		helper.succeed();
	}

	/**
	 * Light rounds and heavy shells or torpedoes draw on separate ammunition pools.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "mount_attributes", skyAccess = true)
	public static void lightAndHeavyAmmunitionAreKeptInSeparatePoolsLikeLegacy(GameTestHelper helper) {
		TenryuuEntity ship = ModEntities.TENRYUU.get().create(helper.getLevel());
		ship.setPos(helper.absoluteVec(new Vec3(2.5, 2.0, 2.5)));
		ship.setNoGravity(true);
		helper.getLevel().addFreshEntity(ship);

		Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
		target.setPos(helper.absoluteVec(new Vec3(5.5, 2.0, 2.5)));
		target.setNoAi(true);
		helper.getLevel().addFreshEntity(target);

		try {
			helper.assertTrue(PlayableShipEntity.ammoKind(AttackType.HEAVY_SHELL) == ShipSupply.Kind.HEAVY
				&& PlayableShipEntity.ammoKind(AttackType.TORPEDO) == ShipSupply.Kind.HEAVY
				&& PlayableShipEntity.ammoKind(AttackType.LIGHT_SHELL) == ShipSupply.Kind.LIGHT,
				"The legacy light and heavy ammunition split is wrong");

			ship.setGrudge(1000);
			ship.setAmmo(0);
			ship.setHeavyAmmo(0);
			// Only heavy ammunition to be found.
			ship.cargo().setStackInSlot(0, new ItemStack(ModItems.HEAVY_AMMO.get(), 1));

			// Captured so the assertion below proves heavy consumption left the light pool alone.
			int light = ship.getAmmo();
			helper.assertTrue(ShipSupply.consume(ship, ShipSupply.Kind.HEAVY, 1),
				"Heavy rounds in the hold did not reach the heavy pool");
			// A heavy round adds 15; firing one costs 1, leaving 14.
			helper.assertTrue(ship.getHeavyAmmo() == 14,
				"A heavy round is worth the legacy 15: " + ship.getHeavyAmmo());
			helper.assertTrue(ship.getAmmo() == light, "Firing heavy ammunition touched the light pool");

			// Hand feeding a light round fills the light pool.
			net.minecraft.server.level.ServerPlayer admiral = addFakePlayer(helper);
			admiral.setPos(ship.position());
			admiral.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
				new ItemStack(ModItems.AMMO.get(), 1));
			ship.setOwnerUUID(admiral.getUUID());
			ship.interact(admiral, net.minecraft.world.InteractionHand.MAIN_HAND);
			// At least 30 rather than exactly, since hand feeding gives a random amount.
			helper.assertTrue(ship.getAmmo() >= 30,
				"Handing her a round gave only " + ship.getAmmo());
		} finally {
			target.discard();
			ship.discard();
		}
		helper.succeed();
	}

	/**
	 * A player who mounts her rigging steers it, and she stops chasing her target.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 60, batch = "mount_attributes", skyAccess = true)
	public static void aRiddenPrincessLetsHerRiderSteerInsteadOfChasing(GameTestHelper helper) {
		net.minecraft.server.level.ServerPlayer rider = addFakePlayer(helper);
		CarrierHimeEntity hime = ModEntities.CARRIER_HIME.get().create(helper.getLevel());
		hime.setPos(helper.absoluteVec(new Vec3(2.5, 2.0, 2.5)));
		hime.setOwnerUUID(rider.getUUID());
		helper.getLevel().addFreshEntity(hime);
		// The rigging must exist before mounting; a princess without rigging takes no riders.
		hime.summonRigging();

		Zombie prey = EntityType.ZOMBIE.create(helper.getLevel());
		prey.setPos(helper.absoluteVec(new Vec3(6.5, 2.0, 6.5)));
		helper.getLevel().addFreshEntity(prey);
		hime.setTarget(prey);

		try {
			// The failure message dumps vehicle, level and mount state to show why mounting was
			// refused.
			helper.assertTrue(rider.startRiding(hime, true),
				"The owner could not mount her rigging: vehicle=" + rider.getVehicle()
					+ " himeRemoved=" + hime.isRemoved() + " passengers=" + hime.getPassengers()
					+ " sameLevel=" + (hime.level() == rider.level())
					+ " riderLevelClient=" + rider.level().isClientSide()
					+ " mounted=" + hime.seatedOnHimeMount()
					+ " dim=" + rider.level().dimension());
			helper.assertTrue(rider.equals(hime.getControllingPassenger()) && hime.riddenByPlayer(),
				"The owner aboard is not the one steering");

			// Goals and navigation need ticks to react to the rider, so the checks wait 20 ticks
			// and cleanup and success happen inside the callback.
			helper.runAtTickTime(20L, () -> {
				helper.assertTrue(hime.runningGoalDiagnostics().stream()
						.noneMatch(goal -> goal.contains("ShipMeleeAttackGoal")),
					"A ridden princess still chases: " + hime.runningGoalDiagnostics());
				helper.assertTrue(hime.getNavigation().isDone(),
					"A ridden princess is still walking a path of her own");
				rider.stopRiding();
				prey.discard();
				hime.discard();
				helper.succeed();
			});
		} catch (RuntimeException error) {
			prey.discard();
			hime.discard();
			throw error;
		}
	}

	/**
	 * A freshly spawned princess may summon her rigging with an empty tank; spending her last
	 * fuel takes it away, the out-of-fuel state is saved, and refuelling brings it back.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "mount_attributes", skyAccess = true)
	public static void freshPrincessShowsHerRiggingUntilHerFuelRunsOut(GameTestHelper helper) {
		CarrierHimeEntity hime = ModEntities.CARRIER_HIME.get().create(helper.getLevel());
		hime.setPos(helper.absoluteVec(new Vec3(2.5, 2.0, 2.5)));
		helper.getLevel().addFreshEntity(hime);

		// A fresh princess has zero grudge yet is not flagged out of fuel, so she may still
		// summon.
		helper.assertTrue(hime.getGrudge() == 0 && !hime.hasNoFuel() && hime.canSummonRigging(),
			"A freshly spawned princess cannot summon her rigging");
		hime.summonRigging();
		helper.assertTrue(hime.seatedOnHimeMount(), "The freshly spawned princess has no rigging");

		// Spending her last point takes it away, and while it is gone she cannot summon it.
		hime.setGrudge(10);
		hime.setGrudge(0);
		helper.assertTrue(hime.hasNoFuel() && !hime.canSummonRigging(),
			"Spending the last fuel did not take the rigging away");

		CarrierHimeEntity restored = ModEntities.CARRIER_HIME.get().create(helper.getLevel());
		// A full save and load round trip, so the flag has to be written to the tag.
		restored.load(hime.saveWithoutId(new net.minecraft.nbt.CompoundTag()));
		helper.assertTrue(restored.hasNoFuel(),
			"The out-of-fuel flag did not survive saving");
		restored.discard();

		// Any positive fuel clears the flag.
		hime.setGrudge(5);
		helper.assertTrue(!hime.hasNoFuel() && hime.canSummonRigging(),
			"Refuelling did not bring the rigging back");

		hime.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "mount_attributes", skyAccess = true)
	public static void princessRiggingInheritsSeparateDurabilityAndPersistsIt(GameTestHelper helper) {
		AirfieldHimeEntity host = ModEntities.AIRFIELD_HIME.get().create(helper.getLevel());
		host.trainLevels(49);
		host.setGrudge(100);
		host.summonRigging();

		// The rigging gets half the host's maximum health: a 200-health host gives a 100-health
		// rigging, starting full.
		helper.assertTrue(Math.abs(host.riggingMaxHealth() - host.getMaxHealth() * 0.5F) < 0.001F
				&& host.riggingHealth() == host.riggingMaxHealth(),
			"Rigging must start with half host maximum health");
		helper.assertTrue(
			Math.abs(host.riggingCombatStats().defense() - host.combatStats().defense() * 0.5) < 1.0e-6
				&& host.riggingCombatStats().evasion() == host.combatStats().evasion(),
			"Rigging defense or evasion inheritance differs");
		// The rigging is expected to be the first part.
		HimeRiggingPart rigging = (HimeRiggingPart) host.getParts()[0];
		helper.assertTrue(rigging.combatStats().equals(host.riggingCombatStats()),
			"Rigging part does not defend with rigging stats");

		net.minecraft.server.level.ServerPlayer attacker = addFakePlayer(helper);
		float hostHealth = host.getHealth();
		helper.assertTrue(rigging.hurt(helper.getLevel().damageSources().playerAttack(attacker), 5.0F),
			"Rigging part refused an attack");
		// The 5 damage must come off the rigging pool while the host's own health stays untouched.
		helper.assertTrue(host.getHealth() == hostHealth
				&& host.riggingHealth() == host.riggingMaxHealth() - 5.0F,
			"Rigging damage did not go to the rigging alone");

		CompoundTag tag = new CompoundTag();
		// Only the additional save data is round-tripped; the restored copy is never added to the
		// level.
		host.addAdditionalSaveData(tag);
		AirfieldHimeEntity restored = ModEntities.AIRFIELD_HIME.get().create(helper.getLevel());
		restored.readAdditionalSaveData(tag);
		helper.assertTrue(restored.seatedOnHimeMount()
				&& restored.riggingHealth() == host.riggingHealth(),
			"Rigging durability changed after reload");

		host.discard();
		restored.discard();
		attacker.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "mount_attributes", skyAccess = true)
	public static void destroyedRiggingReturnsOnTheLegacySummonCadence(GameTestHelper helper) {
		CarrierWDEntity host = ModEntities.CARRIER_WD.get().create(helper.getLevel());
		host.setPos(helper.absoluteVec(new Vec3(0.5, 3.5, 0.5)));
		host.setNoGravity(true);
		helper.getLevel().addFreshEntity(host);
		host.setGrudge(100);
		host.summonRigging();

		net.minecraft.server.level.ServerPlayer attacker = addFakePlayer(helper);
		HimeRiggingPart rigging = (HimeRiggingPart) host.getParts()[0];
		// One point past maximum makes sure the hit destroys the rigging.
		rigging.hurt(helper.getLevel().damageSources().playerAttack(attacker),
			host.riggingMaxHealth() + 1.0F);
		helper.assertTrue(!host.seatedOnHimeMount() && !rigging.isPickable(),
			"Destroyed rigging stayed");

		// The return check runs only when tickCount is a multiple of 128: 255 misses, 256 hits,
		// and 384 is the next check tick.
		host.tickCount = 255;
		host.aiStep();
		helper.assertTrue(!host.seatedOnHimeMount(), "Rigging returned before the 128-tick check");
		host.tickCount = 256;
		host.aiStep();
		helper.assertTrue(host.seatedOnHimeMount() && host.riggingHealth() == host.riggingMaxHealth(),
			"Rigging did not return at full durability on the 128-tick check");

		// Hiding the rigging removes it at tick 257, which is not a check tick.
		host.toggleRiggingVisibility();
		host.tickCount = 257;
		host.aiStep();
		helper.assertTrue(!host.seatedOnHimeMount(), "Rigging stayed after the rigging display was turned off");
		// Turned back on so the next check depends on fuel alone.
		host.toggleRiggingVisibility();

		host.setGrudge(0);
		// 384 is a check tick; zero grudge must keep the rigging away.
		host.tickCount = 384;
		host.aiStep();
		helper.assertTrue(!host.seatedOnHimeMount(), "Rigging was summoned without fuel (grudge)");

		host.discard();
		attacker.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "mount_attributes", skyAccess = true)
	public static void ownerRidesAndSteersThePrincessRigging(GameTestHelper helper) {
		CarrierWDEntity host = ModEntities.CARRIER_WD.get().create(helper.getLevel());
		Vec3 p = helper.absoluteVec(new Vec3(0.5, 3.5, 0.5));
		host.setPos(p);
		host.setNoGravity(true);
		host.setGrudge(100);
		helper.getLevel().addFreshEntity(host);
		net.minecraft.server.level.ServerPlayer owner = addFakePlayer(helper);
		net.minecraft.server.level.ServerPlayer stranger = addFakePlayer(helper);
		owner.setPos(p.add(1, 0, 0));
		stranger.setPos(p.add(-1, 0, 0));
		host.setOwnerUUID(owner.getUUID());

		// She has no rigging yet, so the owner must not board.
		host.interactRigging(owner, net.minecraft.world.InteractionHand.MAIN_HAND);
		helper.assertTrue(!owner.isPassenger(), "Owner boarded a princess without rigging");

		host.summonRigging();
		// The stranger boards first so the owner is shown to take control even as the second
		// rider.
		host.interactRigging(stranger, net.minecraft.world.InteractionHand.MAIN_HAND);
		helper.assertTrue(stranger.getVehicle() == host && host.getControllingPassenger() == null,
			"Another player must board as a passenger without steering");
		host.interactRigging(owner, net.minecraft.world.InteractionHand.MAIN_HAND);
		helper.assertTrue(owner.getVehicle() == host && host.getControllingPassenger() == owner,
			"Owner did not board and steer the rigging beside another rider");

		// With body yaw 0 the legacy seat offset is (0, -0.74, 0.14) in world axes.
		host.setYBodyRot(0.0F);
		host.positionRider(owner);
		Vec3 expected = p.add(0.0, -0.74, 0.14);
		helper.assertTrue(owner.position().distanceTo(expected) < 1.0e-3,
			"Rider seat differs from legacy: " + owner.position().subtract(p));

		// Facing yaw 0 makes forward input point along +z.
		owner.setYRot(0.0F); owner.setYHeadRot(0.0F); owner.setXRot(0.0F);
		owner.zza = 1.0F; owner.xxa = 0.0F;
		// Starting grounded from rest makes the first input give exactly 0.25 × speed.
		host.setOnGround(true);
		host.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
		// Each forward input adds a quarter of her move speed, up to her full move speed.
		float speed = (float) host.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
		host.applyRiderInput(owner, false);
		helper.assertTrue(Math.abs(host.getDeltaMovement().z - speed * 0.25) < 1.0e-6
			&& Math.abs(host.getDeltaMovement().x) < 1.0e-6,
			"Forward key did not add a quarter of move speed along the view: " + host.getDeltaMovement());
		// Seven inputs would reach 1.75 × speed without the cap.
		for (int i = 0; i < 6; i++) host.applyRiderInput(owner, false);
		helper.assertTrue(Math.abs(host.getDeltaMovement().z - speed) < 1.0e-6,
			"Forward speed exceeded legacy cap");

		// Losing the rigging must unseat every rider, owner or not.
		host.dismissRigging();
		helper.assertTrue(!owner.isPassenger() && !stranger.isPassenger(),
			"Riders stayed after the rigging was lost");

		// Nobody may board the rigging of an unowned princess.
		CarrierWDEntity wild = ModEntities.CARRIER_WD.get().create(helper.getLevel());
		wild.setPos(p);
		wild.setNoGravity(true);
		wild.setGrudge(100);
		helper.getLevel().addFreshEntity(wild);
		wild.summonRigging();
		wild.interactRigging(stranger, net.minecraft.world.InteractionHand.MAIN_HAND);
		helper.assertTrue(stranger.getVehicle() != wild,
			"A player boarded an unowned princess rigging");

		wild.discard();
		host.discard();
		owner.discard();
		stranger.discard();
		helper.succeed();
	}

}
