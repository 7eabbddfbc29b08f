package com.brirera.shincolle.gametest;

import com.brirera.shincolle.entity.CruiserSkillShipEntity;
import com.brirera.shincolle.entity.IkazuchiEntity;
import com.brirera.shincolle.entity.IkazuchiMobEntity;
import com.brirera.shincolle.entity.InazumaMobEntity;
import com.brirera.shincolle.entity.TatsutaEntity;
import com.brirera.shincolle.entity.TatsutaMobEntity;
import com.brirera.shincolle.entity.TenryuuEntity;
import com.brirera.shincolle.entity.TenryuuMobEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.HostileShipStats;
import com.brirera.shincolle.entity.definition.LegacyShipStats;
import com.brirera.shincolle.init.ModEntities;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are not prefixed with the class name, so every test loads the vanilla "empty"
 * structure. Each test has its own batch, so the fixtures of one test never share a run with
 * another.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "cruiser_retarget", skyAccess = true)
    public static void cruiserRetargetsWithoutRestartingSkill(GameTestHelper helper) {
        // Checks that losing the target mid-skill moves the skill to another enemy in the level.
        // It must not restart the charge or pay again.
        TatsutaEntity ship = ModEntities.TATSUTA.get().create(helper.getLevel());
        Zombie oldTarget = EntityType.ZOMBIE.create(helper.getLevel());
        Zombie replacement = EntityType.ZOMBIE.create(helper.getLevel());
        if (ship == null || oldTarget == null || replacement == null) {
            throw new AssertionError("Missing retarget fixtures");
        }
        // All fixtures sit 40 blocks above the template origin, and every offset below is measured
        // from this point.
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 40.0D, 0.0D);
        ship.setPos(p);
        ship.setNoAi(true);
        ship.setGrudge(100);
        ship.setAmmo(4);
        ship.setHeavyAmmo(4);
        // The old target is never added to the level, so only the replacement, 7 blocks out, can
        // be found once the old one is gone.
        oldTarget.setPos(p.add(2.0D, 0.0D, 0.0D));
        replacement.setPos(p.add(7.0D, 0.0D, 0.0D));
        replacement.setNoAi(true);
        helper.getLevel().addFreshEntity(replacement);
        // The skill starts with 4 heavy ammo. Each stage costs 2, so 0 left afterwards means both
        // stages were paid exactly once.
        helper.assertTrue(ship.tryStartLegacySkill(oldTarget), "Retarget skill did not start");
        completeCruiserCharging(ship);
        oldTarget.discard();
        ship.aiStep();
        // A single tick after the loss must land on the replacement in execution phase 1 at 9
        // ticks, with no refund and no extra charge.
        helper.assertTrue(ship.getTarget() == replacement
                        && ship.skillPhase() == 1
                        && ship.skillTicks() == 9
                        && ship.getGrudge() > 0
                        && ship.getHeavyAmmo() == 0,
                "Target loss restarted or interrupted the skill instead of retargeting: phase=" + ship.skillPhase()
                        + " range=" + ship.maximumLightAttackRange() + " target=" + ship.getTarget());
        // With no other enemy left, the skill must end (phase 0) and enter cooldown rather than
        // stall.
        replacement.discard();
        ship.aiStep();
        helper.assertTrue(ship.skillPhase() == 0 && ship.skillCooldown() > 0,
                "Skill did not finish when no replacement remained");
        ship.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ikazuchi_owner_skill", skyAccess = true)
    public static void ikazuchiMarriageStrengthRespectsFuelAndRange(GameTestHelper helper) {
        // Owner Strength is gated on marriage, on fuel (grudge) and on the owner being strictly
        // within 16 blocks.
        IkazuchiEntity ship = ModEntities.IKAZUCHI.get().create(helper.getLevel());
        if (ship == null) {
            throw new AssertionError("Missing Ikazuchi");
        }
        ServerPlayer owner = addFakePlayer(helper);
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 40.0D, 0.0D);
        ship.setPos(p);
        owner.setPos(p.add(1.0D, 0.0D, 0.0D));
        ship.setOwnerUUID(owner.getUUID());
        ship.setGrudge(100);
        // Fuel and range are already satisfied here, so only the missing marriage can refuse the
        // buff.
        helper.assertTrue(!ship.applyOwnerStrength(), "Unmarried ship supplied Strength");
        ship.setMarried(true);
        ship.trainLevels(99);
        helper.assertTrue(ship.applyOwnerStrength(), "Married ship failed to support its owner");
        MobEffectInstance effect = owner.getEffect(MobEffects.DAMAGE_BOOST);
        // Amplifier 2 is Strength III; 180 ticks is 9 seconds.
        helper.assertTrue(effect != null && effect.getAmplifier() == 2 && effect.getDuration() == 180,
                "Strength level or duration differed from legacy");
        // The effect is removed first, so the hasEffect check below shows that no new effect was
        // applied.
        owner.removeEffect(MobEffects.DAMAGE_BOOST);
        ship.setGrudge(0);
        helper.assertTrue(!ship.applyOwnerStrength() && !owner.hasEffect(MobEffects.DAMAGE_BOOST),
                "Fuel-empty ship supplied Strength");
        ship.setGrudge(100);
        // Exactly 16 blocks must fail and 15 must pass, which pins the radius as exclusive.
        owner.setPos(p.add(16.0D, 0.0D, 0.0D));
        helper.assertTrue(!ship.applyOwnerStrength(), "Strength included the exclusive sixteen-block boundary");
        owner.setPos(p.add(15.0D, 0.0D, 0.0D));
        helper.assertTrue(ship.applyOwnerStrength(), "Strength rejected an owner inside its radius");
        owner.removeEffect(MobEffects.DAMAGE_BOOST);
        ship.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_raiden_seat", skyAccess = true)
    public static void hostileRaidenSeatScalesWithMountHeight(GameTestHelper helper) {
        // The rider's height above the mount grows with scale, while x and z stay locked to the
        // mount.
        IkazuchiMobEntity rider = ModEntities.IKAZUCHI_MOB.get().create(helper.getLevel());
        InazumaMobEntity mount = ModEntities.INAZUMA_MOB.get().create(helper.getLevel());
        if (rider == null || mount == null) {
            throw new AssertionError("Missing hostile seat fixtures");
        }
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 40.0D, 0.0D);
        rider.setPos(p);
        mount.setPos(p);
        helper.assertTrue(rider.startRiding(mount, true), "Hostile rider did not mount");
        for (int scale = 0; scale < 4; scale++) {
            rider.setScaleLevel(scale);
            mount.setScaleLevel(scale);
            mount.positionRider(rider);
            // Expected seat heights: scale 0 = 0.705, 1 = 1.41, 2 = 2.115, 3 = 2.82.
            double legacyOffset = (1.5D + scale * 1.5D) * 0.47D;
            helper.assertTrue(Math.abs(rider.getX() - mount.getX()) < 0.001D
                            && Math.abs(rider.getZ() - mount.getZ()) < 0.001D
                            && Math.abs(rider.getY() - mount.getY() - legacyOffset) < 0.001D,
                    "Hostile Raiden seat incorrectly applied generic rider offset at scale " + scale);
        }
        rider.stopRiding();
        rider.discard();
        mount.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "cruiser_charging", skyAccess = true)
    public static void cruiserChargingPersistsAndPaysEachStageOnce(GameTestHelper helper) {
        // The target is added to the level so its UUID can be resolved after the ship is reloaded
        // from NBT.
        Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
        if (target == null) {
            throw new AssertionError("Missing charging target");
        }
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 40.0D, 0.0D);
        target.setPos(p.add(2.0D, 0.0D, 0.0D));
        target.setNoAi(true);
        helper.getLevel().addFreshEntity(target);
        for (EntityType<? extends CruiserSkillShipEntity> type : List.of(
                ModEntities.TENRYUU.get(),
                ModEntities.TATSUTA.get())) {
            CruiserSkillShipEntity ship = type.create(helper.getLevel());
            if (ship == null) {
                throw new AssertionError("Missing charging cruiser");
            }
            ship.setPos(p);
            ship.setNoAi(true);
            ship.tickCount = 1;
            // One heavy attack costs 8 grudge, 2 heavy ammo and 2 morale. Starting at 17/4/6000,
            // start leaves 9/2/5998 and execution leaves 1/0/5996.
            ship.setGrudge(17);
            ship.setAmmo(4);
            ship.setHeavyAmmo(4);
            ship.setMorale(6000);
            // Phase -1 is charging, and the charge length equals the skill cooldown.
            helper.assertTrue(ship.tryStartLegacySkill(target)
                            && ship.skillPhase() == -1
                            && ship.skillTicks() == ship.skillCooldown()
                            && ship.getGrudge() == 9
                            && ship.getHeavyAmmo() == 2
                            && ship.getMorale() == 5998,
                    "Charging did not pay exactly one heavy attack");
            // One tick runs before saving, so the restored copy must continue the countdown from
            // the saved value.
            ship.aiStep();
            CompoundTag saved = new CompoundTag();
            ship.addAdditionalSaveData(saved);
            CruiserSkillShipEntity restored = type.create(helper.getLevel());
            if (restored == null) {
                throw new AssertionError("Missing restored charging cruiser");
            }
            restored.setPos(p);
            restored.readAdditionalSaveData(saved);
            restored.tickCount = 1;
            int remaining = restored.skillTicks();
            restored.aiStep();
            helper.assertTrue(restored.getTarget() == target
                            && restored.skillPhase() == -1
                            && restored.skillTicks() == remaining - 1
                            && restored.getGrudge() == 9
                            && restored.getHeavyAmmo() == 2,
                    "Reload restarted charging or paid again");
            // Waiting cancels the charge to phase 0 before the execution stage is paid, so the
            // resources stay at their post-start values.
            restored.setOrderedToWait(true);
            restored.aiStep();
            helper.assertTrue(restored.skillPhase() == 0
                            && restored.getGrudge() == 9
                            && restored.getHeavyAmmo() == 2
                            && restored.getMorale() == 5998,
                    "Cancelled charging charged the execution stage");
            // The original ship is unaffected by the copy's cancel, and its execution pays the
            // second attack.
            completeCruiserCharging(ship);
            helper.assertTrue(ship.skillPhase() == 1
                            && ship.getGrudge() == 1
                            && ship.getHeavyAmmo() == 0
                            && ship.getMorale() == 5996,
                    "Execution did not pay the second heavy attack");
            // The charging state is reloaded with no ammo. Execution must then fail as a whole:
            // nothing is deducted and phase 1 is not entered.
            restored.setOrderedToWait(false);
            restored.readAdditionalSaveData(saved);
            restored.setAmmo(0);
            restored.setHeavyAmmo(0);
            completeCruiserCharging(restored);
            helper.assertTrue(restored.skillPhase() == 0
                            && restored.getGrudge() == 9
                            && restored.getHeavyAmmo() == 0
                            && restored.getMorale() == 5998,
                    "Insufficient execution ammo partially charged or started the skill");
            ship.discard();
            restored.discard();
        }
        target.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_cruiser_skill", skyAccess = true)
    public static void hostileCruiserSkillsUseScaleAndNoResources(GameTestHelper helper) {
        Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
        if (target == null) {
            throw new AssertionError("Missing hostile skill target");
        }
        // A 1000 HP target survives the attacks, so it stays a valid target throughout.
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
        target.setHealth(1000.0F);
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 40.0D, 0.0D);
        target.setPos(p.add(2.0D, 0.0D, 0.0D));
        target.setNoAi(true);
        helper.getLevel().addFreshEntity(target);
        for (EntityType<? extends CruiserSkillShipEntity> type : List.of(
                ModEntities.TENRYUU_MOB.get(),
                ModEntities.TATSUTA_MOB.get())) {
            for (int scale = 0; scale < 4; scale++) {
                CruiserSkillShipEntity ship = type.create(helper.getLevel());
                if (ship == null) {
                    throw new AssertionError("Missing hostile cruiser");
                }
                ship.setPos(p);
                ship.setNoAi(true);
                ship.tickCount = 1;
                ship.setScaleLevel(scale);
                ship.setGrudge(0);
                ship.setAmmo(0);
                ship.setHeavyAmmo(0);
                ship.setMorale(6000);
                HostileShipStats stats = HostileShipStats.of(ship.definition().legacyClassId(), scale);
                float firepower = stats.attackLight();
                LegacyShipStats legacyMov = ship.definition().legacyStats();
                double movement = ship.definition().movementSpeed() * stats.movement()
                        / (legacyMov.baseMovement() + 0.002D * legacyMov.movementGrowth());
                // Max health is capped at 1024, the vanilla max-health limit. Heavy damage is
                // three times light firepower, and step height is 1 + scale.
                helper.assertTrue(Math.abs(ship.getMaxHealth() - Math.min(1024.0F, stats.health())) < 0.001D
                                && Math.abs(ship.effectiveLightAttackDamage() - firepower) < 0.001D
                                && Math.abs(ship.effectiveAttackDamage(AttackType.HEAVY_SHELL) - firepower * 3.0F) < 0.001D
                                && Math.abs(ship.combatStats().defense() - stats.defense()) < 0.001D
                                && Math.abs(ship.getAttributeValue(Attributes.MOVEMENT_SPEED) - movement) < 0.001D
                                && ship.maxUpStep() == 1.0F + scale,
                        "Hostile cruiser retained playable combat or movement attributes");
                // Half health is set here so the reload check below can tell restored health apart
                // from a reset to max.
                ship.setHealth(ship.getMaxHealth() * 0.5F);
                // Amplifier 6 is level 7, but only five levels count: 5 × 15 = 75 is taken off.
                // Heavy damage loses the same 75 after its ×3, and both are floored at 1.
                ship.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 6));
                helper.assertTrue(Math.abs(ship.effectiveLightAttackDamage() - Math.max(1.0F, firepower - 75.0F)) < 0.001D
                                && Math.abs(ship.effectiveAttackDamage(AttackType.HEAVY_SHELL)
                                - Math.max(1.0F, firepower * 3.0F - 75.0F)) < 0.001D,
                        "Hostile weakness ignored the five-level cap or modified heavy damage before scaling");
                // Equally capped Strength must cancel the Weakness exactly before the floor of 1
                // is applied.
                ship.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 100, 6));
                helper.assertTrue(Math.abs(ship.effectiveLightAttackDamage() - firepower) < 0.001D
                                && Math.abs(ship.effectiveAttackDamage(AttackType.HEAVY_SHELL) - firepower * 3.0F) < 0.001D,
                        "Hostile strength and weakness failed to cancel before the damage floor");
                ship.removeAllEffects();
                double baseDefense = stats.defense();
                // Poison alone must drive defense to exactly 0, never below.
                ship.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 6));
                helper.assertTrue(ship.combatStats().defense() == 0.0F,
                        "Hostile poison did not clamp defense at zero");
                // Absorption alone adds 1.0 (checked below), and together they net -0.25, so
                // capped Poison takes 1.25. The two are summed before the zero clamp.
                ship.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 6));
                helper.assertTrue(Math.abs(ship.combatStats().defense()
                                - Math.max(0.0D, baseDefense - 0.25D)) < 0.001D,
                        "Hostile defense effects ignored the five-level cap or clamped before addition");
                ship.removeEffect(MobEffects.POISON);
                helper.assertTrue(Math.abs(ship.combatStats().defense() - (baseDefense + 1.0D)) < 0.001D,
                        "Hostile absorption failed to add defense independently of absorption hearts");
                ship.removeAllEffects();
                float expectedSpeed = stats.attackSpeed();
                helper.assertTrue(Math.abs(ship.legacyAttackSpeed() - expectedSpeed) < 0.00001D
                                && ship.heavySkillInterval() == (int) (120.0F / expectedSpeed) + 50,
                        "Hostile heavy interval used playable level speed");
                ship.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 100, 6));
                helper.assertTrue(Math.abs(ship.legacyAttackSpeed() - (expectedSpeed + 3.0F)) < 0.00001D,
                        "Hostile haste did not use the legacy five-level cap");
                ship.removeAllEffects();
                // Mining Fatigue V must bottom out at the 0.2 minimum attack speed.
                ship.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 100, 4));
                helper.assertTrue(Math.abs(ship.legacyAttackSpeed() - 0.2F) < 0.00001D,
                        "Hostile fatigue ignored the legacy minimum speed");
                ship.removeAllEffects();
                // Experience is recorded here to show that hostile execution grants none.
                int experience = ship.getShipExperience();
                helper.assertTrue(ship.tryStartLegacySkill(target) && ship.skillPhase() == -1,
                        "Hostile cruiser required playable resources");
                // Hostile Tenryuu attacks 2, 4, 6 or 8 times by scale, and hostile Tatsuta 1 to 4
                // times.
                int expected = ship instanceof TenryuuMobEntity ? 2 + scale * 2 : 1 + scale;
                helper.assertTrue(ship.skillRemaining() == expected,
                        "Hostile attack count did not use scale");
                CompoundTag saved = new CompoundTag();
                ship.addAdditionalSaveData(saved);
                CruiserSkillShipEntity restored = type.create(helper.getLevel());
                if (restored == null) {
                    throw new AssertionError("Missing restored hostile cruiser");
                }
                restored.setPos(p);
                restored.readAdditionalSaveData(saved);
                restored.tickCount = 1;
                helper.assertTrue(restored.scaleLevel() == scale
                                && Math.abs(restored.getHealth() - ship.getHealth()) < 0.001D
                                && Math.abs(restored.getBbHeight()
                                - new float[]{1.65F, 3.2F, 4.8F, 6.4F}[scale]) < 0.001D
                                && Math.abs(restored.getBbWidth()
                                - new float[]{0.75F, 0.9F, 1.3F, 1.7F}[scale]) < 0.001D,
                        "Hostile cruiser scale or dimensions did not survive reload");
                // Even with every resource at 0, the hostile execution starts and keeps its full
                // attack count.
                completeCruiserCharging(restored);
                helper.assertTrue(restored.skillPhase() == 1
                                && restored.skillRemaining() == expected
                                && restored.getAmmo() == 0
                                && restored.getGrudge() == 0
                                && restored.getMorale() == 6000
                                && restored.getShipExperience() == experience,
                        "Hostile execution used playable costs or attack count");
                if (restored instanceof TatsutaMobEntity) {
                    // The current state is saved first, so only phase and ticks are overridden and
                    // the rest is kept.
                    restored.addAdditionalSaveData(saved);
                    saved.putInt("CruiserSkillPhase", 2);
                    saved.putInt("CruiserSkillTicks", 23);
                    restored.readAdditionalSaveData(saved);
                    restored.aiStep();
                    // The whirlwind rise speed is 0.3, 0.4, 0.5 or 0.6 for scales 0–3.
                    helper.assertTrue(Math.abs(restored.getDeltaMovement().y - (0.3D + scale * 0.1D)) < 0.001D,
                            "Hostile whirlwind rise speed did not use scale");
                }
                ship.discard();
                restored.discard();
            }
        }
        target.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "tatsuta_knockback", skyAccess = true)
    public static void tatsutaContactSeparatesPlayableAndHostileKnockback(GameTestHelper helper) {
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 40.0D, 0.0D);
        for (EntityType<? extends TatsutaEntity> type : List.of(
                ModEntities.TATSUTA.get(),
                ModEntities.TATSUTA_MOB.get())) {
            TatsutaEntity ship = type.create(helper.getLevel());
            Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
            if (ship == null || target == null) {
                throw new AssertionError("Missing knockback fixture");
            }
            ship.setPos(p);
            ship.setNoAi(true);
            ship.tickCount = 1;
            // Yaw 0 with the target at +x fixes the geometry. Without gravity, off the ground and
            // at rest, the target's motion afterwards is only the knockback.
            ship.setYRot(0.0F);
            target.setPos(p.add(1.0D, 0.0D, 0.0D));
            target.setNoAi(true);
            target.setNoGravity(true);
            target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
            target.setHealth(1000.0F);
            target.setOnGround(false);
            target.setDeltaMovement(Vec3.ZERO);
            helper.getLevel().addFreshEntity(target);
            CompoundTag state = new CompoundTag();
            ship.addAdditionalSaveData(state);
            state.putInt("CruiserSkillPhase", 2);
            state.putInt("CruiserSkillTicks", 23);
            state.putInt("CruiserSkillRemaining", 3);
            state.putUUID("CruiserSkillTarget", target.getUUID());
            ship.readAdditionalSaveData(state);
            // The ship's random source is seeded, so the contact tick behaves the same on every
            // run.
            ship.getRandom().setSeed(0L);
            ship.aiStep();
            boolean hostile = ship.isHostileCruiser();
            helper.assertTrue(target.getHealth() < target.getMaxHealth()
                            && Math.abs(target.getDeltaMovement().y - (hostile ? 0.4D : 0.5D)) < 0.001D
                            && Math.abs(target.getDeltaMovement().z - (hostile ? 0.05D : 0.0D)) < 0.001D,
                    "Tatsuta contact applied the wrong playable/hostile knockback");
            ship.discard();
            target.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "tenryuu_contact", skyAccess = true)
    public static void tenryuuContactUsesVariantDamageAndRadius(GameTestHelper helper) {
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 40.0D, 0.0D);
        for (EntityType<? extends TenryuuEntity> type : List.of(
                ModEntities.TENRYUU.get(),
                ModEntities.TENRYUU_MOB.get())) {
            for (int phase = 1; phase <= 2; phase++) {
                TenryuuEntity ship = type.create(helper.getLevel());
                Cow near = EntityType.COW.create(helper.getLevel());
                Cow far = EntityType.COW.create(helper.getLevel());
                if (ship == null || near == null || far == null) {
                    throw new AssertionError("Missing slash fixture");
                }
                ship.setPos(p);
                ship.setNoAi(true);
                ship.tickCount = 1;
                near.setPos(p.add(1.0D, 0.0D, 0.0D));
                // The far cow at 2.5 blocks must be hit only by the playable variant, which
                // separates the two contact radii.
                far.setPos(p.add(2.5D, 0.0D, 0.0D));
                near.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
                near.setHealth(1000.0F);
                far.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
                far.setHealth(1000.0F);
                near.setNoAi(true);
                far.setNoAi(true);
                helper.getLevel().addFreshEntity(near);
                helper.getLevel().addFreshEntity(far);
                CompoundTag saved = new CompoundTag();
                ship.addAdditionalSaveData(saved);
                saved.putInt("CruiserSkillPhase", phase);
                saved.putInt("CruiserSkillTicks", 5);
                saved.putInt("CruiserSkillRemaining", 1);
                saved.putUUID("CruiserSkillTarget", near.getUUID());
                ship.readAdditionalSaveData(saved);
                boolean hostile = ship.isHostileCruiser();
                float multiplier = phase == 2 ? hostile ? 1.0F : 1.2F : hostile ? 0.4F : 0.3F;
                float expected = (float) ship.effectiveAttackDamage(AttackType.HEAVY_SHELL) * multiplier;
                // Health is reset just before the tick, so the measured loss comes from this one
                // contact alone.
                near.setHealth(near.getMaxHealth());
                float before = near.getHealth();
                ship.getRandom().setSeed(0L);
                ship.aiStep();
                float actual = before - near.getHealth();
                helper.assertTrue(matchesCorrectedLegacyOutcome(actual, expected)
                                && (hostile ? far.getHealth() == far.getMaxHealth()
                                : far.getHealth() < far.getMaxHealth()),
                        "Tenryuu contact damage or radius did not match its variant");
                ship.discard();
                near.discard();
                far.discard();
            }
        }
        helper.succeed();
    }

}
