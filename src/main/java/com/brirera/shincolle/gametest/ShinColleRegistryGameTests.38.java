package com.brirera.shincolle.gametest;

import com.brirera.shincolle.entity.AkatsukiEntity;
import com.brirera.shincolle.entity.CruiserSkillShipEntity;
import com.brirera.shincolle.entity.HibikiEntity;
import com.brirera.shincolle.entity.IkazuchiEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.TatsutaEntity;
import com.brirera.shincolle.entity.TenryuuEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.projectile.TatsutaBeamEntity;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.init.ModEntities;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used as given rather than prefixed with the class name, so "empty" with
 * namespace "minecraft" resolves to the vanilla empty structure.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "sixth_destroyer_combination", skyAccess = true)
    public static void playableSixthDivisionFormsOrderedStackAndBreaksTogether(final GameTestHelper helper) {
        final AkatsukiEntity akatsuki = ModEntities.AKATSUKI.get().create(helper.getLevel());
        final HibikiEntity hibiki = ModEntities.HIBIKI.get().create(helper.getLevel());
        final InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        final IkazuchiEntity ikazuchi = ModEntities.IKAZUCHI.get().create(helper.getLevel());
        if (akatsuki == null || hibiki == null || inazuma == null || ikazuchi == null) {
            throw new AssertionError("Missing Sixth Destroyer Division entities");
        }
        // Ships sit three blocks above the template origin and have gravity turned off below, so
        // they hold their height for the whole test.
        final Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 3.0D, 0.0D);
        final UUID owner = UUID.randomUUID();
        int offset = 0;
        // Each ship is placed one block further along X (offsets 0, 1, 2, 3) and shares one owner
        // UUID.
        for (final PlayableShipEntity ship : List.of(akatsuki, hibiki, inazuma, ikazuchi)) {
            ship.setPos(origin.add(offset++, 0.0D, 0.0D));
            ship.setNoGravity(true);
            ship.setOwnerUUID(owner);
            ship.setGrudge(100);
            helper.getLevel().addFreshEntity(ship);
        }

        // A waiting Hibiki must block the whole stack: combining fails and no rider bit is set.
        hibiki.setOrderedToWait(true);
        helper.assertTrue(!akatsuki.trySixthDivisionCombine()
                && akatsuki.sixthDivisionRiderMask() == 0,
                "Sixth Division stack formed without the required Hibiki base rider");
        hibiki.setOrderedToWait(false);
        // The mask holds one bit per rider (1, 2 and 4), so a full three-rider stack reads 7.
        helper.assertTrue(akatsuki.trySixthDivisionCombine()
                && akatsuki.isFullSixthDivisionCombined()
                && akatsuki.sixthDivisionRiderMask() == 7,
                "Sixth Destroyer Division did not form the legacy 1+2+4 stack");
        // Rotation, body yaw and head yaw are all set to 90, so the rider offsets below come out
        // the same whichever angle positionRider reads.
        akatsuki.setYRot(90.0F);
        akatsuki.yBodyRot = 90.0F;
        akatsuki.setYHeadRot(90.0F);
        akatsuki.positionRider(hibiki);
        akatsuki.positionRider(inazuma);
        akatsuki.positionRider(ikazuchi);
        // Offsets are checked to 0.001: Hibiki at +0.2/+0.23, Inazuma at +0.48/+0.78, Ikazuchi at
        // +0.68/+1.28 in X/Y from Akatsuki.
        helper.assertTrue(Math.abs((hibiki.getX() - akatsuki.getX()) - 0.2D) < 0.001D
                        && Math.abs((hibiki.getY() - akatsuki.getY()) - 0.23D) < 0.001D
                        && Math.abs((inazuma.getX() - akatsuki.getX()) - 0.48D) < 0.001D
                        && Math.abs((inazuma.getY() - akatsuki.getY()) - 0.78D) < 0.001D
                        && Math.abs((ikazuchi.getX() - akatsuki.getX()) - 0.68D) < 0.001D
                        && Math.abs((ikazuchi.getY() - akatsuki.getY()) - 1.28D) < 0.001D,
                "Sixth Division standing seats differ from legacy");

        // Ikazuchi must be repositioned after the expression change. A bored Inazuma drops
        // Ikazuchi's seat by 0.1, from 1.28 to 1.18.
        inazuma.startExpression(ShipExpressionState.BORED);
        akatsuki.positionRider(ikazuchi);
        helper.assertTrue(Math.abs((ikazuchi.getY() - akatsuki.getY()) - 1.18D) < 0.001D,
                "Bored Inazuma did not lower Ikazuchi's legacy combination seat");

        // A tick count of 1 is not a multiple of 64, so this aiStep must not reroll or clear the
        // expression.
        inazuma.tickCount = 1;
        inazuma.aiStep();
        helper.assertTrue(inazuma.expression() == ShipExpressionState.BORED,
                "Bored expression was cleared between legacy 64-tick rolls");
        final CompoundTag expressionState = new CompoundTag();
        inazuma.addAdditionalSaveData(expressionState);
        helper.assertTrue(expressionState.getInt("Expression") == 4,
                "Bored expression was not saved with legacy id 4");

        // Morale is capped at 7650, so a base of 7600 expects 7650, not 7700.
        final int moraleBeforeCombinationEvent = hibiki.getMorale();
        // Tick 32 is the tick on which the combination morale event fires for Akatsuki's stack.
        akatsuki.tickCount = 32;
        akatsuki.aiStep();
        helper.assertTrue(hibiki.getMorale() == Math.min(7650, moraleBeforeCombinationEvent + 100),
                "Sixth Division combination did not grant legacy morale");

        // Crane state 1 must dismount every rider, and going back to 0 must let the stack form
        // again.
        inazuma.setCraneState(1);
        helper.assertTrue(akatsuki.sixthDivisionRiderMask() == 0
                        && akatsuki.getPassengers().isEmpty(),
                "Legacy crane wait state did not separate the Sixth Division stack");
        inazuma.setCraneState(0);
        helper.assertTrue(akatsuki.trySixthDivisionCombine()
                        && akatsuki.isFullSixthDivisionCombined(),
                "Sixth Division could not reform after crane release");

        // The attacking zombie is created but never added to the level. Only its use as the damage
        // source matters.
        helper.assertTrue(inazuma.hurt(inazuma.damageSources().mobAttack(
                                EntityType.ZOMBIE.create(helper.getLevel())), 1.0F),
                "Combined rider rejected damage");
        // Hurting any single rider must break up the whole stack, not just drop that rider.
        helper.assertTrue(akatsuki.sixthDivisionRiderMask() == 0
                        && akatsuki.getPassengers().isEmpty(),
                "Damage to one Sixth Division rider did not separate the whole stack");

        // Fixtures are discarded so they do not linger into other tests of the same batch.
        for (final PlayableShipEntity ship : List.of(akatsuki, hibiki, inazuma, ikazuchi)) {
            ship.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_cruiser_skills", skyAccess = true)
    public static void cruiserSkillsRestoreTargetsWithoutChargingAgain(final GameTestHelper helper) {
        final Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
        if (target == null) {
            throw new AssertionError("Missing skill target");
        }
        target.setPos(helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 4.0D, 0.0D));
        target.setNoAi(true);
        target.setNoGravity(true);
        helper.getLevel().addFreshEntity(target);

        // Both cruiser types run the same checks against one shared, AI-less, floating target.
        for (final EntityType<? extends CruiserSkillShipEntity> type : List.of(
                ModEntities.TENRYUU.get(), ModEntities.TATSUTA.get())) {
            final CruiserSkillShipEntity ship = type.create(helper.getLevel());
            if (ship == null) {
                throw new AssertionError("Missing cruiser");
            }
            ship.setPos(target.position().add(2.0D, 0.0D, 0.0D));
            ship.setNoAi(true);
            // Grudge 16 is checked again after the refused start, so a waiting ship must neither
            // start nor spend grudge.
            ship.setGrudge(16);
            ship.setAmmo(4);
            ship.setHeavyAmmo(4);
            ship.setHeavyAmmo(4);
            ship.setOrderedToWait(true);
            helper.assertTrue(!ship.tryStartLegacySkill(target) && ship.getGrudge() == 16,
                    "Waiting cruiser started or charged a skill");
            ship.setOrderedToWait(false);
            helper.assertTrue(ship.tryStartLegacySkill(target), "Cruiser skill failed to start");

            completeCruiserCharging(ship);
            final float health = target.getHealth();
            // While the skill runs, light, torpedo and melee attacks must all return false.
            // Health, grudge and heavy ammo must stay where charging left them (0).
            helper.assertTrue(!ship.fireLightAttack(target)
                            && !ship.fireSpecialAttack(AttackType.TORPEDO, target)
                            && !ship.doHurtTarget(target)
                            && target.getHealth() == health
                            && ship.getGrudge() == 0
                            && ship.getHeavyAmmo() == 0,
                    "Ordinary attacks bypassed the active skill or consumed resources");

            final CompoundTag saved = new CompoundTag();
            ship.addAdditionalSaveData(saved);
            // A fresh entity reads the save, so the target must be rebound from saved data. Grudge
            // and heavy ammo staying at 0 shows the restore did not charge a second time.
            final CruiserSkillShipEntity restored = type.create(helper.getLevel());
            if (restored == null) {
                throw new AssertionError("Missing restored cruiser");
            }
            // Position is set before reading so the restored ship starts where the original stood.
            restored.setPos(ship.position());
            restored.readAdditionalSaveData(saved);
            restored.aiStep();
            helper.assertTrue(restored.getTarget() == target
                            && restored.skillPhase() != 0
                            && restored.getGrudge() == 0
                            && restored.getHeavyAmmo() == 0,
                    "Skill restoration lost its target or charged resources again");
            // A wait order on a restored skill must end it (phase 0) and still start the cooldown.
            restored.setOrderedToWait(true);
            restored.aiStep();
            helper.assertTrue(restored.skillPhase() == 0
                            && restored.skillCooldown() > 0,
                    "Wait order did not interrupt the restored skill");

            ship.discard();
            restored.discard();
        }
        target.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_cruiser_skills", skyAccess = true)
    public static void tatsutaCollisionHitsPersistAcrossReload(final GameTestHelper helper) {
        final TatsutaEntity ship = ModEntities.TATSUTA.get().create(helper.getLevel());
        final Zombie enemy = EntityType.ZOMBIE.create(helper.getLevel());
        if (ship == null || enemy == null) {
            throw new AssertionError("Missing collision fixtures");
        }
        final Vec3 position = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 4.0D, 0.0D);
        ship.setPos(position);
        enemy.setPos(position.add(1.0D, 0.0D, 0.0D));
        equipZeroMissForNearbyTargets(ship);
        enemy.setNoAi(true);
        // The enemy gets 1000 health so repeated whirlwind hits cannot kill it mid-test.
        enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
        enemy.setHealth(1000.0F);
        helper.getLevel().addFreshEntity(enemy);

        final CompoundTag state = new CompoundTag();
        // The ship's own save is taken and then overwritten, placing it mid-skill (phase 2, tick
        // 23, 3 remaining) against the enemy's UUID without going through the start.
        ship.addAdditionalSaveData(state);
        state.putInt("CruiserSkillPhase", 2);
        state.putInt("CruiserSkillTicks", 23);
        state.putInt("CruiserSkillRemaining", 3);
        state.putUUID("CruiserSkillTarget", enemy.getUUID());
        ship.readAdditionalSaveData(state);

        final float beforeTick = enemy.getHealth();
        // The enemy overlaps the ship one block away and must take damage on this tick even though
        // it falls between pulses.
        ship.aiStep();
        helper.assertTrue(enemy.getHealth() < beforeTick,
                "Whirlwind missed an overlapping enemy between pulses");

        final CompoundTag saved = new CompoundTag();
        ship.addAdditionalSaveData(saved);
        // UUIDs are stored as int arrays, NBT tag type 11. Asking for a different type returns an
        // empty list.
        helper.assertTrue(saved.getList("CruiserSkillHits", 11).size() == 1,
                "Collision hit identity was not saved");

        // The vanilla hurt cooldown is reset so that only the saved hit list can stop a repeat
        // hit.
        enemy.invulnerableTime = 0;
        final float afterTick = enemy.getHealth();
        // The live target is cleared so the reloaded state has to supply it.
        ship.setTarget(null);
        ship.readAdditionalSaveData(saved);
        ship.aiStep();
        helper.assertTrue(enemy.getHealth() == afterTick,
                "Reload repeated a hit within the same pulse");

        // An empty hit list with ticks back at 23 stands for a fresh pulse. The snapshot proves a
        // reload replaces the hit set instead of merging into it.
        saved.put("CruiserSkillHits", new ListTag());
        saved.putInt("CruiserSkillTicks", 23);
        ship.readAdditionalSaveData(saved);
        final CompoundTag clearedSnapshot = new CompoundTag();
        ship.addAdditionalSaveData(clearedSnapshot);
        helper.assertTrue(clearedSnapshot.getList("CruiserSkillHits", 11).isEmpty(),
                "Reload accumulated stale collision hit identities");

        enemy.invulnerableTime = 0;
        // The enemy is put back beside the ship in case earlier hits moved it.
        enemy.setPos(position.add(1.0D, 0.0D, 0.0D));
        ship.aiStep();
        helper.assertTrue(enemy.getHealth() < afterTick,
                "Restored fresh pulse retained an old target exclusion");

        ship.discard();
        enemy.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_cruiser_skills", skyAccess = true)
    public static void tenryuuRestoresDashAndCountsFinalStrike(final GameTestHelper helper) {
        final TenryuuEntity ship = ModEntities.TENRYUU.get().create(helper.getLevel());
        final Zombie enemy = EntityType.ZOMBIE.create(helper.getLevel());
        if (ship == null || enemy == null) {
            throw new AssertionError("Missing dash fixtures");
        }
        final Vec3 position = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 4.0D, 0.0D);
        enemy.setPos(position);
        enemy.setNoAi(true);
        // The enemy is invulnerable so it survives every slash and the dash keeps its target to
        // the end.
        enemy.setInvulnerable(true);
        helper.getLevel().addFreshEntity(enemy);
        ship.setPos(position.add(2.0D, 0.0D, 0.0D));
        ship.setNoAi(true);
        ship.setGrudge(100);
        ship.setAmmo(4);
        ship.setHeavyAmmo(4);
        ship.setHeavyAmmo(4);
        helper.assertTrue(ship.tryStartLegacySkill(enemy), "Dash skill did not start");
        completeCruiserCharging(ship);
        ship.aiStep();
        final Vec3 dashMotion = ship.getDeltaMovement();

        final CompoundTag saved = new CompoundTag();
        ship.addAdditionalSaveData(saved);
        final TenryuuEntity restored = ModEntities.TENRYUU.get().create(helper.getLevel());
        if (restored == null) {
            throw new AssertionError("Missing restored dash fixture");
        }
        restored.setPos(ship.position());
        restored.readAdditionalSaveData(saved);
        // Velocity is zeroed after reading, so the match below can only come from restored skill
        // state. The lengthSqr above 1 check keeps two zero vectors from passing.
        restored.setDeltaMovement(Vec3.ZERO);
        restored.aiStep();
        helper.assertTrue(dashMotion.lengthSqr() > 1.0D
                        && restored.getDeltaMovement().distanceTo(dashMotion) < 0.001D,
                "Mid-dash reload lost the saved movement direction: motion="
                        + dashMotion + " restored=" + restored.getDeltaMovement()
                        + " phase=" + restored.skillPhase()
                        + " range=" + restored.maximumLightAttackRange());

        // Twelve ticks after the restore tick cover two slashes and must leave phase 2 at tick 9.
        for (int tick = 0; tick < 12; ++tick) {
            restored.aiStep();
        }
        helper.assertTrue(restored.skillPhase() == 2
                        && restored.skillTicks() == 9,
                "Level-one skill did not enter its final strike after two slashes");
        // The first tick of the final strike is a preparation delay, so movement must be exactly
        // zero.
        restored.aiStep();
        helper.assertTrue(restored.getDeltaMovement().lengthSqr() == 0.0D,
                "Final strike moved during its preparation delay");
        // Eight more ticks finish the final strike. The skill must then end with a cooldown, which
        // shows the strike counted toward the level-one total.
        for (int tick = 0; tick < 8; ++tick) {
            restored.aiStep();
        }
        helper.assertTrue(restored.skillPhase() == 0
                        && restored.skillCooldown() > 0,
                "Final strike was not included in the level-one attack count");

        ship.discard();
        restored.discard();
        enemy.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "tenryuu_teleport", skyAccess = true)
    public static void tenryuuRejectsBlockedTeleportDestinations(final GameTestHelper helper) {
        // Both calls use the same bounds, so every stone placed below (x and z within ±6, y 4 to
        // 14) falls inside the cleared area.
        clearMovementFixture(helper, -7, 7, -7, 7, 16);
        final TenryuuEntity ship = ModEntities.TENRYUU.get().create(helper.getLevel());
        final Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
        if (ship == null || target == null) {
            throw new AssertionError("Missing teleport fixtures");
        }
        final Vec3 targetPosition = helper.absolutePos(new BlockPos(0, 4, 0)).getCenter();
        target.setPos(targetPosition);
        ship.setPos(targetPosition.add(2.0D, 0.0D, 0.0D));
        // Both teleport modes must find a spot in open space before blocking proves they can fail.
        helper.assertTrue(ship.findSkillTeleportPosition(target, false).isPresent()
                        && ship.findSkillTeleportPosition(target, true).isPresent(),
                "Open space did not permit skill teleportation");

        // A two-high stone layer covers the target's own block and its surroundings, and the
        // column above blocks spots overhead. Both modes must then return empty.
        for (int x = -6; x <= 6; ++x) {
            for (int z = -6; z <= 6; ++z) {
                helper.setBlock(new BlockPos(x, 4, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 5, z), Blocks.STONE);
            }
        }
        for (int y = 6; y <= 14; ++y) {
            helper.setBlock(new BlockPos(0, y, 0), Blocks.STONE);
        }
        helper.assertTrue(ship.findSkillTeleportPosition(target, false).isEmpty()
                        && ship.findSkillTeleportPosition(target, true).isEmpty(),
                "Skill teleportation accepted a solid destination");

        clearMovementFixture(helper, -7, 7, -7, 7, 16);
        ship.discard();
        target.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "tatsuta_charge", skyAccess = true)
    public static void tatsutaChargeKeepsDirectionWhenTargetMoves(final GameTestHelper helper) {
        final TatsutaEntity ship = ModEntities.TATSUTA.get().create(helper.getLevel());
        final Zombie enemy = EntityType.ZOMBIE.create(helper.getLevel());
        if (ship == null || enemy == null) {
            throw new AssertionError("Missing charge fixtures");
        }
        final Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 4.0D, 0.0D);
        ship.setPos(origin);
        ship.setNoAi(true);
        enemy.setPos(origin.add(10.0D, 0.0D, 0.0D));
        enemy.setNoAi(true);
        helper.getLevel().addFreshEntity(enemy);
        ship.setGrudge(100);
        ship.setMorale(6000);
        ship.setAmmo(4);
        ship.setHeavyAmmo(4);
        helper.assertTrue(ship.tryStartLegacySkill(enemy), "Charge failed to start");

        completeCruiserCharging(ship);
        ship.aiStep();
        ship.aiStep();
        ship.aiStep();
        // After charging plus three ticks, motion is 1.4 blocks per tick along +X toward an enemy
        // 10 blocks away.
        final Vec3 firstMotion = ship.getDeltaMovement();
        helper.assertTrue(firstMotion.distanceTo(new Vec3(1.4D, 0.0D, 0.0D)) < 0.001D,
                "Charge did not use distance-scaled legacy speed: movement="
                        + firstMotion + " phase=" + ship.skillPhase()
                        + " range=" + ship.maximumLightAttackRange());

        final CompoundTag saved = new CompoundTag();
        ship.addAdditionalSaveData(saved);
        // The enemy is moved onto the Z axis after saving. A reload that re-aimed at it would bend
        // motion off +X.
        enemy.setPos(origin.add(0.0D, 0.0D, 10.0D));
        ship.setTarget(null);
        ship.readAdditionalSaveData(saved);
        ship.setDeltaMovement(Vec3.ZERO);
        ship.aiStep();
        helper.assertTrue(ship.getDeltaMovement().distanceTo(firstMotion) < 0.001D,
                "Reloaded charge homed toward the moved target");

        ship.discard();
        enemy.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "tatsuta_beam", skyAccess = true)
    public static void tatsutaBeamPiercesMultipleTargetsAndExpires(final GameTestHelper helper) {
        final TatsutaEntity owner = ModEntities.TATSUTA.get().create(helper.getLevel());
        final Zombie first = EntityType.ZOMBIE.create(helper.getLevel());
        final Zombie second = EntityType.ZOMBIE.create(helper.getLevel());
        if (owner == null || first == null || second == null) {
            throw new AssertionError("Missing beam fixtures");
        }
        final Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 4.0D, 0.0D);
        owner.setPos(origin);
        first.setPos(origin.add(3.0D, 0.0D, 0.0D));
        second.setPos(origin.add(6.0D, 0.0D, 0.0D));
        equipZeroMissForNearbyTargets(owner);
        first.setNoAi(true);
        second.setNoAi(true);
        helper.getLevel().addFreshEntity(first);
        helper.getLevel().addFreshEntity(second);

        final TatsutaBeamEntity beam = new TatsutaBeamEntity(helper.getLevel(), owner);
        beam.configure(2.0D, 1.0D, 24.0D);
        beam.setPos(origin);
        // At 3 blocks per tick the beam reaches the first zombie (+3) on tick one and the second
        // (+6) on tick two.
        beam.setDeltaMovement(3.0D, 0.0D, 0.0D);
        // The beam must refuse damage and stay unremoved, unpushable and non-collidable.
        helper.assertTrue(!beam.hurt(helper.getLevel().damageSources().generic(), 100.0F)
                        && !beam.isRemoved()
                        && !beam.isPushable()
                        && !beam.canBeCollidedWith(),
                "Gae Bolg could be damaged, pushed or collided with");
        beam.tick();
        final float firstAfterHit = first.getHealth();
        final DamageSource beamDamage = first.getLastDamageSource();
        // A zombie starts at 20 health, so one hit leaves 18 or 17. The source must carry both the
        // explosion and armor-bypass tags and name the beam as direct cause and Tatsuta as owner.
        helper.assertTrue(beamDamage != null
                        && beamDamage.is(DamageTypeTags.IS_EXPLOSION)
                        && beamDamage.is(DamageTypeTags.BYPASSES_ARMOR)
                        && beamDamage.getDirectEntity() == beam
                        && beamDamage.getEntity() == owner
                        && (firstAfterHit == 18.0F || firstAfterHit == 17.0F),
                "Beam did not retain indirect magic/explosion damage and owner attribution: health="
                        + firstAfterHit
                        + " source=" + (beamDamage == null ? "null" : beamDamage.type().msgId()
                        + " direct=" + beamDamage.getDirectEntity()
                        + " entity=" + beamDamage.getEntity()));

        // The first zombie's hurt cooldown is reset, so only the beam's own hit list can keep it
        // from being hit twice.
        first.invulnerableTime = 0;
        beam.tick();
        helper.assertTrue(firstAfterHit < 20.0F
                        && first.getHealth() == firstAfterHit
                        && second.getHealth() < 20.0F
                        && !beam.isRemoved(),
                "Beam failed to pierce both targets exactly once");

        final CompoundTag saved = new CompoundTag();
        beam.addAdditionalSaveData(saved);
        // Age counts ticks (2 so far), and each pierced target is one int-array UUID.
        helper.assertTrue(saved.getInt("TatsutaBeamAge") == 2
                        && saved.getList("TatsutaBeamHits", 11).size() == 2,
                "Beam age and pierced-target identities were not saved");
        // Eight ticks at 3 blocks per tick put the beam 24 blocks out, still alive. The ninth tick
        // must remove it.
        for (int tick = 0; tick < 6; ++tick) {
            beam.tick();
        }
        helper.assertTrue(!beam.isRemoved()
                        && Math.abs(beam.getX() - origin.x - 24.0D) < 0.001D,
                "Beam speed or eight-tick flight differed from legacy");
        beam.tick();
        helper.assertTrue(beam.isRemoved(), "Beam exceeded its lifetime");

        owner.discard();
        first.discard();
        second.discard();
        helper.succeed();
    }

}
