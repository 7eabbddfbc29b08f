package com.brirera.shincolle.gametest;

import com.brirera.shincolle.entity.BattleshipHimeEntity;
import com.brirera.shincolle.entity.CarrierShipEntity;
import com.brirera.shincolle.entity.IkazuchiEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.combat.RidingAim;
import com.brirera.shincolle.entity.combat.RidingSkills;
import com.brirera.shincolle.entity.projectile.CarrierAircraftEntity;
import com.brirera.shincolle.entity.projectile.HeavyShellEntity;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.network.RidingSkillMessage;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralData;
import com.brirera.shincolle.player.MarriageRingEvents;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used without a class-name prefix, so "empty" resolves to minecraft:empty.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {
    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 60,
            batch = "ring_riding_skills", skyAccess = true)
    public static void marriageRingAbilitiesFollowActivationAndPossession(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "RingAbilityQA"));
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(helper.absoluteVec(new Vec3(2.5D, 2.0D, 2.5D)));
        for (int y = 1; y <= 4; ++y) {
            helper.setBlock(new BlockPos(2, y, 2), Blocks.WATER);
        }
        // A base tick refreshes the water state after the column is placed, so isInWater reflects
        // the new blocks.
        player.baseTick();
        helper.assertTrue(player.isInWater(), "Ring fixture did not enter water");

        AdmiralData data = AdmiralCapabilities.get(player).orElseThrow();
        // Twelve marriages are both the fire-immunity threshold asserted below and the marriage
        // count in the mining multiplier.
        for (int i = 0; i < 12; ++i) {
            data.registerMarriage();
        }
        ItemStack ring = new ItemStack(ModItems.MARRIAGE_RING.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, ring);
        player.tickCount = 128;
        // Air is drained first so the assert shows the inactive ring's passive effect refilling it
        // to 300.
        player.setAirSupply(50);
        MarriageRingEvents.update(player);
        helper.assertTrue(player.getAirSupply() == 300
                        && !player.getAbilities().flying,
                "Inactive ring did not provide passive breathing, or enabled active flight");

        ring.getItem().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        helper.assertTrue(ring.getItem().isFoil(ring)
                        && player.getAbilities().mayfly
                        && player.getAbilities().flying,
                "Right-click did not activate ring flight and foil");

        PlayerEvent.BreakSpeed mining = new PlayerEvent.BreakSpeed(
                player, Blocks.STONE.defaultBlockState(), 2.0F, null);
        MarriageRingEvents.mining(mining);
        // The expected 34 is the 2.0 base speed times 5 × (1 + 0.2 × 12) = 17.
        helper.assertTrue(Math.abs(mining.getNewSpeed() - 34.0F) < 0.001D,
                "Underwater mining did not use legacy 5*(1+0.2*marriages)");
        LivingIncomingDamageEvent fire = new LivingIncomingDamageEvent(
                player, new DamageContainer(player.damageSources().inFire(), 4.0F));
        MarriageRingEvents.damage(fire);
        helper.assertTrue(fire.isCanceled(),
                "Active ring did not cancel fire at 12 marriages");

        // The active flight state must reach the saved tag under RingFlight.
        CompoundTag saved = data.serializeNBT();
        helper.assertTrue(saved.getBoolean("RingFlight"),
                "Ring flight lease was not persisted");
        // With the ring gone, an update must take away both flight permission and active flight.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        MarriageRingEvents.update(player);
        helper.assertTrue(!player.getAbilities().mayfly
                        && !player.getAbilities().flying,
                "Removing ring left flight enabled");

        // Flight permission that existed before the ring turned on must survive the ring turning
        // off; only active flying is cleared.
        player.getAbilities().mayfly = true;
        MarriageRingEvents.updateFlight(player, data, true);
        MarriageRingEvents.updateFlight(player, data, false);
        helper.assertTrue(player.getAbilities().mayfly
                        && !player.getAbilities().flying,
                "Ring revoked an existing flight permission");
        // Permission is reset so the creative check below starts from a clean survival state.
        player.getAbilities().mayfly = false;

        // The ring is no longer held, so this update must leave creative flight as the game mode
        // set it.
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        MarriageRingEvents.update(player);
        helper.assertTrue(player.getAbilities().mayfly
                        && player.getAbilities().flying,
                "Ring possession changed creative flight");
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 60,
            batch = "ring_riding_skills", skyAccess = true)
    public static void ridingSkillsValidateOwnerAndLaunchAllEightHulls(GameTestHelper helper) {
        ServerPlayer player = GameTestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "ManualSkillQA"));
        ServerPlayer outsider = GameTestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "ManualSkillOther"));
        List<PlayableShipEntity> hosts = List.of(
                ModEntities.CARRIER_HIME.get().create(helper.getLevel()),
                ModEntities.CARRIER_WD.get().create(helper.getLevel()),
                ModEntities.BATTLESHIP_HIME.get().create(helper.getLevel()),
                ModEntities.AIRFIELD_HIME.get().create(helper.getLevel()),
                ModEntities.HARBOUR_HIME.get().create(helper.getLevel()),
                ModEntities.MIDWAY_HIME.get().create(helper.getLevel()),
                ModEntities.ISOLATED_HIME.get().create(helper.getLevel()),
                ModEntities.SUBMARINE_HIME.get().create(helper.getLevel()));
        // Bit i enables riding skill i, in the same order as the hosts: 12 allows skills 2 and 3,
        // 13 allows 0, 2 and 3, 3 allows 0 and 1, and 15 allows all four.
        int[] masks = {12, 13, 3, 15, 15, 15, 15, 3};

        Cow target = EntityType.COW.create(helper.getLevel());
        if (target == null) {
            throw new AssertionError("Missing skill target");
        }
        Vec3 base = helper.absoluteVec(new Vec3(2.5D, 4.0D, 2.5D));
        target.setPos(base.add(0.0D, 3.0D, 5.0D));
        // The cow is frozen, floating and invulnerable, so it stays alive and in place as the
        // target for all eight hulls.
        target.setNoAi(true);
        target.setNoGravity(true);
        target.setInvulnerable(true);
        helper.getLevel().addFreshEntity(target);
        player.setYHeadRot(6.0F);

        for (int h = 0; h < hosts.size(); ++h) {
            PlayableShipEntity ship = hosts.get(h);
            if (ship instanceof CarrierShipEntity carrier) {
                // Loading an empty tag stands for a carrier with no saved deck counts; both the
                // light and heavy decks must still start with ready aircraft.
                carrier.readAdditionalSaveData(new CompoundTag());
                helper.assertTrue(carrier.aircraft().ready() > 0
                                && carrier.heavyAircraft().ready() > 0,
                        "Carrier without saved deck counts started empty");
            }
            ship.setPos(base);
            ship.setOwnerUUID(player.getUUID());
            ship.setNoAi(true);
            ship.setNoGravity(true);
            // Large fuel and ammo reserves keep every cast from failing on resources.
            ship.setGrudge(1000);
            ship.setAmmo(1000);
            ship.setHeavyAmmo(1000);
            helper.getLevel().addFreshEntity(ship);
            ship.summonRigging();
            player.setPos(base.add(0.0D, 2.0D, 0.0D));
            player.setYRot(0.0F);
            player.setXRot(0.0F);
            // Riding is forced so the mount's own boarding checks cannot reject the fixture
            // player.
            helper.assertTrue(player.startRiding(ship, true),
                    "Could not ride hull " + h);
            // Both the current and previous head yaw are zeroed so the view vector is not
            // interpolated from a leftover angle; yaw 0 faces +Z.
            player.setYHeadRot(0.0F);
            player.yHeadRotO = 0.0F;
            helper.assertTrue(player.getViewVector(1.0F)
                            .distanceToSqr(new Vec3(0.0D, 0.0D, 1.0D)) < 1.0E-8D,
                    "Riding aim fixture did not face its target");
            // The cow's eye is put level with the player's eye, five blocks straight ahead on +Z.
            target.setPos(player.getX(), player.getEyeY() - target.getEyeHeight(),
                    player.getZ() + 5.0D);

            helper.assertTrue(RidingSkills.mask(ship) == masks[h],
                    "Skill mask differs for hull " + h);
            // Only the first hull gets the line-of-sight check: stone is placed two blocks along
            // the view, between the eye and the cow five blocks away. A blocked cast must leave
            // the cooldown ready and the ammo untouched. The block is restored so the later casts
            // can see the cow.
            if (h == 0) {
                BlockPos obstruction = BlockPos.containing(player.getEyePosition()
                        .add(player.getViewVector(1.0F).scale(2.0D)));
                BlockState beforeBlock = helper.getLevel().getBlockState(obstruction);
                helper.getLevel().setBlockAndUpdate(obstruction, Blocks.STONE.defaultBlockState());
                RidingSkills.handle(player, new RidingSkillMessage(2, false));
                helper.assertTrue(ship.ridingCooldowns().ready(2) && ship.getAmmo() == 1000,
                        "Skill targeted a cow through a solid block");
                helper.getLevel().setBlockAndUpdate(obstruction, beforeBlock);
            }
            for (int skill = 0; skill < 4; ++skill) {
                if ((masks[h] & (1 << skill)) == 0) {
                    continue;
                }
                // All cooldowns are zeroed before each skill; otherwise the cooldown that skills 2
                // and 3 share would block the second of them.
                ship.ridingCooldowns().restore(new int[4], new int[4]);
                int before = ownedProjectiles(helper, ship, AbstractArrow.class);
                int lightBefore = ship.getAmmo();
                int heavyBefore = ship.getHeavyAmmo();
                // The expected plane damage is read before the cast; skill 3 uses the heavy air
                // attack and skill 2 the light one.
                double airDamage = skill == 3
                        ? ship.attributesSnapshot().airHeavyAttack()
                        : ship.attributesSnapshot().airLightAttack();
                RidingSkills.handle(player, new RidingSkillMessage(skill, false));
                int added = ownedProjectiles(helper, ship, AbstractArrow.class) - before;
                // Skill 0 launches no arrow-type projectile on most hulls but two on hull 7; every
                // other enabled skill launches exactly one.
                helper.assertTrue(added == (h == 7 && skill == 0 ? 2 : skill == 0 ? 0 : 1),
                        "Skill did not launch expected delivery hull=" + h
                                + " skill=" + skill
                                + " added=" + added
                                + " range=" + ship.attributesSnapshot().hitRange()
                                + " aim=" + RidingAim.trace(player, ship,
                        ship.attributesSnapshot().hitRange(), false, false).getType()
                                + " eye=" + player.getEyePosition()
                                + " look=" + player.getViewVector(1.0F)
                                + " cow=" + target.getBoundingBox()
                                + " alive=" + target.isAlive()
                                + " removed=" + target.isRemoved()
                                + " queried=" + helper.getLevel().getEntitiesOfClass(
                                Cow.class, target.getBoundingBox().inflate(0.1D)).contains(target));
                helper.assertTrue(!ship.ridingCooldowns().ready(skill),
                        "Cast did not start cooldown");
                if (skill >= 2) {
                    // Skills 2 and 3 share a cooldown (5 - 2 = 3, 5 - 3 = 2), so casting either
                    // one must block the other.
                    helper.assertTrue(!ship.ridingCooldowns().ready(5 - skill),
                            "Aviation cooldown was not shared");
                }
                if (skill == 3) {
                    // A heavy sortie leaves light ammo unchanged and takes twice the riding ammo
                    // cost from heavy ammo.
                    helper.assertTrue(ship.getAmmo() == lightBefore
                                    && ship.getHeavyAmmo() == heavyBefore - ship.ridingAmmoCost() * 2,
                            "Heavy aviation consumed the wrong ammunition pool");
                }
                if (skill >= 2) {
                    boolean heavySortie = skill == 3;
                    // Only planes owned by this ship and matching the sortie's weight count, so a
                    // light plane cannot satisfy a heavy cast.
                    List<CarrierAircraftEntity> planes = helper.getLevel().getEntitiesOfClass(
                            CarrierAircraftEntity.class, ship.getBoundingBox().inflate(4.0D),
                            p -> p.getOwner() == ship && p.heavy() == heavySortie);
                    helper.assertTrue(!planes.isEmpty(),
                            "Sortie lost light/heavy identity");
                    CompoundTag planeTag = new CompoundTag();
                    planes.get(planes.size() - 1).addAdditionalSaveData(planeTag);
                    helper.assertTrue(Math.abs(planeTag.getFloat("CombatDamage") - airDamage) < 0.001D,
                            "Sortie did not use its own light/heavy attack axis");
                }
                // Sending the same packet again at once must be swallowed by the cooldown and
                // launch nothing new.
                RidingSkills.handle(player, new RidingSkillMessage(skill, false));
                helper.assertTrue(ownedProjectiles(helper, ship, AbstractArrow.class) == before + added,
                        "Repeated packet bypassed cooldown");
            }
            CompoundTag tag = new CompoundTag();
            ship.addAdditionalSaveData(tag);
            // Cooldowns persist as one int per skill, four in all.
            helper.assertTrue(tag.getIntArray("RidingSkillCooldowns").length == 4,
                    "Cooldown persistence missing");

            player.stopRiding();
            // Anyone can board the shared seat, but only the owner gets a skill host, and a
            // non-owner's packet must not spend ammo.
            outsider.setPos(base);
            helper.assertTrue(outsider.startRiding(ship, true),
                    "Non-owner could not board legacy shared seat");
            helper.assertTrue(RidingSkills.host(outsider) == null,
                    "Non-owner acquired skills");
            int ammoBefore = ship.getAmmo();
            RidingSkills.handle(outsider, new RidingSkillMessage(0, false));
            helper.assertTrue(ship.getAmmo() == ammoBefore,
                    "Non-owner packet spent ship ammunition");
            outsider.stopRiding();
            // This hull's projectiles are cleared before the next hull spawns at the same base
            // position.
            for (AbstractArrow projectile : helper.getLevel().getEntitiesOfClass(
                    AbstractArrow.class, ship.getBoundingBox().inflate(16.0D),
                    p -> p.getOwner() == ship)) {
                projectile.discard();
            }
            ship.discard();
        }
        target.discard();
        player.discard();
        outsider.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80,
            batch = "ring_riding_ground", skyAccess = true)
    public static void manualGroundMissileDamagesEnemiesAndPreservesAllies(GameTestHelper helper) {
        BattleshipHimeEntity ship = ModEntities.BATTLESHIP_HIME.get().create(helper.getLevel());
        Cow target = EntityType.COW.create(helper.getLevel());
        InazumaEntity ally = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null || target == null || ally == null) {
            throw new AssertionError("Missing ground skill fixture");
        }
        Vec3 base = helper.absoluteVec(new Vec3(2.5D, 4.0D, 2.5D));
        UUID owner = UUID.randomUUID();
        ship.setOwnerUUID(owner);
        ally.setOwnerUUID(owner);
        ship.setPos(base);
        target.setPos(base.add(0.0D, 0.0D, 6.0D));
        // The ally shares the ship's owner and stands one block beside the target, inside the
        // blast, where it must take no damage.
        ally.setPos(base.add(1.0D, 0.0D, 6.0D));
        for (PathfinderMob mob : List.of(ship, target, ally)) {
            mob.setNoAi(true);
            mob.setNoGravity(true);
            helper.getLevel().addFreshEntity(mob);
        }
        ship.setGrudge(1000);
        ship.setHeavyAmmo(1000);
        equipZeroMissForNearbyTargets(ship);
        ship.summonRigging();
        ship.tick();

        float enemyHealth = target.getHealth();
        float allyHealth = ally.getHealth();
        helper.assertTrue(ship.fireRidingHeavyAttack(target.position(), null),
                "Ground heavy shot failed");
        // get(0) throws if no heavy shell owned by the ship appeared near it.
        HeavyShellEntity missile = helper.getLevel().getEntitiesOfClass(
                HeavyShellEntity.class, ship.getBoundingBox().inflate(4.0D),
                p -> p.getOwner() == ship).get(0);
        CompoundTag nbt = new CompoundTag();
        missile.addAdditionalSaveData(nbt);
        // A fresh shell that loads the saved tag must still be a manual missile, so the impact
        // point survives a save.
        HeavyShellEntity restored = new HeavyShellEntity(helper.getLevel(), ship);
        restored.readAdditionalSaveData(nbt);
        helper.assertTrue(restored.isManualMissile(),
                "Save lost manual missile impact point");
        restored.discard();
        // Twenty ticks give the shell time to land, well within the 80-tick timeout.
        helper.runAfterDelay(20L, () -> {
            helper.assertTrue(target.getHealth() < enemyHealth,
                    "Ground missile caused no area damage");
            helper.assertTrue(ally.getHealth() == allyHealth,
                    "Ground missile damaged an allied ship");
            ship.discard();
            target.discard();
            ally.discard();
            missile.discard();
            helper.succeed();
        });
    }

    /**
     * Counts projectiles of the given type owned by the shooter within 16 blocks of its box; any
     * that fly farther are not counted.
     */
    private static <T extends AbstractArrow> int ownedProjectiles(
            GameTestHelper helper, Entity shooter, Class<T> type) {
        return helper.getLevel().getEntitiesOfClass(type, shooter.getBoundingBox().inflate(16.0D),
                projectile -> projectile.getOwner() == shooter).size();
    }

    private static void configureOwnerMovementFixture(
            PlayableShipEntity ship) {
        ship.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(0.0D);
        ship.setIdleStrollEnabled(false);
        ship.setAutoCollectionEnabled(false);
        ship.setGrudge(10_000);
        ship.setBehaviorSettings(ship.behaviorSettings()
                .with(ShipBehaviorSettings.Setting.FOLLOW_MIN, 1)
                .with(ShipBehaviorSettings.Setting.FOLLOW_MAX, 4));
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "legacy_cruiser_skills", skyAccess = true)
    public static void playableRaidenEnforcesOwnershipAndBreaksOnDamage(GameTestHelper helper) {
        IkazuchiEntity thunder = ModEntities.IKAZUCHI.get().create(helper.getLevel());
        InazumaEntity lightning = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (thunder == null || lightning == null) {
            throw new AssertionError("Missing Raiden entities");
        }
        Vec3 position = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 3.0D, 0.0D);
        thunder.setPos(position);
        lightning.setPos(position.add(1.0D, 0.0D, 0.0D));
        thunder.setNoGravity(true);
        lightning.setNoGravity(true);
        thunder.setGrudge(100);
        lightning.setGrudge(100);
        thunder.setHealth(thunder.getMaxHealth());
        helper.getLevel().addFreshEntity(thunder);
        helper.getLevel().addFreshEntity(lightning);

        UUID owner = UUID.randomUUID();
        thunder.setOwnerUUID(owner);
        lightning.setOwnerUUID(UUID.randomUUID());
        // Combining requires a shared owner.
        helper.assertTrue(!thunder.tryRaidenCombine(), "Raiden accepted a different owner");

        lightning.setOwnerUUID(owner);
        // At half health Ikazuchi must be refused; full health is restored for the next attempt.
        thunder.setHealth(thunder.getMaxHealth() * 0.5F);
        helper.assertTrue(!thunder.tryRaidenCombine(), "Raiden accepted half-health Ikazuchi");
        thunder.setHealth(thunder.getMaxHealth());
        helper.assertTrue(thunder.tryRaidenCombine()
                        && thunder.isRaidenCombined()
                        && lightning.isRaidenCombined(),
                "Playable Raiden did not combine");
        // With the mount at yaw 90, the standing seat puts the rider 0.2 ahead on X and 0.23
        // above, facing the mount's yaw.
        lightning.setYRot(90.0F);
        lightning.yBodyRot = 90.0F;
        lightning.setYHeadRot(90.0F);
        lightning.positionRider(thunder);
        helper.assertTrue(Math.abs(thunder.getX() - lightning.getX() - 0.2D) < 0.001D
                        && Math.abs(thunder.getY() - lightning.getY() - 0.23D) < 0.001D
                        && Math.abs(thunder.getZ() - lightning.getZ()) < 0.001D
                        && thunder.getYRot() == 90.0F
                        && thunder.yBodyRot == 90.0F,
                "Standing Raiden seat or orientation differed from legacy");
        // Previous-tick angles are set to unlike values so that one aiStep must copy all four
        // rotations from the mount.
        lightning.yRotO = 35.0F;
        lightning.yBodyRotO = 25.0F;
        thunder.yRotO = -120.0F;
        thunder.yBodyRotO = -110.0F;
        thunder.aiStep();
        helper.assertTrue(thunder.getYRot() == lightning.getYRot()
                        && thunder.yRotO == lightning.yRotO
                        && thunder.yBodyRot == lightning.yBodyRot
                        && thunder.yBodyRotO == lightning.yBodyRotO,
                "Raiden kept stale previous-tick angles during mounted rotation");
        lightning.setOrderedToWait(true);
        lightning.positionRider(thunder);
        // The sitting seat is 0.19 below the mount's Y.
        helper.assertTrue(Math.abs(thunder.getY() - lightning.getY() + 0.19D) < 0.001D,
                "Sitting Raiden seat differed from legacy");
        lightning.setOrderedToWait(false);

        // Any accepted hit on the mount must break the pair.
        helper.assertTrue(lightning.hurt(lightning.damageSources()
                        .mobAttack(EntityType.ZOMBIE.create(helper.getLevel())), 1.0F),
                "Damage was rejected");
        helper.assertTrue(!thunder.isRaidenCombined()
                        && !lightning.isRaidenCombined(),
                "Damage did not separate Raiden");
        // Sixty ticks pass with the AI off before the rejoin check, so only ticking, not AI goals,
        // changes the state.
        thunder.setNoAi(true);
        thunder.tickCount = 1;
        for (int i = 0; i < 60; ++i) {
            thunder.tick();
        }
        helper.assertTrue(thunder.tryRaidenCombine(),
                "Raiden could not rejoin after damage");

        // A mount with no fuel left must separate on the rider's next step.
        lightning.setGrudge(0);
        thunder.aiStep();
        helper.assertTrue(!thunder.isRaidenCombined(),
                "Fuel-empty mount did not separate Raiden");
        lightning.setGrudge(100);
        for (int i = 0; i < 60; ++i) {
            thunder.tick();
        }
        helper.assertTrue(thunder.tryRaidenCombine(),
                "Raiden could not rejoin after refueling");
        // A change of owner on either side must separate them on the next step.
        lightning.setOwnerUUID(UUID.randomUUID());
        thunder.aiStep();
        helper.assertTrue(!thunder.isRaidenCombined(),
                "Owner change did not separate Raiden");
        thunder.discard();
        lightning.discard();
        helper.succeed();
    }
}
