package com.brirera.shincolle.gametest;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.definition.ShipClass;
import com.brirera.shincolle.entity.projectile.RensouhouEntity;
import com.brirera.shincolle.entity.projectile.RensouhouMobEntity;
import com.brirera.shincolle.entity.projectile.RensouhouSEntity;
import com.brirera.shincolle.entity.projectile.TorpedoEntity;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.mojang.logging.LogUtils;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * In-world game tests for ship behaviour.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "carrier_wd", skyAccess = true)
	public static void carrierWaterDemonAttackContractAndHasteAuraWorkInWorld(GameTestHelper helper) {
		var demon = ModEntities.CARRIER_WD.get().create(helper.getLevel());
		var ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		var owner = addFakePlayer(helper);
		if (demon == null || ally == null) throw new AssertionError("Failed to create Carrier Water Demon fixture");
		var p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		demon.setPos(p);
		ally.setPos(p.add(2, 0, 0));
		owner.setPos(p.add(1, 0, 0));
		demon.setNoGravity(true);
		ally.setNoGravity(true);
		demon.setOwnerUUID(owner.getUUID());
		ally.setOwnerUUID(owner.getUUID());
		demon.setMarried(true);
		demon.setGrudge(1);
		// Training 69 levels reaches level 70, where the expected capacity and aura values apply.
		demon.trainLevels(69);
		helper.getLevel().addFreshEntity(demon);
		helper.getLevel().addFreshEntity(ally);
		// One AI step applies the self-maintained Night Vision before it is checked.
		demon.aiStep();
		helper.assertTrue(demon.supportsAttack(AttackType.LIGHT_SHELL)
				&& demon.supportsAttack(AttackType.AIRCRAFT)
				&& !demon.supportsAttack(AttackType.HEAVY_SHELL),
				"Carrier Water Demon attack contract differs from legacy carrier-only axes");
		helper.assertTrue(demon.aircraft().capacity() == 22,
				"Level-70 aircraft capacity differs from legacy");
		helper.assertTrue(demon.hasEffect(MobEffects.NIGHT_VISION),
				"Carrier Water Demon did not maintain Night Vision");
		helper.assertTrue(demon.applyHasteAura() == 2,
				"Carrier Water Demon did not buff self and owned ally");
		var selfHaste = demon.getEffect(MobEffects.DIG_SPEED);
		var allyHaste = ally.getEffect(MobEffects.DIG_SPEED);
		helper.assertTrue(selfHaste != null && selfHaste.getDuration() == 120
				&& selfHaste.getAmplifier() == 1, "Self Haste differs from level-70 legacy values");
		helper.assertTrue(allyHaste != null && allyHaste.getDuration() == 120
				&& allyHaste.getAmplifier() == 1, "Ally Haste differs from level-70 legacy values");
		// The owner stands one block away, inside aura reach, so this really checks that players
		// are left out.
		helper.assertTrue(!owner.hasEffect(MobEffects.DIG_SPEED),
				"Legacy aura must not include owner player");
		demon.discard();
		ally.discard();
		owner.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "shimakaze", skyAccess = true)
	public static void shimakazeSummonsRensouhouFiresFiveTorpedoesAndBuffsOwner(GameTestHelper helper) {
		clearMovementFixture(helper, -2, 10, -2, 4, 10);
		var ship = ModEntities.SHIMAKAZE.get().create(helper.getLevel());
		var mob = ModEntities.SHIMAKAZE_MOB.get().create(helper.getLevel());
		var target = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
		var owner = addFakePlayer(helper);
		if (ship == null || mob == null || target == null)
			throw new AssertionError("Failed to create Shimakaze fixture");
		var p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		ship.setPos(p);
		mob.setPos(p.add(0, 0, 2));
		target.setPos(p.add(5, 0, 0));
		owner.setPos(p.add(1, 0, 0));
		ship.setNoGravity(true);
		mob.setNoGravity(true);
		target.setNoGravity(true);
		// The target must survive six summon attacks, torpedoes and later fire.
		target.setInvulnerable(true);
		ship.setOwnerUUID(owner.getUUID());
		ship.setMarried(true);
		ship.setGrudge(100);
		ship.setAmmo(100);
		ship.setHeavyAmmo(100);
		// Training 34 levels reaches level 35, the level the owner's Speed values belong to.
		ship.trainLevels(34);
		helper.getLevel().addFreshEntity(ship);
		// One AI step applies the owner Speed buff before the hostile mob joins the level.
		ship.aiStep();
		helper.getLevel().addFreshEntity(mob);
		var speed = owner.getEffect(MobEffects.MOVEMENT_SPEED);
		helper.assertTrue(speed != null && speed.getDuration() == 115 && speed.getAmplifier() == 2,
				"Shimakaze owner Speed differs from level-35 legacy values");
		helper.getLevel().addFreshEntity(target);
		// The cleanup in finally runs even when an assertion throws. Otherwise summons and
		// torpedoes would stay in the shared batch area.
		try {
		var ammoBefore = ship.getAmmo();
		var grudgeBefore = ship.getGrudge();
		helper.assertTrue(ship.fireLightAttack(target), "Shimakaze failed to summon Rensouhou");
		// One summon costs four light attacks: 4 ammo and 16 grudge taken together.
		helper.assertTrue(ship.rensouhouCount() == 5
				&& ship.getAmmo() == ammoBefore - 4
				&& ship.getGrudge() == grudgeBefore - 16,
				"Rensouhou stock or fourfold light-attack cost differs from legacy");
		var summons = helper.getLevel().getEntitiesOfClass(RensouhouEntity.class,
				ship.getBoundingBox().inflate(16), summon -> ship.getUUID().equals(summon.hostId()));
		// The default display state must produce the 0.5 × 1.4 living variant.
		helper.assertTrue(summons.size() == 1 && summons.get(0) instanceof RensouhouSEntity
				&& Math.abs(summons.get(0).getBbWidth() - 0.5F) < 0.001F
				&& Math.abs(summons.get(0).getBbHeight() - 1.4F) < 0.001F,
				"Shimakaze default state did not spawn the legacy battleship-type living Rensouhou");
		var livingSummon = summons.get(0);
		livingSummon.setNoGravity(true);
		// Round-trips the summon through its saved tag so the inherited stats can be overwritten.
		// Zero evasion and dodge make every hit land, and a defense of 0.5 halves melee, so 10
		// damage must cost exactly 5 health.
		var summonState = new CompoundTag();
		livingSummon.saveWithoutId(summonState);
		summonState.putDouble("InheritedEvasion", 0);
		summonState.putFloat("InheritedDodge", 0);
		summonState.putDouble("InheritedDefense", 0.5);
		livingSummon.load(summonState);
		livingSummon.setHealth(livingSummon.getMaxHealth());
			var beforeMelee = livingSummon.getHealth();
			helper.assertTrue(livingSummon.hurt(helper.getLevel().damageSources().mobAttack(mob), 10)
					&& Math.abs(livingSummon.getHealth() - (beforeMelee - 5)) < 0.001F,
					"Rensouhou melee damage did not use its inherited defense");
			// Clears the invulnerability window left by the previous hit so the next hurt call is
			// not absorbed.
			livingSummon.invulnerableTime = 0;
			var beforeOwnerHit = livingSummon.getHealth();
			helper.assertTrue(livingSummon.hurt(helper.getLevel().damageSources().playerAttack(owner), 10)
					&& Math.abs(livingSummon.getHealth() - (beforeOwnerHit - 10)) < 0.001F,
					"Rensouhou owner damage was not the legacy direct-damage exception");
			livingSummon.invulnerableTime = 0;
			var beforeFall = livingSummon.getHealth();
			helper.assertTrue(!livingSummon.hurt(helper.getLevel().damageSources().fall(), 10)
					&& livingSummon.getHealth() == beforeFall,
					"Rensouhou accepted legacy-ignored fall damage");
		// Checking sight first makes a later cadence failure point at timing rather than blocked
		// geometry.
		helper.assertTrue(livingSummon.hasLineOfSight(target),
				"Rensouhou fixture started with a blocked firing lane");
		// Nineteen steps must leave all six attacks pending. The twentieth step below must spend
		// the first one.
		for (var i = 0; i < 19; i++) livingSummon.aiStep();
		helper.assertTrue(livingSummon.attacksRemaining() == 6,
				"Summon fired before its initial twenty-tick delay");
		livingSummon.aiStep();
			helper.assertTrue(livingSummon.attacksRemaining() == 5,
					"Summon did not fire after its initial delay: distance="
							+ livingSummon.distanceTo(target) + " shipRange="
							+ ship.maximumLightAttackRange() + " sight="
							+ livingSummon.hasLineOfSight(target) + " targetAlive="
							+ target.isAlive());
			// The interval is 80 divided by (attack speed × 0.75 − 0.25), truncated, plus 20. The
			// floor of 0.01 keeps the divisor positive for slow ships. For example, a speed of 2.4
			// gives 80 / 1.55 = 51, so the interval is 71.
			var expectedInterval = (int) (80 / Math.max(0.01,
					ship.legacyAttackSpeed() * 0.75 - 0.25)) + 20;
			helper.assertTrue(livingSummon.attackIntervalTicks() == expectedInterval,
					"Summon cadence differs from legacy");
			// Five more intervals are enough to spend the remaining five attacks.
			for (var i = 0; i < 5 * expectedInterval; i++) livingSummon.aiStep();
			helper.assertTrue(livingSummon.attacksRemaining() == 0,
					"Living Rensouhou did not deliver its six legacy light-shell attacks");
		// Display state 0 switches the summon to the regular Rensouhou type.
		ship.setModelDisplayState(0);
		helper.assertTrue(ship.fireLightAttack(target), "Shimakaze failed to summon regular Rensouhou");
		helper.assertTrue(helper.getLevel().getEntitiesOfClass(RensouhouEntity.class,
				ship.getBoundingBox().inflate(16), s -> ship.getUUID().equals(s.hostId())
						&& s.getType() == ModEntities.RENSOUHOU.get()).size() == 1,
				"Shimakaze alternate state did not spawn regular Rensouhou");
		// These are the expected attack speeds for scale levels 0 to 3, checked in order.
		double[] hostileSpeeds = {0.84, 1.08, 1.92, 2.4};
		for (var scale = 0; scale < hostileSpeeds.length; scale++) {
			mob.setScaleLevel(scale);
			helper.assertTrue(Math.abs(mob.legacyAttackSpeed() - hostileSpeeds[scale]) < 0.00001,
					"Hostile Shimakaze scale " + scale + " attack speed differs from legacy");
		}
		mob.setScaleLevel(3);
		mob.setAmmo(100);
		mob.setHeavyAmmo(100);
		mob.setGrudge(100);
		var hostileStock = mob.rensouhouCount();
		var hostileAlly = ModEntities.TENRYUU_MOB.get().create(helper.getLevel());
		// Placing the ally on the target's spot means only faction, not range or sight, can make
		// the summon fail.
		hostileAlly.setPos(target.position());
		helper.getLevel().addFreshEntity(hostileAlly);
		helper.assertTrue(!mob.fireLightAttack(hostileAlly)
				&& mob.rensouhouCount() == hostileStock,
				"Hostile Shimakaze summoned against its abyssal ally");
		hostileAlly.discard();
		helper.assertTrue(mob.fireLightAttack(ship), "Hostile Shimakaze failed to summon hostile Rensouhou against a playable enemy");
		var hostile = helper.getLevel().getEntitiesOfClass(RensouhouMobEntity.class, mob.getBoundingBox().inflate(16));
		helper.assertTrue(hostile.size() == 1 && hostile.get(0).isHostileVariant()
				&& hostile.get(0).scaleLevel() == 3
				&& Math.abs(hostile.get(0).getBbWidth() - 1.5F) < 0.001F
				&& Math.abs(hostile.get(0).getBbHeight() - 2.8F) < 0.001F
				&& Math.abs(mob.getBbWidth() - 1.7F) < 0.001F
				&& Math.abs(mob.getBbHeight() - 6.4F) < 0.001F,
				"Hostile Shimakaze or its Rensouhou did not retain legacy scale-three dimensions");
		// This is the same formula applied to the scale-three hostile speed of 2.4: (int)(80 /
		// (2.4 × 0.75 − 0.25)) + 20 = 51 + 20 = 71.
		var hostileExpectedInterval = 71;
		helper.assertTrue(hostile.get(0).attackIntervalTicks() == hostileExpectedInterval,
				"Hostile Rensouhou cadence did not inherit the scale-three legacy attack speed");
		helper.assertTrue(ship.fireSpecialAttack(AttackType.TORPEDO, target), "Shimakaze failed to fire five-torpedo salvo");
		helper.assertTrue(ownedProjectiles(helper, ship, TorpedoEntity.class) == 5 , "Shimakaze salvo did not spawn exactly five torpedoes");
		// Only the summon against the playable ship counted against the ten-summon stock. The
		// refused summon against the abyssal ally consumed nothing.
		helper.assertTrue(mob.maximumRensouhou() == 10 && mob.rensouhouCount() == 9,
				"Hostile Shimakaze did not consume one of its ten-summon stock");
		} finally {
		trackOwnedAttackEntities(helper, "shimakaze", ship);
		trackOwnedAttackEntities(helper, "shimakaze", mob);
		MovementFixtureCleanup.finishBatch(helper.getLevel(), "shimakaze");
		}
		ship.discard();
		mob.discard();
		target.discard();
		owner.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "nagato", skyAccess = true)
	public static void nagatoFourStageFistMoraleAndStrengthWorkInWorld(GameTestHelper helper) {
		var nagato = ModEntities.NAGATO.get().create(helper.getLevel());
		var destroyer = ModEntities.SHIMAKAZE.get().create(helper.getLevel());
		var northern = ModEntities.NORTHERN_HIME.get().create(helper.getLevel());
		var ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		var target = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
		var splash = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
		var owner = addFakePlayer(helper);
		if (nagato == null || destroyer == null || northern == null || ally == null
				|| target == null || splash == null)
			throw new AssertionError("Failed to create Nagato fixture");
		// Every fixture is registered with the batch cleanup because this test has no finally
		// block. The after-batch hook removes anything left behind by a failure.
		for (var entity : List.of(nagato, destroyer, northern, ally, target, splash, owner))
			MovementFixtureCleanup.track(helper.getLevel(), "nagato", entity);
		var p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		nagato.setPos(p);
		destroyer.setPos(p.add(1, 0, 1));
		northern.setPos(p.add(-1, 0, 1));
		ally.setPos(p.add(1, 0, 0));
		target.setPos(p.add(8, 0, 0));
		// The splash dummy is about 1.41 blocks from the target, inside the 3.5-block area. The
		// ally is 7 blocks away, outside it.
		splash.setPos(p.add(7, 0, 1));
		owner.setPos(p.add(0, 0, 1));
		nagato.setNoGravity(true);
		destroyer.setNoGravity(true);
		northern.setNoGravity(true);
		ally.setNoGravity(true);
		target.setNoGravity(true);
		splash.setNoGravity(true);
		nagato.setOwnerUUID(owner.getUUID());
		ally.setOwnerUUID(owner.getUUID());
		nagato.setMarried(true);
		nagato.setGrudge(100);
		nagato.setAmmo(100);
		nagato.setHeavyAmmo(100);
		nagato.trainLevels(69);
		nagato.setMorale(3100);
		helper.getLevel().addFreshEntity(nagato);
		helper.getLevel().addFreshEntity(destroyer);
		helper.getLevel().addFreshEntity(northern);
		helper.getLevel().addFreshEntity(ally);
		// The expected morale gain is counted from the world with the same filter, not fixed at
		// the three fixtures. Any matching ship in range is included, and class id 31 is matched
		// as it stands.
		var moraleCandidates = helper.getLevel().getEntitiesOfClass(
				PlayableShipEntity.class, nagato.getBoundingBox().inflate(16, 12, 16), ship ->
						ship != nagato && (ship.definition().shipClass() == ShipClass.DESTROYER
								|| ship.definition().legacyClassId() == 31));
		var moraleBefore = nagato.getMorale();
		var moraleCount = nagato.applyDestroyerMorale();
		var moraleEvidence = "count=" + moraleCount + ", before=" + moraleBefore
				+ ", after=" + nagato.getMorale() + ", candidates=" + moraleCandidates.stream()
				.map(ship -> ship.getType().toShortString() + ":" + ship.getUUID()
						+ ":" + ship.position()
						+ ":registered=" + (helper.getLevel().getEntity(ship.getUUID()) == ship)
						+ ":fixture=" + (ship == destroyer || ship == northern || ship == ally))
				.toList();
		LogUtils.getLogger().info("NAGATO_MORALE_FIXTURE {}", moraleEvidence);
		// Each counted ship adds 150 morale. With exactly the two fixture candidates, 3100 becomes
		// 3400.
		helper.assertTrue(moraleCount == moraleCandidates.size()
						&& nagato.getMorale() == moraleBefore + moraleCandidates.size() * 150,
				"Nagato did not gain 150 morale per nearby destroyer/Northern Princess: "
						+ moraleEvidence);
		// Two means Nagato and the same-owner ally. The unowned destroyer and Northern Hime must
		// be excluded.
		helper.assertTrue(nagato.applyStrengthAura() == 2, "Nagato did not buff self and same-owner ally");
		var strength = ally.getEffect(MobEffects.DAMAGE_BOOST);
		helper.assertTrue(strength != null && strength.getDuration() == 120
				&& strength.getAmplifier() == 1, "Nagato level-70 Strength aura differs from legacy");
		helper.getLevel().addFreshEntity(target);
		helper.getLevel().addFreshEntity(splash);
		var ammo = nagato.getHeavyAmmo();
		var grudge = nagato.getGrudge();
		var splashHealth = splash.getHealth();
		var allyHealth = ally.getHealth();
		// The first three heavy attacks only charge and return false. Each one advances the phase
		// by exactly one.
		for (var phase = 1; phase <= 3; phase++) {
			helper.assertTrue(!nagato.fireSpecialAttack(AttackType.HEAVY_SHELL, target)
							&& nagato.apPhase() == phase,
					"Nagato AP fist charge phase did not advance exactly once");
		}
		helper.assertTrue(nagato.fireSpecialAttack(AttackType.HEAVY_SHELL, target)
						&& nagato.apPhase() == 0,
				"Nagato AP fist did not strike and reset on phase four");
		// Grudge items dropped by the strike are tracked so the batch cleanup removes them too.
		helper.getLevel().getEntitiesOfClass(ItemEntity.class,
				nagato.getBoundingBox().inflate(12),
				drop -> drop.getItem().is(ModItems.GRUDGE.get()))
				.forEach(drop -> MovementFixtureCleanup.track(helper.getLevel(), "nagato", drop));
		// Four phases at one heavy-attack cost each give 16 heavy ammo (4 per phase) and 32 grudge
		// (8 per phase).
		helper.assertTrue(nagato.getHeavyAmmo() == ammo - 16
				&& nagato.getGrudge() == grudge - 32,
				"Nagato AP fist did not consume one heavy-attack cost per phase");
		helper.assertTrue(splash.getHealth() < splashHealth, "Nagato AP fist did not apply its 3.5-block half-damage area");
		helper.assertTrue(ally.getHealth() == allyHealth, "Nagato AP fist damaged same-owner ally");
		nagato.discard();
		destroyer.discard();
		northern.discard();
		ally.discard();
		target.discard();
		splash.discard();
		owner.discard();
		helper.succeed();
	}

	/**
	 * Removes everything tracked under "nagato" once the batch ends, including fixtures left by a
	 * failed test.
	 */
	@AfterBatch(batch = "nagato")
	public static void cleanupNagato(ServerLevel level) {
		MovementFixtureCleanup.finishBatch(level, "nagato");
	}

}
