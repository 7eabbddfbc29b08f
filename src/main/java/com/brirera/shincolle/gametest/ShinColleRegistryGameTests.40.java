package com.brirera.shincolle.gametest;
import com.brirera.shincolle.entity.AkatsukiEntity;
import com.brirera.shincolle.entity.CruiserSkillShipEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.TatsutaMobEntity;
import com.brirera.shincolle.entity.TenryuuMobEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.CombatTarget;
import com.brirera.shincolle.entity.combat.LegacyAttackSpecs;
import com.brirera.shincolle.entity.combat.ShipTargetPolicy;
import com.brirera.shincolle.entity.goal.HostileShipTargetGoal;
import com.brirera.shincolle.entity.goal.LightRangedAttackGoal;
import com.brirera.shincolle.entity.projectile.LightShellEntity;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Template names are used exactly as written here ("empty" in the minecraft namespace), without
 * the class-name prefix.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "hostile_cruiser_cannon",
        skyAccess = true
    )
    public static void hostileCruiserCannonIsImmediateFreeAndUsesLegacyInterval(GameTestHelper helper) {
        Vec3 p = helper.absolutePos(BlockPos.ZERO).getCenter().add(0, 40, 0);
        for (EntityType<?> type : List.of(ModEntities.TENRYUU_MOB.get(), ModEntities.TATSUTA_MOB.get())) {
            for (int scale = 0; scale < 4; scale++) {
                // The ship is never added to the level, so its AI does not tick. Only the target
                // joins the world.
                CruiserSkillShipEntity ship = (CruiserSkillShipEntity) type.create(helper.getLevel());
                Cow target = EntityType.COW.create(helper.getLevel());
                if (ship == null || target == null) throw new AssertionError("Missing hostile cannon fixture");
                ship.setPos(p);
                ship.setNoAi(true);
                ship.tickCount = 1;
                ship.setScaleLevel(scale);
                // Every resource is zero so the test proves the hostile cannon fires with nothing
                // to spend. Lines 81-84 then check that nothing was spent.
                ship.setAmmo(0);
                ship.setHeavyAmmo(0);
                ship.setGrudge(0);
                ship.setMorale(6_000);
                // A high health pool keeps the cow alive through every shot, so damage can be read
                // as 1000 minus its health.
                target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
                target.setHealth(1000);
                target.setPos(p.add(5, 0, 0));
                target.setNoAi(true);
                helper.getLevel().addFreshEntity(target);
                int experience = ship.getShipExperience();
                double damage = ship.effectiveLightAttackDamage();
                // The seed is reset before each shot so the random roll repeats. The check still
                // allows every multiplier in matchesCorrectedLegacyOutcome.
                ship.getRandom().setSeed(0L);
                helper.assertTrue(ship.canFireLightAttack() && ship.fireLightAttack(target),
                    "Hostile cannon did not immediately hit with zero resources");
                helper.assertTrue(matchesCorrectedLegacyOutcome(1000 - target.getHealth(), damage),
                    "Hostile cannon did not immediately hit with zero resources");
                DamageSource source = target.getLastDamageSource();
                helper.assertTrue(source != null
                        && source.is(DamageTypeTags.IS_PROJECTILE)
                        && source.getEntity() == ship
                        && source.getDirectEntity() == ship
                        && ship.getAmmo() == 0
                        && ship.getGrudge() == 0
                        && ship.getMorale() == 6_000
                        && ship.getShipExperience() == experience,
                    "Hostile cannon lost projectile attribution or used playable costs");
                // Expected cooldown is 80 / attack speed, truncated to int, plus 20. Speed 1.0
                // gives 100 ticks, and speed 1.5 gives 53 + 20 = 73.
                helper.assertTrue(ship.lightAttackCooldownTicks() == (int) (80F / (float) ship.legacyAttackSpeed()) + 20
                        && helper.getLevel().getEntitiesOfClass(LightShellEntity.class,
                        ship.getBoundingBox().inflate(32), shell -> shell.getOwner() == ship).isEmpty(),
                    "Hostile cannon used playable interval or spawned a traveling shell");
                target.setInvulnerable(true);
                // Clearing the hurt cooldown lets the next shot reach the invulnerability check
                // instead of being dropped by the previous hit's immunity window.
                target.invulnerableTime = 0;
                ship.getRandom().setSeed(0L);
                float rejectedHealth = target.getHealth();
                int shots = ship.hostileCannonShots();
                // A shot whose damage is rejected must still count as a firing attempt, so the
                // counter rises by one while health stays the same.
                helper.assertTrue(ship.fireLightAttack(target)
                        && target.getHealth() == rejectedHealth
                        && ship.hostileCannonShots() == shots + 1,
                    "Rejected damage should still count an immediate firing attempt");
                target.setInvulnerable(false);
                helper.assertTrue(ship.tryStartLegacySkill(target), "Hostile skill did not charge");
                // The previous shot set a new hurt cooldown, so it is cleared again before the
                // shot made during charging.
                target.invulnerableTime = 0;
                helper.assertTrue(ship.fireLightAttack(target),
                    "Charging phase incorrectly blocked light cannon");
                completeCruiserCharging(ship);
                float before = target.getHealth();
                // Phase -1 is charging, which still allows the cannon. Phase 1 is executing, which
                // must block the cannon and leave health unchanged.
                helper.assertTrue(ship.skillPhase() == 1 && !ship.fireLightAttack(target)
                        && target.getHealth() == before,
                    "Executing skill did not block ordinary cannon");
                // Both fixtures are discarded on every pass so the eight scale and type
                // combinations do not pile up in the level.
                ship.discard();
                target.discard();
            }
        }
        helper.succeed();
    }

    /**
     * Accepts the dealt damage only if it equals the raw damage times 1, 1.5, 2 or 3, within
     * 0.001. For example, raw 4.0 accepts 4, 6, 8 or 12.
     */
    private static boolean matchesCorrectedLegacyOutcome(double actual, double raw) {
        for (double multiplier : new double[]{1D, 1.5D, 2D, 3D}) {
            if (Math.abs(actual - raw * multiplier) < 0.001D) return true;
        }
        return false;
    }

    private static void equipZeroMissForNearbyTargets(PlayableShipEntity ship) {
        LegacySupportEquipment[] definitions = {
            LegacySupportEquipment.ABYSSAL_FCS_CIC,
            LegacySupportEquipment.ABYSSAL_FLYING_FISH_RECON_PLANE,
            LegacySupportEquipment.SEARCHLIGHT
        };
        for (int slot = 0; slot < definitions.length; slot++) {
            ship.equipment().setStackInSlot(slot,
                new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(definitions[slot]).get()));
        }
    }

    private static void equipMissOnlyFixtures(PlayableShipEntity ship) {
        HolderLookup.RegistryLookup<Enchantment> enchantments = ServerLifecycleHooks.getCurrentServer()
            .registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        for (int slot = 1; slot <= 2; slot++) {
            ItemStack stack = new ItemStack(
                ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.SEARCHLIGHT).get());
            stack.enchant(enchantments.getOrThrow(Enchantments.LURE), 3);
            ship.equipment().setStackInSlot(slot, stack);
        }
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        timeoutTicks = 180,
        batch = "hostile_cannon_tick_interval",
        skyAccess = true
    )
    public static void hostileCannonGoalFiresAtItsActualServerTickInterval(GameTestHelper helper) {
        TatsutaMobEntity ship = (TatsutaMobEntity) ModEntities.TATSUTA_MOB.get().create(helper.getLevel());
        Cow target = EntityType.COW.create(helper.getLevel());
        if (ship == null || target == null) throw new AssertionError("Missing tick interval fixture");
        Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        // The fixture is placed 32 blocks below the build limit, in open air with sky access, so
        // line of sight stays clear.
        Vec3 p = new Vec3(origin.x, helper.getLevel().getMaxBuildHeight() - 32, origin.z);
        ship.setScaleLevel(3);
        ship.setPos(p);
        ship.setNoGravity(true);
        ship.setAmmo(0);
        ship.setHeavyAmmo(0);
        ship.setGrudge(0);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        target.setHealth(1000);
        target.setPos(p.add(5, 0, 0));
        target.setNoAi(true);
        target.setNoGravity(true);
        helper.getLevel().addFreshEntity(target);
        helper.getLevel().addFreshEntity(ship);
        ship.setTarget(target);
        MovementFixtureCleanup.trackAttacker(helper.getLevel(), "hostile_cannon_tick_interval", ship);
        MovementFixtureCleanup.track(helper.getLevel(), "hostile_cannon_tick_interval", target);
        // The interval is read once before any ticking, so it assumes the cooldown does not change
        // during the test.
        int interval = ship.lightAttackCooldownTicks();
        // This goal instance is only queried for diagnostics and is never added to the ship's goal
        // selector.
        LightRangedAttackGoal diagnosticGoal = new LightRangedAttackGoal(ship, 1D);
        helper.assertTrue(diagnosticGoal.canUse(), "Cannon goal could not initially acquire the test target");
        helper.assertTrue(ship.getSensing().hasLineOfSight(target), "Cannon fixture initially blocked line of sight");
        // Single-element arrays let the tick lambda update counters that must stay effectively
        // final.
        int[] tick = {0};
        int[] firstShot = {-1};
        int[] lastShots = {ship.hostileCannonShots()};
        // This check runs at tick 170, before the 180-tick timeout. A missing shot then reports
        // these diagnostics instead of a bare timeout.
        helper.runAtTickTime(170L, () -> helper.assertTrue(firstShot[0] >= 0,
            "No cannon fired: canUse=" + diagnosticGoal.canUse()
                + ", sight=" + ship.getSensing().hasLineOfSight(target)
                + ", target=" + (ship.getTarget() == target)
                + ", ship=" + ship.position()
                + ", victim=" + target.position()
                + ", phase=" + ship.skillPhase()
                + ", victimAlive=" + target.isAlive()));
        helper.onEachTick(() -> {
            tick[0]++;
            // Hold the ship in place while its AI keeps running.
            ship.setPos(p);
            ship.setDeltaMovement(Vec3.ZERO);
            if (ship.hostileCannonShots() > lastShots[0]) {
                // If more than one shot fires in the same tick, the per-tick measurement below
                // would be wrong.
                helper.assertTrue(ship.hostileCannonShots() == lastShots[0] + 1,
                    "More than one cannon shot fired in a tick");
                if (firstShot[0] < 0) firstShot[0] = tick[0];
                else {
                    // Only the gap between the first and second observed shots is measured, and
                    // the test succeeds on the second shot.
                    helper.assertTrue(tick[0] - firstShot[0] == interval,
                        "Cannon actual tick interval=" + (tick[0] - firstShot[0])
                            + ", expected=" + interval);
                    ship.discard();
                    target.discard();
                    helper.succeed();
                }
                lastShots[0] = ship.hostileCannonShots();
            }
        });
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        timeoutTicks = 260,
        batch = "special_attack_tick_interval",
        skyAccess = true
    )
    public static void specialAttackGoalFiresAtItsActualServerTickInterval(GameTestHelper helper) {
        AkatsukiEntity ship = (AkatsukiEntity) ModEntities.AKATSUKI.get().create(helper.getLevel());
        Cow target = EntityType.COW.create(helper.getLevel());
        if (ship == null || target == null) throw new AssertionError("Missing special interval fixture");
        Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        Vec3 p = new Vec3(origin.x, helper.getLevel().getMaxBuildHeight() - 32, origin.z);
        ship.setPos(p);
        ship.setNoGravity(true);
        ship.setGrudge(1_000);
        ship.setAmmo(20);
        ship.setHeavyAmmo(20);
        target.setPos(p.add(8, 0, 0));
        target.setNoAi(true);
        target.setNoGravity(true);
        // The invulnerable target survives every torpedo, so shots keep coming until the interval
        // is measured.
        target.setInvulnerable(true);
        helper.getLevel().addFreshEntity(target);
        helper.getLevel().addFreshEntity(ship);
        ship.setTarget(target);
        LegacyAttackSpecs.get(AttackType.TORPEDO);
        MovementFixtureCleanup.trackAttacker(helper.getLevel(), "special_attack_tick_interval", ship);
        MovementFixtureCleanup.track(helper.getLevel(), "special_attack_tick_interval", target);
        int[] tick = {0};
        int[] firstShot = {-1};
        int[] lastAmmo = {ship.getHeavyAmmo()};
        helper.onEachTick(() -> {
            tick[0]++;
            // A shot is detected by a drop in heavy ammo, so each firing must consume heavy ammo
            // for this test to see it.
            if (ship.getHeavyAmmo() < lastAmmo[0]) {
                if (firstShot[0] < 0) firstShot[0] = tick[0];
                else {
                    // The expected cooldown is read again when the second shot lands rather than
                    // captured at the start.
                    helper.assertTrue(tick[0] - firstShot[0] == ship.attackCooldownTicks(AttackType.TORPEDO),
                        "Special actual tick interval=" + (tick[0] - firstShot[0])
                            + ", expected=" + ship.attackCooldownTicks(AttackType.TORPEDO));
                    ship.discard();
                    target.discard();
                    helper.succeed();
                }
                lastAmmo[0] = ship.getHeavyAmmo();
            }
        });
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "hostile_cruiser_targeting",
        skyAccess = true
    )
    public static void hostileCruiserAcquiresPlayableShipsAndNeverUsesOrdinaryMelee(GameTestHelper helper) {
        // The hostile is not added to the level. Only the ally and the playable ship are added, so
        // the goal's search can find them.
        TenryuuMobEntity hostile = (TenryuuMobEntity) ModEntities.TENRYUU_MOB.get().create(helper.getLevel());
        TatsutaMobEntity ally = (TatsutaMobEntity) ModEntities.TATSUTA_MOB.get().create(helper.getLevel());
        InazumaEntity playable = (InazumaEntity) ModEntities.INAZUMA.get().create(helper.getLevel());
        if (hostile == null || ally == null || playable == null)
            throw new AssertionError("Missing targeting fixture");
        Vec3 origin = helper.absolutePos(BlockPos.ZERO).getCenter();
        Vec3 p = new Vec3(origin.x, helper.getLevel().getMaxBuildHeight() - 32, origin.z);
        hostile.setPos(p);
        // The hostile ally stands closer than the playable ship, so line 290 proves the goal skips
        // the nearer friendly hull.
        ally.setPos(p.add(1, 0, 0));
        playable.setPos(p.add(4, 0, 0));
        // The hostile ally is also given owner data, and line 284 must still not treat it as a
        // hostile-ship target.
        ally.setOwnerUUID(UUID.randomUUID());
        playable.setOwnerUUID(UUID.randomUUID());
        ally.setNoAi(true);
        playable.setNoAi(true);
        helper.getLevel().addFreshEntity(ally);
        helper.getLevel().addFreshEntity(playable);
        helper.assertTrue(hostile.isFriendlyTarget(ally) && !hostile.isFriendlyTarget(playable)
                && !ShipTargetPolicy.isHostileShipTarget(ally)
                && ShipTargetPolicy.isAutonomousHostileTarget(playable, hostile),
            "Hostile/playable ship allegiance did not distinguish enemy cruisers");
        HostileShipTargetGoal goal = new HostileShipTargetGoal(hostile);
        helper.assertTrue(goal.canUse(), "Unowned hostile cruiser did not find a playable ship");
        goal.start();
        helper.assertTrue(hostile.getTarget() == playable, "Hostile cruiser acquired its closer hostile ally");
        int experience = hostile.getShipExperience();
        float health = playable.getHealth();
        // An ordinary melee attempt must fail without damage or experience gain. The torpedo
        // channel must also be unsupported and refuse to fire.
        helper.assertTrue(!hostile.doHurtTarget(playable)
                && playable.getHealth() == health
                && hostile.getShipExperience() == experience
                && hostile.minimumLightAttackRange() == 0D
                && !hostile.supportsAttack(AttackType.MELEE)
                && !hostile.supportsAttack(AttackType.TORPEDO)
                && !hostile.fireSpecialAttack(AttackType.TORPEDO, playable),
            "Hostile cruiser used the nonexistent legacy ordinary melee channel");
        hostile.discard();
        ally.discard();
        playable.discard();
        helper.succeed();
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "legacy_hostile_allegiance",
        skyAccess = true
    )
    public static void allLegacyMobShipVariantsExposeHostileAllegiance(GameTestHelper helper) {
        InazumaEntity playable = (InazumaEntity) ModEntities.INAZUMA.get().create(helper.getLevel());
        TatsutaMobEntity hostileAlly = (TatsutaMobEntity) ModEntities.TATSUTA_MOB.get().create(helper.getLevel());
        if (playable == null || hostileAlly == null) throw new AssertionError("Missing allegiance fixture");
        playable.setOwnerUUID(UUID.randomUUID());
        for (EntityType<?> type : List.of(
            ModEntities.INAZUMA_MOB.get(), ModEntities.HIBIKI_MOB.get(), ModEntities.AKATSUKI_MOB.get(),
            ModEntities.IKAZUCHI_MOB.get(), ModEntities.TENRYUU_MOB.get(), ModEntities.TATSUTA_MOB.get(),
            ModEntities.CARRIER_AKAGI_MOB.get(), ModEntities.CARRIER_KAGA_MOB.get(),
            ModEntities.ATAGO_MOB.get(), ModEntities.TAKAO_MOB.get(), ModEntities.KONGOU_MOB.get(),
            ModEntities.HIEI_MOB.get(), ModEntities.HARUNA_MOB.get(), ModEntities.KIRISHIMA_MOB.get(),
            ModEntities.SUBMARINE_U511_MOB.get(), ModEntities.SUBMARINE_RO500_MOB.get(),
            ModEntities.YAMATO_MOB.get(), ModEntities.SHIMAKAZE_MOB.get(), ModEntities.NAGATO_MOB.get()
        )) {
            PlayableShipEntity candidate = (PlayableShipEntity) type.create(helper.getLevel());
            if (candidate == null) throw new AssertionError("Missing hostile variant " + type);
            // Submerged variants must not be acquired until anti-submarine is enabled, so
            // acquisition is sampled before the toggle.
            boolean submerged = candidate instanceof CombatTarget naval
                && naval.combatTargetProfile().submerged();
            boolean acquiredWithoutAntiSub = ShipTargetPolicy.isAutonomousHostileTarget(playable, candidate);
            if (submerged) playable.setAntiSubEnabled(true);
            helper.assertTrue(candidate instanceof Enemy
                    && (!submerged || !acquiredWithoutAntiSub)
                    && ShipTargetPolicy.isAutonomousHostileTarget(playable, candidate)
                    && !candidate.isFriendlyTarget(playable)
                    && candidate.isFriendlyTarget(hostileAlly)
                    && hostileAlly.isFriendlyTarget(candidate),
                "Hostile variant did not expose consistent allegiance: " + type);
            // Anti-submarine is reset so the next variant's "without anti-sub" sample is taken
            // with it off.
            playable.setAntiSubEnabled(false);
            // Owner data is added only after the allegiance checks, so line 350 can show that
            // owner data alone does not make a variant an acquisition enemy.
            candidate.setOwnerUUID(UUID.randomUUID());
            int levelBefore = candidate.getShipLevel();
            int experienceBefore = candidate.getShipExperience();
            float healthBefore = candidate.getHealth();
            // Even the largest int of experience must leave level, experience and health exactly
            // as they were.
            candidate.addShipExperience(Integer.MAX_VALUE);
            helper.assertTrue(candidate.getShipLevel() == levelBefore
                    && candidate.getShipExperience() == experienceBefore
                    && candidate.getHealth() == healthBefore,
                "Hostile hull gained playable progression or healed through experience: " + type);
            helper.assertTrue(!ShipTargetPolicy.isHostileShipTarget(candidate),
                "Hostile variant became an acquisition enemy merely by having owner data: " + type);
            candidate.discard();
        }
        playable.discard();
        hostileAlly.discard();
        helper.succeed();
    }

    private static void completeCruiserCharging(CruiserSkillShipEntity ship) {
        // Step the AI until the skill leaves its charging phase, at most skillTicks() times.
        int ticks = ship.skillTicks();
        // The loop is capped at skillTicks() so a skill that never leaves phase -1 cannot hang the
        // test.
        for (int i = 0; i < ticks && ship.skillPhase() == -1; i++) ship.aiStep();
    }

    private static void discardOwnerMovementFixture(PlayableShipEntity ship, ServerPlayer owner) {
        ship.discard();
        owner.discard();
    }

}
