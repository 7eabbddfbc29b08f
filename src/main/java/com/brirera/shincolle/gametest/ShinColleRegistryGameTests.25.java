package com.brirera.shincolle.gametest;
import com.brirera.shincolle.entity.AirfieldHimeEntity;
import com.brirera.shincolle.entity.BattleshipHimeEntity;
import com.brirera.shincolle.entity.CarrierHimeEntity;
import com.brirera.shincolle.entity.DestroyerHimeEntity;
import com.brirera.shincolle.entity.HarbourHimeEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.IsolatedHimeEntity;
import com.brirera.shincolle.entity.MidwayHimeEntity;
import com.brirera.shincolle.entity.NorthernHimeEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.projectile.FloatingFortEntity;
import com.brirera.shincolle.entity.projectile.HeavyShellEntity;
import com.brirera.shincolle.init.ModEntities;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are not prefixed with the class name, so "empty" with the minecraft namespace
 * selects the vanilla empty structure.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

	/**
	 * All work below is synchronous and ends in succeed(), so the 40-tick timeout only matters if
	 * an assertion never gets reached.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "carrier_airfield_hime", skyAccess = true)
	public static void carrierAndAirfieldPrincessSkillsWorkInWorld(GameTestHelper helper) {
		CarrierHimeEntity carrier = ModEntities.CARRIER_HIME.get().create(helper.getLevel());
		AirfieldHimeEntity airfield = ModEntities.AIRFIELD_HIME.get().create(helper.getLevel());
		InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		Cow target = EntityType.COW.create(helper.getLevel());
		// create() may return null; throwing here fails the test instead of hitting a null on the
		// next call.
		if (carrier == null || airfield == null || ally == null || target == null) {
			throw new AssertionError("Failed to create princess fixtures");
		}
		UUID owner = UUID.randomUUID();
		// Three blocks above the template origin's centre; every fixture has gravity off so the
		// spacing used by range checks stays fixed.
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		carrier.setPos(p);
		airfield.setPos(p.add(0, 0, 4));
		ally.setPos(p.add(1, 0, 4));
		target.setPos(p.add(3, 0, 0));
		airfield.setOwnerUUID(owner);
		ally.setOwnerUUID(owner);
		// Half health leaves room for the heal to show a gain.
		ally.setHealth(ally.getMaxHealth() / 2.0F);
		airfield.setGrudge(100);
		carrier.setNoGravity(true);
		airfield.setNoGravity(true);
		ally.setNoGravity(true);
		target.setNoGravity(true);
		// With AI off the cow stays at its offset instead of wandering.
		target.setNoAi(true);
		helper.getLevel().addFreshEntity(carrier);
		helper.getLevel().addFreshEntity(airfield);
		helper.getLevel().addFreshEntity(ally);
		helper.getLevel().addFreshEntity(target);

		helper.assertTrue(!carrier.supportsAttack(AttackType.LIGHT_SHELL)
				&& carrier.supportsAttack(AttackType.AIRCRAFT), "Carrier Princess attack axes differ from legacy");
		helper.assertTrue(carrier.doHurtTarget(target), "Carrier Princess rejected missile melee");
		// Only shells owned by this carrier count, so stray shells from other tests cannot satisfy
		// the check.
		List<HeavyShellEntity> ownedMissiles = helper.getLevel().getEntitiesOfClass(HeavyShellEntity.class,
						carrier.getBoundingBox().inflate(8.0D)).stream()
				.filter(shell -> shell.getOwner() == carrier).toList();
		// Registered under the same batch name that cleanupCarrierFixtureMissiles later passes to
		// finishBatch.
		ownedMissiles.forEach(shell -> MovementFixtureCleanup.track(helper.getLevel(),
				"carrier_airfield_hime", shell));
		helper.assertTrue(!ownedMissiles.isEmpty(), "Carrier Princess missile entity missing");

		float before = ally.getHealth();
		helper.assertTrue(airfield.healNearbyAllies() == 1, "Airfield Princess did not heal one ally");
		// Grudge starts at 100, so ending at 50 means one heal cost exactly 50.
		helper.assertTrue(ally.getHealth() > before && airfield.getGrudge() == 50,
				"Airfield heal amount or grudge cost was wrong");
		helper.assertTrue(airfield.supportsAttack(AttackType.HEAVY_SHELL)
				&& airfield.supportsAttack(AttackType.AIRCRAFT), "Airfield Princess lost mixed gun/air axes");

		ownedMissiles.forEach(Entity::discard);
		carrier.discard();
		airfield.discard();
		ally.discard();
		target.discard();
		helper.succeed();
	}

	@AfterBatch(batch = "carrier_airfield_hime")
	public static void cleanupCarrierFixtureMissiles(ServerLevel level) {
		MovementFixtureCleanup.finishBatch(level, "carrier_airfield_hime");
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "battleship_hime", skyAccess = true)
	public static void battleshipPrincessDamageAndFatigueContractsWorkInWorld(GameTestHelper helper) {
		BattleshipHimeEntity hime = ModEntities.BATTLESHIP_HIME.get().create(helper.getLevel());
		Cow target = EntityType.COW.create(helper.getLevel());
		if (hime == null || target == null) {
			throw new AssertionError("Failed to create Battleship Princess fixtures");
		}
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		hime.setPos(p);
		target.setPos(p.add(2, 0, 0));
		hime.setNoGravity(true);
		target.setNoGravity(true);
		target.setNoAi(true);
		helper.getLevel().addFreshEntity(hime);
		helper.getLevel().addFreshEntity(target);

		// The messages treat this as level 100, so the fixture starts at level 1.
		hime.trainLevels(99);
		double melee = hime.effectiveAttackDamage(AttackType.MELEE);
		double heavy = hime.effectiveAttackDamage(AttackType.HEAVY_SHELL);
		// Melee is already tripled, so heavy shell and melee damage should be equal, giving a
		// ratio of 1.
		helper.assertTrue(Math.abs(heavy / melee - 1.0D) < 0.000001D,
				"Battleship Princess heavy and 300% melee damage differ");
		Cow meleeTarget = EntityType.COW.create(helper.getLevel());
		if (meleeTarget == null) {
			throw new AssertionError("Missing princess melee target");
		}
		// A cow's normal 10 health would clamp the loss; at 1000 the health drop equals the damage
		// dealt.
		meleeTarget.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
		meleeTarget.setHealth(1000.0F);
		helper.assertTrue(hime.doHurtTarget(meleeTarget)
						&& Math.abs((1000.0D - meleeTarget.getHealth()) - melee) < 0.001D,
				"Battleship Princess actual melee hit did not use legacy triple damage");
		meleeTarget.discard();
		// The target cow was spawned above and still sits two blocks away.
		hime.onCombatImpact(AttackType.HEAVY_SHELL, target);
		helper.assertTrue(target.hasEffect(MobEffects.DIG_SLOWDOWN),
				"Level-100 impact did not guarantee Mining Fatigue");
		// Safe to call getEffect twice because the previous assertion throws if the effect is
		// absent. 200 ticks is 10 seconds; amplifier 1 is level II.
		helper.assertTrue(target.getEffect(MobEffects.DIG_SLOWDOWN).getDuration() == 200
						&& target.getEffect(MobEffects.DIG_SLOWDOWN).getAmplifier() == 1,
				"Fatigue duration/amplifier differ from legacy");

		hime.discard();
		target.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "destroyer_hime", skyAccess = true)
	public static void destroyerPrincessAttackAxesAndOwnerAuraWorkInWorld(GameTestHelper helper) {
		DestroyerHimeEntity hime = ModEntities.DESTROYER_HIME.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		if (hime == null) {
			throw new AssertionError("Failed to create Destroyer Princess fixture");
		}
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		hime.setPos(p);
		owner.setPos(p.add(1, 0, 0));
		hime.setNoGravity(true);
		hime.setOwnerUUID(owner.getUUID());
		hime.setMarried(true);
		hime.setGrudge(10);
		// Level 45 per the messages; 44 trained levels on top of level 1.
		hime.trainLevels(44);
		helper.getLevel().addFreshEntity(hime);

		helper.assertTrue(hime.supportsAttack(AttackType.LIGHT_SHELL)
						&& hime.supportsAttack(AttackType.TORPEDO)
						&& hime.supportsAttack(AttackType.ANTI_AIR)
						&& hime.supportsAttack(AttackType.ANTI_SUB),
				"Destroyer Princess lost a destroyer attack axis");
		helper.assertTrue(hime.applyOwnerAura(), "Destroyer Princess rejected owner aura");
		MobEffectInstance speed = owner.getEffect(MobEffects.MOVEMENT_SPEED);
		MobEffectInstance haste = owner.getEffect(MobEffects.DIG_SPEED);
		// 125 ticks is 6.25 seconds; amplifier 2 is Speed III and 1 is Haste II.
		helper.assertTrue(speed != null && speed.getDuration() == 125 && speed.getAmplifier() == 2,
				"Speed aura differs from level-45 legacy values");
		helper.assertTrue(haste != null && haste.getDuration() == 125 && haste.getAmplifier() == 1,
				"Haste aura differs from level-45 legacy values");

		hime.discard();
		owner.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "harbour_hime", skyAccess = true)
	public static void harbourPrincessAviationHeavyFireAndFleetRepairWorkInWorld(GameTestHelper helper) {
		HarbourHimeEntity hime = ModEntities.HARBOUR_HIME.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		if (hime == null || ally == null) {
			throw new AssertionError("Failed to create Harbour Princess fixture");
		}
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		hime.setPos(p);
		owner.setPos(p.add(1, 0, 0));
		ally.setPos(p.add(2, 0, 0));
		hime.setNoGravity(true);
		ally.setNoGravity(true);
		hime.setOwnerUUID(owner.getUUID());
		ally.setOwnerUUID(owner.getUUID());
		hime.setMarried(true);
		// Two heals at 50 each take 101 down to the 1 asserted below.
		hime.setGrudge(101);
		hime.trainLevels(49);
		helper.getLevel().addFreshEntity(hime);
		helper.getLevel().addFreshEntity(ally);

		hime.aiStep();
		// The ship and the owner are the two heal targets, so both drop to 1 health.
		ally.setHealth(1.0F);
		owner.setHealth(1.0F);
		helper.assertTrue(hime.supportsAttack(AttackType.HEAVY_SHELL)
				&& hime.supportsAttack(AttackType.AIRCRAFT), "Harbour Princess lost heavy or aviation attack axis");
		double melee = hime.effectiveAttackDamage(AttackType.MELEE);
		double heavy = hime.effectiveAttackDamage(AttackType.HEAVY_SHELL);
		// Heavy shell damage must be 2.25 times melee damage.
		helper.assertTrue(Math.abs(heavy / melee - 2.25D) < 0.000001D,
				"Harbour Princess heavy damage is not legacy 225%");
		Cow meleeTarget = EntityType.COW.create(helper.getLevel());
		if (meleeTarget == null) {
			throw new AssertionError("Missing harbour melee target");
		}
		meleeTarget.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
		meleeTarget.setHealth(1000.0F);
		helper.assertTrue(hime.doHurtTarget(meleeTarget)
						&& Math.abs((1000.0D - meleeTarget.getHealth()) - melee) < 0.001D,
				"Harbour Princess actual melee hit did not use the light attack axis");
		meleeTarget.discard();
		// 18 aircraft at level 50, against 28 at level 100 in the later tests.
		helper.assertTrue(hime.aircraft().capacity() == 18,
				"Level-50 aircraft capacity differs from legacy");
		helper.assertTrue(hime.healNearbyAllies() == 2 && hime.getGrudge() == 1,
				"Level-50 Harbour Princess did not heal two allies for 50 grudge each");
		hime.discard();
		ally.discard();
		owner.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "isolated_hime", skyAccess = true)
	public static void isolatedPrincessAttackEffectsWorkInWorld(GameTestHelper helper) {
		IsolatedHimeEntity hime = ModEntities.ISOLATED_HIME.get().create(helper.getLevel());
		ServerPlayer target = addFakePlayer(helper);
		if (hime == null) {
			throw new AssertionError("Failed to create Isolated Princess fixture");
		}
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		hime.setPos(p);
		target.setPos(p.add(2, 0, 0));
		hime.setNoGravity(true);
		target.setNoGravity(true);
		hime.trainLevels(99);
		hime.setMarried(true);
		helper.getLevel().addFreshEntity(hime);

		hime.aiStep();
		helper.assertTrue(hime.supportsAttack(AttackType.HEAVY_SHELL)
						&& hime.supportsAttack(AttackType.AIRCRAFT),
				"Isolated Princess lost heavy or aviation attack axis");
		helper.assertTrue(hime.aircraft().capacity() == 28,
				"Level-100 aircraft capacity differs from legacy");
		// The player target is not owned by the princess, so the impact effects apply to it.
		hime.onCombatImpact(AttackType.AIRCRAFT, target);
		MobEffectInstance blindness = target.getEffect(MobEffects.BLINDNESS);
		MobEffectInstance poison = target.getEffect(MobEffects.POISON);
		helper.assertTrue(blindness != null && blindness.getDuration() == 200
						&& blindness.getAmplifier() == 0,
				"Blindness differs from level-100 legacy values");
		helper.assertTrue(poison != null && poison.getDuration() == 180 && poison.getAmplifier() == 1,
				"Married poison differs from level-100 legacy values: level=" + hime.getShipLevel()
						+ ", married=" + hime.isMarried()
						+ ", effect=" + (poison == null ? "none"
						: poison.getDuration() + "/" + poison.getAmplifier()));
		hime.discard();
		target.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "midway_hime", skyAccess = true)
	public static void midwayPrincessRegenerationAndAbsorptionAuraWorkInWorld(GameTestHelper helper) {
		MidwayHimeEntity hime = ModEntities.MIDWAY_HIME.get().create(helper.getLevel());
		InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		if (hime == null || ally == null) {
			throw new AssertionError("Failed to create Midway Princess fixture");
		}
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		hime.setPos(p);
		ally.setPos(p.add(2, 0, 0));
		owner.setPos(p.add(1, 0, 0));
		hime.setNoGravity(true);
		ally.setNoGravity(true);
		hime.setOwnerUUID(owner.getUUID());
		ally.setOwnerUUID(owner.getUUID());
		hime.setMarried(true);
		hime.setGrudge(1);
		hime.trainLevels(99);
		helper.getLevel().addFreshEntity(hime);
		helper.getLevel().addFreshEntity(ally);

		hime.aiStep();
		helper.assertTrue(hime.supportsAttack(AttackType.HEAVY_SHELL)
						&& hime.supportsAttack(AttackType.AIRCRAFT),
				"Midway Princess lost heavy or aviation attack axis");
		helper.assertTrue(hime.aircraft().capacity() == 28,
				"Level-100 aircraft capacity differs from legacy");
		// Dropping to 100 health leaves room for the regeneration gain. For example, a max health
		// of 400 should gain 400 × 0.09 + 1 = 37.
		hime.setHealth(100.0F);
		float before = hime.getHealth();
		helper.assertTrue(hime.applyPassiveRegeneration(), "Midway Princess rejected passive regeneration");
		helper.assertTrue(Math.abs((hime.getHealth() - before)
						- (hime.getMaxHealth() * 0.09F + 1.0F)) < 0.01F,
				"Midway Princess regeneration differs from legacy 9% + 1");
		// Three targets: the princess herself, the owned ship and the owner.
		helper.assertTrue(hime.applyAbsorptionAura() == 3,
				"Midway Princess did not buff self, ally and owner");
		MobEffectInstance allyEffect = ally.getEffect(MobEffects.ABSORPTION);
		MobEffectInstance ownerEffect = owner.getEffect(MobEffects.ABSORPTION);
		// 150 ticks at amplifier 2, which is Absorption III.
		helper.assertTrue(allyEffect != null && allyEffect.getDuration() == 150
						&& allyEffect.getAmplifier() == 2,
				"Ship absorption differs from level-100 legacy values");
		helper.assertTrue(ownerEffect != null && ownerEffect.getDuration() == 150
						&& ownerEffect.getAmplifier() == 2,
				"Owner absorption differs from level-100 legacy values");
		hime.discard();
		ally.discard();
		owner.discard();
		helper.succeed();
	}

	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "northern_hime", skyAccess = true)
	public static void northernPrincessRepairRidingAndFloatingFortWorkInWorld(GameTestHelper helper) {
		NorthernHimeEntity hime = ModEntities.NORTHERN_HIME.get().create(helper.getLevel());
		InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		Cow target = EntityType.COW.create(helper.getLevel());
		Cow splash = EntityType.COW.create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		if (hime == null || ally == null || target == null || splash == null) {
			throw new AssertionError("Failed to create Northern Princess fixture");
		}
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
		hime.setPos(p);
		ally.setPos(p.add(1, 0, 0));
		// The owner is 20 blocks out, 17 from the target, well beyond the 4.5-block splash radius.
		// The ally at +1 is only 2 blocks from the target and lies inside it.
		owner.setPos(p.add(20, 0, 0));
		target.setPos(p.add(3, 0, 0));
		// One block from the target, so the splash damage must reach it.
		splash.setPos(p.add(4, 0, 0));
		hime.setNoGravity(true);
		ally.setNoGravity(true);
		target.setNoGravity(true);
		splash.setNoGravity(true);
		hime.setOwnerUUID(owner.getUUID());
		ally.setOwnerUUID(owner.getUUID());
		hime.setOrderedToWait(false);
		hime.setMarried(true);
		hime.setGrudge(100);
		hime.setAmmo(100);
		hime.setHeavyAmmo(100);
		hime.trainLevels(49);
		helper.getLevel().addFreshEntity(hime);
		helper.getLevel().addFreshEntity(ally);
		helper.getLevel().addFreshEntity(target);
		helper.getLevel().addFreshEntity(splash);

		hime.aiStep();
		helper.assertTrue(hime.supportsAttack(AttackType.HEAVY_SHELL)
				&& hime.supportsAttack(AttackType.AIRCRAFT), "Northern Princess lost heavy or aviation attack axis");
		double melee = hime.effectiveAttackDamage(AttackType.MELEE);
		double heavy = hime.effectiveAttackDamage(AttackType.HEAVY_SHELL);
		helper.assertTrue(Math.abs(heavy / melee - 2.25D) < 0.000001D,
				"Northern Princess heavy damage is not legacy 225%");
		Cow meleeTarget = EntityType.COW.create(helper.getLevel());
		if (meleeTarget == null) {
			throw new AssertionError("Missing northern melee target");
		}
		meleeTarget.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
		meleeTarget.setHealth(1000.0F);
		helper.assertTrue(hime.doHurtTarget(meleeTarget)
						&& Math.abs((1000.0D - meleeTarget.getHealth()) - melee) < 0.001D,
				"Northern Princess actual melee hit did not use the light attack axis");
		meleeTarget.discard();
		equipZeroMissForNearbyTargets(hime);

		ally.setHealth(1.0F);
		int grudgeBefore = hime.getGrudge();
		// This princess repairs for 25 grudge, half the cost of the other healers.
		helper.assertTrue(hime.healNearbyAllies() == 1 && hime.getGrudge() == grudgeBefore - 25,
				"Northern Princess fleet repair did not consume 25 grudge");

		// Starts the ride search from an unmounted state so the mount below is a new one.
		hime.stopRiding();
		helper.assertTrue(hime.beginRideSearch() && hime.isSeekingRide(),
				"Northern Princess did not select ride target");
		// A single AI step should complete the mount onto the owned ship.
		hime.aiStep();
		helper.assertTrue(hime.isPassenger() && hime.getVehicle() == ally,
				"Northern Princess did not mount nearby owned ship");
		// Dismounts again so the fort launch starts from the same unmounted state as the earlier
		// steps.
		hime.stopRiding();

		float targetHealth = target.getHealth();
		float splashHealth = splash.getHealth();
		float allyHealth = ally.getHealth();
		runTrackedAttack(helper, "northern_hime", hime, () -> {
			helper.assertTrue(hime.launchFloatingFort(target),
					"Northern Princess did not launch floating fort");
		});
		List<FloatingFortEntity> forts = helper.getLevel().getEntitiesOfClass(FloatingFortEntity.class,
				hime.getBoundingBox().inflate(8.0D), fort -> fort.getOwner() == hime);
		helper.assertTrue(forts.size() == 1, "Floating fort entity was not spawned");
		// Clears any hurt cooldown from earlier hits so the detonation damage is not ignored.
		target.invulnerableTime = 0;
		splash.invulnerableTime = 0;
		// Centring the blast on the target puts the splash cow 1 block away and the same-owner
		// ally 2 blocks away.
		forts.get(0).setPos(target.position());
		forts.get(0).detonate();
		helper.assertTrue(target.getHealth() < targetHealth && splash.getHealth() < splashHealth,
				"Floating fort did not apply 4.5-block area damage");
		// Exact equality: any damage to the same-owner ally, even a fraction, fails the check.
		helper.assertTrue(ally.getHealth() == allyHealth, "Floating fort damaged a same-owner ally");

		hime.discard();
		ally.discard();
		target.discard();
		splash.discard();
		owner.discard();
		helper.succeed();
	}

}
