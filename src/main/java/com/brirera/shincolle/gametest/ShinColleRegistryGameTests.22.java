package com.brirera.shincolle.gametest;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.TenryuuMobEntity;
import com.brirera.shincolle.entity.combat.CombatDamageRules;
import com.brirera.shincolle.entity.projectile.LightShellEntity;
import com.brirera.shincolle.entity.supply.ShipUpkeep;
import com.brirera.shincolle.entity.task.ShipFishingTask;
import com.brirera.shincolle.entity.task.ShipWorkMode;
import com.brirera.shincolle.equipment.LegacyCombatEquipment;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Templates are not prefixed with the class name, so every test here loads the plain
 * "minecraft:empty" structure.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

	@GameTest(template = "empty", templateNamespace = "minecraft", batch = "attribute_layers", skyAccess = true)
	public static void equipmentEnchantAndPotionsFeedLegacyAttributesInWorld(final GameTestHelper helper) {
		var entity = ModEntities.INAZUMA.get().create(helper.getLevel());
		if (!(entity instanceof InazumaEntity ship)) throw new AssertionError("Missing attribute layer fixture");
		ship.setPos(helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 3.0D, 0.0D));
		ship.setNoAi(true);
		ship.setNoGravity(true);
		// High Grudge and morale are set before spawning so the supply state stays the same while
		// the snapshots are compared.
		ship.setGrudge(1_000);
		ship.setMorale(3_000);
		helper.getLevel().addFreshEntity(ship);
		// The baseline is read before any equipment or effect is applied; the later checks are
		// deltas against it.
		var baseline = ship.attributesSnapshot();

		var catapult = new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.CATAPULT_ELECTROMAGNETIC).get());
		var compass = new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.COMPASS_EQUIPMENT).get());
		compass.enchant(helper.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
			.getOrThrow(Enchantments.LURE), 1);
		ship.equipment().setStackInSlot(0, catapult);
		ship.equipment().setStackInSlot(1, compass);
		ship.addEffect(new MobEffectInstance(MobEffects.HEALTH_BOOST, 600, 0));
		ship.addEffect(new MobEffectInstance(MobEffects.JUMP, 600, 0));
		// The snapshot is read only after this tick, which applies the new equipment and effects.
		ship.aiStep();
		var values = ship.attributesSnapshot();
		// Equipment plus Health Boost must add 250 HP together, and the snapshot must agree with
		// the live max health.
		helper.assertTrue(Math.abs(values.health() - (baseline.health() + 250.0D)) < 0.001D
			&& Math.abs(ship.getMaxHealth() - values.health()) < 0.001D,
			"Equipment and Health Boost did not produce one effective HP value");
		helper.assertTrue(Math.abs(values.hitRange() - (baseline.hitRange() + 12.0D)) < 0.001D
			&& Math.abs(values.missReduction() - 0.0625D) < 1.0E-5D,
			"Equipment, Lure or Jump Boost did not feed legacy HIT/MISS");
		helper.assertTrue(Math.abs(values.experience() - 1.5D) < 0.001D
			&& Math.abs(values.healthRecovery() - 2.0D) < 0.001D
			&& Math.abs(ship.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) - values.knockbackResistance()) < 0.001D,
			"XP, recovery or knockback did not project from the shared snapshot");
		ship.addShipExperience(4);
		// 4 awarded XP times the 1.5 multiplier asserted above gives 6.
		helper.assertTrue(ship.getShipExperience() == 6, "Compass XP multiplier did not affect awarded experience");

		// Health starts 50 below max so the expected recovery is not clamped at max health.
		ship.setHealth(ship.getMaxHealth() - 50.0F);
		var beforeRecovery = ship.getHealth();
		// The tick counter is set so the next aiStep runs natural healing. The expected value is
		// computed after that tick, using the post-tick max health and recovery multiplier.
		ship.tickCount = 256;
		ship.aiStep();
		var expectedRecovery = ShipUpkeep.regeneration(ship.getMaxHealth()) * (float) ship.attributesSnapshot().healthRecovery();
		helper.assertTrue(Math.abs(ship.getHealth() - beforeRecovery - expectedRecovery) < 0.01F,
			"Equipment and potion recovery did not affect natural healing");

		var enemyEntity = ModEntities.TENRYUU_MOB.get().create(helper.getLevel());
		if (!(enemyEntity instanceof TenryuuMobEntity enemy)) throw new AssertionError("Missing hostile potion fixture");
		enemy.setPos(ship.position().add(3.0D, 0.0D, 0.0D));
		enemy.setNoAi(true);
		helper.getLevel().addFreshEntity(enemy);
		var hostileBefore = enemy.attributesSnapshot();
		enemy.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, 0));
		enemy.aiStep();
		var hostileAfter = enemy.attributesSnapshot();
		// Strength adds a flat 15 to both light and heavy attack on the hostile; the check is on
		// deltas, not totals.
		helper.assertTrue(Math.abs(hostileAfter.lightAttack() - hostileBefore.lightAttack() - 15.0D) < 0.001D
			&& Math.abs(hostileAfter.heavyAttack() - hostileBefore.heavyAttack() - 15.0D) < 0.001D,
			"Hostile Strength must add fifteen to each attack axis without owned-ship scaling");
		enemy.discard();
		ship.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80, batch = "equipped_ranged", skyAccess = true)
	public static void fiveInchCannonIncreasesActualLightShellDamage(final GameTestHelper helper) {
		var source = ModEntities.INAZUMA.get().create(helper.getLevel());
		var target = EntityType.COW.create(helper.getLevel());
		if (!(source instanceof InazumaEntity inazuma) || target == null) {
			throw new AssertionError("Failed to create equipped ranged combat entities");
		}
		var origin = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 2.0D, 0.0D);
		inazuma.setPos(origin);
		target.setPos(origin.add(2.0D, 0.0D, 0.0D));
		inazuma.setNoGravity(true);
		target.setNoAi(true);
		target.setNoGravity(true);
		// Raising max health keeps the target alive, so the health drop equals the full damage
		// dealt.
		target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
		target.setHealth(1_000.0F);
		inazuma.equipment().insertItem(0,
			new ItemStack(ModItems.FIVE_INCH_SINGLE_CANNON.get()), false);
		equipMissOnlyFixtures(inazuma);
		// Grudge is one above the light-attack cost, and both ammo pools are exactly at cost, so
		// one shot is affordable. The failure message prints these values.
		inazuma.setGrudge(InazumaEntity.DEFINITION.lightAttackGrudgeCost() + 1);
		inazuma.setAmmo(InazumaEntity.DEFINITION.lightAttackAmmoCost());
		inazuma.setHeavyAmmo(InazumaEntity.DEFINITION.lightAttackAmmoCost());
		var initialHealth = target.getHealth();

		helper.getLevel().addFreshEntity(inazuma);
		helper.getLevel().addFreshEntity(target);
		helper.assertTrue(inazuma.fireLightAttack(target), "Equipped light attack was rejected: fuel=" + inazuma.getGrudge()
			+ " fuelCost=" + inazuma.lightAttackGrudgeCost() + " ammo=" + inazuma.getAmmo()
			+ " ammoCost=" + inazuma.lightAttackAmmoCost() + " targetAlive=" + target.isAlive()
			+ " friendly=" + inazuma.isFriendlyTarget(target));
		// This runs every tick until it stops throwing or 80 ticks pass. Cleanup runs only once
		// damage has landed, so earlier ticks keep polling the same entities.
		helper.succeedWhen(() -> {
			var dealt = initialHealth - target.getHealth();
			if (dealt > 0.0F) {
				discardNearbyLightShells(inazuma);
				target.discard();
				inazuma.discard();
			}
			// The damage is compared against a set of outcome multipliers rather than one value,
			// because the shot may roll a critical or multi-hit.
			helper.assertTrue(matchesCorrectedLegacyOutcome(dealt, 7.04256010055542D),
				"Equipped light shell dealt " + dealt + " outside corrected legacy outcome multipliers");
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80, batch = "combat_outcomes", skyAccess = true)
	public static void correctedTripleHitSurvivesProjectilePersistenceAndDealsThreefoldDamage(final GameTestHelper helper) {
		var shipEntity = ModEntities.INAZUMA.get().create(helper.getLevel());
		var targetEntity = EntityType.COW.create(helper.getLevel());
		if (!(shipEntity instanceof InazumaEntity owner) || targetEntity == null) {
			throw new AssertionError("Missing combat outcome fixtures");
		}
		var origin = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 3.0D, 0.0D);
		owner.setPos(origin);
		owner.setNoGravity(true);
		targetEntity.setPos(origin.add(2.0D, 0.0D, 0.0D));
		targetEntity.setNoAi(true);
		targetEntity.setNoGravity(true);
		equipMissOnlyFixtures(owner);
		targetEntity.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
		targetEntity.setHealth(1_000.0F);
		helper.getLevel().addFreshEntity(owner);
		helper.getLevel().addFreshEntity(targetEntity);
		var projectile = new LightShellEntity(helper.getLevel(), owner);
		projectile.setLightAttackDamage(2.0D);
		// Lowering a rate does not raise it in the save data.
		projectile.setBallistics(100.0D, 12.0D);
		// Force a guaranteed triple hit through a save/load round trip of the projectile state.
		var outcomeRates = new CompoundTag();
		// The save is taken first so every other persisted field keeps its value and only the
		// three rate keys change on read.
		projectile.addAdditionalSaveData(outcomeRates);
		outcomeRates.putDouble("CombatCritical", 0.0D);
		outcomeRates.putDouble("CombatDoubleHit", 0.0D);
		outcomeRates.putDouble("CombatTripleHit", 1.0D);
		projectile.readAdditionalSaveData(outcomeRates);
		projectile.setPos(origin);
		// The shell is fired along +x, straight at the target 2 blocks away, with no inaccuracy.
		projectile.shoot(1.0D, 0.0D, 0.0D, 1.5F, 0.0F);
		helper.getLevel().addFreshEntity(projectile);

		helper.succeedWhen(() -> {
			var damage = 1_000.0F - targetEntity.getHealth();
			// 2.0 light damage times a forced triple hit gives 6.
			helper.assertTrue(Math.abs(damage - 6.0F) < 0.001F,
				"Corrected triple-hit projectile dealt " + damage + " instead of 6");
			// Entities are discarded only after the assertion passes; a failing tick throws first
			// and leaves them for the next poll.
			projectile.discard();
			targetEntity.discard();
			owner.discard();
		});
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80, batch = "combat_outcomes", skyAccess = true)
	public static void combatDamageRulesApplyLegacyPlayerQuarteringAndCapInWorld(final GameTestHelper helper) {
		var target = addFakePlayer(helper);
		var origin = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 3.0D, 0.0D);
		target.setPos(origin);
		// Invulnerability is cleared at the entity, game-mode and abilities levels, so the rule
		// sees an ordinary survival player.
		target.setInvulnerable(false);
		target.setGameMode(GameType.SURVIVAL);
		target.getAbilities().invulnerable = false;
		target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
		target.setHealth(1_000.0F);

		var quartered = CombatDamageRules.limitForTarget(target, 400.0D);
		// A plain quarter of 400 would be 100, so the expected 59 also exercises the cap.
		helper.assertTrue(Math.abs(quartered - 59.0F) < 0.001F,
			"Legacy player damage rule returned " + quartered + " instead of 59");
		target.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "combat_outcomes", skyAccess = true)
	public static void equipmentEnchantmentsFeedLegacyCombatRatesAndDodge(final GameTestHelper helper) {
		var entity = ModEntities.INAZUMA.get().create(helper.getLevel());
		if (!(entity instanceof InazumaEntity ship)) {
			throw new AssertionError("Missing enchanted equipment fixture ship");
		}
		var torpedo = new ItemStack(
			ModItems.COMBAT_EQUIPMENT.get(LegacyCombatEquipment.ABYSSAL_AMBUSH_TORPEDO).get());
		var cannon = new ItemStack(
			ModItems.COMBAT_EQUIPMENT.get(LegacyCombatEquipment.FIFTEEN_INCH_QUADRUPLE_CANNON).get());
		var turbine = new ItemStack(
			ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.NEW_GEARED_TURBINE).get());
		ship.equipment().setStackInSlot(0, torpedo);
		ship.equipment().setStackInSlot(1, cannon);
		ship.equipment().setStackInSlot(2, turbine);
		// Baselines are taken with the same unenchanted items equipped, so the deltas isolate the
		// enchantments.
		var baseRates = ship.combatRates();
		var baseEvasion = ship.combatStats().evasion();
		torpedo.enchant(helper.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
			.getOrThrow(Enchantments.FROST_WALKER), 1);
		cannon.enchant(helper.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
			.getOrThrow(Enchantments.FIRE_ASPECT), 1);
		turbine.enchant(helper.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
			.getOrThrow(Enchantments.DEPTH_STRIDER), 2);
		// The stacks are set again after enchanting, so the slots hold the enchanted stacks when
		// rates are read, whatever the first insert kept.
		ship.equipment().setStackInSlot(0, torpedo);
		ship.equipment().setStackInSlot(1, cannon);
		ship.equipment().setStackInSlot(2, turbine);
		var enchantedRates = ship.combatRates();
		helper.assertTrue(Math.abs(enchantedRates.critical()
				- baseRates.critical() - 0.05D) < 1.0E-9D,
			"Frost Walker did not scale the torpedo's raw critical rate");
		helper.assertTrue(Math.abs(enchantedRates.doubleHit()
					- baseRates.doubleHit() - 0.025D) < 1.0E-9D
				&& Math.abs(enchantedRates.tripleHit()
					- baseRates.tripleHit() - 0.025D) < 1.0E-9D,
			"Fire Aspect did not scale the cannon's raw double/triple rates");
		helper.assertTrue(Math.abs(ship.combatStats().evasion() - baseEvasion - 0.07D) < 1.0E-9D,
			"Depth Strider did not scale the turbine's raw dodge");
		ship.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80, batch = "autonomous_fishing", skyAccess = true)
	public static void moveOnlyPositionCommandRunsPersistentFishingTransaction(final GameTestHelper helper) {
		var waterTop = new BlockPos(3, 3, 3);
		// This builds a three-deep water column whose top block is waterTop.
		for (var y = 0; y < 3; ++y) helper.setBlock(waterTop.below(y), Blocks.WATER);
		var shipEntity = ModEntities.INAZUMA.get().create(helper.getLevel());
		var guardShipEntity = ModEntities.INAZUMA.get().create(helper.getLevel());
		if (!(shipEntity instanceof InazumaEntity ship) || !(guardShipEntity instanceof InazumaEntity guardShip)) {
			throw new AssertionError("Failed to create fishing task ships");
		}
		var absoluteWater = helper.absolutePos(waterTop);
		// A position 4 blocks above the surface must still resolve to the top water block.
		helper.assertTrue(ShipFishingTask.findFishingWater(helper.getLevel(), absoluteWater.above(4))
				.orElse(null).equals(absoluteWater),
			"Fishing water search did not tolerate a pointer selection above the surface");

		ship.setPos(Vec3.atCenterOf(absoluteWater));
		// 31 Grudge covers one 30-Grudge fishing run and leaves 1, too little for a second run.
		ship.setGrudge(31);
		ship.setMorale(3_100);
		// The rod goes in slot 16; completion below reads it from there.
		ship.cargo().insertItem(16, new ItemStack(Items.FISHING_ROD), false);
		ship.setWorkMode(ShipWorkMode.FISHING);
		// Passing false makes this a move-only command, which may fish. The guard ship passes true
		// and must not fish.
		ship.startPositionCommand(absoluteWater, false);
		helper.getLevel().addFreshEntity(ship);
		guardShip.setPos(ship.position().add(1.0D, 0.0D, 0.0D));
		guardShip.setGrudge(30);
		guardShip.cargo().insertItem(16, new ItemStack(Items.FISHING_ROD), false);
		guardShip.setWorkMode(ShipWorkMode.FISHING);
		guardShip.startPositionCommand(absoluteWater, true);
		helper.getLevel().addFreshEntity(guardShip);
		helper.runAfterDelay(2L, () -> {
			// The lower bound allows for the two ticks of countdown already elapsed.
			helper.assertTrue(ship.fishingTicksRemaining() >= 398,
				"Move-only command did not start autonomous fishing");
			helper.assertTrue(guardShip.fishingTicksRemaining() == 0,
				"Combat-enabled guard command incorrectly started fishing");
			// Save/load is checked against the same tick's countdown, before completion changes
			// the ship.
			var saved = new CompoundTag();
			ship.saveWithoutId(saved);
			var restoredEntity = ModEntities.INAZUMA.get().create(helper.getLevel());
			if (!(restoredEntity instanceof InazumaEntity restored)) {
				throw new AssertionError("Failed to create restored fishing ship");
			}
			restored.load(saved);
			helper.assertTrue(restored.fishingTicksRemaining() == ship.fishingTicksRemaining(),
				"Fishing countdown did not survive entity save/load");

			// All cargo slots are totalled so loot counts wherever it is inserted.
			var beforeCount = 0;
			for (var slot = 0; slot < ship.cargo().getSlots(); ++slot) {
				beforeCount += ship.cargo().getStackInSlot(slot).getCount();
			}
			var completed = ShipFishingTask.complete(ship, helper.getLevel(), absoluteWater,
				ship.cargo().getStackInSlot(16));
			var afterCount = 0;
			for (var slot = 0; slot < ship.cargo().getSlots(); ++slot) {
				afterCount += ship.cargo().getStackInSlot(slot).getCount();
			}
			helper.assertTrue(completed && ship.getGrudge() == 1,
				"Fishing did not consume exactly 30 Grudge");
			// Morale rises from 3 100 to 3 400, and 20 experience is awarded.
			helper.assertTrue(ship.getShipExperience() == 20 && ship.getMorale() == 3_400,
				"Fishing did not award legacy experience and morale");
			helper.assertTrue(afterCount > beforeCount, "Vanilla fishing loot was not inserted into cargo");
			// With 1 Grudge left, a second completion must be refused.
			helper.assertTrue(!ShipFishingTask.complete(ship, helper.getLevel(), absoluteWater,
				ship.cargo().getStackInSlot(16)), "Fishing completed without the required Grudge");

			ship.discard();
			guardShip.discard();
			helper.succeed();
		});
	}

}
