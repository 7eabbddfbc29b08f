package com.brirera.shincolle.gametest;

import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.InazumaMobEntity;
import com.brirera.shincolle.entity.NagatoMobEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.combat.HostileShipStats;
import com.brirera.shincolle.entity.state.ShipPersistentState;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.ship.ShipEggs;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The template "empty" is used by name, without the class name in front of it.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {
    /** A sunk ship leaves her data in an egg that brings her back. */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_egg", timeoutTicks = 200, skyAccess = true)
    public static void aSunkShipLeavesADataEggThatBringsHerBackLikeLegacy(GameTestHelper helper) {
        // The stone is the block the egg is used on below.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE);
        var player = addFakePlayer(helper);
        player.setPos(helper.absoluteVec(new Vec3(2.5D, 2.0D, 4.5D)));

        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        var spot = helper.absoluteVec(new Vec3(4.5D, 2.0D, 4.5D));
        ship.setPos(spot);
        helper.getLevel().addFreshEntity(ship);
        ship.applyPersistentState(new ShipPersistentState(
                java.util.Optional.of(player.getUUID()), false, 700, 300, 100, true, 40, 250, 3100));
        // Slot 3 of the cargo and slot 0 of the equipment are checked again on the ship that comes
        // back.
        ship.cargo().setStackInSlot(3, new ItemStack(ModItems.GRUDGE.get(), 5));
        ship.equipment().setStackInSlot(0, new ItemStack(ModItems.FIVE_INCH_SINGLE_CANNON.get()));
        ship.setCustomName(net.minecraft.network.chat.Component.literal("Nadeshiko"));

        sinkShip(helper, ship);
        // She sinks gradually before the egg appears.
        helper.runAfterDelay(1, () -> helper.assertTrue(!ship.isRemoved(),
                "The sunk ship vanished before her death time ran out"));
        // By tick 8 her death time has run out, while the check at tick 1 proves she did not
        // vanish at once.
        helper.runAfterDelay(8, () -> {
            helper.assertTrue(ship.isRemoved(), "The sunk ship never left the water");
            var eggs = eggsAround(helper, spot);
            helper.assertTrue(eggs.size() == 1, "A sunk ship should leave exactly one egg, found " + eggs.size());
            var egg = eggs.get(0);
            // The egg must hover and take no harm so that it stays where she sank.
            helper.assertTrue(egg.isInvulnerable() && egg.isNoGravity(), "The egg is not left hovering unharmed");

            var stack = egg.getItem();
            helper.assertTrue(stack.is(ModItems.INAZUMA_SPAWN_EGG.get()), "The egg is not her own class egg");
            var data = ShipEggs.data(stack);
            helper.assertTrue(data != null, "The egg carries no ship data");
            // Sinking takes exactly one level, so the level set in the persistent state comes back
            // one lower as 39.
            helper.assertTrue(data.getInt("ShipLevel") == 39, "Death did not take one level: " + data.getInt("ShipLevel"));
            // One experience level is asked per three ship levels, so level 39 asks 39 / 3 = 13.
            helper.assertTrue(ShipEggs.requiredLevels(data) == 13, "The egg does not ask one experience level per three ship levels");

            // The egg does not hatch without the levels it asks for.
            player.experienceLevel = 12;
            var ground = helper.absolutePos(new BlockPos(2, 1, 2));
            var hit = new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(ground),
                    net.minecraft.core.Direction.UP, ground, false);
            // Only the copy is spent on use, so the stack of the egg on the ground stays as it
            // was.
            var held = stack.copy();
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            // 12 levels is one short of the 13 asked, so use must fail and leave the held stack at
            // a count of 1.
            var refused = held.getItem().useOn(new net.minecraft.world.item.context.UseOnContext(player, InteractionHand.MAIN_HAND, hit));
            helper.assertTrue(refused == InteractionResult.FAIL && held.getCount() == 1,
                    "An egg hatched without the experience levels it asks for");

            // With enough levels it hatches and the levels are paid.
            player.experienceLevel = 20;
            var accepted = held.getItem().useOn(new net.minecraft.world.item.context.UseOnContext(player, InteractionHand.MAIN_HAND, hit));
            helper.assertTrue(accepted.consumesAction() && held.isEmpty(), "The paid egg did not hatch");
            // Paying 13 of the 20 levels leaves 20 - 13 = 7.
            helper.assertTrue(player.experienceLevel == 7, "Hatching did not cost 13 levels: " + player.experienceLevel);

            PlayableShipEntity back = helper.getLevel().getEntitiesOfClass(PlayableShipEntity.class,
                    new net.minecraft.world.phys.AABB(ground).inflate(3.0D)).stream()
                    .filter(e -> e != ship).findFirst().orElse(null);
            helper.assertTrue(back != null, "No ship came back from the egg");
            helper.assertTrue(player.getUUID().equals(back.getOwnerUUID()), "She lost her owner");
            helper.assertTrue(back.getShipLevel() == 39 && back.isMarried(), "Level or marriage was lost");
            helper.assertTrue(back.cargo().getStackInSlot(3).is(ModItems.GRUDGE.get())
                    && back.cargo().getStackInSlot(3).getCount() == 5, "Her cargo was lost");
            helper.assertTrue(back.equipment().getStackInSlot(0).is(ModItems.FIVE_INCH_SINGLE_CANNON.get()), "Her equipment was lost");
            helper.assertTrue(back.hasCustomName() && "Nadeshiko".equals(back.getCustomName().getString()), "Her name was lost");
            // She comes back at full health, with no fuel, ammunition or experience.
            helper.assertTrue(back.getHealth() == back.getMaxHealth(), "She did not come back at full health");
            // Full health is kept, but fuel, ammunition and experience start again from zero.
            helper.assertTrue(back.getGrudge() == 0 && back.getAmmo() == 0 && back.getShipExperience() == 0,
                    "Fuel, ammunition or experience survived the sinking, which legacy did not keep");

            // Everything the test made is discarded so that it does not leak into later tests of
            // the batch.
            back.discard();
            eggs.forEach(Entity::discard);
            player.discard();
            helper.succeed();
        });
    }

    /** A sunk enemy ship may leave the ordinary egg of her class, and nothing else. */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_egg", timeoutTicks = 200, skyAccess = true)
    public static void aSunkEnemyShipMayLeaveTheOrdinaryEggOfHerClassLikeLegacy(GameTestHelper helper) {
        var mob = ModEntities.INAZUMA_MOB.get().create(helper.getLevel());
        var spot = helper.absoluteVec(new Vec3(3.5D, 2.0D, 3.5D));
        mob.setPos(spot);
        helper.getLevel().addFreshEntity(mob);

        // Roll the drop many times with a fixed seed.
        var random = net.minecraft.util.RandomSource.create(1L);
        var anyDrop = false;
        for (int i = 0; i < 200; i++) {
            // An empty stack means no drop on that roll.
            var drop = ShipEggs.hostileDrop(mob, random);
            if (!drop.isEmpty()) {
                anyDrop = true;
                helper.assertTrue(drop.is(ModItems.INAZUMA_SPAWN_EGG.get()),
                        "An enemy ship dropped something other than the ordinary egg of her class");
                helper.assertTrue(!ShipEggs.hasData(drop), "An enemy drop carried ship data");
            }
        }
        helper.assertTrue(anyDrop, "An enemy ship never dropped her egg in 200 rolls");

        // The enemy sinks too, and any egg she leaves is cleared after the eight ticks.
        sinkShip(helper, mob);
        helper.runAfterDelay(8, () -> {
            helper.assertTrue(mob.isRemoved(), "The sunk enemy ship never left the water");
            eggsAround(helper, spot).forEach(Entity::discard);
            helper.succeed();
        });
    }

    /** Only enemy ships age out, and only after their age cap. */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "boss_fleet", skyAccess = true)
    public static void enemyShipsDespawnAtTheirLegacyAgeAndOwnedShipsNeverDo(GameTestHelper helper) {
        var mob = ModEntities.INAZUMA_MOB.get().create(helper.getLevel());
        var owned = ModEntities.INAZUMA.get().create(helper.getLevel());

        // An ordinary enemy ship: Despawn_Minion (600), strictly after.
        mob.setScaleLevel(1);
        mob.tickCount = 600;
        // The argument is a squared distance of 1.0E6, that is 1000 blocks, so distance never
        // holds her back and only her age decides. The limit is strict: 600 keeps her and 601 lets
        // her go.
        helper.assertTrue(!mob.removeWhenFarAway(1.0E6D), "An enemy ship despawned before Despawn_Minion");
        mob.tickCount = 601;
        helper.assertTrue(mob.removeWhenFarAway(1.0E6D), "An enemy ship never became old enough to despawn");

        // A boss: Despawn_Boss (12000).
        mob.setScaleLevel(2);
        helper.assertTrue(!mob.removeWhenFarAway(1.0E6D), "A boss despawned at the minion age");
        mob.tickCount = 12000;
        helper.assertTrue(!mob.removeWhenFarAway(1.0E6D), "A boss despawned before Despawn_Boss");
        mob.tickCount = 12001;
        helper.assertTrue(mob.removeWhenFarAway(1.0E6D), "A boss never became old enough to despawn");

        // A player-side ship is never despawned, whatever her age.
        owned.tickCount = 1_000_000;
        helper.assertTrue(!owned.removeWhenFarAway(1.0E6D), "An owned or ownerless ship despawned");
        helper.succeed();
    }

    /**
     * A boss shows her health in a bar of her class colour — Inazuma pink with 10 notches —
     * that lives only as long as she does.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "boss_fleet", timeoutTicks = 100, skyAccess = true)
    public static void bossShipsShowAHealthBarInTheirLegacyColour(GameTestHelper helper) {
        var boss = ModEntities.INAZUMA_MOB.get().create(helper.getLevel());
        var small = ModEntities.INAZUMA_MOB.get().create(helper.getLevel());
        var kaga = ModEntities.CARRIER_KAGA_MOB.get().create(helper.getLevel());
        var owned = ModEntities.INAZUMA.get().create(helper.getLevel());
        var spot = helper.absoluteVec(new Vec3(3.5D, 2.0D, 3.5D));
        // All four share one spot, so the bar checks do not depend on where each one is.
        for (var ship : new PlayableShipEntity[]{boss, small, kaga, owned}) {
            ship.setPos(spot);
            helper.getLevel().addFreshEntity(ship);
        }
        boss.setScaleLevel(3);
        small.setScaleLevel(1);
        kaga.setScaleLevel(2);

        // Only the boss is stepped here, and the scale set above decides whether a bar exists.
        boss.aiStep();
        helper.assertTrue(small.bossEvent() == null && owned.bossEvent() == null,
                "An ordinary or owned ship has a boss bar");
        var bar = boss.bossEvent();
        helper.assertTrue(bar != null, "A scale 3 enemy ship has no boss bar");
        helper.assertTrue(bar.getColor() == BossEvent.BossBarColor.PINK
                        && bar.getOverlay() == BossEvent.BossBarOverlay.NOTCHED_10,
                "The boss bar is not the legacy pink NOTCHED_10 of the destroyer Inazuma");
        // Kaga's bar is blue.
        helper.assertTrue(kaga.bossEvent().getColor() == BossEvent.BossBarColor.BLUE, "Kaga's boss bar is not legacy blue");

        // The bar follows her health.
        helper.runAfterDelay(2, () -> {
            // Half health should bring the bar to 0.5.
            boss.setHealth(boss.getMaxHealth() * 0.5F);
            boss.aiStep();
        });
        // A small tolerance allows for her health changing between the ticks.
        helper.runAfterDelay(5, () -> {
            // The bar is read three ticks after the health change, and the 0.02 tolerance absorbs
            // any change to her health in between.
            helper.assertTrue(Math.abs(bar.getProgress() - 0.5F) < 0.02F,
                    "The boss bar does not follow her health: " + bar.getProgress()
                            + " health=" + boss.getHealth() + "/" + boss.getMaxHealth()
                            + " scale=" + boss.scaleLevel() + " tick=" + boss.tickCount);
            // And she leaves no bar behind her.
            boss.discard();
            // Discarding her must remove every watcher from the bar.
            helper.assertTrue(bar.getPlayers().isEmpty(), "The boss bar keeps watchers after she is gone");
            for (var other : new PlayableShipEntity[]{small, kaga, owned}) {
                other.discard();
            }
            helper.succeed();
        });
    }

    /**
     * A boss fleet is two bosses of scale 2 or 3 and four escorts of scale 0 or 1.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "boss_fleet", skyAccess = true)
    public static void aBossFleetSailsInWithBossesAndEscortsLikeLegacy(GameTestHelper helper) {
        var water = helper.absolutePos(new BlockPos(4, 1, 4));
        // The fleet is spawned around this water block, and the bosses are later counted around
        // it.
        helper.getLevel().setBlockAndUpdate(water, Blocks.WATER.defaultBlockState());

        List<com.brirera.shincolle.entity.ShipEntity> fleet = com.brirera.shincolle.spawn.BossFleetSpawner.spawnFleet(
                helper.getLevel(), water, helper.getLevel().random);
        long bosses = fleet.stream().filter(com.brirera.shincolle.entity.ShipEntity::isBoss).count();
        // Escorts are whatever is not a boss, so the 2 and 4 check also fixes the fleet at six
        // ships.
        long escorts = fleet.size() - bosses;
        helper.assertTrue(bosses == 2 && escorts == 4, "A boss fleet should be 2 bosses and 4 escorts, got " + bosses + " and " + escorts);
        // Every fleet ship, escorts too, must be hostile.
        helper.assertTrue(fleet.stream().allMatch(ship -> ship instanceof net.minecraft.world.entity.monster.Enemy),
                "A boss fleet ship is not hostile");
        helper.assertTrue(fleet.stream().filter(com.brirera.shincolle.entity.ShipEntity::isBoss)
                        .allMatch(ship -> ship.scaleLevel() == 2 || ship.scaleLevel() == 3),
                "A boss is not of scale 2 or 3");
        helper.assertTrue(fleet.stream().filter(ship -> !ship.isBoss()).allMatch(ship -> ship.scaleLevel() <= 1),
                "An escort is not of scale 0 or 1");

        // The bosses near a fleet are counted.
        helper.assertTrue(com.brirera.shincolle.spawn.BossFleetSpawner.bossesNear(helper.getLevel(), water) == 2,
                "The bosses of the fleet are not counted around it");
        fleet.forEach(Entity::discard);
        helper.succeed();
    }

    /** Every enemy ship class has the stats of her size class. */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_stats", skyAccess = true)
    public static void everyEnemyShipHasHerLegacySizeClassStats(GameTestHelper helper) {
        var classes = List.of(
                ModEntities.INAZUMA_MOB.get(), ModEntities.HIBIKI_MOB.get(), ModEntities.AKATSUKI_MOB.get(),
                ModEntities.IKAZUCHI_MOB.get(), ModEntities.SHIMAKAZE_MOB.get(), ModEntities.TENRYUU_MOB.get(),
                ModEntities.TATSUTA_MOB.get(), ModEntities.ATAGO_MOB.get(), ModEntities.TAKAO_MOB.get(),
                ModEntities.NAGATO_MOB.get(), ModEntities.YAMATO_MOB.get(), ModEntities.KONGOU_MOB.get(),
                ModEntities.HIEI_MOB.get(), ModEntities.HARUNA_MOB.get(), ModEntities.KIRISHIMA_MOB.get(),
                ModEntities.SUBMARINE_U511_MOB.get(), ModEntities.SUBMARINE_RO500_MOB.get(),
                ModEntities.CARRIER_KAGA_MOB.get(), ModEntities.CARRIER_AKAGI_MOB.get());
        // Each listed class needs a stats entry and each entry needs a listed class, so adding one
        // without the other fails here.
        helper.assertTrue(classes.size() == HostileShipStats.classIds().size(),
                "An enemy class has no stats or a stats entry has no enemy ship");
        for (var type : classes) {
            // Scales 0 to 3 cover escorts (0 and 1) and bosses (2 and 3).
            for (int scale = 0; scale <= 3; scale++) {
                var mob = (PlayableShipEntity) type.create(helper.getLevel());
                mob.setScaleLevel(scale);
                helper.getLevel().addFreshEntity(mob);
                // With no gravity she stays put while her stats are read.
                mob.setNoGravity(true);
                // One step applies her class and scale stats before anything is read.
                mob.aiStep();
                var stats = mob.hostileStats();
                var who = mob.definition().id() + " size " + scale;
                helper.assertTrue(stats != null && stats.equals(HostileShipStats.of(mob.definition().legacyClassId(), scale)),
                        who + " has no stats of her size class");
                // Max health is capped at 1024; damage is scaled so she takes it as if she had her full stat health.
                helper.assertTrue(Math.abs(mob.getMaxHealth() - Math.min(1024.0F, stats.health())) < 0.01F,
                        who + " health " + mob.getMaxHealth() + " should be " + stats.health() + " up to the 1024 cap");
                // Max health over the damage scale must give back the stat health. A stat health
                // of 2048 is capped to 1024 and scaled by 0.5, and 1024 / 0.5 = 2048.
                helper.assertTrue(Math.abs(mob.getMaxHealth() / mob.hostileDamageScale() - stats.health()) < 0.5F,
                        who + " does not take damage as if she had " + stats.health() + " health");
                helper.assertTrue(Math.abs(mob.getHealth() - mob.getMaxHealth()) < 0.01F, who + " does not start at full health");
                // Light, heavy and melee attack damage come from the stats.
                helper.assertTrue(Math.abs(mob.effectiveLightAttackDamage() - stats.attackLight()) < 0.001
                                && Math.abs(mob.effectiveAttackDamage(AttackType.HEAVY_SHELL) - stats.attackHeavy()) < 0.001
                                && Math.abs(mob.effectiveAttackDamage(AttackType.MELEE) - stats.melee()) < 0.001,
                        who + " attack damage is not the legacy value");
                // Defense comes from the stats.
                helper.assertTrue(Math.abs(mob.combatStats().defense() - stats.defense()) < 0.001,
                        who + " defense is not the legacy value");
                // Range and light attack delay come from the stats.
                helper.assertTrue(Math.abs(mob.maximumLightAttackRange() - stats.range()) < 0.001
                                && mob.lightAttackCooldownTicks() == stats.lightCooldownTicks(),
                        who + " range or attack delay is not the legacy value");
                // Knockback resistance comes from the stats.
                helper.assertTrue(Math.abs(mob.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE)
                                - stats.knockbackResistance()) < 0.001,
                        who + " knockback resistance differs");
                // And she can actually fire: fuel, light ammo and heavy ammo in the pool.
                helper.assertTrue(mob.getGrudge() > 0 && mob.getAmmo() > 0 && mob.getHeavyAmmo() > 0,
                        who + " has no supplies to fight with");
                mob.discard();
            }
        }
        helper.succeed();
    }

    /**
     * Enemy ships pick an admiral's ship as their target and fire at it.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_stats", timeoutTicks = 400, skyAccess = true)
    public static void enemyShipsHuntTheShipsOfAnAdmiralAndShoot(GameTestHelper helper) {
        var battleship = (NagatoMobEntity) ModEntities.NAGATO_MOB.get().create(helper.getLevel());
        var destroyer = (InazumaMobEntity) ModEntities.INAZUMA_MOB.get().create(helper.getLevel());
        var victim = (InazumaEntity) ModEntities.INAZUMA.get().create(helper.getLevel());
        var spot = helper.absoluteVec(new Vec3(3.5D, 3.0D, 3.5D));
        battleship.setPos(spot);
        // The destroyer sits 12 blocks away and the victim 6, so the victim is the nearer target
        // for the battleship.
        destroyer.setPos(spot.add(0.0D, 0.0D, 12.0D));
        victim.setPos(spot.add(6.0D, 0.0D, 0.0D));
        // A random owner makes the victim an admiral's ship without needing a player.
        victim.setOwnerUUID(java.util.UUID.randomUUID());
        for (var ship : new PlayableShipEntity[]{battleship, destroyer, victim}) {
            ship.setNoGravity(true);
            helper.getLevel().addFreshEntity(ship);
        }
        // The check is retried every tick until it passes or the 400 tick timeout ends.
        helper.succeedWhen(() -> {
            helper.assertTrue(battleship.getTarget() == victim,
                    "An enemy battleship did not pick the admiral's ship as her target");
            // She has fired once any of her supplies has been spent.
            helper.assertTrue(battleship.getGrudge() < 1_000_000 || battleship.getAmmo() < 1_000_000
                            || battleship.getHeavyAmmo() < 1_000_000,
                    "The enemy battleship has not fired a shot yet");
            // Shots still in flight are removed so they cannot hit entities in later tests of the
            // batch.
            for (var shooter : new PlayableShipEntity[]{battleship, destroyer}) {
                helper.getLevel().getEntitiesOfClass(net.minecraft.world.entity.projectile.Projectile.class,
                        shooter.getBoundingBox().inflate(96.0D),
                        shot -> shot.getOwner() == shooter).forEach(Entity::discard);
            }
            battleship.discard();
            destroyer.discard();
            victim.discard();
        });
    }

    /**
     * The owner makes her player-side, and with no gravity she keeps her height, so only the
     * distances the test adds count as movement.
     */
    private static InazumaEntity upkeepShip(GameTestHelper helper) {
        var ship = (InazumaEntity) ModEntities.INAZUMA.get().create(helper.getLevel());
        ship.setPos(helper.absoluteVec(new Vec3(3.5D, 2.0D, 3.5D)));
        ship.setNoGravity(true);
        ship.setOwnerUUID(UUID.randomUUID());
        helper.getLevel().addFreshEntity(ship);
        return ship;
    }

    /**
     * The upkeep cycle: idle fuel, fuel for moving, morale drifting and a Hunger potion
     * spending extra fuel.
     */
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "upkeep", skyAccess = true)
    public static void shipsSpendFuelAndMoraleOnTheLegacyUpkeepCycle(GameTestHelper helper) {
        // Idle: a destroyer spends 5 grudge a cycle and her morale rises by 35.
        var ship = upkeepShip(helper);
        ship.setGrudge(100);
        ship.setMorale(3000);
        // The ticks 128, 384 and 512 are all multiples of 128, the points at which these checks
        // expect an upkeep cycle to run.
        ship.tickCount = 128;
        ship.aiStep();
        // An idle cycle costs 100 - 95 = 5 grudge, and morale goes 3000 + 35 = 3035.
        helper.assertTrue(ship.getGrudge() == 95, "The idle fuel of a destroyer is 5 per cycle, got " + (100 - ship.getGrudge()));
        helper.assertTrue(ship.getMorale() == 3035, "Morale after an idle cycle: " + ship.getMorale());

        // Moving spends 3 grudge a block, on the same cycle.
        ship.setPos(ship.position().add(10.0D, 0.0D, 0.0D));
        // The ship was moved 10 blocks since the last cycle, so 95 - 10 * 3 - 5 idle = 60.
        ship.tickCount = 384;
        ship.aiStep();
        helper.assertTrue(ship.getGrudge() == 60, "Ten blocks should cost 30 plus the idle 5, got " + ship.getGrudge());

        // A Hunger potion triples the idle fuel.
        ship.setGrudge(100);
        // The 200 tick effect is still running at the next cycle, so the idle cost triples to 15
        // and 100 - 15 = 85.
        ship.addEffect(new MobEffectInstance(MobEffects.HUNGER, 200, 0));
        ship.tickCount = 512;
        ship.aiStep();
        helper.assertTrue(ship.getGrudge() == 85, "A Hunger potion should triple the idle fuel, got " + ship.getGrudge());
        ship.discard();
        helper.succeed();
    }

}
