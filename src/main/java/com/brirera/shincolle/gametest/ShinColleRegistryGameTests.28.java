package com.brirera.shincolle.gametest;

import com.brirera.shincolle.construction.SmallConstructionRecipes;
import com.brirera.shincolle.entity.AbyssalDestroyerIEntity;
import com.brirera.shincolle.entity.AtagoEntity;
import com.brirera.shincolle.entity.AtagoMobEntity;
import com.brirera.shincolle.entity.BattleshipRuEntity;
import com.brirera.shincolle.entity.BlackHoleEntity;
import com.brirera.shincolle.entity.CAHimeEntity;
import com.brirera.shincolle.entity.CarrierAkagiEntity;
import com.brirera.shincolle.entity.CarrierAkagiMobEntity;
import com.brirera.shincolle.entity.HeavyCruiserNeEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.TakaoEntity;
import com.brirera.shincolle.entity.TakaoMobEntity;
import com.brirera.shincolle.entity.combat.AircraftVariant;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.CombatRates;
import com.brirera.shincolle.entity.projectile.CarrierAircraftEntity;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are not prefixed with this class name, so each test loads the plain "empty"
 * structure from the minecraft namespace.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    /**
     * Each ship has its own batch, and each test must finish within 40 ticks. The ship's state is
     * driven by direct calls rather than by waiting on ticks.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "carrier_akagi", skyAccess = true)
    public static void akagiAirGroupVariantsEffectsAndMobScaleWorkInWorld(GameTestHelper helper) {
        // EntityType.create may return null. The check below turns a null into a clear fixture
        // error instead of a later NullPointerException.
        CarrierAkagiEntity ship = (CarrierAkagiEntity) ((EntityType) ModEntities.CARRIER_AKAGI.get()).create(helper.getLevel());
        CarrierAkagiMobEntity mob = (CarrierAkagiMobEntity) ((EntityType) ModEntities.CARRIER_AKAGI_MOB.get()).create(helper.getLevel());
        AbyssalDestroyerIEntity target = (AbyssalDestroyerIEntity) ((EntityType) ModEntities.ABYSSAL_DESTROYER_I.get()).create(helper.getLevel());
        InazumaEntity ally = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        if (ship == null || mob == null || target == null || ally == null) {
            throw new AssertionError("Failed to create Akagi fixture");
        }

        // Entities spawn three blocks above the centre of the origin block. With gravity off
        // below, they stay at these exact offsets for the distance-based checks.
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
        ship.setPos(p);
        mob.setPos(p.add(0, 0, 2));
        target.setPos(p.add(8, 0, 0));
        ally.setPos(p.add(2, 0, 0));
        owner.setPos(p.add(1, 0, 0));
        ship.setNoGravity(true);
        mob.setNoGravity(true);
        target.setNoGravity(true);
        ally.setNoGravity(true);
        // Only the ship and the ally share the player's UUID. The mob and the target stay unowned,
        // which the aura counts below depend on.
        ship.setOwnerUUID(owner.getUUID());
        ally.setOwnerUUID(owner.getUUID());
        ship.setMarried(true);
        ship.setGrudge(100);
        ship.setAmmo(100);
        ship.setHeavyAmmo(100);
        ship.trainLevels(99);
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(mob);
        helper.getLevel().addFreshEntity(target);
        helper.getLevel().addFreshEntity(ally);
        ship.aiStep();

        helper.assertTrue(ship.aircraft().capacity() == 56,
            "Akagi level-100 air group does not include base, generic and 0.28-per-level growth");
        helper.assertTrue(ship.heavyAircraft().capacity() == 32,
            "Akagi level-100 heavy air group does not include generic and 0.18-per-level growth");
        // A count of 2 is Akagi plus the same-owner ally. The unowned target and mob must not be
        // counted.
        helper.assertTrue(ship.applyJumpAura() == 2,
            "Akagi did not buff all same-owner ships including herself");
        MobEffectInstance jump = ally.getEffect(MobEffects.JUMP);
        helper.assertTrue(jump != null && jump.getDuration() == 150 && jump.getAmplifier() == 1,
            "Akagi level-100 Jump Boost aura differs from legacy");
        // The hostile Akagi has no owner and no marriage, so her aura must reach nobody.
        helper.assertTrue(mob.applyJumpAura() == 0,
            "Hostile Akagi inherited the marriage aura");
        runTrackedAttack(helper, "carrier_akagi", ship, () ->
            helper.assertTrue(ship.launchAircraft(target, false) && ship.launchAircraft(target, true),
                "Akagi failed to launch both light and heavy aircraft"));
        // The owner filter keeps only this ship's planes. The 16-block inflation covers the target
        // placed 8 blocks away.
        List<CarrierAircraftEntity> aircraft = helper.getLevel().getEntitiesOfClass(
            CarrierAircraftEntity.class, ship.getBoundingBox().inflate(16),
            plane -> plane.getOwner() == ship);
        helper.assertTrue(aircraft.stream().anyMatch(plane -> plane.variant() == AircraftVariant.AIRPLANE_ZERO)
            && aircraft.stream().anyMatch(plane -> plane.variant() == AircraftVariant.AIRPLANE_T),
            "Akagi did not use Zero for light and T for heavy aircraft");
        ship.onCombatImpact(AttackType.AIRCRAFT, target);
        MobEffectInstance hunger = target.getEffect(MobEffects.HUNGER);
        helper.assertTrue(hunger != null && hunger.getDuration() == 200 && hunger.getAmplifier() == 0,
            "Akagi level-100 aircraft impact differs from legacy Hunger values");
        // The ship's Hunger is cleared so that the next read shows only the mob's impact, not an
        // effect left over from the ship.
        target.removeEffect(MobEffects.HUNGER);

        // At scale 3 the box should be 0.8 * 3 = 2.4 wide and 2.5 * 3 = 7.5 high. Floats are
        // compared within 0.001.
        mob.setScaleLevel(3);
        helper.assertTrue(mob.scaleLevel() == 3
                && Math.abs(mob.getBbWidth() - 0.8F * 3F) < 0.001F
                && Math.abs(mob.getBbHeight() - 2.5F * 3F) < 0.001F,
            "Hostile Akagi scale level three dimensions differ from legacy");
        mob.onCombatImpact(AttackType.AIRCRAFT, target);
        hunger = target.getEffect(MobEffects.HUNGER);
        helper.assertTrue(hunger != null && hunger.getDuration() == 250 && hunger.getAmplifier() == 1,
            "Hostile Akagi scale-three aircraft impact differs from legacy Hunger values");
        // The scale is reset to 0 between save and load, so reading 3 afterwards proves the value
        // came from the tag.
        var saved = new CompoundTag();
        mob.addAdditionalSaveData(saved);
        mob.setScaleLevel(0);
        mob.readAdditionalSaveData(saved);
        helper.assertTrue(mob.scaleLevel() == 3, "Hostile Akagi scale level was not persisted");

        helper.assertTrue(SmallConstructionRecipes.CARRIER_AKAGI.outputStack()
            .is((Item) ModItems.CARRIER_AKAGI_SPAWN_EGG.get()),
            "Akagi construction does not output its spawn egg");

        // Everything spawned is discarded so no entities remain in the shared level for later
        // tests.
        aircraft.forEach(Entity::discard);
        ship.discard();
        mob.discard();
        target.discard();
        ally.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "ca_hime", skyAccess = true)
    public static void caHimeNightCombatMobilityAndPushWorkInWorld(GameTestHelper helper) {
        CAHimeEntity ship = (CAHimeEntity) ((EntityType) ModEntities.CA_HIME.get()).create(helper.getLevel());
        InazumaEntity target = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        if (ship == null || target == null) {
            throw new AssertionError("Failed to create Heavy Cruiser Princess fixture");
        }
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
        ship.setPos(p);
        target.setPos(p.add(0, 0, 2));
        owner.setPos(p.add(1, 0, 0));
        ship.setNoGravity(true);
        target.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID());
        ship.setMarried(true);
        ship.setGrudge(100);
        ship.trainLevels(99);
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(target);

        // Day time belongs to the whole level, so the old value is kept and written back at the
        // end.
        long oldTime = helper.getLevel().getDayTime();
        // 18000 is midnight. Sky darkness is otherwise refreshed only on a tick, so it is
        // recomputed at once for the night checks.
        helper.getLevel().setDayTime(18000L);
        helper.getLevel().updateSkyBrightness();
        helper.assertTrue(ship.applyNightMobility() == 2,
            "Heavy Cruiser Princess night marriage mobility did not apply");
        MobEffectInstance speed = ship.getEffect(MobEffects.MOVEMENT_SPEED);
        MobEffectInstance jump = ship.getEffect(MobEffects.JUMP);
        helper.assertTrue(speed != null && speed.getDuration() == 150 && speed.getAmplifier() == 2
                && jump != null && jump.getDuration() == 150 && jump.getAmplifier() == 2,
            "Heavy Cruiser Princess level-100 night mobility differs from legacy");
        CombatRates nightRates = ship.combatRates();
        helper.assertTrue(Math.abs(nightRates.critical() - 0.25D) < 1.0E-9D
                && Math.abs(nightRates.doubleHit() - 0.20D) < 1.0E-9D
                && Math.abs(nightRates.tripleHit() - 0.20D) < 1.0E-9D,
            "Heavy Cruiser Princess corrected night CRI/DHIT/THIT bonuses are not each ten percent");
        helper.assertTrue(ship.tryStartPushTarget(target),
            "Heavy Cruiser Princess rejected a valid push target");
        // Yaw 0 faces +Z, where the target sits 2 blocks away. This fixes the push direction
        // before the single step.
        ship.setYRot(0F);
        ship.aiStep();
        // After one step the push must be finished, with the target moving upward at 0.5 or more.
        helper.assertTrue(!ship.isSeekingPushTarget() && target.getDeltaMovement().y >= 0.5D,
            "Heavy Cruiser Princess did not launch the nearby push target upward");
        helper.assertTrue(SmallConstructionRecipes.CA_HIME.outputStack()
            .is((Item) ModItems.CA_HIME_SPAWN_EGG.get()),
            "Heavy Cruiser Princess construction does not output its spawn egg");
        helper.getLevel().setDayTime(oldTime);
        ship.discard();
        target.discard();
        owner.discard();
        helper.succeed();
    }

    // The three ships share the world's time of day, so their ring-switch checks run one after another in one test.
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "ring_time", skyAccess = true)
    public static void ringEffectsOfTimeOfDayNeedOnlyTheSwitchAndScaleWithLevel(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BattleshipRuEntity ru = (BattleshipRuEntity) ((EntityType) ModEntities.BATTLESHIP_RU.get()).create(level);
        HeavyCruiserNeEntity ne = (HeavyCruiserNeEntity) ((EntityType) ModEntities.HEAVY_CRUISER_NE.get()).create(level);
        CAHimeEntity hime = (CAHimeEntity) ((EntityType) ModEntities.CA_HIME.get()).create(level);
        if (ru == null || ne == null || hime == null) {
            throw new AssertionError("Failed to create the ring effect fixtures");
        }
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
        // All three ships share one spot and 139 trained levels. The level-based amplifiers below
        // read getShipLevel() rather than assuming a value.
        for (var ship : new PlayableShipEntity[] {ru, ne, hime}) {
            ship.setPos(p);
            ship.setNoGravity(true);
            ship.trainLevels(139);
            level.addFreshEntity(ship);
        }
        // Any change to the time must be undone before succeed, because other batches run in the
        // same level.
        long oldTime = level.getDayTime();

        // 6000 is noon. The sky darkness is refreshed so the daylight check sees day immediately.
        level.setDayTime(6000L);
        level.updateSkyBrightness();

        // With the switch off, nothing must be returned and no Luck must be applied, even in full
        // daylight.
        ru.setRingEffectEnabled(false);
        helper.assertTrue(ru.applyDaylightLuck() == 0 && !ru.hasEffect(MobEffects.LUCK),
                "Ru got her luck with the ring-effect switch off");
        // Ru is neither owned nor married here, so the switch alone must be enough.
        ru.setRingEffectEnabled(true);
        helper.assertTrue(ru.applyDaylightLuck() == 1,
                "Ru did not get her daytime luck while unmarried");
        MobEffectInstance luck = ru.getEffect(MobEffects.LUCK);
        // Amplifier is level / 140 with integer division, e.g. level 140 gives 1 and level 139
        // gives 0.
        helper.assertTrue(luck != null && luck.getDuration() == 150
                        && luck.getAmplifier() == ru.getShipLevel() / 140,
                "Ru's luck differs from legacy: 150 ticks, level / 140");
        level.setDayTime(18000L);
        level.updateSkyBrightness();
        helper.assertTrue(ru.applyDaylightLuck() == 0,
                "Ru got her daytime luck at night");

        // The sky is still at midnight from the Ru night check, and this Princess is unmarried.
        hime.setRingEffectEnabled(true);
        helper.assertTrue(hime.applyNightMobility() == 2,
                "An unmarried Heavy Cruiser Princess did not get her night mobility");

        ne.setRingEffectEnabled(false);
        // tickCount is pinned to the same value before both steps, so the two runs differ only in
        // the ring switch.
        ne.tickCount = 128;
        ne.aiStep();
        helper.assertTrue(!ne.hasEffect(MobEffects.MOVEMENT_SPEED),
                "Ne got her night speed with the ring-effect switch off");
        ne.setRingEffectEnabled(true);
        ne.tickCount = 128;
        ne.aiStep();
        MobEffectInstance speed = ne.getEffect(MobEffects.MOVEMENT_SPEED);
        MobEffectInstance jump = ne.getEffect(MobEffects.JUMP);
        // At level 140 this would be speed 140 / 70 = 2 and jump 140 / 60 = 2, using integer
        // division.
        helper.assertTrue(speed != null && speed.getAmplifier() == ne.getShipLevel() / 70
                        && jump != null && jump.getAmplifier() == ne.getShipLevel() / 60,
                "Ne's night effects differ from legacy: speed level / 70, jump level / 60");

        level.setDayTime(oldTime);
        ru.discard();
        ne.discard();
        hime.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "atago", skyAccess = true)
    public static void atagoSlowBlackHoleAndMobScaleWorkInWorld(GameTestHelper helper) {
        AtagoEntity ship = (AtagoEntity) ((EntityType) ModEntities.ATAGO.get()).create(helper.getLevel());
        AtagoMobEntity mob = (AtagoMobEntity) ((EntityType) ModEntities.ATAGO_MOB.get()).create(helper.getLevel());
        InazumaEntity target = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        if (ship == null || mob == null || target == null) {
            throw new AssertionError("Failed to create Atago fixture");
        }
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
        ship.setPos(p);
        target.setPos(p.add(2, 0, 0));
        mob.setPos(p.add(5, 0, 0));
        ship.setNoGravity(true);
        target.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID());
        ship.trainLevels(99);
        ship.setMarried(true);
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(target);
        helper.getLevel().addFreshEntity(mob);

        // A heavy-shell impact is enough for the slow. The gravity-well check below expects no
        // field from this call.
        runTrackedAttack(helper, "atago", ship, () -> ship.onCombatImpact(AttackType.HEAVY_SHELL, target));
        MobEffectInstance slow = target.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
        helper.assertTrue(slow != null && slow.getDuration() == 200 && slow.getAmplifier() == 1,
            "Atago level-100 impact slow differs from legacy");
        // A generic impact must not spawn a gravity well; only a missile detonation does.
        List<BlackHoleEntity> fields = helper.getLevel().getEntitiesOfClass(BlackHoleEntity.class,
            target.getBoundingBox().inflate(1), field -> ownsBlackHole(field, ship));
        helper.assertTrue(fields.isEmpty(),
            "An impact callback created a gravity well before a missile detonated");
        mob.setScaleLevel(3);
        // Hostile Atago at scale 3 is 1.7 wide and 7.0 high, within 0.001.
        helper.assertTrue(Math.abs(mob.getBbWidth() - 1.7F) < 0.001F
                && Math.abs(mob.getBbHeight() - 7.0F) < 0.001F,
            "Hostile Atago scale-three dimensions differ from legacy");

        helper.assertTrue(SmallConstructionRecipes.ATAGO.outputStack()
            .is((Item) ModItems.ATAGO_SPAWN_EGG.get()),
            "Atago construction does not output its spawn egg");
        fields.forEach(Entity::discard);
        ship.discard();
        mob.discard();
        target.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "takao", skyAccess = true)
    public static void takaoIdentitySlowBlackHoleAndOwnerExclusionWorkInWorld(GameTestHelper helper) {
        TakaoEntity ship = (TakaoEntity) ((EntityType) ModEntities.TAKAO.get()).create(helper.getLevel());
        TakaoMobEntity mob = (TakaoMobEntity) ((EntityType) ModEntities.TAKAO_MOB.get()).create(helper.getLevel());
        InazumaEntity target = (InazumaEntity) ((EntityType) ModEntities.INAZUMA.get()).create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        if (ship == null || mob == null || target == null) {
            throw new AssertionError("Failed to create Takao fixture");
        }
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 3, 0);
        ship.setPos(p);
        target.setPos(p.add(2, 0, 0));
        mob.setPos(p.add(5, 0, 0));
        ship.setNoGravity(true);
        target.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID());
        ship.trainLevels(99);
        ship.setMarried(true);
        helper.getLevel().addFreshEntity(ship);
        helper.getLevel().addFreshEntity(target);
        helper.getLevel().addFreshEntity(mob);

        runTrackedAttack(helper, "takao", ship, () -> ship.onCombatImpact(AttackType.HEAVY_SHELL, target));
        MobEffectInstance slow = target.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
        List<BlackHoleEntity> takaoHoles = helper.getLevel().getEntitiesOfClass(BlackHoleEntity.class,
            target.getBoundingBox().inflate(1), field -> ownsBlackHole(field, ship));
        helper.assertTrue(ship.definition().legacyClassId() == 59
                && slow != null && slow.getDuration() == 200 && slow.getAmplifier() == 1,
            "Takao identity or level-100 slow differs from legacy");
        helper.assertTrue(takaoHoles.isEmpty(), "Takao created a gravity well without a missile detonation");

        // The owner hits her own ship for 1 damage. The ship must not put Slowness on that player
        // in return.
        ship.hurt(ship.damageSources().playerAttack(owner), 1F);
        helper.assertTrue(!owner.hasEffect(MobEffects.MOVEMENT_SLOWDOWN),
            "Takao slowed her own owner despite legacy host exclusion");
        mob.setScaleLevel(2);
        // At scale 2 the height is 3.5 * 1.5 = 5.25 and the width is 1.3.
        helper.assertTrue(Math.abs(mob.getBbWidth() - 1.3F) < 0.001F
                && Math.abs(mob.getBbHeight() - 3.5F * 1.5F) < 0.001F,
            "Hostile Takao scale-two dimensions differ from legacy");
        helper.assertTrue(SmallConstructionRecipes.TAKAO.outputStack()
            .is((Item) ModItems.TAKAO_SPAWN_EGG.get()),
            "Takao construction does not output its spawn egg");
        takaoHoles.forEach(Entity::discard);
        ship.discard();
        mob.discard();
        target.discard();
        owner.discard();
        helper.succeed();
    }
}
