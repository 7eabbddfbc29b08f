package com.brirera.shincolle.gametest;
import com.brirera.shincolle.entity.BattleshipReEntity;
import com.brirera.shincolle.entity.CarrierHimeEntity;
import com.brirera.shincolle.entity.CarrierKagaEntity;
import com.brirera.shincolle.entity.CarrierWoEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.InazumaMobEntity;
import com.brirera.shincolle.entity.SubmarineU511Entity;
import com.brirera.shincolle.equipment.LegacyCombatEquipment;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.RepairBucketTransaction;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Without the class-name prefix, the template "empty" in the minecraft namespace resolves as
 * written.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "upkeep", skyAccess = true)
    public static void anEmptyTankIdlesAShipAndAGrudgeInHerHoldRefuelsHer(GameTestHelper helper) {
        InazumaEntity ship = upkeepShip(helper);
        Cow cow = EntityType.COW.create(helper.getLevel());
        cow.setPos(ship.position().add(3.0, 0.0, 0.0));
        helper.getLevel().addFreshEntity(cow);
        ship.setTarget(cow);
        // Three fuel is all she has left, so one upkeep step at tick 128 must empty the tank.
        ship.setGrudge(3);
        ship.setMorale(3_000);
        // Precondition: with fuel still left she must be neither out of fuel nor locked.
        helper.assertTrue(!ship.hasNoFuel() && !ship.isAiLockedByFuel(), "She was locked while she still had fuel");

        // tickCount is set directly so a single aiStep lands on the tick where the upkeep check
        // runs. The later values are larger multiples so that each step counts as a new check.
        ship.tickCount = 128;
        ship.aiStep();

        helper.assertTrue(ship.getGrudge() == 0 && ship.hasNoFuel(), "Spending her last fuel did not raise NoFuel");
        helper.assertTrue(ship.getMorale() == 0, "Running dry did not drop her morale to nothing");
        helper.assertTrue(ship.isAiLockedByFuel() && ship.getTarget() == null,
                "An empty tank did not idle her and drop her target");

        // One grudge item must bring back 150 fuel and use only one of the two in the stack.
        ship.cargo().setStackInSlot(0, new ItemStack((ItemLike) ModItems.GRUDGE.get(), 2));
        ship.tickCount = 256;
        ship.aiStep();

        helper.assertTrue(ship.getGrudge() == 150 && !ship.hasNoFuel()
                        && !ship.isAiLockedByFuel(),
                "A grudge in her hold did not refuel her, fuel=" + ship.getGrudge());
        helper.assertTrue(ship.cargo().getStackInSlot(0).getCount() == 1, "The refuel did not take exactly one grudge");
        ship.discard();
        cow.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "upkeep", skyAccess = true)
    public static void aShipMendsAndEatsOnHerOwnLikeLegacy(GameTestHelper helper) {
        InazumaEntity ship = upkeepShip(helper);
        float max = ship.getMaxHealth();
        ship.setGrudge(1_000);
        ship.setHealth(max - 2.0f);
        ship.tickCount = 256;
        ship.aiStep();
        // Regeneration is 3% of max plus 1, capped at max. Example with max 40: 38 + 1.2 + 1 =
        // 40.2, which is held to 40.
        helper.assertTrue(Math.abs(ship.getHealth() - Math.min(max, max - 2.0f + max * 0.03f + 1.0f)) < 0.01f,
                "Natural regeneration is not 3% + 1 every 256 ticks: " + ship.getHealth());
        ship.cargo().setStackInSlot(1, new ItemStack((ItemLike) ModItems.REPAIR_BUCKET.get(), 2));
        // Losing a tenth of her health is too small a wound, so no bucket may be spent.
        ship.setHealth(max * 0.9f);
        ship.tickCount = 32;
        ship.aiStep();
        helper.assertTrue(ship.cargo().getStackInSlot(1).getCount() == 2, "A bucket was used for a small wound");
        ship.setHealth(1.0f);
        float before = ship.getHealth();
        ship.tickCount = 64;
        ship.aiStep();
        // Example with max 40: 1 + 3.2 + 15 = 19.2 health, with one of the two buckets taken.
        helper.assertTrue(ship.cargo().getStackInSlot(1).getCount() == 1
                        && Math.abs(ship.getHealth() - Math.min(max, before + max * 0.08f + 15.0f)) < 0.01f,
                "A heavily hurt ship did not use a bucket for 8% + 15");

        ship.cargo().setStackInSlot(2, new ItemStack((ItemLike) ModItems.COMBAT_RATION.get(), 3));
        // Level 5 means auto eating is off, so no ration may be eaten.
        ship.setAutoRationLevel(5);
        ship.tickCount = 128;
        ship.aiStep();
        helper.assertTrue(ship.cargo().getStackInSlot(2).getCount() == 3, "She ate although auto eating was off");
        ship.setAutoRationLevel(3);
        // At normal morale the tired threshold of level 3 must not trigger eating. At 1,000 morale
        // it must.
        ship.setMorale(3_100);
        ship.tickCount = 384;
        ship.aiStep();
        helper.assertTrue(ship.cargo().getStackInSlot(2).getCount() == 3,
                "She ate at normal morale with a tired threshold");
        ship.setMorale(1_000);
        ship.tickCount = 512;
        ship.aiStep();
        helper.assertTrue(ship.cargo().getStackInSlot(2).getCount() == 2 && ship.foodState().saturation() > 0,
                "A tired ship did not eat a ration from her hold");
        ship.setAutoRationLevel(1);
        ship.tickCount = 640;
        ship.aiStep();
        helper.assertTrue(ship.cargo().getStackInSlot(2).getCount() == 1,
                "The lowest threshold did not make her eat");
        ship.setAutoRationLevel(0);
        // Setting level 0 must be clamped to 1.
        helper.assertTrue(ship.autoRationLevel() == 1, "The legacy slider has no level 0");
        ship.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "carrier_deck", skyAccess = true)
    public static void carrierDeckCapacityFollowsLevelAndAircraftEquipment(GameTestHelper helper) {
        CarrierHimeEntity carrier = (CarrierHimeEntity) ((EntityType) ModEntities.CARRIER_HIME.get())
                .create(helper.getLevel());
        helper.assertTrue(carrier != null, "Failed to create carrier deck fixture");
        carrier.setPos(helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0));
        carrier.setNoGravity(true);
        helper.getLevel().addFreshEntity(carrier);
        // Deck limits are read only after an aiStep, which follows every level or equipment
        // change.
        carrier.aiStep();

        helper.assertTrue(carrier.aircraft().capacity() == 8 && carrier.heavyAircraft().capacity() == 4,
                "A level-one carrier does not start with the legacy light/heavy limits");

        carrier.trainLevels(24);
        carrier.aiStep();

        // Example: 24 levels above one add 5 light and 2 heavy slots, giving 8 + 5 = 13 and 4 + 2
        // = 6.
        helper.assertTrue(carrier.aircraft().capacity() == 13 && carrier.heavyAircraft().capacity() == 6,
                "Level 25 did not add five light and two heavy slots");

        // Already-ready aircraft must not be created merely because the deck became larger.
        int lightReady = carrier.aircraft().ready();
        int heavyReady = carrier.heavyAircraft().ready();
        // Each aircraft item adds 4 light and 2 heavy slots and the cannon adds none. So 13 + 8 =
        // 21 and 6 + 4 = 10.
        carrier.equipment().setStackInSlot(
                0, new ItemStack((ItemLike) ModItems.COMBAT_EQUIPMENT.get(LegacyCombatEquipment.ABYSSAL_FIGHTER_MK_I).get()));
        carrier.equipment().setStackInSlot(
                1, new ItemStack((ItemLike) ModItems.COMBAT_EQUIPMENT.get(LegacyCombatEquipment.ABYSSAL_DIVE_BOMBER_MK_I).get()));
        carrier.equipment().setStackInSlot(2, new ItemStack((ItemLike) ModItems.FIVE_INCH_SINGLE_CANNON.get()));
        carrier.aiStep();

        helper.assertTrue(carrier.aircraft().capacity() == 21 && carrier.heavyAircraft().capacity() == 10,
                "Two EquipAirplane items did not add eight light and four heavy slots");
        helper.assertTrue(carrier.aircraft().ready() == lightReady
                        && carrier.heavyAircraft().ready() == heavyReady,
                "Increasing the deck limit created aircraft without replenishment");

        // The limits must come back from saved data alone. The restored copy is never added to the
        // level or stepped.
        CompoundTag saved = new CompoundTag();
        carrier.addAdditionalSaveData(saved);
        CarrierHimeEntity restored = (CarrierHimeEntity) ((EntityType) ModEntities.CARRIER_HIME.get())
                .create(helper.getLevel());
        helper.assertTrue(restored != null, "Failed to restore carrier deck fixture");
        restored.readAdditionalSaveData(saved);
        helper.assertTrue(restored.aircraft().capacity() == 21 && restored.heavyAircraft().capacity() == 10,
                "Aircraft equipment limits did not survive a save and load");

        carrier.equipment().setStackInSlot(1, ItemStack.EMPTY);
        carrier.aiStep();
        // Taking one aircraft item away gives 21 − 4 = 17 light and 10 − 2 = 8 heavy.
        helper.assertTrue(carrier.aircraft().capacity() == 17 && carrier.heavyAircraft().capacity() == 8,
                "Removing one aircraft item did not lower both limits");

        CarrierWoEntity wo = (CarrierWoEntity) ((EntityType) ModEntities.CARRIER_WO.get()).create(helper.getLevel());
        BattleshipReEntity re = (BattleshipReEntity) ((EntityType) ModEntities.BATTLESHIP_RE.get())
                .create(helper.getLevel());
        helper.assertTrue(wo != null && re != null, "Failed to create carrier-specific deck fixtures");
        wo.trainLevels(20);
        re.trainLevels(20);
        wo.aiStep();
        re.aiStep();
        // After 20 levels, Wo and Re grow to different limits than Hime does from the same
        // training.
        helper.assertTrue(wo.aircraft().capacity() == 17 && wo.heavyAircraft().capacity() == 9
                        && re.aircraft().capacity() == 14 && re.heavyAircraft().capacity() == 7,
                "Wo/Re deck limits lost their legacy class-specific growth");
        carrier.discard();
        restored.discard();
        wo.discard();
        re.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "carrier_deck", skyAccess = true)
    public static void toyAirplaneRestoresBothCarrierDecks(GameTestHelper helper) {
        CarrierKagaEntity carrier = (CarrierKagaEntity) ((EntityType) ModEntities.CARRIER_KAGA.get())
                .create(helper.getLevel());
        helper.assertTrue(carrier != null, "Failed to create model plane fixture");
        ServerPlayer owner = addFakePlayer(helper);
        carrier.setPos(helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0, 3.0, 0.0));
        carrier.setNoGravity(true);
        carrier.setOwnerUUID(owner.getUUID());
        helper.getLevel().addFreshEntity(carrier);
        // Three launch-and-lose rounds leave each pool at least three below full, so a refill of
        // up to three is never capped.
        for (int i = 0; i < 3; i++) {
            carrier.aircraft().launch();
            carrier.aircraft().loseAircraft();
            carrier.heavyAircraft().launch();
            carrier.heavyAircraft().loseAircraft();
        }
        int lightBefore = carrier.aircraft().ready();
        int heavyBefore = carrier.heavyAircraft().ready();

        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack((ItemLike) ModItems.TOY_AIRPLANE.get()));
        InteractionResult fed = owner.interactOn(carrier, InteractionHand.MAIN_HAND);

        helper.assertTrue(fed.consumesAction(), "The carrier rejected a model plane");
        // The refill is random, so only the range of one to three per pool is checked, and each
        // pool separately.
        helper.assertTrue(carrier.aircraft().ready() >= lightBefore + 1
                        && carrier.aircraft().ready() <= lightBefore + 3
                        && carrier.heavyAircraft().ready() >= heavyBefore + 1
                        && carrier.heavyAircraft().ready() <= heavyBefore + 3,
                "A model plane did not independently refill both legacy aircraft pools by one to three");
        carrier.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "upkeep", skyAccess = true)
    public static void carrierTypesFindAPlaneWithEveryBucketAndBigShipsHealLess(GameTestHelper helper) {
        InazumaEntity small = upkeepShip(helper);
        CarrierKagaEntity carrier = (CarrierKagaEntity) ((EntityType) ModEntities.CARRIER_KAGA.get())
                .create(helper.getLevel());
        carrier.setPos(small.position().add(2.0, 0.0, 0.0));
        carrier.setNoGravity(true);
        helper.getLevel().addFreshEntity(carrier);
        ServerPlayer player = addFakePlayer(helper);
        small.setOwnerUUID(player.getUUID());
        carrier.setOwnerUUID(player.getUUID());
        small.setHealth(1.0f);
        carrier.setHealth(1.0f);
        // One plane is lost first, so the ready pool has room for the bucket to add one.
        carrier.aircraft().launch();
        carrier.aircraft().loseAircraft();
        int ready = carrier.aircraft().ready();
        ItemStack bucket = new ItemStack((ItemLike) ModItems.REPAIR_BUCKET.get(), 2);

        // Both repairs draw from the same two-item stack.
        RepairBucketTransaction.repair(small, player, bucket);
        RepairBucketTransaction.repair(carrier, player, bucket);

        // Example with max 40: 1 + 4 + 5 = 10 for a small ship. The carrier uses 5% + 10 instead.
        helper.assertTrue(Math.abs(small.getHealth() - Math.min(small.getMaxHealth(),
                        1.0f + small.getMaxHealth() * 0.10f + 5.0f)) < 0.01f,
                "A small ship did not heal 10% + 5 from a hand bucket");
        helper.assertTrue(Math.abs(carrier.getHealth() - Math.min(carrier.getMaxHealth(),
                        1.0f + carrier.getMaxHealth() * 0.05f + 10.0f)) < 0.01f,
                "A carrier did not heal 5% + 10 from a hand bucket");
        helper.assertTrue(carrier.aircraft().ready() == ready + 1, "A bucket did not put a plane ready on the carrier");
        helper.assertTrue(!small.canDrownInFluidType((FluidType) NeoForgeMod.WATER_TYPE.value())
                        && !carrier.canDrownInFluidType((FluidType) NeoForgeMod.WATER_TYPE.value()),
                "A ship can drown");
        small.discard();
        carrier.discard();
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "damage_rules", skyAccess = true)
    public static void aShipShrugsOffTheEnvironmentAndOnlyMagicAboveOnePercentHurtsHer(GameTestHelper helper) {
        InazumaEntity ship = upkeepShip(helper);
        DamageSources ds = helper.getLevel().damageSources();
        float max = ship.getMaxHealth();
        // Every one of these environmental sources must be refused outright and leave her at full
        // health.
        for (DamageSource source : List.of(ds.fall(), ds.inWall(),
                ds.cactus(), ds.starve(), ds.lava(), ds.inFire(), ds.onFire(), ds.drown(), ds.generic())) {
            // Resetting the invulnerability window before each call stops the previous hit from
            // hiding the result of this one.
            ship.invulnerableTime = 0;
            helper.assertTrue(!ship.hurt(source, 5.0f) && ship.getHealth() == max,
                    "A ship took damage from " + source.getMsgId());
        }

        ship.invulnerableTime = 0;
        // Magic at 0.5% of max health is below the 1% floor and must be refused.
        helper.assertTrue(!ship.hurt(ds.magic(), max * 0.005f) && ship.getHealth() == max,
                "Magic below 1% of her health hurt her");
        ship.invulnerableTime = 0;
        // Magic that passes the floor takes its full amount, with no defense cut.
        helper.assertTrue(ship.hurt(ds.magic(), 5.0f) && Math.abs(ship.getHealth() - (max - 5.0f)) < 0.01f,
                "Magic did not ignore her defense");
        ship.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "damage_rules", skyAccess = true)
    public static void anAttackIsCutByDefenseGoesThroughAtLeastOneAndWakesHer(GameTestHelper helper) {
        InazumaEntity ship = upkeepShip(helper);
        Zombie zombie = EntityType.ZOMBIE.create(helper.getLevel());
        zombie.setPos(ship.position().add(2.0, 0.0, 0.0));
        zombie.setNoAi(true);
        helper.getLevel().addFreshEntity(zombie);
        DamageSource attack
                = helper.getLevel().damageSources().mobAttack(zombie);
        float max = ship.getMaxHealth();
        float defense = (float) ship.combatStats().defense();
        // Defense has one random variation spread on either side
        float min = 8.0f * (1.0f - defense - 0.25f);
        float high = 8.0f * (1.0f - defense + 0.25f);
        boolean sawLow = false;
        boolean sawHigh = false;

        for (int i = 0; i < 60; i++) {
            ship.setHealth(max);
            ship.invulnerableTime = 0;
            // Morale and the wait order are reset on every pass so each blow is checked against
            // exactly 3,000 − 5 and a fresh wake-up.
            ship.setMorale(3_000);
            ship.setOrderedToWait(true);
            helper.assertTrue(ship.hurt(attack, 8.0f), "A zombie's blow did not land");
            float dealt = max - ship.getHealth();
            helper.assertTrue(dealt >= min - 0.01f && dealt <= high + 0.01f,
                    "Damage " + dealt + " is outside the legacy band " + min + ".." + high);
            helper.assertTrue(!ship.isOrderedToWait(), "A blow did not wake her");
            helper.assertTrue(ship.getMorale() == 2_995,
                    "A blow did not cost 5 morale: " + ship.getMorale());
            // A margin of 0.4 either side of the unrolled value 8 × (1 − defense) counts as seeing
            // the roll go low or high. Sixty tries must show both.
            if (dealt < 8.0f * (1.0f - defense) - 0.4f) {
                sawLow = true;
            }
            if (dealt > 8.0f * (1.0f - defense) + 0.4f) {
                sawHigh = true;
            }
        }
        helper.assertTrue(sawLow && sawHigh, "The defense roll does not vary either way");

        // Defense cannot make her fully immune whenever the blow lands
        ship.setHealth(max);
        ship.invulnerableTime = 0;
        // A 0.2 blow that lands must still take exactly 1 health, however high her defense is.
        helper.assertTrue(ship.hurt(attack, 0.2f) && Math.abs(max - ship.getHealth() - 1.0f) < 0.01f,
                "A landed blow did less than 1 damage");
        ship.discard();
        zombie.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "damage_rules", skyAccess = true)
    public static void theAdmiralsOwnBlowsGoStraightThroughDefense(GameTestHelper helper) {
        InazumaEntity ship = upkeepShip(helper);
        ServerPlayer owner = addFakePlayer(helper);
        ship.setOwnerUUID(owner.getUUID());
        owner.setPos(ship.position().add(1.0, 0.0, 0.0));
        float max = ship.getMaxHealth();
        for (int i = 0; i < 20; i++) {
            ship.setHealth(max);
            ship.invulnerableTime = 0;
            // The owner's blow must land at exactly 8 on all 20 tries: no defense cut, no dodge,
            // no refusal.
            helper.assertTrue(ship.hurt(helper.getLevel().damageSources().playerAttack(owner), 8.0f)
                            && Math.abs(max - ship.getHealth() - 8.0f) < 0.01f,
                    "Her admiral's blow was cut, dodged or refused: " + (max - ship.getHealth()));
        }
        ship.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "damage_rules", skyAccess = true)
    public static void aSubmarineDodgesMoreTheFartherTheAttackerIs(GameTestHelper helper) {
        SubmarineU511Entity sub = (SubmarineU511Entity) ((EntityType) ModEntities.SUBMARINE_U511.get())
                .create(helper.getLevel());
        Zombie zombie = EntityType.ZOMBIE.create(helper.getLevel());
        sub.setPos(helper.absoluteVec(new Vec3(3.5, 2.0, 3.5)));
        sub.setNoGravity(true);
        sub.setOwnerUUID(UUID.randomUUID());
        zombie.setNoAi(true);
        zombie.setNoGravity(true);
        helper.getLevel().addFreshEntity(sub);
        helper.getLevel().addFreshEntity(zombie);
        DamageSource attack
                = helper.getLevel().damageSources().mobAttack(zombie);
        int[] hitsAt = new int[3];
        // One distance falls in each band: inside 6 blocks, between 6 and 16, and beyond 16.
        double[] distances = {3.0, 10.0, 20.0};
        for (int band = 0; band < 3; band++) {
            zombie.setPos(sub.position().add(distances[band], 0.0, 0.0));
            for (int i = 0; i < 300; i++) {
                sub.setHealth(sub.getMaxHealth());
                sub.invulnerableTime = 0;
                if (sub.hurt(attack, 2.0f)) {
                    hitsAt[band]++;
                }
            }
        }

        helper.assertTrue(hitsAt[0] == 300, "A submarine dodged an attacker inside 6 blocks: " + hitsAt[0]);
        // A 30% dodge expects about 210 hits out of 300. The window of 175 to 245 allows for the
        // randomness.
        helper.assertTrue(hitsAt[1] > 175 && hitsAt[1] < 245,
                "Beyond 6 blocks she should dodge about 30%, hit " + hitsAt[1] + "/300");
        // An 80% dodge expects about 60 hits out of 300, checked within 20 to 100.
        helper.assertTrue(hitsAt[2] > 20 && hitsAt[2] < 100,
                "Beyond 16 blocks she should dodge about 80%, hit " + hitsAt[2] + "/300");
        sub.discard();
        zombie.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "damage_rules", skyAccess = true)
    public static void aShipThatFallsIntoTheVoidIsPutBackAndAnEnemyIsRemoved(GameTestHelper helper) {
        InazumaEntity ship = upkeepShip(helper);
        InazumaMobEntity enemy = (InazumaMobEntity) ((EntityType) ModEntities.INAZUMA_MOB.get())
                .create(helper.getLevel());
        enemy.setPos(ship.position().add(2.0, 0.0, 0.0));
        helper.getLevel().addFreshEntity(enemy);
        ship.setOrderedToWait(true);
        // Twenty blocks under the minimum build height puts her well inside the void.
        ship.setPos(ship.getX(), helper.getLevel().getMinBuildHeight() - 20.0, ship.getZ());

        // The void must report no damage for an owned ship. Instead she is moved back above the
        // minimum build height and her wait order is cleared.
        helper.assertTrue(!ship.hurt(helper.getLevel().damageSources().fellOutOfWorld(), 4.0f),
                "The void reported damage to a ship");
        helper.assertTrue(ship.isAlive() && ship.getY() > helper.getLevel().getMinBuildHeight()
                        && !ship.isOrderedToWait(),
                "A ship that fell into the void was not put back, y=" + ship.getY());

        // The same damage must remove an enemy ship rather than rescue it.
        enemy.hurt(helper.getLevel().damageSources().fellOutOfWorld(), 4.0f);
        helper.assertTrue(enemy.isRemoved(), "An enemy ship survived the void");
        ship.discard();
        helper.succeed();
    }

}
