/*
 * Game tests that change mod config values at run time, drive real ship entities, goals, block
 * entities, menus and the hostile spawner, and check that the new values take effect at once. Each
 * test first saves the config values it will touch and the blocks it will replace. It then changes
 * them inside try and, in finally, restores them and discards the entities it created, so later
 * tests in the same batch start from the original settings. Many goals and entities are stepped by
 * hand with AI switched off, so tick counts in the assertions are exact.
 */
package com.brirera.shincolle.gametest;

import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.blockentity.WaypointBlockEntity;
import com.brirera.shincolle.config.HostileAttributeConfig;
import com.brirera.shincolle.config.HostileSpawnConfig;
import com.brirera.shincolle.config.ShipLifecycleConfig;
import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.construction.LargeShipyardConstruction;
import com.brirera.shincolle.entity.CarrierAkagiEntity;
import com.brirera.shincolle.entity.CarrierHimeEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShimakazeEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.TatsutaMobEntity;
import com.brirera.shincolle.entity.TransportWaEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.RidingSkillCooldowns;
import com.brirera.shincolle.entity.combat.ShipTargetPolicy;
import com.brirera.shincolle.entity.goal.AutonomousHostileTargetGoal;
import com.brirera.shincolle.entity.goal.FollowOwnerGoal;
import com.brirera.shincolle.entity.goal.HostileShipTargetGoal;
import com.brirera.shincolle.entity.goal.LightRangedAttackGoal;
import com.brirera.shincolle.entity.goal.PositionCommandGoal;
import com.brirera.shincolle.entity.goal.ShipFleeGoal;
import com.brirera.shincolle.entity.goal.ShipFollowTeleport;
import com.brirera.shincolle.entity.goal.ShipMeleeAttackGoal;
import com.brirera.shincolle.entity.goal.SpecialRangedAttackGoal;
import com.brirera.shincolle.entity.goal.WaypointPatrolGoal;
import com.brirera.shincolle.entity.projectile.RensouhouEntity;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.entity.state.ShipModernization;
import com.brirera.shincolle.entity.supply.GrudgeSupply;
import com.brirera.shincolle.entity.supply.ShipSupply;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.StackData;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.network.ShipBehaviorSettingMessage;
import com.brirera.shincolle.ship.ShipDismantling;
import com.brirera.shincolle.ship.ShipEggs;
import com.brirera.shincolle.spawn.PeriodicHostileSpawner;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Turns off NeoForge's class-name prefix on template names, so each test's template "empty" in
 * namespace minecraft resolves to minecraft:empty exactly as written.
 */
