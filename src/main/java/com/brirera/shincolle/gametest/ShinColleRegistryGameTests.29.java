package com.brirera.shincolle.gametest;

import com.brirera.shincolle.construction.SmallConstructionRecipes;
import com.brirera.shincolle.entity.AtagoEntity;
import com.brirera.shincolle.entity.AtagoMobEntity;
import com.brirera.shincolle.entity.BlackHoleEntity;
import com.brirera.shincolle.entity.HarunaEntity;
import com.brirera.shincolle.entity.HarunaMobEntity;
import com.brirera.shincolle.entity.HieiEntity;
import com.brirera.shincolle.entity.HieiMobEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.KirishimaEntity;
import com.brirera.shincolle.entity.KirishimaMobEntity;
import com.brirera.shincolle.entity.KongouEntity;
import com.brirera.shincolle.entity.KongouMobEntity;
import com.brirera.shincolle.entity.TakaoEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.projectile.HeavyShellEntity;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used as written, so "empty" resolves to the vanilla empty structure instead
 * of a name prefixed with this class.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

	/**
	 * Verifies Atago/Takao missiles fix their trigger at launch and each create one field.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 60, skyAccess = true, batch = "black_hole_missiles")
	public static void atagoAndTakaoMissilesCreateFieldAtDetonation(GameTestHelper helper) {
		// The entity type's create can return null, so every fixture is checked before use.
		AtagoEntity atago = ModEntities.ATAGO.get().create(helper.getLevel());
		TakaoEntity takao = ModEntities.TAKAO.get().create(helper.getLevel());
		AtagoMobEntity enemy = ModEntities.ATAGO_MOB.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		if (atago == null || takao == null || enemy == null) throw new AssertionError("Missing cruiser fixture");
		Vec3 start = helper.absolutePos(new BlockPos(2, 3, 2)).getCenter();
		atago.setPos(start);
		takao.setPos(start.add(12.0, 0.0, 0.0));
		// With AI and gravity off, the cruisers stay at their spawn points, which keeps the impact
		// points below fixed.
		atago.setNoAi(true); takao.setNoAi(true);
		atago.setNoGravity(true); takao.setNoGravity(true);
		atago.setOwnerUUID(owner.getUUID()); takao.setOwnerUUID(owner.getUUID());
		atago.trainLevels(99); takao.trainLevels(99);
		helper.getLevel().addFreshEntity(atago);
		helper.getLevel().addFreshEntity(takao);
		// Built before marriage, this missile must stay ordinary. It is checked again after
		// marriage to show its type is set when it is built.
		HeavyShellEntity ordinary = new HeavyShellEntity(helper.getLevel(), atago);
		helper.assertTrue(!ordinary.isBlackHoleMissile(), "Unmarried Atago used type 5");
		atago.setMarried(true); takao.setMarried(true);
		atago.setRingEffectEnabled(false);
		// Marriage alone is not enough: with the ring effect off, a new missile is ordinary.
		helper.assertTrue(!new HeavyShellEntity(helper.getLevel(), atago).isBlackHoleMissile(), "Disabled ring effect still used type 5");
		atago.setRingEffectEnabled(true);
		// Hostile Atago at scale level 2 gets type 5 without any owner or marriage, with black
		// hole level 150.
		enemy.setScaleLevel(2);
		helper.assertTrue(new HeavyShellEntity(helper.getLevel(), enemy).isBlackHoleMissile() && enemy.missileBlackHoleLevel() == 150,
			"Large hostile Atago lost her legacy type 5 missile");
		// Each impact point is at eye height, 8 blocks along +Z from its shooter, on the straight
		// +Z path that shoot() below gives the missile.
		Vec3 atagoImpact = new Vec3(atago.getX(), atago.getEyeY(), atago.getZ() + 8.0);
		Vec3 takaoImpact = new Vec3(takao.getX(), takao.getEyeY(), takao.getZ() + 8.0);
		HeavyShellEntity atagoMissile = new HeavyShellEntity(helper.getLevel(), atago);
		HeavyShellEntity takaoMissile = new HeavyShellEntity(helper.getLevel(), takao);
		for (HeavyShellEntity missile : List.of(atagoMissile, takaoMissile)) {
			missile.configure(10.0, 1.0, 16.0);
			missile.setNoGravity(true);
			missile.setPos(missile.getOwner().getX(), missile.getOwner().getEyeY(), missile.getOwner().getZ());
			// The owner is compared by identity to give each missile its own shooter's impact
			// point.
			missile.setImpactPoint(missile.getOwner() == atago ? atagoImpact : takaoImpact);
			missile.shoot(0.0, 0.0, 8.0, 1.5F, 0.0F);
			helper.getLevel().addFreshEntity(missile);
		}
		// Turning the ring effect back on must not change the ordinary missile built earlier.
		helper.assertTrue(atagoMissile.isBlackHoleMissile() && takaoMissile.isBlackHoleMissile() && !ordinary.isBlackHoleMissile(),
			"Missile type was not fixed at launch");
		// Turning the ring off makes a freshly built missile ordinary, so only the saved data can
		// restore type 5 here.
		atago.setRingEffectEnabled(false);
		HeavyShellEntity restored = new HeavyShellEntity(helper.getLevel(), atago);
		restored.readAdditionalSaveData(atagoMissile.saveWithoutId(new CompoundTag()));
		helper.assertTrue(restored.isBlackHoleMissile(), "Reloading an in-flight missile lost its type 5 effect");
		// These checks run every tick until they all pass or the 60-tick timeout ends the test.
		// Cleanup only happens on the passing tick.
		helper.succeedWhen(() -> {
			// An inflation of 24 blocks around Atago also covers Takao's field, which is 12 blocks
			// along X and 8 along Z away.
			List<BlackHoleEntity> fields = helper.getLevel().getEntitiesOfClass(BlackHoleEntity.class, atago.getBoundingBox().inflate(24.0));
			List<BlackHoleEntity> a = fields.stream().filter(field -> ownsBlackHole(field, atago)).toList();
			List<BlackHoleEntity> t = fields.stream().filter(field -> ownsBlackHole(field, takao)).toList();
			// Exactly one field per owner, so a missile that spawns two fields, or none, fails.
			helper.assertTrue(a.size() == 1 && t.size() == 1, "Type 5 missiles did not each create one gravity well");
			// A squared distance under 1.0 means each field lies within one block of its impact
			// point.
			helper.assertTrue(a.get(0).position().distanceToSqr(atagoImpact) < 1.0 && t.get(0).position().distanceToSqr(takaoImpact) < 1.0,
				"Gravity wells did not appear at the missiles' impact points");
			// Lifetime and range are checked on Atago's field and pull force on Takao's. All three
			// expected values are the level-100 ones.
			helper.assertTrue(a.get(0).lifetime() == 32 && Math.abs(a.get(0).range() - 7.5) < 1.0E-6
				&& Math.abs(t.get(0).pullForce() - 0.195) < 1.0E-6, "Type 5 field parameters differ from legacy level 100");
			fields.forEach(Entity::discard); atagoMissile.discard(); takaoMissile.discard();
			atago.discard(); takao.discard(); enemy.discard(); owner.discard(); helper.succeed();
		});
	}

	/**
	 * Kongou is checked in a running world: a Weakness hit, a married Health Boost aura for
	 * same-owner ships, a scale-three hostile variant and the construction output.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, skyAccess = true, batch = "kongou")
	public static void kongouWeaknessHealthAuraAndMobScaleWorkInWorld(GameTestHelper helper) {
		KongouEntity ship = ModEntities.KONGOU.get().create(helper.getLevel());
		KongouMobEntity mob = ModEntities.KONGOU_MOB.get().create(helper.getLevel());
		InazumaEntity target = ModEntities.INAZUMA.get().create(helper.getLevel());
		InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		if (ship == null || mob == null || target == null || ally == null) throw new AssertionError("Failed to create Kongou fixture");
		// Three blocks above the structure origin, with gravity off, the fixtures stay in place
		// for the whole test.
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
		// Target and ally stand 2 and 1 blocks from the ship. Only the ally shares its owner, so
		// the aura count of 2 means the ship and the ally, not the ownerless target.
		ship.setPos(p); target.setPos(p.add(2.0, 0.0, 0.0)); ally.setPos(p.add(1.0, 0.0, 0.0)); mob.setPos(p.add(5.0, 0.0, 0.0));
		ship.setNoGravity(true); target.setNoGravity(true); ally.setNoGravity(true);
		// Grudge, marriage and trained levels together give the level-100 married values the
		// assertions expect.
		ship.setOwnerUUID(owner.getUUID()); ally.setOwnerUUID(owner.getUUID()); ship.trainLevels(99); ship.setMarried(true); ship.setGrudge(100);
		helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(target); helper.getLevel().addFreshEntity(ally); helper.getLevel().addFreshEntity(mob);
		ship.onCombatImpact(AttackType.HEAVY_SHELL, target);
		MobEffectInstance weak = target.getEffect(MobEffects.WEAKNESS);
		helper.assertTrue(weak != null && weak.getDuration() == 200 && weak.getAmplifier() == 1, "Kongou level-100 Weakness differs from legacy");
		helper.assertTrue(ship.applyHealthAura() == 2, "Kongou health aura did not select both same-owner ships");
		MobEffectInstance boost = ally.getEffect(MobEffects.HEALTH_BOOST);
		helper.assertTrue(boost != null && boost.getDuration() == 240 && boost.getAmplifier() == 0, "Kongou level-100 married health aura differs from legacy");
		// The Weakness left by Kongou is removed first, so the duration and amplifier read next
		// come only from the hostile hit.
		mob.setScaleLevel(3); target.removeEffect(MobEffects.WEAKNESS); mob.onCombatImpact(AttackType.LIGHT_SHELL, target);
		weak = target.getEffect(MobEffects.WEAKNESS);
		// At scale level 3 the hostile hit gives 230 ticks at amplifier 2, and the bounding box
		// becomes 2.4 wide by 7.5 tall.
		helper.assertTrue(weak != null && weak.getDuration() == 230 && weak.getAmplifier() == 2
			&& Math.abs(mob.getBbWidth() - 2.4F) < 0.001F && Math.abs(mob.getBbHeight() - 7.5F) < 0.001F, "Hostile Kongou scale-three behavior differs from legacy");
		helper.assertTrue(SmallConstructionRecipes.KONGOU.outputStack().is(ModItems.KONGOU_SPAWN_EGG.get()), "Kongou construction does not output its spawn egg");
		ship.discard(); mob.discard(); target.discard(); ally.discard(); owner.discard(); helper.succeed();
	}

	/**
	 * This follows the Kongou test, with Poison on hit and a Saturation aura.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, skyAccess = true, batch = "hiei")
	public static void hieiPoisonSaturationAuraAndMobScaleWorkInWorld(GameTestHelper helper) {
		HieiEntity ship = ModEntities.HIEI.get().create(helper.getLevel());
		HieiMobEntity mob = ModEntities.HIEI_MOB.get().create(helper.getLevel());
		InazumaEntity target = ModEntities.INAZUMA.get().create(helper.getLevel());
		InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		if (ship == null || mob == null || target == null || ally == null) throw new AssertionError("Failed to create Hiei fixture");
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
		ship.setPos(p); target.setPos(p.add(2.0, 0.0, 0.0)); ally.setPos(p.add(1.0, 0.0, 0.0)); mob.setPos(p.add(5.0, 0.0, 0.0));
		ship.setNoGravity(true); target.setNoGravity(true); ally.setNoGravity(true);
		ship.setOwnerUUID(owner.getUUID()); ally.setOwnerUUID(owner.getUUID()); ship.trainLevels(99); ship.setMarried(true); ship.setGrudge(100);
		helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(target); helper.getLevel().addFreshEntity(ally); helper.getLevel().addFreshEntity(mob);
		ship.onCombatImpact(AttackType.HEAVY_SHELL, target);
		MobEffectInstance poison = target.getEffect(MobEffects.POISON);
		helper.assertTrue(poison != null && poison.getDuration() == 180 && poison.getAmplifier() == 1, "Hiei level-100 Poison differs from legacy");
		// Saturation is read before the aura, so the +1 it should add can be checked exactly.
		int oldFood = ally.foodState().saturation();
		helper.assertTrue(ship.applyHealthAura() == 2 && ally.foodState().saturation() == oldFood + 1, "Hiei married Saturation aura did not feed same-owner ships");
		// The earlier Poison is cleared so that only the hostile hit's effect is measured.
		mob.setScaleLevel(3); target.removeEffect(MobEffects.POISON); mob.onCombatImpact(AttackType.LIGHT_SHELL, target);
		poison = target.getEffect(MobEffects.POISON);
		helper.assertTrue(poison != null && poison.getDuration() == 230 && poison.getAmplifier() == 2
			&& Math.abs(mob.getBbWidth() - 2.4F) < 0.001F && Math.abs(mob.getBbHeight() - 7.5F) < 0.001F, "Hostile Hiei scale-three behavior differs from legacy");
		helper.assertTrue(SmallConstructionRecipes.HIEI.outputStack().is(ModItems.HIEI_SPAWN_EGG.get()), "Hiei construction does not output its spawn egg");
		ship.discard(); mob.discard(); target.discard(); ally.discard(); owner.discard(); helper.succeed();
	}

	/**
	 * This follows the Kongou test, with Unluck on hit and a Luck aura.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, skyAccess = true, batch = "haruna")
	public static void harunaUnluckLuckAuraAndMobScaleWorkInWorld(GameTestHelper helper) {
		HarunaEntity ship = ModEntities.HARUNA.get().create(helper.getLevel());
		HarunaMobEntity mob = ModEntities.HARUNA_MOB.get().create(helper.getLevel());
		InazumaEntity target = ModEntities.INAZUMA.get().create(helper.getLevel());
		InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		if (ship == null || mob == null || target == null || ally == null) throw new AssertionError("Failed to create Haruna fixture");
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
		ship.setPos(p); target.setPos(p.add(2.0, 0.0, 0.0)); ally.setPos(p.add(1.0, 0.0, 0.0)); mob.setPos(p.add(5.0, 0.0, 0.0));
		ship.setNoGravity(true); target.setNoGravity(true); ally.setNoGravity(true);
		ship.setOwnerUUID(owner.getUUID()); ally.setOwnerUUID(owner.getUUID()); ship.trainLevels(99); ship.setMarried(true); ship.setGrudge(100);
		helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(target); helper.getLevel().addFreshEntity(ally); helper.getLevel().addFreshEntity(mob);
		ship.onCombatImpact(AttackType.HEAVY_SHELL, target);
		MobEffectInstance unluck = target.getEffect(MobEffects.UNLUCK);
		helper.assertTrue(unluck != null && unluck.getDuration() == 200 && unluck.getAmplifier() == 1,
			"Haruna level-100 Unluck differs from legacy");
		helper.assertTrue(ship.applyHealthAura() == 2, "Haruna Luck aura did not select both same-owner ships");
		MobEffectInstance luck = ally.getEffect(MobEffects.LUCK);
		helper.assertTrue(luck != null && luck.getDuration() == 200 && luck.getAmplifier() == 0,
			"Haruna level-100 married Luck aura differs from legacy");
		// The earlier Unluck is cleared, so the 250-tick, amplifier-2 reading comes from the
		// hostile hit alone.
		mob.setScaleLevel(3); target.removeEffect(MobEffects.UNLUCK); mob.onCombatImpact(AttackType.LIGHT_SHELL, target);
		unluck = target.getEffect(MobEffects.UNLUCK);
		helper.assertTrue(unluck != null && unluck.getDuration() == 250 && unluck.getAmplifier() == 2
			&& Math.abs(mob.getBbWidth() - 2.4F) < 0.001F && Math.abs(mob.getBbHeight() - 7.5F) < 0.001F,
			"Hostile Haruna scale-three behavior differs from legacy");
		helper.assertTrue(SmallConstructionRecipes.HARUNA.outputStack().is(ModItems.HARUNA_SPAWN_EGG.get()), "Haruna construction does not output its spawn egg");
		ship.discard(); mob.discard(); target.discard(); ally.discard(); owner.discard(); helper.succeed();
	}

	/**
	 * This follows the Kongou test, with Blindness on hit and a Night Vision aura.
	 */
	@GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, skyAccess = true, batch = "kirishima")
	public static void kirishimaBlindnessNightVisionAuraAndMobScaleWorkInWorld(GameTestHelper helper) {
		KirishimaEntity ship = ModEntities.KIRISHIMA.get().create(helper.getLevel());
		KirishimaMobEntity mob = ModEntities.KIRISHIMA_MOB.get().create(helper.getLevel());
		InazumaEntity target = ModEntities.INAZUMA.get().create(helper.getLevel());
		InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
		ServerPlayer owner = addFakePlayer(helper);
		if (ship == null || mob == null || target == null || ally == null) throw new AssertionError("Failed to create Kirishima fixture");
		Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
		ship.setPos(p); target.setPos(p.add(2.0, 0.0, 0.0)); ally.setPos(p.add(1.0, 0.0, 0.0)); mob.setPos(p.add(5.0, 0.0, 0.0));
		ship.setNoGravity(true); target.setNoGravity(true); ally.setNoGravity(true);
		ship.setOwnerUUID(owner.getUUID()); ally.setOwnerUUID(owner.getUUID()); ship.trainLevels(99); ship.setMarried(true); ship.setGrudge(100);
		helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(target); helper.getLevel().addFreshEntity(ally); helper.getLevel().addFreshEntity(mob);
		ship.onCombatImpact(AttackType.HEAVY_SHELL, target);
		MobEffectInstance blindness = target.getEffect(MobEffects.BLINDNESS);
		helper.assertTrue(blindness != null && blindness.getDuration() == 150 && blindness.getAmplifier() == 0,
			"Kirishima level-100 Blindness differs from legacy");
		helper.assertTrue(ship.applyHealthAura() == 2, "Kirishima Night Vision aura did not select both same-owner ships");
		MobEffectInstance vision = ally.getEffect(MobEffects.NIGHT_VISION);
		helper.assertTrue(vision != null && vision.getDuration() == 200 && vision.getAmplifier() == 0,
			"Kirishima level-100 married Night Vision aura differs from legacy");
		// The earlier Blindness is cleared, so the 130-tick, amplifier-2 reading comes from the
		// hostile hit alone.
		mob.setScaleLevel(3); target.removeEffect(MobEffects.BLINDNESS); mob.onCombatImpact(AttackType.LIGHT_SHELL, target);
		blindness = target.getEffect(MobEffects.BLINDNESS);
		helper.assertTrue(blindness != null && blindness.getDuration() == 130 && blindness.getAmplifier() == 2
			&& Math.abs(mob.getBbWidth() - 2.4F) < 0.001F && Math.abs(mob.getBbHeight() - 7.5F) < 0.001F,
			"Hostile Kirishima scale-three behavior differs from legacy");
		helper.assertTrue(SmallConstructionRecipes.KIRISHIMA.outputStack().is(ModItems.KIRISHIMA_SPAWN_EGG.get()),
			"Kirishima construction does not output its spawn egg");
		ship.discard(); mob.discard(); target.discard(); ally.discard(); owner.discard(); helper.succeed();
	}

}
