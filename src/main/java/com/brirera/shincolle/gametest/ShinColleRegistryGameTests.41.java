package com.brirera.shincolle.gametest;

import com.brirera.shincolle.entity.AkatsukiEntity;
import com.brirera.shincolle.entity.CarrierKagaEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.projectile.LightShellEntity;
import com.brirera.shincolle.entity.projectile.RensouhouEntity;
import com.brirera.shincolle.init.ModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used as written, so "empty" resolves in the minecraft namespace without a
 * class prefix.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "movement_cleanup_contract", skyAccess = true)
    public static void movementCleanupRemovesOnlyItsOwnEntities(GameTestHelper helper) {
        InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        helper.assertTrue(ship != null, "Cleanup probe ship unavailable");
        ServerPlayer owner = addFakePlayer(helper);
        // The offset 0.5 places the entity in the middle of its block, and 3.5 places it three
        // blocks above the test origin.
        Vec3 origin = helper.absoluteVec(new Vec3(0.5, 3.5, 0.5));
        ship.setPos(origin);
        ship.setOwnerUUID(owner.getUUID());
        owner.setPos(origin);
        helper.assertTrue(helper.getLevel().addFreshEntity(ship), "Cleanup probe ship registration failed");
        ItemEntity unrelated = new ItemEntity(helper.getLevel(), origin.x, origin.y, origin.z,
                new ItemStack(Items.APPLE));
        helper.assertTrue(helper.getLevel().addFreshEntity(unrelated), "Cleanup control item registration failed");

        // Both shells sit at the same spot and differ only in who fired them: the ship or the
        // owner player. Only ownership can tell them apart.
        LightShellEntity ownedShell = new LightShellEntity(helper.getLevel(), ship);
        LightShellEntity foreignShell = new LightShellEntity(helper.getLevel(), owner);
        ownedShell.setPos(origin);
        foreignShell.setPos(origin);
        helper.assertTrue(helper.getLevel().addFreshEntity(ownedShell), "Owned shell registration failed");
        helper.assertTrue(helper.getLevel().addFreshEntity(foreignShell), "Foreign shell registration failed");
        discardNearbyLightShells(ship);
        helper.assertTrue(ownedShell.isRemoved(), "Owned shell cleanup missed its projectile");
        helper.assertTrue(!foreignShell.isRemoved()
                && helper.getLevel().getEntity(foreignShell.getUUID()) == foreignShell,
                "Owned shell cleanup purged another fixture's projectile");

        // The shell is created here but only added to the level inside the tracked attack, so it
        // counts as partial output of that attack.
        LightShellEntity partialShell = new LightShellEntity(helper.getLevel(), ship);
        partialShell.setPos(origin);
        RensouhouEntity ownedSummon = new RensouhouEntity(helper.getLevel(), ship);
        RensouhouEntity foreignSummon = new RensouhouEntity(helper.getLevel(), owner);
        ownedSummon.setPos(origin);
        foreignSummon.setPos(origin);
        helper.assertTrue(helper.getLevel().addFreshEntity(foreignSummon), "Foreign summon registration failed");
        // The ship is tracked under the same batch name the @GameTest uses. The foreign summon was
        // added before this, so cleanup must leave it alone.
        MovementFixtureCleanup.trackAttacker(helper.getLevel(), "movement_cleanup_contract", ship);
        boolean partialFailureObserved = false;
        try {
            // The body registers a shell and a summon and then throws. This mimics an attack that
            // fails halfway, after some of its entities already exist in the level.
            runTrackedAttack(helper, "movement_cleanup_contract", ship, () -> {
                helper.assertTrue(helper.getLevel().addFreshEntity(partialShell),
                        "Partial shell registration failed");
                helper.assertTrue(helper.getLevel().addFreshEntity(ownedSummon),
                        "Owned summon registration failed");
                throw new IllegalStateException("intentional_partial_attack_failure");
            });
        } catch (IllegalStateException expected) {
            // Any other IllegalStateException is rethrown, so an unrelated failure inside the
            // attack cannot pass as the intended one.
            if (!"intentional_partial_attack_failure".equals(expected.getMessage())) {
                throw expected;
            }
            partialFailureObserved = true;
        }
        // This fails if runTrackedAttack caught the exception instead of letting it reach the
        // caller.
        helper.assertTrue(partialFailureObserved, "Partial-generation failure was swallowed");
        // Closing the batch has to remove what the failed attack spawned, even though
        // runTrackedAttack never returned normally.
        MovementFixtureCleanup.finishBatch(helper.getLevel(), "movement_cleanup_contract");
        // Both checks are needed. isRemoved marks the entity itself, while the UUID lookup shows
        // whether the level still hands it out.
        helper.assertTrue(partialShell.isRemoved()
                && helper.getLevel().getEntity(partialShell.getUUID()) == null,
                "Partial-generation failure left its projectile behind");
        helper.assertTrue(!foreignShell.isRemoved(),
                "Partial-generation cleanup purged a foreign projectile");
        helper.assertTrue(ownedSummon.isRemoved()
                && helper.getLevel().getEntity(ownedSummon.getUUID()) == null,
                "Partial-generation cleanup left its summon behind");
        helper.assertTrue(!foreignSummon.isRemoved()
                && helper.getLevel().getEntity(foreignSummon.getUUID()) == foreignSummon,
                "Partial-generation cleanup purged a foreign summon");
        // Cleanup left the foreign entities on purpose, so the test discards them itself.
        foreignSummon.discard();
        foreignShell.discard();

        // This must remove only the ship and its fake player. The apple item checked below has to
        // survive.
        discardOwnerMovementFixture(ship, owner);
        helper.assertTrue(ship.isRemoved() && owner.isRemoved(),
                "Movement cleanup left its entities alive");
        helper.assertTrue(helper.getLevel().getEntity(ship.getUUID()) == null
                && helper.getLevel().getEntity(owner.getUUID()) == null,
                "Movement cleanup left UUID references available");
        helper.assertTrue(!unrelated.isRemoved(),
                "Movement cleanup purged another entity");
        unrelated.discard();
        helper.succeed();
    }

    /**
     * This clears the box first, then lays a stone ceiling at maximumY + 1 over the same inclusive
     * x and z range. For example, x 0..2 and z 0..2 give a 3 by 3 cap of 9 blocks.
     */
    private static void prepareCappedMovementFixture(GameTestHelper helper, int minimumX, int maximumX,
            int minimumZ, int maximumZ, int maximumY) {
        clearMovementFixture(helper, minimumX, maximumX, minimumZ, maximumZ, maximumY);
        for (int x = minimumX; x <= maximumX; x++) {
            for (int z = minimumZ; z <= maximumZ; z++) {
                helper.setBlock(new BlockPos(x, maximumY + 1, z), Blocks.STONE);
            }
        }
    }

    /**
     * All bounds are inclusive and relative to the test origin, from y 0 up to maximumY. For
     * example, x 0..2, z 0..2 and maximumY 3 set 36 blocks to air. A minimum above its maximum
     * clears nothing.
     */
    private static void clearMovementFixture(GameTestHelper helper, int minimumX, int maximumX,
            int minimumZ, int maximumZ, int maximumY) {
        for (int x = minimumX; x <= maximumX; x++) {
            for (int z = minimumZ; z <= maximumZ; z++) {
                for (int y = 0; y <= maximumY; y++) {
                    helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                }
            }
        }
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_screen", skyAccess = true)
    public static void shipScreenButtonsAndStatsReachTheShip(GameTestHelper helper) {
        AkatsukiEntity ship = ModEntities.AKATSUKI.get().create(helper.getLevel());
        // create can return null. Throwing here fails the test before any later call dereferences
        // the ship.
        if (ship == null) {
            throw new AssertionError("Missing ship fixture");
        }
        ship.setPos(helper.absolutePos(BlockPos.ZERO).getCenter());
        helper.getLevel().addFreshEntity(ship);
        ServerPlayer owner = addFakePlayer(helper);
        // The owner stands one block to the side of the ship.
        owner.setPos(ship.position().add(1.0, 0.0, 0.0));
        ship.setOwnerUUID(owner.getUUID());

        com.brirera.shincolle.menu.ShipEquipmentMenu menu =
                new com.brirera.shincolle.menu.ShipEquipmentMenu(93, owner.getInventory(), ship);

        // the ration buttons start at 30; level 0 does not exist.
        helper.assertTrue(ship.autoRationLevel() == 3 && ship.isPvpPriorityEnabled(),
                "A new ship does not start with legacy's ration level 3 and PvP first on");
        helper.assertTrue(!menu.clickMenuButton(owner, 30),
                "Ration level 0 does not exist in legacy");
        helper.assertTrue(menu.clickMenuButton(owner, 32) && ship.autoRationLevel() == 2
                && menu.rationLevel() == 2,
                "The ration slider did not reach the ship: " + ship.autoRationLevel());

        // button 35 is the slider's never position; nothing lies past it.
        helper.assertTrue(menu.clickMenuButton(owner, 35)
                && ship.autoRationLevel() == 5,
                "The ration slider's never position did not reach the ship");
        // With button 30 plus level, 36 would be level 6, one past never, and must return false.
        helper.assertTrue(!menu.clickMenuButton(owner, 36),
                "A ration level past never must be refused");

        // the work-mode strip: button 40 plus the mode's ordinal sets the task.
        helper.assertTrue(menu.clickMenuButton(owner, 40 + com.brirera.shincolle.entity.task.ShipWorkMode.MINING.ordinal())
                && ship.workMode() == com.brirera.shincolle.entity.task.ShipWorkMode.MINING,
                "The task strip did not set the work mode");

        // the cargo tabs open their pages, button 20 upward.
        helper.assertTrue(menu.clickMenuButton(owner, 20) && menu.cargoPage() == 0,
                "The first cargo tab did not open page 0");

        // the attribute page shows the numbers of her attribute snapshot.
        com.brirera.shincolle.entity.combat.ShipAttributeSnapshot attributes = ship.attributesSnapshot();
        // The comparison allows a gap below 0.006 instead of exact equality between the menu value
        // and the snapshot value.
        helper.assertTrue(Math.abs(menu.attribute(1) - attributes.lightAttack()) < 0.006
                && Math.abs(menu.attribute(5) - attributes.defense()) < 0.006
                && Math.abs(menu.attribute(8) - attributes.hitRange()) < 0.006,
                "The attribute page differs from her snapshot: "
                + menu.attribute(1) + " / " + attributes.lightAttack());

        // the system page: kills come from her own count and are saved; a new
        // ship has no formation.
        helper.assertTrue(menu.kills() == 0 && menu.formation() == -1,
                "A new ship has no kills and no formation");
        // The zombie is never added to the level; it only serves as the victim argument.
        net.minecraft.world.entity.monster.Zombie zombie =
                net.minecraft.world.entity.EntityType.ZOMBIE.create(helper.getLevel());
        // Two awards with score 0 must still give two kills, so the kill count follows calls, not
        // score.
        ship.awardKillScore(zombie, 0, helper.getLevel().damageSources().generic());
        ship.awardKillScore(zombie, 0, helper.getLevel().damageSources().generic());
        // The menu reads kills from the ship live, so it matches right after the awards.
        helper.assertTrue(ship.kills() == 2 && menu.kills() == 2,
                "Her kills were not counted: " + ship.kills());
        // Kills must survive a saveWithoutId and load round trip onto a fresh entity.
        AkatsukiEntity restored = ModEntities.AKATSUKI.get().create(helper.getLevel());
        restored.load(ship.saveWithoutId(new net.minecraft.nbt.CompoundTag()));
        helper.assertTrue(restored.kills() == 2, "Her kills were not saved: " + restored.kills());
        ship.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_screen", skyAccess = true)
    public static void aNewShipStartsWithLegacyDefaults(GameTestHelper helper) {
        // a new ship's behaviour settings and toggles are read back together
        // and compared with legacy's starting values.
        AkatsukiEntity ship = ModEntities.AKATSUKI.get().create(helper.getLevel());
        if (ship == null) {
            throw new AssertionError("Missing ship fixture");
        }
        ship.setPos(helper.absolutePos(BlockPos.ZERO).getCenter());
        helper.getLevel().addFreshEntity(ship);

        com.brirera.shincolle.entity.state.ShipBehaviorSettings settings = ship.behaviorSettings();
        // Settings are read by their position in the enum, indexes 0 to 10. Reordering or
        // inserting a Setting constant shifts every key after it.
        com.brirera.shincolle.entity.state.ShipBehaviorSettings.Setting[] values =
                com.brirera.shincolle.entity.state.ShipBehaviorSettings.Setting.class.getEnumConstants();
        // The insertion order keeps both maps readable in the failure message. Map equality
        // ignores order, so only keys and values matter.
        java.util.Map<String, Integer> expected = new java.util.LinkedHashMap<>();
        expected.put("UseMelee", 0);
        expected.put("UseAmmoLight", 1);
        expected.put("UseAmmoHeavy", 1);
        expected.put("UseAirLight", 1);
        expected.put("UseAirHeavy", 1);
        expected.put("FollowMin", 3);
        expected.put("FollowMax", 12);
        expected.put("FleeHP", 35);
        expected.put("WpStay", 0);
        expected.put("PassiveAI", 0);
        expected.put("OnSightChase", 1);
        java.util.Map<String, Integer> actual = new java.util.LinkedHashMap<>();
        actual.put("UseMelee", settings.value(values[0]));
        actual.put("UseAmmoLight", settings.value(values[1]));
        actual.put("UseAmmoHeavy", settings.value(values[2]));
        actual.put("UseAirLight", settings.value(values[3]));
        actual.put("UseAirHeavy", settings.value(values[4]));
        actual.put("FollowMin", settings.value(values[5]));
        actual.put("FollowMax", settings.value(values[6]));
        actual.put("FleeHP", settings.value(values[7]));
        actual.put("WpStay", settings.value(values[8]));
        actual.put("PassiveAI", settings.value(values[9]));
        actual.put("OnSightChase", settings.value(values[10]));
        expected.put("UseCombatRation", 3);
        actual.put("UseCombatRation", ship.autoRationLevel());
        expected.put("PVPFirst", 1);
        actual.put("PVPFirst", ship.isPvpPriorityEnabled() ? 1 : 0);
        expected.put("AntiAir", 0);
        actual.put("AntiAir", ship.isAntiAirEnabled() ? 1 : 0);
        expected.put("AntiSS", 0);
        actual.put("AntiSS", ship.isAntiSubEnabled() ? 1 : 0);
        expected.put("TimeKeeper", 1);
        actual.put("TimeKeeper", ship.timekeepingEnabled() ? 1 : 0);
        expected.put("PickItem", 1);
        actual.put("PickItem", ship.isAutoCollectionEnabled() ? 1 : 0);
        expected.put("ShowHeldItem", 1);
        actual.put("ShowHeldItem", ship.heldItemsVisible() ? 1 : 0);
        expected.put("AutoPump", 0);
        actual.put("AutoPump", ship.logistics().autoPump() ? 1 : 0);
        expected.put("Task", 0);
        // Task is compared by ordinal, so the default work mode has to stay the first ShipWorkMode
        // constant.
        actual.put("Task", ship.workMode().ordinal());
        helper.assertTrue(expected.equals(actual),
                "Defaults differ from legacy: expected " + expected + " but was " + actual);

        // a save without a ration or priority tag has to load with the new
        // ship's starting values.
        AkatsukiEntity restored = ModEntities.AKATSUKI.get().create(helper.getLevel());
        // An empty tag carries no ration or PvP key. load must fill in ration 3 and PvP first
        // rather than zero or false.
        net.minecraft.nbt.CompoundTag bare = new net.minecraft.nbt.CompoundTag();
        restored.load(bare);
        helper.assertTrue(restored.autoRationLevel() == 3 && restored.isPvpPriorityEnabled(),
                "A save without ration or PvP keys did not fall back to legacy defaults");
        ship.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_screen", skyAccess = true)
    public static void shipScreenShowsDeckAircraftAndTheModernizationLimit(GameTestHelper helper) {
        // only a carrier reports deck aircraft, and the modernization colour
        // scale uses the server's modernization limit.
        CarrierKagaEntity carrier = ModEntities.CARRIER_KAGA.get().create(helper.getLevel());
        AkatsukiEntity destroyer = ModEntities.AKATSUKI.get().create(helper.getLevel());
        if (carrier == null || destroyer == null) {
            throw new AssertionError("Missing ship fixtures");
        }
        Vec3 spot = helper.absolutePos(BlockPos.ZERO).getCenter();
        carrier.setPos(spot);
        destroyer.setPos(spot.add(3.0, 0.0, 0.0));
        helper.getLevel().addFreshEntity(carrier);
        helper.getLevel().addFreshEntity(destroyer);

        ServerPlayer owner = addFakePlayer(helper);
        com.brirera.shincolle.menu.ShipEquipmentMenu carrierMenu =
                new com.brirera.shincolle.menu.ShipEquipmentMenu(94, owner.getInventory(), carrier);
        com.brirera.shincolle.menu.ShipEquipmentMenu destroyerMenu =
                new com.brirera.shincolle.menu.ShipEquipmentMenu(95, owner.getInventory(), destroyer);

        helper.assertTrue(carrierMenu.hasAircraft() && !destroyerMenu.hasAircraft(),
                "Only a carrier has a deck");
        // The "> 0" check stops two empty decks from passing the equality checks. A new carrier
        // must start with ready light aircraft.
        helper.assertTrue(carrierMenu.lightAircraft() == carrier.aircraft().ready()
                && carrierMenu.heavyAircraft() == carrier.heavyAircraft().ready()
                && carrierMenu.lightAircraft() > 0,
                "The deck counts differ from the wings: "
                + carrierMenu.lightAircraft() + "/" + carrierMenu.heavyAircraft());
        helper.assertTrue(destroyerMenu.lightAircraft() == 0 && destroyerMenu.heavyAircraft() == 0,
                "A ship without a deck reports aircraft");
        // The colour scale has to equal the shared modernization maximum, not a number held by the
        // menu.
        helper.assertTrue(carrierMenu.modernizationLimit() == com.brirera.shincolle.entity.state.ShipModernization.maximumLevel(),
                "The colour scale is not the server's modernization limit");
        carrier.discard();
        destroyer.discard();
        owner.discard();
        helper.succeed();
    }
}