@PrefixGameTestTemplate(false)
public final class RuntimeSettingsGameTests {
    /**
     * Checks the configured death duration for durations 0, 1 and 3. The body must be removed on
     * exactly tick max(1, duration). A zero duration drops no egg, and a positive one drops
     * exactly one. Lowering the setting while a ship is already dying must end the body on the
     * next tick without producing an egg.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void deathTimeZeroAndMidDeathChangesUseLegacyEggBoundary(GameTestHelper helper) {
        ModConfigSpec.IntValue config = ShipLifecycleConfig.DEATH_TICKS;
        // Read before any change so the finally block can put the shared config value back for
        // later tests.
        int original = config.get();
        Vec3 spot = helper.absoluteVec(new Vec3(1.0, 100.0, 1.0));
        // A 3-block box around the spawn point; every egg and item drop is searched for and
        // cleaned up inside it.
        AABB bounds = new AABB(spot, spot).inflate(3.0);
        ArrayList<PlayableShipEntity> ships = new ArrayList<>();
        try {
            // Zero is the edge case: it still takes one tick to remove the body, but it must
            // produce no egg.
            for (int duration : new int[]{0, 1, 3}) {
                config.set(duration);
                InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
                ships.add(ship);
                ship.setPos(spot);
                ship.setOwnerUUID(UUID.randomUUID());
                // Both presentation toggles are switched off here, and the egg check below expects
                // PresentationFlags to read 0 after the ship sinks.
                ship.setTimekeepingEnabled(false);
                ship.setHeldItemsVisible(false);
                helper.getLevel().addFreshEntity(ship);
                // A genericKill source with 10000 damage makes sure the hull dies whatever its
                // health or armour, so the death timer starts on this call.
                ship.hurt(helper.getLevel().damageSources().genericKill(), 10000.0F);
                helper.assertTrue(ship.isDeadOrDying(), "Death-time fixture survived lethal damage");
                // Duration 3 runs ticks 1 to 3 and expects isRemoved false, false, true. Duration
                // 1 and duration 0 each run a single tick, and the body must be gone after it.
                for (int tick = 1; tick <= Math.max(1, duration); tick++) {
                    ship.tick();
                    helper.assertTrue(ship.isRemoved() == (tick == Math.max(1, duration)),
                            "Death timer ignored configured duration " + duration + " at tick " + tick);
                }
                // Searches the shared box rather than a per-ship area, which is why eggs from one
                // iteration are discarded before the next.
                List<ItemEntity> eggs = helper.getLevel().getEntitiesOfClass(ItemEntity.class, bounds,
                        drop -> drop.getItem().is(ModItems.INAZUMA_SPAWN_EGG.get()));
                // The expected count is 0 when duration is 0 and 1 when it is 1 or 3.
                helper.assertTrue(eggs.size() == (duration == 0 ? 0 : 1),
                        "Death-time egg boundary differs from legacy for " + duration);
                for (ItemEntity egg : eggs) {
                    CompoundTag data = ShipEggs.data(egg.getItem());
                    helper.assertTrue(data != null && data.getInt("PresentationFlags") == 0,
                            "Timed sinking lost presentation settings");
                    // Removing the egg keeps it from being counted again in the next duration's
                    // search, because the search box is the same each time.
                    egg.discard();
                }
            }
            // Second scenario: the timer starts at 3 and is then cut to 0 after one tick has
            // already passed.
            config.set(3);
            InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
            ships.add(ship);
            ship.setPos(spot);
            helper.getLevel().addFreshEntity(ship);
            ship.hurt(helper.getLevel().damageSources().genericKill(), 10000.0F);
            // One tick of a 3-tick timer has passed, so the body must still be there.
            ship.tick();
            helper.assertTrue(!ship.isRemoved(), "Positive death timer removed body early");
            // The new limit of 0 is already below the one tick that has passed. The next tick must
            // remove the body, and no egg may appear.
            config.set(0);
            ship.tick();
            helper.assertTrue(ship.isRemoved(), "Lowered death timer left a dead body behind");
            helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class, bounds,
                            drop -> drop.getItem().is(ModItems.INAZUMA_SPAWN_EGG.get())).isEmpty(),
                    "Lowering timer below elapsed time created an egg after the legacy boundary");
        } finally {
            // Restores the death-tick setting, then discards every ship and any stray item in the
            // box, whether or not an assertion failed.
            config.set(original);
            ships.forEach(Entity::discard);
            helper.getLevel().getEntitiesOfClass(ItemEntity.class, bounds).forEach(Entity::discard);
        }
        helper.succeed();
    }

    /**
     * Drives PeriodicHostileSpawner.spawnConfiguredGroups directly. The last argument maps a group
     * index to an optional water position. The test covers the fixed-size fallback, exact and
     * ranged group sizes, zero groups, a group that finds no water, and the loaded-hostile limit.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "patrol_groups", skyAccess = true)
    public static void configuredPatrolGroupsAndInclusiveSizesReachRealSpawns(GameTestHelper helper) {
        // The spawn config spec must be loaded before its values can be read or set; isLoaded is
        // checked first thing in try.
        ModConfigSpec config = HostileSpawnConfig.SPEC;
        ModConfigSpec.IntValue count = HostileSpawnConfig.GROUPS_PER_SPAWN;
        ModConfigSpec.IntValue minimum = HostileSpawnConfig.MIN_GROUP_SIZE;
        ModConfigSpec.IntValue maximum = HostileSpawnConfig.MAX_GROUP_SIZE;
        ModConfigSpec.IntValue fixed = HostileSpawnConfig.GROUP_SIZE;
        ModConfigSpec.IntValue limit = HostileSpawnConfig.MAX_LOADED_HOSTILES;
        int oldCount = count.get();
        int oldMin = minimum.get();
        int oldMax = maximum.get();
        int oldFixed = fixed.get();
        int oldLimit = limit.get();
        ArrayList<ShipEntity> ships = new ArrayList<>();
        // Three single water blocks 4 blocks apart along X at the same Z, so a spawned ship can be
        // assigned to its group by its X coordinate alone.
        List<BlockPos> waters = List.of(helper.absolutePos(new BlockPos(1, 40, 1)),
                helper.absolutePos(new BlockPos(5, 40, 1)),
                helper.absolutePos(new BlockPos(9, 40, 1)));
        try {
            helper.assertTrue(config.isLoaded(), "Patrol config unavailable");
            for (BlockPos water : waters) {
                helper.getLevel().setBlock(water, Blocks.WATER.defaultBlockState(), 3);
            }
            // Counts the hostile ship entities already in the level, ships that are also Enemy, so
            // the loaded-hostile limit can be set relative to them.
            int loaded = 0;
            for (Entity entity : helper.getLevel().getAllEntities()) {
                if (entity instanceof ShipEntity && entity instanceof Enemy) {
                    loaded++;
                }
            }
            // Room for 100 more hostiles, capped at 256, so the limit does not affect the size
            // checks that follow.
            limit.set(Math.min(256, loaded + 100));

            // Negative dynamic sizes fall back to the fixed group size.
            fixed.set(3);
            count.set(1);
            minimum.set(-1);
            maximum.set(-1);
            // A seeded RandomSource makes each spawn run repeat the same way. With one group,
            // every candidate resolves to the first water block.
            List<ShipEntity> legacy = PeriodicHostileSpawner.spawnConfiguredGroups(helper.getLevel(),
                    RandomSource.create(21L), group -> Optional.of(waters.get(0)));
            ships.addAll(legacy);
            // With min and max at -1, the fixed groupSize of 3 decides the count: one group of
            // three ships.
            helper.assertTrue(legacy.size() == 3,
                    "Existing fixed groupSize config no longer generated three ships");
            for (ShipEntity ship : legacy) ship.discard();

            // Three groups with min = max = 2 must give exactly 3 × 2 = 6 ships.
            count.set(3);
            minimum.set(2);
            maximum.set(2);
            List<ShipEntity> grouped = PeriodicHostileSpawner.spawnConfiguredGroups(helper.getLevel(),
                    RandomSource.create(22L), group -> Optional.of(waters.get(group)));
            ships.addAll(grouped);
            helper.assertTrue(grouped.size() == 6,
                    "Three configured groups of two did not create six enemy ships");
            // Ships are expected at the block centre (+0.5 on X and Z) of their group's water
            // block, with exactly two at each of the three positions.
            for (BlockPos water : waters) {
                helper.assertTrue(grouped.stream().filter(candidate ->
                                Math.abs(candidate.getX() - water.getX() - 0.5) < 0.001
                                        && Math.abs(candidate.getZ() - water.getZ() - 0.5) < 0.001)
                        .count() == 2L, "Ships from a group were scattered across unrelated group candidates");
            }
            // Patrol ships must be Enemy instances with a scale level of at most 1.
            helper.assertTrue(grouped.stream().allMatch(candidate -> candidate instanceof Enemy
                            && candidate.scaleLevel() <= 1),
                    "Patrol produced owned ships or boss scales");

            // The previous ships are discarded before the next spawn, so their removal does not
            // depend on the finally block.
            for (ShipEntity ship : grouped) ship.discard();
            // Min stays 2 and max becomes 4, so each group must hold between 2 and 4 ships
            // inclusive.
            maximum.set(4);
            List<ShipEntity> ranged = PeriodicHostileSpawner.spawnConfiguredGroups(helper.getLevel(),
                    RandomSource.create(23L), group -> Optional.of(waters.get(group)));
            ships.addAll(ranged);
            for (BlockPos water : waters) {
                // Filtering on X is enough because the three water blocks differ only in X.
                long size = ranged.stream().filter(candidate ->
                        Math.abs(candidate.getX() - water.getX() - 0.5) < 0.001).count();
                helper.assertTrue(size >= 2L && size <= 4L,
                        "Configured min/max were ignored by real group spawning");
            }
            for (ShipEntity ship : ranged) ship.discard();

            // A zero quantity performs no water search and no ship creation.
            count.set(0);
            // The candidate function throws if it is ever called, so an empty result proves zero
            // groups skip the water search entirely.
            helper.assertTrue(PeriodicHostileSpawner.spawnConfiguredGroups(helper.getLevel(),
                    RandomSource.create(24L), group -> {
                        throw new AssertionError("Zero groups searched for a candidate");
                    }).isEmpty(), "Zero groups generated a patrol");

            // A failed candidate is skipped without cancelling later groups and never creates a group on land.
            count.set(3);
            // Min and max are both 2 again. With group 1 finding no water, groups 0 and 2 give 2 ×
            // 2 = 4 ships, and nothing is placed for the failed group.
            maximum.set(2);
            List<ShipEntity> partial = PeriodicHostileSpawner.spawnConfiguredGroups(helper.getLevel(),
                    RandomSource.create(25L), group -> group == 1
                            ? Optional.empty() : Optional.of(waters.get(group)));
            ships.addAll(partial);
            helper.assertTrue(partial.size() == 4,
                    "A failed water candidate cancelled later groups or generated a land group");
            for (ShipEntity ship : partial) ship.discard();

            // A started patrol is not cut short by the loaded-hostile limit.
            loaded = 0;
            // Recounts loaded hostiles after the earlier discards, so the limit below is set
            // against the current population.
            for (Entity entity : helper.getLevel().getAllEntities()) {
                if (entity instanceof ShipEntity && entity instanceof Enemy) loaded++;
            }
            // Leaves room for only three more hostiles, but the assertion expects all 3 groups × 2
            // = 6 ships. Once started, a patrol completes even past the limit.
            limit.set(loaded + 3);
            count.set(3);
            List<ShipEntity> capped = PeriodicHostileSpawner.spawnConfiguredGroups(helper.getLevel(),
                    RandomSource.create(26L), group -> Optional.of(waters.get(group)));
            ships.addAll(capped);
            helper.assertTrue(capped.size() == 6,
                    "A patrol was cut short by the loaded-hostile limit");
        } finally {
            // Restores every spawn setting, discards all spawned ships and turns the temporary
            // water blocks back into air.
            count.set(oldCount);
            minimum.set(oldMin);
            maximum.set(oldMax);
            fixed.set(oldFixed);
            limit.set(oldLimit);
            for (ShipEntity ship : ships) ship.discard();
            for (BlockPos water : waters) {
                helper.getLevel().setBlock(water, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        helper.succeed();
    }

    /**
     * Checks that the configured ammo, grudge and experience lists drive the real light and heavy
     * attacks, and that the configured attack base and delay lists drive the AI cooldowns and the
     * mounted-skill cooldown.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void configuredAttackCostsAndRewardsReachRealShipActions(GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        Cow target = EntityType.COW.create(helper.getLevel());
        List<Integer> ammo = ShipRuntimeConfig.AMMO.get();
        List<Integer> fuel = ShipRuntimeConfig.ACTION_GRUDGE.get();
        List<Integer> xp = ShipRuntimeConfig.EXPERIENCE.get();
        List<Integer> base = ShipRuntimeConfig.ATTACK_BASE.get();
        List<Integer> delay = ShipRuntimeConfig.ATTACK_DELAY.get();
        try {
            // The values are picked so each cost or reward can be told apart in the checks below.
            // Only the entries that the assertions line up with are traced there.
            ShipRuntimeConfig.AMMO.set(List.of(3, 2, 2, 2, 2, 3, 3, 4, 4, 1, 1));
            ShipRuntimeConfig.ACTION_GRUDGE.set(List.of(7, 11, 6, 12, 3));
            ShipRuntimeConfig.EXPERIENCE.set(List.of(5, 9, 15, 17, 19, 1, 2));
            ShipRuntimeConfig.ATTACK_BASE.set(List.of(10, 20, 30, 40, 50));
            ShipRuntimeConfig.ATTACK_DELAY.set(List.of(1, 2, 3, 4, 5));
            ship.setPos(helper.absoluteVec(new Vec3(1.0, 8.0, 1.0)));
            target.setPos(ship.position().add(2.0, 0.0, 0.0));
            // The cow is invulnerable so the shots do not kill it and it stays in place for both
            // attacks.
            target.setInvulnerable(true);
            ship.setGrudge(40);
            ship.setAmmo(10);
            ship.setHeavyAmmo(10);

            // A light shot must be accepted against the cow 2 blocks away.
            helper.assertTrue(ship.fireLightAttack(target), "Configured light shot rejected");
            // Trace from 40 grudge and 10 ammo: the light shot is expected to cost 7 grudge (33
            // left) and 3 ammo (7 left) and grant 9 experience, matching 7 and 9 in the configured
            // lists.
            helper.assertTrue(ship.getGrudge() == 33 && ship.getAmmo() == 7 && ship.getShipExperience() == 9,
                    "Light shot ignored configured resources or experience");
            // The mounted heavy attack aims at the target's eye position and must draw on the
            // separate heavy-ammo pool.
            helper.assertTrue(ship.fireRidingHeavyAttack(target.getEyePosition(), target),
                    "Configured heavy shot rejected");
            // Grudge goes from 33 to 22 (a cost of 11), heavy ammo from 10 to 7, and experience
            // from 9 to 24 (a gain of 15).
            helper.assertTrue(ship.getGrudge() == 22 && ship.getHeavyAmmo() == 7
                            && ship.getShipExperience() == 24,
                    "Heavy shot ignored configured resources or experience");
            // Cooldowns are expected to be base / attack speed, truncated, plus a fixed delay.
            // Light uses base 20 and delay 2, melee base 10 and delay 1, from the configured
            // lists.
            helper.assertTrue(ship.lightAttackCooldownTicks() == (int) (20.0 / ship.legacyAttackSpeed()) + 2
                            && ship.meleeAttackCooldownTicks() == (int) (10.0 / ship.legacyAttackSpeed()) + 1,
                    "Ship AI delay ignored configured base and fixed ticks");
            // RidingSkillCooldowns.delay(1, speed) must equal the AI cooldown for HEAVY_SHELL, so
            // mounted and AI heavy timing come from the same configuration.
            helper.assertTrue(RidingSkillCooldowns.delay(1, ship.legacyAttackSpeed())
                            == ship.attackCooldownTicks(AttackType.HEAVY_SHELL),
                    "Mounted and AI timing diverged");
        } finally {
            ShipRuntimeConfig.AMMO.set(ammo);
            ShipRuntimeConfig.ACTION_GRUDGE.set(fuel);
            ShipRuntimeConfig.EXPERIENCE.set(xp);
            ShipRuntimeConfig.ATTACK_BASE.set(base);
            ShipRuntimeConfig.ATTACK_DELAY.set(delay);
            // Shells owned by this ship within 10 blocks are removed before the ship itself is
            // discarded.
            for (AbstractArrow arrow : helper.getLevel().getEntitiesOfClass(AbstractArrow.class,
                    ship.getBoundingBox().inflate(10.0), shot -> shot.getOwner() == ship)) arrow.discard();
            ship.discard();
            target.discard();
        }
        helper.succeed();
    }

    /**
     * Checks that modernization above the old limit of three survives save data, egg data and
     * entity metadata. It also checks that the experience modifier changes the level threshold and
     * that lowering the cap later keeps existing upgrades but blocks new ones.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void modernizationAboveThreeSurvivesSaveEggAndEntityMetadata(GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        InazumaEntity restored = ModEntities.INAZUMA.get().create(helper.getLevel());
        // Both settings are saved so the cap and modifier changes below can be undone in finally.
        int cap = ShipRuntimeConfig.MODERNIZATION_LIMIT.get();
        int modifier = ShipRuntimeConfig.EXPERIENCE_MODIFIER.get();
        try {
            ShipRuntimeConfig.MODERNIZATION_LIMIT.set(100);
            ShipRuntimeConfig.EXPERIENCE_MODIFIER.set(2);
            ShipModernization upgrades = new ShipModernization();
            // Every axis is set to 99 under a cap of 100, then one seeded random upgrade is added,
            // so the levels exceed what twelve metadata bits could hold.
            for (ShipModernization.Axis axis : ShipModernization.Axis.values()) upgrades.setLevel(axis, 99);
            upgrades.upgradeRandom(RandomSource.create(42L));
            ship.setModernization(upgrades);
            CompoundTag tag = new CompoundTag();
            // Round trip through save data into a second entity, followed by the egg data captured
            // from the sinking path (the true argument), which must give the same levels.
            ship.addAdditionalSaveData(tag);
            restored.readAdditionalSaveData(tag);
            restored.applyEggData(ship.captureEggData(true));
            for (ShipModernization.Axis axis : ShipModernization.Axis.values()) {
                helper.assertTrue(restored.modernizationLevel(axis) == upgrades.level(axis),
                        "Wide modernization lost in save, egg or metadata: " + axis);
            }
            // The entity metadata must carry the whole packedWide value as a Long. A narrower
            // field could not match it.
            helper.assertTrue(ship.getEntityData().getNonDefaultValues().stream().anyMatch(v -> {
                Object raw = v.value();
                return raw instanceof Long packed && packed == upgrades.packedWide();
            }), "Entity metadata still truncates to twelve bits");
            // With the modifier at 2, four experience points must raise the ship to level 2 and
            // leave 0 experience.
            ship.addShipExperience(4);
            helper.assertTrue(ship.getShipLevel() == 2 && ship.getShipExperience() == 0,
                    "Experience modifier did not change level threshold");
            // The cap is cut to 3 and the same saved tag is read again; levels far above 3 must
            // load unchanged.
            ShipRuntimeConfig.MODERNIZATION_LIMIT.set(3);
            restored.readAdditionalSaveData(tag);
            // A loaded ship above the cap counts as fully modernized, so upgradeRandom returns
            // empty and adds nothing.
            helper.assertTrue(restored.modernization().isMaximum()
                            && restored.modernization().upgradeRandom(RandomSource.create(0L)).isEmpty(),
                    "Lowering the cap erased upgrades or permitted another upgrade");
            for (ShipModernization.Axis axis : ShipModernization.Axis.values()) {
                helper.assertTrue(restored.modernizationLevel(axis) == upgrades.level(axis),
                        "Cap change erased an upgrade");
            }
        } finally {
            ShipRuntimeConfig.MODERNIZATION_LIMIT.set(cap);
            ShipRuntimeConfig.EXPERIENCE_MODIFIER.set(modifier);
            ship.discard();
            restored.discard();
        }
        helper.succeed();
    }

    /**
     * Checks that a changed hostile base health reaches a hull that already exists, and that the
     * ATTACK_PLAYERS switch turns automatic player acquisition on and off while the player stays a
     * valid hostile target.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void hostileAttributesRefreshExistingShipsAndPlayerAcquisitionIsConfigurable(
            GameTestHelper helper) {
        TatsutaMobEntity ship = ModEntities.TATSUTA_MOB.get().create(helper.getLevel());
        // BASE[0][0] is the base-HP entry this test changes; its old value and the player-attack
        // switch are restored in finally.
        double health = HostileAttributeConfig.BASE[0][0].get();
        boolean players = HostileAttributeConfig.ATTACK_PLAYERS.get();
        ServerPlayer player = GameTestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "HostileConfig"));
        try {
            // At Y 200 the ship and player are in open air, away from the template's blocks.
            Vec3 origin = helper.absoluteVec(new Vec3(1.0, 200.0, 1.0));
            ship.setPos(origin);
            player.setPos(origin.add(2.0, 0.0, 0.0));
            helper.getLevel().addFreshEntity(player);

            // Change the hostile base HP between two AI steps of an existing hull.
            ship.setNoAi(true);
            // The first AI step runs under the original base HP, so the hull already has
            // attributes before the config changes.
            ship.aiStep();
            HostileAttributeConfig.BASE[0][0].set(1000.0);
            // The tick counter is moved to 20 before the second step; the test relies on this step
            // applying the new base HP to the existing hull.
            ship.tickCount = 20;
            ship.aiStep();
            // With base HP set to 1000, the refreshed maximum health must be 550 to within 0.01.
            helper.assertTrue(Math.abs(ship.getMaxHealth() - 550.0F) < 0.01F,
                    "Changed hostile base HP did not refresh existing hull");
            // Cleared so that the goal below starts without a current target.
            ship.setTarget(null);

            // With automatic player attacks off, the target goal must not start, even with a
            // player 2 blocks away in the level.
            HostileAttributeConfig.ATTACK_PLAYERS.set(false);
            HostileShipTargetGoal goal = new HostileShipTargetGoal(ship);
            helper.assertTrue(!goal.canUse(), "Hostile acquired a player while automatic player attacks are disabled");
            // Turning the switch back on must let the same goal instance start, which shows the
            // setting is read on each canUse call.
            HostileAttributeConfig.ATTACK_PLAYERS.set(true);
            helper.assertTrue(goal.canUse(), "Hostile failed to acquire a player after enable");
            // Even as an explicit target, the player must still pass the hostile-target policy.
            ship.setTarget(player);
            helper.assertTrue(ShipTargetPolicy.isHostileShipTarget(player),
                    "Player no longer valid for retaliation");
        } finally {
            HostileAttributeConfig.BASE[0][0].set(health);
            HostileAttributeConfig.ATTACK_PLAYERS.set(players);
            ship.discard();
            player.discard();
        }
        helper.succeed();
    }

    /**
     * With easy mode on, grudge and ammo taken from cargo and grudge fed into a large shipyard
     * must count extra. Releasing the yard's stock must return only the item that was fed in, not
     * the extra credit.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void easyModeCreditsCargoAndConstructionWithoutFreeMaterialRelease(GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        boolean easy = ShipRuntimeConfig.EASY_MODE.get();
        try {
            ShipRuntimeConfig.EASY_MODE.set(true);
            ship.cargo().setStackInSlot(0, new ItemStack(ModItems.GRUDGE.get()));
            // Replenish must return 3000 times the ship's grudge supply multiplier, truncated to
            // int, and consume the one grudge item from cargo slot 0.
            helper.assertTrue(GrudgeSupply.replenish(ship) == (int) (3000.0 * ship.grudgeSupplyMultiplier())
                            && ship.cargo().getStackInSlot(0).isEmpty(),
                    "Easy cargo fuel not tenfold");
            // Light resupply from one ammo item must give 300 times the ship's ammo multiplier.
            ship.cargo().setStackInSlot(0, new ItemStack(ModItems.AMMO.get()));
            helper.assertTrue(ShipSupply.resupply(ship, ShipSupply.Kind.LIGHT)
                            == (int) (300.0 * ship.ammoSupplyMultiplier()),
                    "Easy cargo ammo not tenfold");

            // The yard is a standalone object, not a placed block; tick is called directly with a
            // seeded RandomSource and the level's registry access.
            LargeShipyardConstruction yard = new LargeShipyardConstruction();
            yard.inventory().setStackInSlot(1, new ItemStack(ModItems.GRUDGE.get()));
            yard.tick(1000, 48, 1.0, RandomSource.create(0L), helper.getLevel().registryAccess());
            // One grudge item in input slot 1 must add 10 to material stock 0.
            helper.assertTrue(yard.matStock(0) == 10, "Easy construction credit not tenfold");
            // Inventory mode 1 releases stock. After the next tick, stock 0 must be empty and slot
            // 1 must hold exactly one grudge, so the easy-mode bonus is not turned into free
            // items.
            yard.setInvMode(1);
            yard.tick(1000, 48, 1.0, RandomSource.create(0L), helper.getLevel().registryAccess());
            helper.assertTrue(yard.matStock(0) == 0
                            && yard.inventory().getStackInSlot(1).is(ModItems.GRUDGE.get())
                            && yard.inventory().getStackInSlot(1).getCount() == 1,
                    "Easy release duplicated recycled materials");
        } finally {
            ShipRuntimeConfig.EASY_MODE.set(easy);
            ship.discard();
        }
        helper.succeed();
    }

    /**
     * Checks that the crane's container pairing distance and the small-ship recycle amount follow
     * their runtime settings.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void recycleAndContainerDistanceSettingsReachHammerAndCrane(GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        ServerPlayer owner = GameTestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "RuntimeRecycle"));
        int recycle = ShipRuntimeConfig.RECYCLE_SMALL.get();
        int distance = ShipRuntimeConfig.CONTAINER_DISTANCE.get();
        BlockPos pos = helper.absolutePos(new BlockPos(1, 2, 1));
        // The chest is 3 blocks east of the crane, between the two distances tried below.
        BlockPos chest = pos.offset(3, 0, 0);
        BlockState before = helper.getLevel().getBlockState(pos);
        BlockState chestBefore = helper.getLevel().getBlockState(chest);
        try {
            ShipRuntimeConfig.RECYCLE_SMALL.set(6);
            ShipRuntimeConfig.CONTAINER_DISTANCE.set(2);
            // setBlockAndUpdate creates the crane's block entity, which the cast on the next lines
            // depends on.
            helper.getLevel().setBlockAndUpdate(pos, ModBlocks.CRANE.get().defaultBlockState());
            helper.getLevel().setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
            CraneBlockEntity crane = (CraneBlockEntity) helper.getLevel().getBlockEntity(pos);
            // A limit of 2 is shorter than the 3-block gap, so pairing must fail; raising it to 4
            // must let the same crane pair.
            helper.assertTrue(!crane.pairContainer(chest), "Crane bypassed configured pairing distance");
            ShipRuntimeConfig.CONTAINER_DISTANCE.set(4);
            helper.assertTrue(crane.pairContainer(chest), "Crane ignored increased pairing distance");

            ship.setPos(helper.absoluteVec(new Vec3(1.0, 100.0, 1.0)));
            ship.setOwnerUUID(owner.getUUID());
            // Dismantling with the hammer by the owning player must succeed and drop the materials
            // near the ship.
            helper.assertTrue(ShipDismantling.execute(ship, owner,
                    new ItemStack(ModItems.DISMANTLE_HAMMER.get())), "Configured hammer dismantling failed");
            List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                    ship.getBoundingBox().inflate(2.0));
            // Each of the four recycled materials is summed over all matching drop stacks, since
            // one material may be split into several item entities.
            for (Item item : List.of(ModItems.GRUDGE.get(), ModItems.ABYSSIUM.get(),
                    ModItems.AMMO.get(), ModItems.POLYMETAL.get())) {
                int total = drops.stream().filter(d -> d.getItem().is(item))
                        .mapToInt(d -> d.getItem().getCount()).sum();
                // With RECYCLE_SMALL at 6, each material's total must be 6 or 7.
                helper.assertTrue(total >= 6 && total <= 7,
                        "Hammer ignored configured common recycle range");
            }
        } finally {
            ShipRuntimeConfig.RECYCLE_SMALL.set(recycle);
            ShipRuntimeConfig.CONTAINER_DISTANCE.set(distance);
            helper.getLevel().getEntitiesOfClass(ItemEntity.class, ship.getBoundingBox().inflate(2.0))
                    .forEach(Entity::discard);
            helper.getLevel().setBlockAndUpdate(pos, before);
            helper.getLevel().setBlockAndUpdate(chest, chestBefore);
            ship.discard();
            owner.discard();
        }
        helper.succeed();
    }

    /**
     * Checks per-hull costs. Heavy attacks must charge grudge, heavy ammo and experience once per
     * phase, and light attacks (summons and torpedoes) must apply each hull's multiplier. Each
     * attack type must draw only on its own ammo pool.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void configuredPerHullAttacksPreserveMultipliersChargePaymentsAndAmmoPools(GameTestHelper helper) {
        List<Integer> ammo = ShipRuntimeConfig.AMMO.get();
        List<Integer> fuel = ShipRuntimeConfig.ACTION_GRUDGE.get();
        List<Integer> xp = ShipRuntimeConfig.EXPERIENCE.get();
        int modifier = ShipRuntimeConfig.EXPERIENCE_MODIFIER.get();
        Cow target = EntityType.COW.create(helper.getLevel());
        ArrayList<PlayableShipEntity> ships = new ArrayList<>();
        try {
            ShipRuntimeConfig.AMMO.set(List.of(2, 2, 2, 2, 2, 3, 3, 3, 4, 5, 1));
            ShipRuntimeConfig.ACTION_GRUDGE.set(List.of(7, 11, 6, 12, 3));
            ShipRuntimeConfig.EXPERIENCE.set(List.of(2, 3, 13, 8, 24, 1, 3));
            // A modifier of 10,000 makes the level threshold so high that no level-up resets the
            // experience counter, so raw experience totals can be compared.
            ShipRuntimeConfig.EXPERIENCE_MODIFIER.set(10_000);
            Vec3 origin = helper.absoluteVec(new Vec3(1.0, 180.0, 1.0));
            target.setPos(origin.add(8.0, 0.0, 0.0));
            // A 1,000-HP target survives every hit, and its health is restored before each phase.
            target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0);
            target.setHealth(1_000.0F);

            // Heavy attacks of four hulls, each with its own phase count and heavy rounds per phase.
            int[] phases = {4, 2, 1, 1};
            // Heavy rounds used per phase for each hull, in the same order as the hull list below.
            int[] rounds = {3, 3, 2, 4};
            List<EntityType<? extends PlayableShipEntity>> heavies = List.of(
                    ModEntities.NAGATO.get(), ModEntities.YAMATO.get(),
                    ModEntities.SHIMAKAZE.get(), ModEntities.NORTHERN_HIME.get());
            for (int n = 0; n < heavies.size(); n++) {
                PlayableShipEntity ship = heavies.get(n).create(helper.getLevel());
                ships.add(ship);
                ship.setPos(origin);
                ship.setGrudge(100);
                ship.setAmmo(100);
                ship.setHeavyAmmo(100);
                // Invulnerability frames are cleared before each phase so every hit lands the same
                // way.
                for (int phase = 0; phase < phases[n]; phase++) {
                    target.invulnerableTime = 0;
                    target.setHealth(1_000.0F);
                    // The third hull is fired with TORPEDO and the others with HEAVY_SHELL.
                    ship.fireSpecialAttack(n == 2 ? AttackType.TORPEDO : AttackType.HEAVY_SHELL, target);
                    // Totals grow linearly. For example, the first hull after its third phase must
                    // have 100 − 33 = 67 grudge, 100 − 9 = 91 heavy ammo, light ammo still 100,
                    // and 39 experience.
                    helper.assertTrue(ship.getGrudge() == 100 - 11 * (phase + 1)
                                    && ship.getHeavyAmmo() == 100 - rounds[n] * (phase + 1)
                                    && ship.getAmmo() == 100
                                    && ship.getShipExperience() == 13 * (phase + 1),
                            "Heavy preparation or launch ignored configuration / heavy pool: " + ship.getType()
                                    + " phase=" + phase);
                }
            }

            List<EntityType<? extends PlayableShipEntity>> lights = List.of(
                    ModEntities.SUBMARINE_U511.get(), ModEntities.SUBMARINE_RO500.get(),
                    ModEntities.SUBMARINE_HIME.get(), ModEntities.SUBMARINE_NEW_HIME.get(),
                    ModEntities.SHIMAKAZE.get());
            for (EntityType<? extends PlayableShipEntity> type : lights) {
                PlayableShipEntity ship = type.create(helper.getLevel());
                ships.add(ship);
                ship.setPos(origin);
                ship.setGrudge(100);
                ship.setAmmo(100);
                ship.setHeavyAmmo(100);
                // The Shimakaze hull gets its own expected numbers for the light attack.
                boolean shimakaze = ship instanceof ShimakazeEntity;
                helper.assertTrue(ship.fireLightAttack(target),
                        "Configured per-hull light attack rejected");
                // Other light hulls: 100 − 7 = 93 grudge, 100 − 5 = 95 ammo, 3 experience. The
                // Shimakaze hull: 72 grudge (28 spent), 92 ammo (8 spent), 6 experience. Heavy
                // ammo stays at 100 for both.
                helper.assertTrue(ship.getGrudge() == (shimakaze ? 72 : 93)
                                && ship.getAmmo() == (shimakaze ? 92 : 95)
                                && ship.getHeavyAmmo() == 100
                                && ship.getShipExperience() == (shimakaze ? 6 : 3),
                        "Light torpedo / summon ignored configuration or multiplier: " + ship.getType());
            }
        } finally {
            ShipRuntimeConfig.AMMO.set(ammo);
            ShipRuntimeConfig.ACTION_GRUDGE.set(fuel);
            ShipRuntimeConfig.EXPERIENCE.set(xp);
            ShipRuntimeConfig.EXPERIENCE_MODIFIER.set(modifier);
            // Shells and summoned escorts tied to each hull are removed within 32 blocks before
            // the hull is discarded. Summons are matched through hostId.
            for (PlayableShipEntity ship : ships) {
                helper.getLevel().getEntitiesOfClass(AbstractArrow.class,
                                ship.getBoundingBox().inflate(32.0), a -> a.getOwner() == ship)
                        .forEach(Entity::discard);
                helper.getLevel().getEntitiesOfClass(RensouhouEntity.class,
                                ship.getBoundingBox().inflate(32.0),
                                a -> ship.getUUID().equals(a.hostId())).forEach(Entity::discard);
                ship.discard();
            }
            target.discard();
        }
        helper.succeed();
    }

    /**
     * Checks that a summoned escort refunds the ammo that was actually paid, even after a
     * save/load round trip and a later config change, and only once. It also checks that supplying
     * a nearby friendly ship grants the transport its collection experience.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void summonRefundKeepsPaidCostAcrossReloadAndConfigChangeAndTransportUsesCollectionXp(
            GameTestHelper helper) {
        List<Integer> ammo = ShipRuntimeConfig.AMMO.get();
        List<Integer> xp = ShipRuntimeConfig.EXPERIENCE.get();
        int modifier = ShipRuntimeConfig.EXPERIENCE_MODIFIER.get();
        ShimakazeEntity ship = ModEntities.SHIMAKAZE.get().create(helper.getLevel());
        TransportWaEntity transport = ModEntities.TRANSPORT_WA.get().create(helper.getLevel());
        InazumaEntity receiver = ModEntities.INAZUMA.get().create(helper.getLevel());
        Cow target = EntityType.COW.create(helper.getLevel());
        Vec3 origin = helper.absoluteVec(new Vec3(1.0, 160.0, 1.0));
        try {
            // The summon's light ammo cost comes from this list; it is raised later to show that
            // the refund ignores the new value.
            ShipRuntimeConfig.AMMO.set(List.of(2, 2, 2, 2, 2, 3, 3, 4, 4, 1, 1));
            ShipRuntimeConfig.EXPERIENCE.set(List.of(2, 4, 12, 8, 24, 1, 3));
            ShipRuntimeConfig.EXPERIENCE_MODIFIER.set(10_000);
            ship.setPos(origin);
            target.setPos(origin.add(8.0, 0.0, 0.0));
            // AI is off so that only the explicit aiStep calls below move the summon.
            ship.setNoAi(true);
            ship.setAmmo(100);
            ship.setGrudge(100);
            helper.getLevel().addFreshEntity(ship);
            // The light attack of this hull creates a summon tied to the ship through hostId.
            helper.assertTrue(ship.fireLightAttack(target), "Configured summon failed");
            // get(0) assumes at least one summon; the attack succeeded above, so an empty list
            // would fail the test with an exception.
            RensouhouEntity summon = helper.getLevel().getEntitiesOfClass(RensouhouEntity.class,
                    ship.getBoundingBox().inflate(10.0), s -> ship.getUUID().equals(s.hostId())).get(0);
            // Writing and then reading the summon's own data makes the refund below use the cost
            // that went through serialization.
            CompoundTag saved = new CompoundTag();
            summon.addAdditionalSaveData(saved);
            summon.readAdditionalSaveData(saved);
            // Raising the first ammo entry to 20 means a refund based on the current config would
            // not bring ammo back to exactly 100.
            ShipRuntimeConfig.AMMO.set(List.of(20, 2, 2, 2, 2, 3, 3, 4, 4, 1, 1));
            // With its target gone, the summon's next AI step must remove it and return the paid
            // ammo.
            target.discard();
            summon.aiStep();
            helper.assertTrue(ship.getAmmo() == 100 && summon.isRemoved(),
                    "Refund used new config instead of the paid cost");
            // Stepping the removed summon again must not refund a second time.
            summon.aiStep();
            helper.assertTrue(ship.getAmmo() == 100, "Refund duplicated after removal");

            // Supplying a nearby ship earns the transport its collection experience.
            UUID owner = UUID.randomUUID();
            // Transport and receiver share one owner, and the receiver is placed 1 block away, 30
            // blocks from the summon scene.
            transport.setOwnerUUID(owner);
            receiver.setOwnerUUID(owner);
            transport.setPos(origin.add(0.0, 0.0, 30.0));
            receiver.setPos(transport.position().add(1.0, 0.0, 0.0));
            // The transport holds plenty of every resource and the receiver holds none, so a
            // supply must take place.
            transport.setGrudge(10_000);
            transport.setAmmo(10_000);
            transport.setHeavyAmmo(10_000);
            receiver.setGrudge(0);
            receiver.setAmmo(0);
            receiver.setHeavyAmmo(0);
            // Only the receiver is added to the level; the transport has to find it there to
            // supply it.
            helper.getLevel().addFreshEntity(receiver);
            // Exactly one ship must be supplied. Experience must reach 60, twenty times the 3 in
            // the experience list.
            helper.assertTrue(transport.supplyNearbyShips() == 1
                            && transport.getShipExperience() == 60,
                    "Transport supply did not use collection XP times twenty");
        } finally {
            ShipRuntimeConfig.AMMO.set(ammo);
            ShipRuntimeConfig.EXPERIENCE.set(xp);
            ShipRuntimeConfig.EXPERIENCE_MODIFIER.set(modifier);
            helper.getLevel().getEntitiesOfClass(RensouhouEntity.class,
                            ship.getBoundingBox().inflate(10.0),
                            s -> ship.getUUID().equals(s.hostId())).forEach(Entity::discard);
            ship.discard();
            transport.discard();
            receiver.discard();
            target.discard();
        }
        helper.succeed();
    }

    /**
     * Checks that follow and guard teleports wait the configured number of ticks, respect the
     * enable switch, and, for guard, teleport only beyond the configured distance. Goals are
     * stepped by hand on an AI-less ship.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void followAndGuardTeleportRespectConfiguredTimeAndEnableSwitch(GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        ServerPlayer owner = GameTestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "TeleportOwner"));
        boolean enabled = ShipRuntimeConfig.CAN_TELEPORT.get();
        List<Integer> settings = ShipRuntimeConfig.TELEPORT.get();
        try {
            Vec3 origin = helper.absoluteVec(new Vec3(1.0, 200.0, 1.0));
            ship.setPos(origin);
            ship.setOwnerUUID(owner.getUUID());
            ship.setNoAi(true);
            owner.setPos(origin.add(8.0, 0.0, 0.0));
            helper.getLevel().addFreshEntity(owner);

            // The TELEPORT list holds two numbers. The first, 3, is the number of ticks to wait,
            // and the second, 1,000,000, is the distance the guard case below compares against.
            ShipRuntimeConfig.TELEPORT.set(List.of(3, 1_000_000));
            // With teleporting disabled, the owner 8 blocks away must never pull the ship.
            ShipRuntimeConfig.CAN_TELEPORT.set(false);
            FollowOwnerGoal follow = new FollowOwnerGoal(ship, 1.0, 4.0F, 2.0F);
            helper.assertTrue(follow.canUse(), "Follow goal could not resolve owner");
            // Six ticks is twice the configured wait, and the ship must still be at its start
            // position.
            for (int i = 0; i < 6; i++) follow.tick();
            helper.assertTrue(ship.position().equals(origin), "Disabled follow teleported");

            // Once enabled, three ticks must still leave the ship in place; the disabled ticks
            // above did not count toward the wait.
            ShipRuntimeConfig.CAN_TELEPORT.set(true);
            for (int i = 0; i < 3; i++) follow.tick();
            helper.assertTrue(ship.position().equals(origin), "Follow ignored cooldown");
            // The fourth enabled tick must teleport the ship. The detailed message reports the
            // ship, owner, chunk, bounds and passenger state if it fails.
            follow.tick();
            // The follow teleport lands 0.75 above the owner's position.
            helper.assertTrue(ship.position().distanceToSqr(owner.position().add(0.0, 0.75, 0.0)) < 0.0001,
                    "Follow failed to teleport to owner at configured time: ship=" + ship.position()
                            + " owner=" + owner.position()
                            + " chunk=" + helper.getLevel().hasChunk(owner.blockPosition().getX() >> 4,
                            owner.blockPosition().getZ() >> 4) + " bounds=" + ship.getBoundingBox()
                            + " passenger=" + ship.isPassenger());
            follow.stop();

            // The ship is put back at its start before the guard scenario, which uses the owner's
            // block as the guard point.
            ship.setPos(origin);
            ship.setDeltaMovement(new Vec3(0.1, 0.0, 0.1));
            ShipRuntimeConfig.TELEPORT.set(List.of(3, 1_000_000));
            // The velocity is set again after the command starts, so the ship is moving when the
            // guard goal is created.
            ship.startPositionCommand(owner.blockPosition(), false);
            ship.setDeltaMovement(new Vec3(0.1, 0.0, 0.1));
            PositionCommandGoal guard = new PositionCommandGoal(ship, 1.0);
            helper.assertTrue(guard.canUse(), "Guard goal could not start");
            // With a 1,000,000-block distance threshold, a moving guard close to its point must
            // not teleport in six ticks.
            for (int i = 0; i < 6; i++) guard.tick();
            helper.assertTrue(ship.position().equals(origin),
                    "Moving guard below distance threshold teleported");
            // Dropping the distance to 1 starts the wait; three ticks still leave the ship in
            // place.
            ShipRuntimeConfig.TELEPORT.set(List.of(3, 1));
            for (int i = 0; i < 3; i++) guard.tick();
            helper.assertTrue(ship.position().equals(origin), "Guard ignored distant-tick cooldown");
            guard.tick();
            // The guard destination is the bottom centre of the owner's block raised by 0.75, not
            // the owner's exact position.
            Vec3 destination = Vec3.atBottomCenterOf(owner.blockPosition()).add(0.0, 0.75, 0.0);
            helper.assertTrue(ship.position().distanceToSqr(destination) < 0.0001,
                    "Guard ignored teleport settings");
            guard.stop();
        } finally {
            ShipRuntimeConfig.CAN_TELEPORT.set(enabled);
            ShipRuntimeConfig.TELEPORT.set(settings);
            ship.discard();
            owner.discard();
        }
        helper.succeed();
    }

    /**
     * Calls ShipFollowTeleport.tick directly. It must refuse an unloaded destination without
     * loading its chunk, refuse a spot with a block above it, and refuse while a player rides the
     * ship. A clear, loaded spot must then succeed.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void teleportRejectsUnloadedChunksObstaclesAndPlayerPassengers(GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        ServerPlayer player = GameTestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "TeleportRider"));
        boolean enabled = ShipRuntimeConfig.CAN_TELEPORT.get();
        List<Integer> settings = ShipRuntimeConfig.TELEPORT.get();
        Vec3 origin = helper.absoluteVec(new Vec3(1.0, 200.0, 1.0));
        Vec3 target = origin.add(8.0, 0.0, 0.0);
        BlockPos wall = BlockPos.containing(target).above();
        BlockState oldBlock = helper.getLevel().getBlockState(wall);
        try {
            ShipRuntimeConfig.CAN_TELEPORT.set(true);
            // Enabled, with a wait of 0 and a distance of 1, so each refusal below comes from the
            // safety checks and not from timing.
            ShipRuntimeConfig.TELEPORT.set(List.of(0, 1));
            ship.setPos(origin);
            ShipFollowTeleport teleport = new ShipFollowTeleport();

            // A point a million blocks east is far outside any chunk the test loads, which the
            // next assertion confirms.
            Vec3 unloaded = origin.add(1_000_000.0, 0.0, 0.0);
            BlockPos chunk = BlockPos.containing(unloaded);
            helper.assertTrue(!helper.getLevel().hasChunk(chunk.getX() >> 4, chunk.getZ() >> 4),
                    "Safety fixture already loaded");
            // The teleport must fail, and the remote chunk must still be unloaded afterward.
            helper.assertTrue(!teleport.tick(ship, unloaded, false)
                            && !helper.getLevel().hasChunk(chunk.getX() >> 4, chunk.getZ() >> 4),
                    "Teleport loaded a remote chunk");

            // Stone one block above the target must block the move, and the ship must not move.
            helper.getLevel().setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
            helper.assertTrue(!teleport.tick(ship, target, false) && ship.position().equals(origin),
                    "Teleport entered a wall");
            // The wall is taken away again so the passenger check is the only thing left that can
            // refuse the move.
            helper.getLevel().setBlockAndUpdate(wall, oldBlock);

            // The forced ride puts a player on the ship; the teleport must refuse and the player
            // must stay mounted.
            player.startRiding(ship, true);
            helper.assertTrue(!teleport.tick(ship, target, false) && player.getVehicle() == ship,
                    "Teleport moved player passenger");
            player.stopRiding();
            // With no obstacle and no rider, the same target must now be accepted.
            helper.assertTrue(teleport.tick(ship, target, false), "Safe loaded destination rejected");
        } finally {
            ShipRuntimeConfig.CAN_TELEPORT.set(enabled);
            ShipRuntimeConfig.TELEPORT.set(settings);
            // The old block is restored again and the player dismounted, in case an assertion
            // stopped the test partway.
            helper.getLevel().setBlockAndUpdate(wall, oldBlock);
            player.stopRiding();
            ship.discard();
            player.discard();
        }
        helper.succeed();
    }

    /**
     * Checks the ship-egg expiry setting. Plain eggs expire at the configured age. Eggs with
     * custom data are kept even past the vanilla lifespan. The egg age is a long in persistent
     * data that survives reload, -1 turns expiry off, and ordinary items keep the vanilla
     * lifespan.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void eggExpiryProtectsDataEggsAndPreservesLongAgeAcrossReload(GameTestHelper helper) {
        int limit = ShipLifecycleConfig.DESPAWN_EGG_TICKS.get();
        ArrayList<ItemEntity> items = new ArrayList<>();
        try {
            // A 20-tick limit keeps the per-tick count small.
            ShipLifecycleConfig.DESPAWN_EGG_TICKS.set(20);
            Vec3 pos = helper.absoluteVec(new Vec3(1.0, 200.0, 1.0));
            // Both a spawn egg and a small ship egg must follow the same limit.
            for (Item egg : List.of(ModItems.INAZUMA_SPAWN_EGG.get(), ModItems.SMALL_SHIP_EGG.get())) {
                ItemEntity plain = new ItemEntity(helper.getLevel(), pos.x, pos.y, pos.z, new ItemStack(egg));
                // Without gravity the item floats in place at Y 200 while it is ticked.
                plain.setNoGravity(true);
                items.add(plain);
                // Twenty ticks leave the egg present; the 21st must remove it.
                for (int i = 0; i < 20; i++) plain.tick();
                helper.assertTrue(!plain.isRemoved(), "Egg expired before configured age");
                plain.tick();
                helper.assertTrue(plain.isRemoved(), "Plain ship egg ignored configured lifespan");
            }

            // An empty CUSTOM_DATA tag still counts as data. An age of 40,000, far past the
            // 20-tick limit, must not expire this egg.
            ItemStack emptyTaggedStack = new ItemStack(ModItems.SMALL_SHIP_EGG.get());
            emptyTaggedStack.set(DataComponents.CUSTOM_DATA, CustomData.of(new CompoundTag()));
            ItemEntity emptyTaggedEgg = new ItemEntity(helper.getLevel(), pos.x, pos.y, pos.z, emptyTaggedStack);
            items.add(emptyTaggedEgg);
            emptyTaggedEgg.getPersistentData().putLong("ShinColleEggAge", 40_000L);
            emptyTaggedEgg.tick();
            helper.assertTrue(!emptyTaggedEgg.isRemoved(), "Empty but present NBT lost legacy egg protection");

            // A marker entry makes this a data-carrying egg; its payload is checked again after
            // the reload.
            ItemStack protectedStack = new ItemStack(ModItems.INAZUMA_SPAWN_EGG.get());
            StackData.update(protectedStack, tag -> tag.putString("ShipDataMarker", "keep"));
            ItemEntity protectedEgg = new ItemEntity(helper.getLevel(), pos.x, pos.y, pos.z, protectedStack);
            items.add(protectedEgg);
            protectedEgg.getPersistentData().putLong("ShinColleEggAge", 40_000L);
            // Vanilla lifespan 1 would normally remove the item on its next tick; a data egg must
            // survive it.
            protectedEgg.lifespan = 1;
            protectedEgg.tick();
            helper.assertTrue(!protectedEgg.isRemoved(), "NBT egg expired at vanilla lifespan");
            // Age 40,000 plus the tick above is 40,001. Saving and loading into a new entity and
            // ticking once must give 40,002, with the marker intact.
            CompoundTag saved = protectedEgg.saveWithoutId(new CompoundTag());
            ItemEntity loaded = new ItemEntity(EntityType.ITEM, helper.getLevel());
            items.add(loaded);
            loaded.load(saved);
            loaded.tick();
            helper.assertTrue(loaded.getPersistentData().getLong("ShinColleEggAge") == 40_002L
                            && StackData.get(loaded.getItem()).getString("ShipDataMarker").equals("keep"),
                    "Long egg age or payload lost in reload");
            // The item is swapped for a plain egg so its data no longer protects it. With the
            // setting at -1, the stored age must not cause expiry.
            ShipLifecycleConfig.DESPAWN_EGG_TICKS.set(-1);
            loaded.setItem(new ItemStack(ModItems.INAZUMA_SPAWN_EGG.get()));
            loaded.tick();
            helper.assertTrue(!loaded.isRemoved(), "Minus one did not disable expiry");
            // The saved age, now above 40,002, already exceeds the new 30,000 limit, so the next
            // tick must remove the egg.
            ShipLifecycleConfig.DESPAWN_EGG_TICKS.set(30_000);
            loaded.tick();
            helper.assertTrue(loaded.isRemoved(), "Existing egg ignored lowered lifespan or lost saved age");

            // An apple must keep the vanilla 6,000-tick lifespan, showing the egg setting touches
            // only ship eggs.
            ItemEntity apple = new ItemEntity(helper.getLevel(), pos.x, pos.y, pos.z, new ItemStack(Items.APPLE));
            items.add(apple);
            apple.tick();
            helper.assertTrue(apple.lifespan == 6_000, "Ship setting changed vanilla items");
        } finally {
            ShipLifecycleConfig.DESPAWN_EGG_TICKS.set(limit);
            items.forEach(Entity::discard);
        }
        helper.succeed();
    }

    /**
     * Posts LivingDropsEvent straight on the NeoForge bus for a zombie, a slime, two golems and a
     * cow. For each configured rate, it checks how much grudge the drop list receives, and it
     * checks that nothing drops when doMobLoot is off.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void configuredGrudgeDropsReachForgeEventsForEnemySlimeAndGolem(GameTestHelper helper) {
        double rate = ShipLifecycleConfig.GRUDGE_DROP_RATE.get();
        // The doMobLoot game rule is saved and restored because this test switches it on and off.
        boolean loot = helper.getLevel().getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT);
        // The mobs are created but never added to the level; the event only needs the entity
        // object.
        List<Mob> mobs = List.of(
                EntityType.ZOMBIE.create(helper.getLevel()), EntityType.SLIME.create(helper.getLevel()),
                EntityType.IRON_GOLEM.create(helper.getLevel()), EntityType.SNOW_GOLEM.create(helper.getLevel()),
                EntityType.COW.create(helper.getLevel()));
        ArrayList<ItemEntity> drops = new ArrayList<>();
        try {
            // Loot must be on for the first checks.
            helper.getLevel().getGameRules().getRule(GameRules.RULE_DOMOBLOOT).set(true, helper.getLevel().getServer());
            // The amount must lie between the rate truncated and the rate rounded up: 0 gives 0, 2
            // gives 2, 5.5 gives 5 or 6, and 64 gives 64.
            for (double configured : new double[]{0.0, 2.0, 5.5, 64.0}) {
                ShipLifecycleConfig.GRUDGE_DROP_RATE.set(configured);
                for (Mob mob : mobs) {
                    // The same list is handed to each event as its drop collection, so it is
                    // emptied and its items discarded before every mob.
                    drops.forEach(Entity::discard);
                    drops.clear();
                    // The last argument marks the death as a recent hit.
                    NeoForge.EVENT_BUS.post(new LivingDropsEvent(mob,
                            helper.getLevel().damageSources().generic(), drops, true));
                    int amount = drops.stream().filter(d -> d.getItem().is(ModItems.GRUDGE.get()))
                            .mapToInt(d -> d.getItem().getCount()).sum();
                    // The cow must get no grudge at any rate; the other four mobs must land in the
                    // range above.
                    helper.assertTrue(mob instanceof Cow ? amount == 0
                                    : amount >= (int) configured && amount <= Math.ceil(configured),
                            "Incorrect configured grudge drop: " + mob.getType());
                }
            }
            // With doMobLoot off, posting the zombie's event at the last rate (64) must leave the
            // list empty.
            helper.getLevel().getGameRules().getRule(GameRules.RULE_DOMOBLOOT).set(false,
                    helper.getLevel().getServer());
            drops.forEach(Entity::discard);
            drops.clear();
            NeoForge.EVENT_BUS.post(new LivingDropsEvent(mobs.get(0),
                    helper.getLevel().damageSources().generic(), drops, true));
            helper.assertTrue(drops.isEmpty(), "Grudge ignored doMobLoot");
        } finally {
            ShipLifecycleConfig.GRUDGE_DROP_RATE.set(rate);
            helper.getLevel().getGameRules().getRule(GameRules.RULE_DOMOBLOOT).set(loot,
                    helper.getLevel().getServer());
            drops.forEach(Entity::discard);
            mobs.forEach(Entity::discard);
        }
        helper.succeed();
    }

    /**
     * Checks the behavior-setting packet end to end: codec round trip, apply through the open
     * menu, menu data sync to a client menu, and rejection of outsiders, stale container ids,
     * out-of-range values and distant players. It also checks that settings survive egg data, save
     * data and entity metadata, and that an empty save gives DEFAULT.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void behaviorPacketsValidateMenuOwnerAndValuesAndPreserveSettingsThroughEggs(
            GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        InazumaEntity restored = ModEntities.INAZUMA.get().create(helper.getLevel());
        ServerPlayer owner = GameTestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "BehaviorOwner"));
        ServerPlayer outsider = GameTestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "BehaviorOther"));
        // Both players' menus are restored in finally because the test swaps them.
        AbstractContainerMenu oldMenu = owner.containerMenu;
        AbstractContainerMenu outsiderMenu = outsider.containerMenu;
        try {
            Vec3 pos = helper.absoluteVec(new Vec3(1.0, 200.0, 1.0));
            ship.setPos(pos);
            owner.setPos(pos);
            outsider.setPos(pos);
            ship.setOwnerUUID(owner.getUUID());
            ship.setNoAi(true);
            helper.getLevel().addFreshEntity(ship);
            // Container id 77 is the id every valid packet below must name.
            ShipEquipmentMenu menu = new ShipEquipmentMenu(77, owner.getInventory(), ship);
            owner.containerMenu = menu;
            // Every setting is sent once: SIGHT_ONLY as 0 and every other setting at its maximum.
            for (ShipBehaviorSettings.Setting kind : ShipBehaviorSettings.Setting.values()) {
                int value = kind == ShipBehaviorSettings.Setting.SIGHT_ONLY ? 0
                        : kind.max;
                ShipBehaviorSettingMessage packet = new ShipBehaviorSettingMessage(77, kind.ordinal(), value);
                // The buffer is released in its own finally so it is freed even if the codec
                // assertion fails.
                FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
                try {
                    packet.encode(buffer);
                    helper.assertTrue(packet.equals(ShipBehaviorSettingMessage.decode(buffer)),
                            "Setting packet codec lost a value");
                } finally {
                    buffer.release();
                }
                // apply must return true and change the setting to exactly the sent value.
                helper.assertTrue(packet.apply(owner) && ship.behaviorSettings().value(kind) == value,
                        "Owned setting packet was ignored: " + kind);
            }
            // The combined result of all the packets above, used as the reference for every later
            // comparison.
            ShipBehaviorSettings settings = ship.behaviorSettings();

            // A buffer holding only the ship's entity id is the input clientMenu reads to build
            // the client-side copy of the menu.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            buffer.writeVarInt(ship.getId());
            ShipEquipmentMenu client = ShipEquipmentMenu.clientMenu(77, owner.getInventory(), buffer);
            buffer.release();
            // The synchronizer copies data values straight into the client menu as full ints.
            // Setting it makes the menu send its initial data right away, which the next assertion
            // reads.
            menu.setSynchronizer(new ContainerSynchronizer() {
                @Override public void sendInitialData(AbstractContainerMenu m, NonNullList<ItemStack> slots,
                        ItemStack carried, int[] data) {
                    for (int i = 0; i < data.length; i++) client.setData(i, data[i]);
                }
                @Override public void sendSlotChange(AbstractContainerMenu m, int slot, ItemStack stack) {}
                @Override public void sendCarriedChange(AbstractContainerMenu m, ItemStack stack) {}
                @Override public void sendDataChange(AbstractContainerMenu m, int slot, int value) {
                    client.setData(slot, value);
                }
            });
            helper.assertTrue(client.behaviorSettings().equals(settings), "Wide menu synchronization lost settings");

            // The outsider is given the owner's menu, so the packet fails on ownership, not on a
            // missing menu.
            outsider.containerMenu = menu;
            helper.assertTrue(!new ShipBehaviorSettingMessage(77, 0, 0).apply(outsider),
                    "Outsider changed behavior");
            // A packet naming container 78 while 77 is open must be refused.
            helper.assertTrue(!new ShipBehaviorSettingMessage(78, 0, 0).apply(owner),
                    "Stale container packet accepted");
            // Each pair of setting ordinal and value must be refused, including ordinals -1 and
            // 99.
            for (int[] invalid : new int[][]{{-1, 0}, {99, 0}, {0, 2}, {7, 101}, {5, 0}}) {
                helper.assertTrue(!new ShipBehaviorSettingMessage(77, invalid[0], invalid[1]).apply(owner),
                        "Forged setting accepted");
            }
            // None of the refused packets may have changed any setting.
            helper.assertTrue(ship.behaviorSettings().equals(settings), "Rejected packet mutated settings");

            // Egg data captured with the false flag must carry the same settings.
            restored.applyEggData(ship.captureEggData(false));
            helper.assertTrue(restored.behaviorSettings().equals(settings), "Egg lost behavior settings");
            CompoundTag saved = new CompoundTag();
            ship.addAdditionalSaveData(saved);
            restored.readAdditionalSaveData(saved);
            helper.assertTrue(restored.behaviorSettings().equals(settings), "Save lost behavior settings");
            // The packed settings must appear in the entity metadata as an Integer.
            helper.assertTrue(ship.getEntityData().getNonDefaultValues().stream().anyMatch(v -> {
                Object raw = v.value();
                return raw instanceof Integer n && n == settings.packed();
            }), "Settings absent from entity metadata");
            // An empty tag stands for a save written before these settings existed; reading it
            // must give DEFAULT.
            restored.readAdditionalSaveData(new CompoundTag());
            helper.assertTrue(restored.behaviorSettings().equals(ShipBehaviorSettings.DEFAULT),
                    "Old save did not get legacy defaults");

            // 1,000 blocks away from the ship, the owner's packet must be refused even though the
            // right menu is open.
            owner.setPos(pos.add(1_000.0, 0.0, 0.0));
            helper.assertTrue(!new ShipBehaviorSettingMessage(77, 0, 0).apply(owner),
                    "Remote setting bypassed menu distance");
        } finally {
            owner.containerMenu = oldMenu;
            outsider.containerMenu = outsiderMenu;
            ship.discard();
            restored.discard();
            owner.discard();
            outsider.discard();
        }
        helper.succeed();
    }

    /**
     * Checks that the attack switches stop melee, light and heavy goals while leaving the manual
     * mounted attack available. It also checks that a carrier's automatic attack alternates light
     * and heavy aircraft, falls back to heavy when light is off, and does not start when the
     * remaining channels are off.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void attackSwitchesStopGoalsAndCarrierAiAlternatesEnabledDecks(GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        CarrierHimeEntity carrier = ModEntities.CARRIER_HIME.get().create(helper.getLevel());
        Cow target = EntityType.COW.create(helper.getLevel());
        try {
            Vec3 pos = helper.absoluteVec(new Vec3(1.0, 200.0, 1.0));
            ship.setPos(pos);
            carrier.setPos(pos);
            target.setPos(pos.add(6.0, 0.0, 0.0));
            ship.setNoAi(true);
            carrier.setNoAi(true);
            target.setNoAi(true);
            // Large stocks make sure no check fails for lack of fuel or ammo.
            ship.setGrudge(1_000);
            ship.setAmmo(1_000);
            ship.setHeavyAmmo(1_000);
            target.setInvulnerable(true);
            ship.setTarget(target);

            // The goals are built directly and polled through canUse instead of running in the
            // ship's goal selector.
            ShipMeleeAttackGoal melee = new ShipMeleeAttackGoal(ship, 1.0, true);
            LightRangedAttackGoal light = new LightRangedAttackGoal(ship, 1.0);
            SpecialRangedAttackGoal heavy = new SpecialRangedAttackGoal(ship);
            ShipBehaviorSettings.Setting[] kinds = ShipBehaviorSettings.Setting.values();
            // Defaults: melee off, light and heavy on. The failure message includes range and line
            // of sight to help diagnose a failure.
            helper.assertTrue(!melee.canUse() && light.canUse() && heavy.canUse(),
                    "Legacy attack defaults ignored: melee=" + melee.canUse() + " light=" + light.canUse()
                            + " heavy=" + heavy.canUse() + " range=" + ship.maximumLightAttackRange()
                            + " sight=" + ship.getSensing().hasLineOfSight(target));

            // Setting the first setting to 1 turns on melee.
            ship.setBehaviorSettings(ship.behaviorSettings().with(kinds[0], 1));
            helper.assertTrue(melee.canUse(), "Enabled melee failed to start");
            // Turning off the first five settings must end the running melee and stop both ranged
            // goals from starting.
            for (int i = 0; i < 5; i++) {
                ship.setBehaviorSettings(ship.behaviorSettings().with(kinds[i], 0));
            }
            helper.assertTrue(!melee.canContinueToUse() && !light.canUse() && !heavy.canUse(),
                    "Disabled attacks kept running");
            // The AI switches must not block the player-triggered heavy attack.
            helper.assertTrue(ship.fireRidingHeavyAttack(target.getEyePosition(), target),
                    "AI switch disabled manual skill");

            target.setPos(pos.add(10.0, 0.0, 0.0));
            carrier.setGrudge(1_000);
            carrier.setAmmo(1_000);
            carrier.setHeavyAmmo(1_000);
            carrier.setTarget(target);
            // A new heavy-goal instance is built for the carrier, with its target now 10 blocks
            // away.
            SpecialRangedAttackGoal goal = new SpecialRangedAttackGoal(carrier);
            helper.assertTrue(goal.canUse(), "Carrier automatic attack could not start");
            goal.start();
            // For aimTicks − 1 ticks nothing may be launched; the next tick must launch exactly
            // one light aircraft.
            for (int i = 0; i < carrier.aimTicks() - 1; i++) goal.tick();
            helper.assertTrue(carrier.aircraft().airborne() == 0,
                    "The carrier launched before her aim time");
            goal.tick();
            helper.assertTrue(carrier.aircraft().airborne() == 1
                            && carrier.heavyAircraft().airborne() == 0,
                    "First AI sortie not light");
            // After attackDelay(3, speed) more ticks, one heavy aircraft must be airborne
            // alongside the light one.
            int delay = ShipRuntimeConfig.attackDelay(3, carrier.legacyAttackSpeed());
            for (int i = 0; i < delay; i++) goal.tick();
            helper.assertTrue(carrier.aircraft().airborne() == 1 && carrier.heavyAircraft().airborne() == 1,
                    "Enabled carrier decks did not alternate");

            // With light aviation disabled, the heavy deck still launches as fallback.
            carrier.setBehaviorSettings(carrier.behaviorSettings().with(kinds[3], 0));
            // Light ammo is recorded so the next check can show the fallback spent none of it.
            int lightAmmo = carrier.getAmmo();
            // Restarting the goal begins a fresh sortie; its first tick must launch from the heavy
            // deck.
            goal.stop();
            goal.start();
            goal.tick();
            // Light ammo must be unchanged, and the heavy deck must now have two aircraft
            // airborne.
            helper.assertTrue(carrier.getAmmo() == lightAmmo
                            && carrier.heavyAircraft().airborne() == 2,
                    "Disabled light aviation still launched or heavy fallback failed");
            // Two more settings are turned off; the goal must then refuse to start.
            carrier.setBehaviorSettings(carrier.behaviorSettings()
                    .with(kinds[4], 0).with(kinds[2], 0));
            helper.assertTrue(!goal.canUse(), "Carrier launched with both aviation channels disabled");
        } finally {
            // Shells owned by each host within 24 blocks are removed before the host is discarded.
            for (PlayableShipEntity host : List.of(ship, carrier)) {
                helper.getLevel().getEntitiesOfClass(AbstractArrow.class,
                        host.getBoundingBox().inflate(24.0), p -> p.getOwner() == host)
                        .forEach(Entity::discard);
                host.discard();
            }
            target.discard();
        }
        helper.succeed();
    }

    /**
     * Checks that the follow goal uses the FOLLOW_MAX setting and the minimum follow distance and
     * does not run without grudge. The flee goal must start at 35% health but not above it, must
     * not start for a waiting or unfuelled ship, and with teleporting on must end beside the
     * owner.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void configuredFollowRangeAndFleeHealthDriveRealGoals(GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        ServerPlayer owner = GameTestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "FleeOwner"));
        // Only the teleport switch is saved; behavior settings live on this ship and disappear
        // with it.
        boolean teleport = ShipRuntimeConfig.CAN_TELEPORT.get();
        try {
            Vec3 pos = helper.absoluteVec(new Vec3(1.0, 200.0, 1.0));
            ship.setPos(pos);
            ship.setOwnerUUID(owner.getUUID());
            ship.setGrudge(1_000);
            ship.setNoAi(true);
            owner.setPos(pos.add(8.0, 0.0, 0.0));
            helper.getLevel().addFreshEntity(owner);

            // At the default maximum, an owner 8 blocks away must not start the follow goal.
            FollowOwnerGoal follow = new FollowOwnerGoal(ship, 1.0);
            helper.assertTrue(!follow.canUse(), "Legacy default maximum follow range not respected");
            // With FOLLOW_MAX at 6, the same 8-block gap must start it.
            ship.setBehaviorSettings(ship.behaviorSettings().with(
                    ShipBehaviorSettings.Setting.FOLLOW_MAX, 6));
            helper.assertTrue(follow.canUse(), "Changed maximum follow distance ignored");
            // With zero grudge the goal must not start; refuelling must let it start again.
            ship.setGrudge(0);
            helper.assertTrue(!follow.canUse(), "Fuel-less ship followed");
            ship.setGrudge(1_000);
            helper.assertTrue(follow.canUse(), "Fueled follow did not resume");
            // Moving the owner to 3 blocks must end the goal after one tick.
            owner.setPos(pos.add(3.0, 0.0, 0.0));
            follow.tick();
            helper.assertTrue(!follow.canContinueToUse(), "Minimum follow distance ignored");
            follow.stop();

            // The owner is moved 14 blocks away for the flee checks.
            owner.setPos(pos.add(14.0, 0.0, 0.0));
            // At 36% of maximum health the flee goal must not start.
            ship.setHealth(ship.getMaxHealth() * 0.36F);
            ShipFleeGoal flee = new ShipFleeGoal(ship);
            helper.assertTrue(!flee.canUse(), "Flee started above HP threshold");
            // At exactly 35% it must start.
            ship.setHealth(ship.getMaxHealth() * 0.35F);
            helper.assertTrue(flee.canUse(), "Flee failed at HP threshold");
            // A ship ordered to wait must not flee, and neither must one without grudge.
            ship.setOrderedToWait(true);
            helper.assertTrue(!flee.canUse(), "Waiting ship fled");
            ship.setOrderedToWait(false);
            ship.setGrudge(0);
            helper.assertTrue(!flee.canUse(), "Fuel-less ship fled");
            ship.setGrudge(1_000);
            helper.assertTrue(flee.canUse(), "Flee did not resume");

            // With teleporting off, a started flee must not move the ship on its first tick.
            ShipRuntimeConfig.CAN_TELEPORT.set(false);
            flee.start();
            flee.tick();
            helper.assertTrue(ship.position().equals(pos), "Flee ignored disabled teleport");
            ShipRuntimeConfig.CAN_TELEPORT.set(true);
            // With teleporting on, within 16 more ticks the ship must end 0.5 above the owner's
            // position; the flee goal uses a different height offset from the follow teleport.
            for (int i = 0; i < 16; i++) flee.tick();
            helper.assertTrue(ship.position().distanceToSqr(owner.position().add(0.0, 0.5, 0.0)) < 0.0001,
                    "Unreachable flee did not safely return to owner");
            // Once beside the owner, the flee goal must not continue.
            helper.assertTrue(!flee.canContinueToUse(), "Flee stayed active beside owner");
            flee.stop();
        } finally {
            ShipRuntimeConfig.CAN_TELEPORT.set(teleport);
            ship.discard();
            owner.discard();
        }
        helper.succeed();
    }

    /**
     * Checks that the PASSIVE setting stops a ship from choosing targets on its own but still lets
     * it attack an explicit target. It also checks that SIGHT_ONLY blocks attacking through a wall
     * and, when off, allows pursuit without firing through the wall.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void passiveAndSightSettingsControlAcquisitionWithoutDisablingRetaliation(
            GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        Zombie target = EntityType.ZOMBIE.create(helper.getLevel());
        Zombie revenge = EntityType.ZOMBIE.create(helper.getLevel());
        Vec3 pos = helper.absoluteVec(new Vec3(1.0, 200.0, 1.0));
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        try {
            ship.setPos(pos);
            ship.setNoAi(true);
            ship.setOwnerUUID(UUID.randomUUID());
            ship.setGrudge(1_000);
            ship.setAmmo(1_000);
            target.setPos(pos.add(8.0, 0.0, 0.0));
            target.setNoAi(true);
            revenge.setPos(pos.add(9.0, 0.0, 0.0));
            revenge.setNoAi(true);
            helper.getLevel().addFreshEntity(ship);
            helper.getLevel().addFreshEntity(target);
            helper.getLevel().addFreshEntity(revenge);

            // The autonomous goal must pick up a zombie 8 blocks away while the ship is active.
            AutonomousHostileTargetGoal acquire = new AutonomousHostileTargetGoal(ship);
            helper.assertTrue(acquire.canUse(), "Active ship failed to acquire enemy");
            acquire.start();
            // Once PASSIVE is set, the running goal must stop and must not start again.
            ship.setBehaviorSettings(ship.behaviorSettings().with(
                    ShipBehaviorSettings.Setting.PASSIVE, 1));
            helper.assertTrue(!acquire.canContinueToUse(), "Passive ship retained autonomous acquisition");
            acquire.stop();
            helper.assertTrue(!acquire.canUse(), "Passive ship acquired a new target");

            // The second zombie is set by hand as the target, standing in for a target picked
            // through retaliation.
            ship.setTarget(revenge);
            LightRangedAttackGoal attack = new LightRangedAttackGoal(ship, 1.0);
            helper.assertTrue(attack.canUse(), "Passive ship could not retaliate at explicit target");
            // A stone column three blocks high at X + 4 stands between the ship and the zombie at
            // X + 9.
            for (int y = 0; y < 3; y++) {
                BlockPos wall = BlockPos.containing(pos.add(4.0, y, 0.0));
                blocks.put(wall, helper.getLevel().getBlockState(wall));
                helper.getLevel().setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
            }
            // Sensing keeps line-of-sight results until its tick clears them, so it is ticked to
            // see the new wall.
            ship.getSensing().tick();
            helper.assertTrue(!attack.canUse(), "Sight-only attack ignored wall");
            // With SIGHT_ONLY at 0, the goal may start despite the wall.
            ship.setBehaviorSettings(ship.behaviorSettings().with(
                    ShipBehaviorSettings.Setting.SIGHT_ONLY, 0));
            helper.assertTrue(attack.canUse(), "Sight chase setting did not allow pursuit");
            int ammo = ship.getAmmo();
            // One attack tick must spend no ammo, because the wall still blocks the shot.
            attack.tick();
            helper.assertTrue(ship.getAmmo() == ammo, "Pursuit fired through a wall");
        } finally {
            // Each replaced block is put back from the saved map.
            blocks.forEach((p, b) -> helper.getLevel().setBlockAndUpdate(p, b));
            ship.discard();
            target.discard();
            revenge.discard();
        }
        helper.succeed();
    }

    /**
     * Checks that the WAYPOINT_STAY setting keeps a ship at its node for the configured time
     * before it moves on to the linked node, and that a stay of 0 still respects the node's own
     * stay minimum.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void shipWaypointStayDelaysDepartureAndRetainsNodeMinimum(GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        UUID owner = UUID.randomUUID();
        BlockPos pos = helper.absolutePos(new BlockPos(1, 100, 1));
        // The linked node is 8 blocks east; both nodes get the same owner as the ship.
        BlockPos next = pos.east(8);
        BlockState before = helper.getLevel().getBlockState(pos);
        BlockState after = helper.getLevel().getBlockState(next);
        try {
            helper.getLevel().setBlockAndUpdate(pos, ModBlocks.WAYPOINT.get().defaultBlockState());
            helper.getLevel().setBlockAndUpdate(next, ModBlocks.WAYPOINT.get().defaultBlockState());
            WaypointBlockEntity node = (WaypointBlockEntity) helper.getLevel().getBlockEntity(pos);
            WaypointBlockEntity destination = (WaypointBlockEntity) helper.getLevel().getBlockEntity(next);
            node.setOwner(owner);
            destination.setOwner(owner);
            node.linkTo(destination);
            ship.setOwnerUUID(owner);
            // The ship starts at the node's navigation target, so the goal finds it already at the
            // node.
            ship.setPos(node.navigationTarget());
            ship.setNoAi(true);
            ship.startWaypointPatrol(pos);
            // A stay setting of 1 must hold the ship for exactly 100 goal ticks.
            ship.setBehaviorSettings(ship.behaviorSettings().with(
                    ShipBehaviorSettings.Setting.WAYPOINT_STAY, 1));

            WaypointPatrolGoal goal = new WaypointPatrolGoal(ship, 1.0);
            // After 100 ticks the target must still be the first node; the 101st tick must switch
            // it to the linked node.
            for (int i = 0; i < 100; i++) goal.tick();
            helper.assertTrue(ship.waypointTarget().orElseThrow().equals(pos),
                    "Ship departed before configured stay");
            goal.tick();
            helper.assertTrue(ship.waypointTarget().orElseThrow().equals(next),
                    "Ship did not depart after configured stay");

            // The patrol restarts at the first node, with the ship's stay now 0.
            ship.startWaypointPatrol(pos);
            ship.setBehaviorSettings(ship.behaviorSettings().with(
                    ShipBehaviorSettings.Setting.WAYPOINT_STAY, 0));
            // Changing the node's own stay mode must keep the ship at the node after a tick, even
            // with the ship's stay at 0.
            node.cycleStayMode();
            goal.tick();
            helper.assertTrue(ship.waypointTarget().orElseThrow().equals(pos),
                    "Ship setting bypassed node's stay minimum");
        } finally {
            ship.discard();
            helper.getLevel().setBlockAndUpdate(pos, before);
            helper.getLevel().setBlockAndUpdate(next, after);
        }
        helper.succeed();
    }

    /**
     * Checks the carrier's model-part buttons: there are eight, each toggles one bit, unsupported
     * ids, outsiders and distant players are refused, and a full 16-bit display state survives the
     * signed menu-data sync, save data and sinking-egg data.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "runtime_settings", skyAccess = true)
    public static void modelPartButtonsValidateOwnersAndKeepUnsignedStateThroughMenusAndEggs(
            GameTestHelper helper) {
        CarrierAkagiEntity ship = ModEntities.CARRIER_AKAGI.get().create(helper.getLevel());
        CarrierAkagiEntity restored = ModEntities.CARRIER_AKAGI.get().create(helper.getLevel());
        ServerPlayer owner = GameTestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "ModelOwner"));
        ServerPlayer outsider = GameTestPlayers.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "ModelOther"));
        // The owner's previous menu is restored in finally.
        AbstractContainerMenu previous = owner.containerMenu;
        try {
            Vec3 p = helper.absoluteVec(new Vec3(1.0, 220.0, 1.0));
            ship.setPos(p);
            owner.setPos(p);
            outsider.setPos(p);
            ship.setOwnerUUID(owner.getUUID());
            ship.setNoAi(true);
            helper.getLevel().addFreshEntity(ship);
            ShipEquipmentMenu menu = new ShipEquipmentMenu(79, owner.getInventory(), ship);
            owner.containerMenu = menu;
            // This carrier must expose eight model settings through the menu.
            helper.assertTrue(menu.modelSettingCount() == 8,
                    "Carrier lost legacy model control count");
            ship.setModelDisplayState(0);
            // From state 0, buttons 50 to 57 each toggle one bit, giving 0xFF after all eight.
            for (int bit = 0; bit < 8; bit++) {
                helper.assertTrue(menu.clickMenuButton(owner, 50 + bit), "Owned model part button ignored");
            }
            helper.assertTrue(ship.modelDisplayState() == 0xFF, "Model buttons did not toggle each part");
            // Ids just outside 50–57 (49 and 58) and the ids 65 and 66 must all be refused.
            for (int id : new int[]{49, 58, 65, 66}) {
                helper.assertTrue(!menu.clickMenuButton(owner, id), "Unsupported model button accepted: " + id);
            }
            // The outsider's click must be refused and the state must stay 0xFF.
            helper.assertTrue(!menu.clickMenuButton(outsider, 50) && ship.modelDisplayState() == 0xFF,
                    "Outsider changed model");
            // 0xFFFF fills all 16 bits, so the short-sized sync below must keep the value
            // unsigned.
            ship.setModelDisplayState(0xFFFF);

            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            buffer.writeVarInt(ship.getId());
            ShipEquipmentMenu client = ShipEquipmentMenu.clientMenu(79, owner.getInventory(), buffer);
            buffer.release();
            // Values are cast to short, as vanilla container data packets carry them. 0xFFFF
            // arrives as -1, and the client menu must turn it back into 0xFFFF.
            menu.setSynchronizer(new ContainerSynchronizer() {
                @Override public void sendInitialData(AbstractContainerMenu m, NonNullList<ItemStack> slots,
                        ItemStack carried, int[] data) {
                    for (int i = 0; i < data.length; i++) client.setData(i, (short) data[i]);
                }
                @Override public void sendSlotChange(AbstractContainerMenu m, int slot, ItemStack stack) {}
                @Override public void sendCarriedChange(AbstractContainerMenu m, ItemStack stack) {}
                @Override public void sendDataChange(AbstractContainerMenu m, int slot, int value) {
                    client.setData(slot, (short) value);
                }
            });
            helper.assertTrue(client.modelDisplayState() == 0xFFFF
                            && client.modelSettingCount() == 8,
                    "Signed menu packet lost model state");

            // A full save and load into a second carrier must keep the 16-bit state.
            CompoundTag saved = ship.saveWithoutId(new CompoundTag());
            restored.load(saved);
            helper.assertTrue(restored.modelDisplayState() == 0xFFFF, "NBT lost model state");
            // Egg data from the sinking path must also keep it.
            restored.applyEggData(ship.captureEggData(true));
            helper.assertTrue(restored.modelDisplayState() == 0xFFFF, "Sinking egg lost model state");
            // 100 blocks away, the owner's click must be refused.
            owner.setPos(p.add(100.0, 0.0, 0.0));
            helper.assertTrue(!menu.clickMenuButton(owner, 50), "Remote model button accepted");
        } finally {
            owner.containerMenu = previous;
            ship.discard();
            restored.discard();
            owner.discard();
            outsider.discard();
        }
        helper.succeed();
    }
}
