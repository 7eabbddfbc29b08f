package com.brirera.shincolle.gametest;
import com.brirera.shincolle.entity.AbyssalDestroyerIEntity;
import com.brirera.shincolle.entity.CarrierKagaEntity;
import com.brirera.shincolle.entity.CarrierKagaMobEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.SubmarineHimeEntity;
import com.brirera.shincolle.entity.SubmarineRo500Entity;
import com.brirera.shincolle.entity.SubmarineRo500MobEntity;
import com.brirera.shincolle.entity.SubmarineU511Entity;
import com.brirera.shincolle.entity.SubmarineU511MobEntity;
import com.brirera.shincolle.entity.YamatoEntity;
import com.brirera.shincolle.entity.YamatoMobEntity;
import com.brirera.shincolle.entity.combat.AircraftVariant;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.projectile.CarrierAircraftEntity;
import com.brirera.shincolle.entity.projectile.TorpedoEntity;
import com.brirera.shincolle.entity.projectile.YamatoBeamEntity;
import com.brirera.shincolle.init.ModEntities;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Test names are used as given, so each test loads the vanilla "minecraft:empty" structure rather
 * than one named after this class.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    /**
     * Every check below runs synchronously in this method and ends in helper.succeed(), so the
     * 40-tick timeout only matters if an assertion path stalls.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "submarine_u511", skyAccess = true)
    public static void u511ConcealmentAndFastTorpedoLightAttackWorkInWorld(GameTestHelper helper) {
        SubmarineU511Entity ship = ModEntities.SUBMARINE_U511.get().create(helper.getLevel());
        SubmarineU511MobEntity mob = ModEntities.SUBMARINE_U511_MOB.get().create(helper.getLevel());
        AbyssalDestroyerIEntity target = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        // EntityType.create can return null, so a missing fixture fails here with a clear message
        // rather than as a later NullPointerException.
        if (ship == null || mob == null || target == null) throw new AssertionError("Failed to create U-511 fixture");
        // Fixtures float three blocks above the structure origin with gravity off, so nothing
        // falls or drifts between placement and the checks.
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
        // The owner stands one block from the ship, close enough to count as nearby for
        // concealment; the target sits eight blocks out along x.
        ship.setPos(p); mob.setPos(p.add(0.0, 0.0, 2.0)); target.setPos(p.add(8.0, 0.0, 0.0)); owner.setPos(p.add(1.0, 0.0, 0.0));
        ship.setNoGravity(true); mob.setNoGravity(true); target.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID()); ship.setMarried(true); ship.setGrudge(100); ship.setAmmo(100); ship.setHeavyAmmo(100);
        // trainLevels(34) lifts the ship to level 35, the level that the expected durations below
        // are keyed to.
        ship.trainLevels(34);
        helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(mob); helper.getLevel().addFreshEntity(target);

        helper.assertTrue(ship.combatTargetProfile().submerged(), "U-511 was not exposed to anti-submarine targeting");
        // A count of 2 means the ship and its married owner. The hostile mob two blocks away has
        // no owner and must not be counted.
        helper.assertTrue(ship.applyConcealment() == 2, "U-511 did not conceal self and nearby married owner");
        MobEffectInstance selfEffect = ship.getEffect(MobEffects.INVISIBILITY);
        MobEffectInstance ownerEffect = owner.getEffect(MobEffects.INVISIBILITY);
        helper.assertTrue(selfEffect != null && ownerEffect != null
                && selfEffect.getDuration() == 75 && ownerEffect.getDuration() == 75,
                "U-511 level-35 concealment duration differs from legacy");

        // Ammo and grudge are captured just before firing so the check after it compares exact
        // deltas: one ammo and four grudge per light attack.
        int ammo = ship.getAmmo();
        int grudge = ship.getGrudge();
        runTrackedAttack(helper, "submarine_u511", ship,
                () -> helper.assertTrue(ship.fireLightAttack(target), "U-511 failed to launch its light-attack torpedo"));
        helper.assertTrue(ship.getAmmo() == ammo - 1 && ship.getGrudge() == grudge - 4,
                "U-511 light torpedo consumed the wrong resources");
        helper.assertTrue(ownedProjectiles(helper, ship, TorpedoEntity.class) == 1,
                "U-511 light attack did not use a TorpedoEntity");
        helper.assertTrue(mob.applyConcealment() == 0, "Hostile U-511 inherited marriage concealment");

        ship.discard(); mob.discard(); target.discard(); owner.discard(); helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "submarine_ro500", skyAccess = true)
    public static void ro500ConcealmentAndFastTorpedoLightAttackWorkInWorld(GameTestHelper helper) {
        SubmarineRo500Entity ship = ModEntities.SUBMARINE_RO500.get().create(helper.getLevel());
        SubmarineRo500MobEntity mob = ModEntities.SUBMARINE_RO500_MOB.get().create(helper.getLevel());
        AbyssalDestroyerIEntity target = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        if (ship == null || mob == null || target == null) throw new AssertionError("Failed to create Ro-500 fixture");
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
        ship.setPos(p); mob.setPos(p.add(0.0, 0.0, 2.0)); target.setPos(p.add(8.0, 0.0, 0.0)); owner.setPos(p.add(1.0, 0.0, 0.0));
        ship.setNoGravity(true); mob.setNoGravity(true); target.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID()); ship.setMarried(true); ship.setGrudge(100); ship.setAmmo(100); ship.setHeavyAmmo(100);
        ship.trainLevels(34);
        helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(mob); helper.getLevel().addFreshEntity(target);

        helper.assertTrue(ship.combatTargetProfile().submerged(), "Ro-500 was not exposed to anti-submarine targeting");
        helper.assertTrue(ship.applyConcealment() == 2, "Ro-500 did not conceal self and nearby married owner");
        MobEffectInstance selfEffect = ship.getEffect(MobEffects.INVISIBILITY);
        MobEffectInstance ownerEffect = owner.getEffect(MobEffects.INVISIBILITY);
        helper.assertTrue(selfEffect != null && ownerEffect != null
                && selfEffect.getDuration() == 75 && ownerEffect.getDuration() == 75,
                "Ro-500 level-35 concealment duration differs from legacy");

        int ammo = ship.getAmmo();
        int grudge = ship.getGrudge();
        runTrackedAttack(helper, "submarine_ro500", ship,
                () -> helper.assertTrue(ship.fireLightAttack(target), "Ro-500 failed to launch its light-attack torpedo"));
        helper.assertTrue(ship.getAmmo() == ammo - 1 && ship.getGrudge() == grudge - 4,
                "Ro-500 light torpedo consumed the wrong resources");
        helper.assertTrue(ownedProjectiles(helper, ship, TorpedoEntity.class) == 1,
                "Ro-500 light attack did not use a TorpedoEntity");
        helper.assertTrue(mob.applyConcealment() == 0, "Hostile Ro-500 inherited marriage concealment");

        // At scale level three the hostile Ro-500 box is 1.5 wide and 5.6 tall; floats are
        // compared with a 0.001 tolerance.
        mob.setScaleLevel(3);
        helper.assertTrue(mob.scaleLevel() == 3
                        && Math.abs(mob.getBbWidth() - 1.5F) < 0.001F
                        && Math.abs(mob.getBbHeight() - 5.6F) < 0.001F,
                "Hostile Ro-500 scale level three dimensions differ from legacy");
        CompoundTag saved = new CompoundTag();
        mob.addAdditionalSaveData(saved);
        // Resetting to 0 between save and load proves the restored 3 came from the tag and not
        // from leftover state.
        mob.setScaleLevel(0);
        mob.readAdditionalSaveData(saved);
        helper.assertTrue(mob.scaleLevel() == 3, "Hostile Ro-500 scale level was not persisted");

        ship.discard(); mob.discard(); target.discard(); owner.discard(); helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40,
            batch = "submarine_hime", skyAccess = true)
    public static void submarineHimeDoubleTorpedoConcealmentAndMountWorkInWorld(
            GameTestHelper helper) {
        SubmarineHimeEntity ship = ModEntities.SUBMARINE_HIME.get().create(helper.getLevel());
        AbyssalDestroyerIEntity target = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        if (ship == null || target == null) throw new AssertionError("Failed to create Submarine Princess fixture");
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
        ship.setPos(p); target.setPos(p.add(8.0, 0.0, 0.0)); owner.setPos(p.add(1.0, 0.0, 0.0));
        ship.setNoGravity(true); target.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID()); ship.setMarried(true); ship.setGrudge(100);
        ship.setAmmo(100); ship.setHeavyAmmo(100); ship.trainLevels(34);
        helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(target);

        helper.assertTrue(ship.applyConcealment() == 2, "Submarine Princess did not conceal self and married owner");
        // At level 35 the duration is 115 ticks, which is the 80-tick base plus 35.
        helper.assertTrue(ship.getEffect(MobEffects.INVISIBILITY).getDuration() == 115
                        && owner.getEffect(MobEffects.INVISIBILITY).getDuration() == 115,
                "Submarine Princess level-35 concealment does not use the legacy 80-tick base");

        int ammo = ship.getAmmo();
        int grudge = ship.getGrudge();
        runTrackedAttack(helper, "submarine_hime", ship,
                () -> helper.assertTrue(ship.fireLightAttack(target),
                        "Submarine Princess failed to fire its paired torpedoes"));
        helper.assertTrue(ship.getAmmo() == ammo - 1 && ship.getGrudge() == grudge - 4,
                "Submarine Princess paired torpedoes did not consume one light-attack cost");
        // The paired shot spawns two torpedoes but, as checked above, charges only one
        // light-attack cost.
        helper.assertTrue(ownedProjectiles(helper, ship, TorpedoEntity.class) == 2,
                "Submarine Princess light attack did not create two owned torpedoes");

        // Grudge is kept at least 1 before the rigging is summoned, so this step does not depend
        // on how much the torpedo shot consumed.
        ship.setGrudge(Math.max(1, ship.getGrudge()));
        ship.summonRigging();
        helper.assertTrue(ship.seatedOnHimeMount()
                        && ship.riggingHealth() == ship.riggingMaxHealth(),
                "Submarine Princess did not take her SuH rigging");
        CompoundTag saved = new CompoundTag();
        ship.addAdditionalSaveData(saved);
        // The rigging durability must round-trip under the "HimeRiggingHealth" key with the same
        // value it had at summon time, which was full health.
        helper.assertTrue(saved.getFloat("HimeRiggingHealth") == ship.riggingHealth(),
                "Submarine Princess rigging durability was not persisted");

        ship.discard(); target.discard(); owner.discard(); helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40,
            batch = "yamato", skyAccess = true)
    public static void yamatoChargedBeamAuraAndMobScaleWorkInWorld(
            GameTestHelper helper) {
        YamatoEntity ship = ModEntities.YAMATO.get().create(helper.getLevel());
        YamatoMobEntity mob = ModEntities.YAMATO_MOB.get().create(helper.getLevel());
        AbyssalDestroyerIEntity target = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
        InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        if (ship == null || mob == null || target == null || ally == null) {
            throw new AssertionError("Failed to create Yamato fixture");
        }
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
        ship.setPos(p); mob.setPos(p.add(0.0, 0.0, 2.0));
        target.setPos(p.add(8.0, 0.0, 0.0)); ally.setPos(p.add(2.0, 0.0, 0.0));
        owner.setPos(p.add(1.0, 0.0, 0.0));
        ship.setNoGravity(true); mob.setNoGravity(true); target.setNoGravity(true); ally.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID()); ally.setOwnerUUID(owner.getUUID());
        // trainLevels(69) puts Yamato at level 70, the level the aura durations and amplifiers
        // below are checked against.
        ship.setMarried(true); ship.trainLevels(69); ship.setGrudge(100); ship.setAmmo(100); ship.setHeavyAmmo(100);
        helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(mob);
        helper.getLevel().addFreshEntity(target); helper.getLevel().addFreshEntity(ally);

        // The count is Yamato plus the Inazuma ally that shares her owner. The player owner and
        // the hostile mob are not counted.
        helper.assertTrue(ship.applyDefensiveAura() == 2,
                "Yamato did not buff all same-owner ships including herself");
        MobEffectInstance resistance = ally.getEffect(MobEffects.DAMAGE_RESISTANCE);
        MobEffectInstance fireResistance = ally.getEffect(MobEffects.FIRE_RESISTANCE);
        helper.assertTrue(resistance != null && fireResistance != null
                        && resistance.getDuration() == 120 && resistance.getAmplifier() == 1
                        && fireResistance.getDuration() == 120 && fireResistance.getAmplifier() == 1,
                "Yamato level-70 defensive aura differs from legacy");
        helper.assertTrue(mob.applyDefensiveAura() == 0,
                "Hostile Yamato inherited the marriage defensive aura");

        int ammo = ship.getAmmo();
        int heavyAmmo = ship.getHeavyAmmo();
        int grudge = ship.getGrudge();
        // The heavy cannon is two-step. The first input only charges (returns false, phase 1), and
        // the second fires the beam and returns to phase 0.
        helper.assertTrue(!ship.fireSpecialAttack(AttackType.HEAVY_SHELL, target) && ship.cannonPhase() == 1,
                "Yamato cannon did not enter its charge phase");
        helper.assertTrue(ship.fireSpecialAttack(AttackType.HEAVY_SHELL, target) && ship.cannonPhase() == 0,
                "Yamato cannon did not fire and reset on its second input");
        // Each of the two inputs pays one heavy cost of 4 heavy ammo and 8 grudge, giving 8 and 16
        // in total. Light ammo is untouched.
        helper.assertTrue(ship.getHeavyAmmo() == heavyAmmo - 8 && ship.getAmmo() == ammo
                        && ship.getGrudge() == grudge - 16,
                "Yamato cannon did not consume one heavy-attack cost per input");
        helper.assertTrue(ownedProjectiles(helper, ship, YamatoBeamEntity.class) == 1,
                "Yamato cannon did not create one owned beam projectile");

        // At scale level three the hostile Yamato box is 2.3 wide and 8.4 tall.
        mob.setScaleLevel(3);
        helper.assertTrue(mob.scaleLevel() == 3
                        && Math.abs(mob.getBbWidth() - 2.3F) < 0.001F
                        && Math.abs(mob.getBbHeight() - 8.4F) < 0.001F,
                "Hostile Yamato scale level three dimensions differ from legacy");
        CompoundTag saved = new CompoundTag();
        mob.addAdditionalSaveData(saved);
        mob.setScaleLevel(0);
        mob.readAdditionalSaveData(saved);
        helper.assertTrue(mob.scaleLevel() == 3, "Hostile Yamato scale level was not persisted");

        ship.discard(); mob.discard(); target.discard(); ally.discard(); owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40,
            batch = "carrier_kaga", skyAccess = true)
    public static void kagaAirGroupVariantsJumpAuraAndMobScaleWorkInWorld(
            GameTestHelper helper) {
        CarrierKagaEntity ship = ModEntities.CARRIER_KAGA.get().create(helper.getLevel());
        CarrierKagaMobEntity mob = ModEntities.CARRIER_KAGA_MOB.get().create(helper.getLevel());
        AbyssalDestroyerIEntity target = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
        InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
        ServerPlayer owner = addFakePlayer(helper);
        if (ship == null || mob == null || target == null || ally == null) {
            throw new AssertionError("Failed to create Kaga fixture");
        }
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0);
        ship.setPos(p); mob.setPos(p.add(0.0, 0.0, 2.0));
        target.setPos(p.add(8.0, 0.0, 0.0)); ally.setPos(p.add(2.0, 0.0, 0.0));
        owner.setPos(p.add(1.0, 0.0, 0.0));
        ship.setNoGravity(true); mob.setNoGravity(true); target.setNoGravity(true); ally.setNoGravity(true);
        ship.setOwnerUUID(owner.getUUID()); ally.setOwnerUUID(owner.getUUID());
        // trainLevels(84) puts Kaga at level 85, the level both air-group capacities are checked
        // at.
        ship.setMarried(true); ship.trainLevels(84); ship.setGrudge(100); ship.setAmmo(100); ship.setHeavyAmmo(100);
        helper.getLevel().addFreshEntity(ship); helper.getLevel().addFreshEntity(mob);
        helper.getLevel().addFreshEntity(target); helper.getLevel().addFreshEntity(ally);
        // One aiStep runs before the capacities are read; the expected values of 59 and 29 assume
        // it has run.
        ship.aiStep();
        // The light group grows at 0.4 per level and the heavy group at 0.2 per level, so the
        // light capacity climbs twice as fast.
        helper.assertTrue(ship.aircraft().capacity() == 59,
                "Kaga level-85 air group does not include base, generic and 0.4-per-level growth");
        helper.assertTrue(ship.heavyAircraft().capacity() == 29,
                "Kaga level-85 heavy air group does not include generic and 0.2-per-level growth");
        helper.assertTrue(ship.applyJumpAura() == 2,
                "Kaga did not buff all same-owner ships including herself");
        MobEffectInstance jump = ally.getEffect(MobEffects.JUMP);
        helper.assertTrue(jump != null && jump.getDuration() == 135 && jump.getAmplifier() == 1,
                "Kaga level-85 Jump Boost aura differs from legacy");
        helper.assertTrue(mob.applyJumpAura() == 0, "Hostile Kaga inherited the marriage aura");

        runTrackedAttack(helper, "carrier_kaga", ship,
                () -> helper.assertTrue(ship.launchAircraft(target, false) && ship.launchAircraft(target, true),
                "Kaga failed to launch both light and heavy aircraft"));
        // Planes are collected within 16 blocks and matched by identity on their owner, so only
        // this ship's aircraft count. They are kept for removal at the end.
        List<CarrierAircraftEntity> aircraft = helper.getLevel().getEntitiesOfClass(
                CarrierAircraftEntity.class, ship.getBoundingBox().inflate(16.0), plane -> plane.getOwner() == ship);
        helper.assertTrue(aircraft.stream().anyMatch(plane -> plane.variant() == AircraftVariant.AIRPLANE_ZERO)
                        && aircraft.stream().anyMatch(plane -> plane.variant() == AircraftVariant.AIRPLANE_T),
                "Kaga did not use Zero for light and T for heavy aircraft");

        // Another 15 levels takes Kaga from 85 to 100, where an aircraft impact starts applying
        // Hunger: 200 ticks at amplifier 0.
        ship.trainLevels(15);
        ship.onCombatImpact(AttackType.AIRCRAFT, target);
        MobEffectInstance hunger = target.getEffect(MobEffects.HUNGER);
        helper.assertTrue(hunger != null && hunger.getDuration() == 200 && hunger.getAmplifier() == 0,
                "Kaga level-100 aircraft impact did not apply the legacy Hunger effect");
        // The ship's Hunger is cleared first so the next check reads only the effect applied by
        // the hostile mob.
        target.removeEffect(MobEffects.HUNGER);

        mob.setScaleLevel(3);
        helper.assertTrue(mob.scaleLevel() == 3
                        && Math.abs(mob.getBbWidth() - 2.4F) < 0.001F
                        && Math.abs(mob.getBbHeight() - 7.5F) < 0.001F,
                "Hostile Kaga scale level three dimensions differ from legacy");
        // The scale-three mob applies stronger Hunger than the level-100 ship: 250 ticks at
        // amplifier 1.
        mob.onCombatImpact(AttackType.AIRCRAFT, target);
        hunger = target.getEffect(MobEffects.HUNGER);
        helper.assertTrue(hunger != null && hunger.getDuration() == 250
                        && hunger.getAmplifier() == 1,
                "Hostile Kaga scale-three aircraft impact differs from legacy Hunger values");
        CompoundTag saved = new CompoundTag();
        mob.addAdditionalSaveData(saved);
        mob.setScaleLevel(0);
        mob.readAdditionalSaveData(saved);
        helper.assertTrue(mob.scaleLevel() == 3, "Hostile Kaga scale level was not persisted");

        // The launched aircraft are separate entities, so they are discarded along with the
        // fixtures.
        aircraft.forEach(Entity::discard); ship.discard(); mob.discard(); target.discard(); ally.discard(); owner.discard();
        helper.succeed();
    }

}
