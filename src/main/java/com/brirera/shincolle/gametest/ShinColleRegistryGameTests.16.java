package com.brirera.shincolle.gametest;

import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.InazumaMobEntity;
import com.brirera.shincolle.entity.NagatoEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShimakazeEntity;
import com.brirera.shincolle.entity.TransportWaEntity;
import com.brirera.shincolle.entity.combat.ShipTargetPolicy;
import com.brirera.shincolle.entity.goal.AutonomousHostileTargetGoal;
import com.brirera.shincolle.entity.goal.LightRangedAttackGoal;
import com.brirera.shincolle.entity.projectile.LightShellEntity;
import com.brirera.shincolle.entity.projectile.RensouhouEntity;
import com.brirera.shincolle.entity.task.MiningLootTable;
import com.brirera.shincolle.entity.task.ShipFishingTask;
import com.brirera.shincolle.entity.task.ShipMiningTask;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralData;
import com.brirera.shincolle.player.AdmiralFleetRoster;
import com.brirera.shincolle.ship.ShipCache;
import com.brirera.shincolle.ship.ShipEggs;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are not prefixed with the class name, so "empty" in the minecraft namespace
 * resolves as written.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 20, batch = "land_follow", skyAccess = true)
    public static void invisibleTargetsNeedAFlareOrSearchlight(final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final Husk husk = EntityType.HUSK.create(helper.getLevel());
        configureOwnerMovementFixture(ship);
        ship.setPos(helper.absoluteVec(new Vec3(4.5, 1.0, 4.5)));
        helper.getLevel().addFreshEntity(ship);
        final ServerPlayer owner = addFakePlayer(helper);
        ship.setOwnerUUID(owner.getUUID());

        husk.setNoAi(true);
        husk.setPos(helper.absoluteVec(new Vec3(8.5, 1.0, 4.5)));
        helper.getLevel().addFreshEntity(husk);

        // A visible mob is a target; an invisible one is not.
        helper.assertTrue(ShipTargetPolicy.isAutonomousHostileTarget(ship, husk), "A visible hostile mob was not a target");
        husk.setInvisible(true);
        helper.assertTrue(!ShipTargetPolicy.isAutonomousHostileTarget(ship, husk), "An invisible mob was a target without a flare or searchlight");

        // A searchlight in the module slots reveals the invisible mob again.
        ship.equipment().setStackInSlot(0, new ItemStack((ItemLike) ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.SEARCHLIGHT).get()));
        // The searchlight sits in module slot 0, and that alone must make the invisible husk a
        // target again.
        helper.assertTrue(ShipTargetPolicy.isAutonomousHostileTarget(ship, husk), "A searchlight did not reveal the invisible mob");

        ship.discard();
        husk.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 20, batch = "land_follow", skyAccess = true)
    public static void aShipFindsTargetsOnlyWithinHerGunRange(final GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 40, -2, 10, 8);

        // She seeks targets within the range of her guns, not her whole follow range.
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final Husk husk = EntityType.HUSK.create(helper.getLevel());
        configureOwnerMovementFixture(ship);
        // Follow range is set far above the gun range, so a husk found beyond the gun range would
        // show the search falling back to follow range.
        ship.getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(40.0);
        ship.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 4.5)));
        helper.getLevel().addFreshEntity(ship);
        final ServerPlayer owner = addFakePlayer(helper);
        ship.setOwnerUUID(owner.getUUID());
        husk.setNoAi(true);
        helper.getLevel().addFreshEntity(husk);

        final double gun = ShipTargetPolicy.searchRange(ship);
        // The goal is built by hand and never registered with the ship, so the test drives canUse,
        // start and stop itself.
        final AutonomousHostileTargetGoal goal = new AutonomousHostileTargetGoal(ship);

        // One block inside the gun range along x. For example, with a range of 12 the husk stands
        // at x 13.5, 11 blocks from the ship.
        husk.setPos(helper.absoluteVec(new Vec3(2.5 + gun - 1.0, 1.0, 4.5)));
        helper.assertTrue(goal.canUse(), "A target inside the gun range was not found (range " + gun + ")");

        // The point is 4 blocks past the gun range but still well inside the 40-block follow
        // range. canUse may rightly refuse; the check only runs if it picks something, and then
        // that must not be the husk.
        husk.setPos(helper.absoluteVec(new Vec3(2.5 + gun + 4.0, 1.0, 4.5)));
        if (goal.canUse()) {
            goal.start();
            helper.assertTrue(ship.getTarget() != husk, "A target beyond the gun range was found (range " + gun + ")");
            goal.stop();
        }

        ship.discard();
        husk.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 20, batch = "land_follow", skyAccess = true)
    public static void enemyShipsHuntVisibleConnectedGuns(final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        ship.setPos(helper.absoluteVec(new Vec3(4.5, 1.0, 4.5)));
        helper.getLevel().addFreshEntity(ship);
        final RensouhouEntity gun = new RensouhouEntity(helper.getLevel(), ship);
        gun.setPos(helper.absoluteVec(new Vec3(5.5, 1.0, 4.5)));
        helper.getLevel().addFreshEntity(gun);

        helper.assertTrue(ShipTargetPolicy.isHostileShipTarget(gun), "An enemy ship did not take the connected gun for a target");
        gun.setInvisible(true);
        helper.assertTrue(!ShipTargetPolicy.isHostileShipTarget(gun), "An enemy ship hunted an invisible connected gun");

        gun.discard();
        ship.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 20, batch = "land_follow", skyAccess = true)
    public static void shipsTakeUpTheirOwnersQuarrelsAndEnemiesCallForHelp(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final ServerPlayer owner = addFakePlayer(helper);
        owner.setPos(helper.absoluteVec(new Vec3(4.5, 1.0, 4.5)));
        final InazumaEntity escort = ModEntities.INAZUMA.get().create(level);
        configureOwnerMovementFixture(escort);
        escort.setPos(helper.absoluteVec(new Vec3(6.5, 1.0, 4.5)));
        level.addFreshEntity(escort);
        escort.setOwnerUUID(owner.getUUID());

        // A mob the owner attacks becomes the ship's target.
        final Husk husk = EntityType.HUSK.create(level);
        husk.setNoAi(true);
        husk.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        // Max health is raised before health because setHealth clamps to the current maximum. With
        // 1000 health, the 1-point hits below can never kill the husk, so it stays a live target.
        husk.setHealth(1000.0f);
        husk.setPos(helper.absoluteVec(new Vec3(9.5, 1.0, 4.5)));
        level.addFreshEntity(husk);
        helper.assertTrue(escort.getTarget() == null, "The escort already had a target");
        // The escort's target is checked with no tick in between, so taking up the owner's attack
        // has to happen during the hurt call itself.
        husk.hurt(level.damageSources().playerAttack(owner), 1.0f);
        helper.assertTrue(escort.getTarget() == husk, "The ship did not take up the owner's attack: " + escort.getTarget());

        // A mob that attacks the owner becomes the ship's target as well.
        escort.setTarget(null);
        // The event is posted directly, so the listener sees an attack on the owner without the
        // fake player taking damage.
        NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(owner, new DamageContainer(level.damageSources().mobAttack(husk), 1.0f)));
        helper.assertTrue(escort.getTarget() == husk, "The ship did not answer an attack on her owner: " + escort.getTarget());

        // Ships of the same owner never turn on each other.
        escort.setTarget(null);
        final InazumaEntity friend = ModEntities.INAZUMA.get().create(level);
        friend.setPos(helper.absoluteVec(new Vec3(7.5, 1.0, 4.5)));
        level.addFreshEntity(friend);
        friend.setOwnerUUID(owner.getUUID());
        // The owner strikes a ship of his own fleet, and the escort must not take that up as a
        // quarrel.
        friend.hurt(level.damageSources().playerAttack(owner), 1.0f);
        helper.assertTrue(escort.getTarget() == null, "The ship hunted a ship of the same owner");

        // An enemy ship under attack calls others of her kind against the attacker.
        final InazumaMobEntity first = ModEntities.INAZUMA_MOB.get().create(level);
        final InazumaMobEntity second = ModEntities.INAZUMA_MOB.get().create(level);
        first.setPos(helper.absoluteVec(new Vec3(4.5, 1.0, 12.5)));
        // The second enemy stands 16 blocks from the first, so the call for help has to reach at
        // least that far.
        second.setPos(helper.absoluteVec(new Vec3(20.5, 1.0, 12.5)));
        level.addFreshEntity(first);
        level.addFreshEntity(second);
        NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(first, new DamageContainer(level.damageSources().playerAttack(owner), 1.0f)));
        helper.assertTrue(second.getTarget() == owner, "The enemy ship was not called to help: " + second.getTarget());

        for (final Entity entity : List.of(escort, friend, husk, first, second, owner)) {
            entity.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "land_follow", skyAccess = true)
    public static void theLightGunHurtsOnlyItsTargetAtOnce(final GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 30, -2, 10, 8);

        // A round of the light gun reaches its target at once and hurts no one in the line of fire.
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final Husk target = EntityType.HUSK.create(helper.getLevel());
        final Villager bystander = EntityType.VILLAGER.create(helper.getLevel());
        // Stone underfoot.
        for (int x = 0; x <= 28; x++) {
            for (int z = 0; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        configureOwnerMovementFixture(ship);
        ship.setAmmo(5000);
        ship.setGrudge(10000);
        ship.setPos(helper.absoluteVec(new Vec3(4.5, 1.0, 4.5)));
        helper.getLevel().addFreshEntity(ship);
        target.setNoAi(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        target.setHealth(1000.0f);
        target.setPos(helper.absoluteVec(new Vec3(12.5, 1.0, 4.5)));
        helper.getLevel().addFreshEntity(target);
        bystander.setNoAi(true);
        // The bystander stands at x 8.5, halfway between the ship at 4.5 and the target at 12.5 on
        // the same z line. Anything travelling along the line of fire would pass through it.
        bystander.setPos(helper.absoluteVec(new Vec3(8.5, 1.0, 4.5)));
        helper.getLevel().addFreshEntity(bystander);
        final float bystanderHealth = bystander.getHealth();

        // Fire directly, clearing the target's invulnerability frames between rounds.
        for (int i = 0; i < 30; i++) {
            // All 30 rounds land in the same tick. Without clearing invulnerableTime, every round
            // after the first would fall inside the hurt cooldown and be ignored, and the health
            // check could not tell direct hits apart.
            target.invulnerableTime = 0;
            ship.fireLightAttack(target);
        }

        helper.assertTrue(target.getHealth() < 1000.0f, "The light gun did not hurt its target at once: " + target.getHealth());
        helper.assertTrue(bystander.getHealth() == bystanderHealth, "A bystander in the line of fire was hurt");
        // Searches 40 blocks around the ship, far enough to cover the whole firing line.
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(LightShellEntity.class, ship.getBoundingBox().inflate(40.0)).isEmpty(), "The light gun still launched a shell");

        ship.discard();
        target.discard();
        bystander.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 20, skyAccess = true)
    public static void onlyDestroyersSubmarinesAndTheTransportShipCollectItems(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final InazumaEntity inazuma = ModEntities.INAZUMA.get().create(level);
        final TransportWaEntity wa = ModEntities.TRANSPORT_WA.get().create(level);
        final NagatoEntity nagato = ModEntities.NAGATO.get().create(level);
        final InazumaMobEntity enemy = ModEntities.INAZUMA_MOB.get().create(level);

        helper.assertTrue(inazuma.collectsItems() && wa.collectsItems(), "A destroyer or the transport ship cannot collect");
        helper.assertTrue(!nagato.collectsItems(), "A battleship collects items");
        helper.assertTrue(!enemy.collectsItems(), "An enemy ship collects items");
        // The pick-up reach base: destroyers 4.0, the transport ship 8.0.
        helper.assertTrue(inazuma.itemPickupBase() == 4.0f && wa.itemPickupBase() == 8.0f, "The pick-up reach base differs from legacy");
        // These ships are created but never added to the level, so there is nothing to discard.
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 20, skyAccess = true)
    public static void miningAndFishingUseTheMainHandAndTheTableIsAFile(final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());

        // Tools in the cargo do not count; only the main hand (slot 16) does.
        ship.cargo().setStackInSlot(0, new ItemStack(Items.IRON_PICKAXE));
        ship.cargo().setStackInSlot(1, new ItemStack(Items.FISHING_ROD));
        helper.assertTrue(ShipMiningTask.pickaxe(ship).isEmpty() && ShipFishingTask.fishingRod(ship).isEmpty(), "A tool outside the main hand was used");
        // Slot 16 is the main hand. Tools in slots 0 and 1 are ignored.
        ship.cargo().setStackInSlot(16, new ItemStack(Items.IRON_PICKAXE));
        helper.assertTrue(ShipMiningTask.pickaxe(ship).isPresent(), "The main-hand pickaxe was not used");
        // Overwriting slot 16 replaces the pickaxe, so each tool is checked on its own in the main
        // hand.
        ship.cargo().setStackInSlot(16, new ItemStack(Items.FISHING_ROD));
        helper.assertTrue(ShipFishingTask.fishingRod(ship).isPresent(), "The main-hand rod was not used");

        // The mining table is a file: the built-in rows parse, and so does a hand-made one.
        final List<MiningLootTable.Row> defaults = MiningLootTable.parse(MiningLootTable.DEFAULT_ROWS);
        // Every built-in row must survive parsing; a single malformed default would show up as a
        // shorter list.
        helper.assertTrue(defaults.size() == MiningLootTable.DEFAULT_ROWS.size(), "A built-in mining row does not parse: " + defaults.size());
        // The comment line and the blank line are skipped. The row with too few fields and the row
        // with an unknown item are dropped. Spaces after commas are accepted. That leaves one row,
        // whose fourth field, 10, must come back as its weight.
        final List<MiningLootTable.Row> edited = MiningLootTable.parse(List.of(
                "# a comment", "",
                "*, *, minecraft:diamond, 10, 1, 2, 1, 256, 0, 0",
                "too,few",
                "*,*,minecraft:no_such_item,1,1,1,1,256,0,0"));
        helper.assertTrue(edited.size() == 1 && edited.get(0).weight() == 10, "The mining file format was not read as documented");
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, batch = "land_follow", skyAccess = true)
    public static void theFirstShotWaitsForTheAimTime(final GameTestHelper helper) {
        prepareCappedMovementFixture(helper, -2, 20, -2, 10, 8);

        // A fresh target costs 10 to 30 ticks of aiming before the first shot, and no
        // ammo is spent while she waits.
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final Husk target = EntityType.HUSK.create(helper.getLevel());
        for (int x = 0; x <= 15; x++) {
            for (int z = 0; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
        configureOwnerMovementFixture(ship);
        ship.setAmmo(500);
        // Ship and target stand 4 blocks apart on the stone floor laid out above.
        ship.setPos(helper.absoluteVec(new Vec3(4.5, 1.0, 2.5)));
        helper.getLevel().addFreshEntity(ship);
        target.setNoAi(true);
        // Invulnerable, so no shot can kill the target and end the goal before the ammo check.
        target.setInvulnerable(true);
        target.setPos(helper.absoluteVec(new Vec3(4.5, 1.0, 6.5)));
        helper.getLevel().addFreshEntity(target);
        final ServerPlayer owner = addFakePlayer(helper);
        ship.setOwnerUUID(owner.getUUID());
        ship.setTarget(target);

        final LightRangedAttackGoal goal = new LightRangedAttackGoal(ship, 1.0);
        helper.assertTrue(goal.canUse(), "The light gun goal could not start");
        goal.start();
        // Read after start(), which is where the assertions expect the aim time to be chosen for
        // the fresh target.
        final int aim = ship.aimTicks();
        helper.assertTrue(aim >= 10 && aim <= 30, "The aim time is outside 10 to 30 ticks: " + aim);

        final int ammo = ship.getAmmo();
        // With aim ticks to wait, the first aim - 1 ticks must spend no ammo and the next tick
        // must fire. For example, with aim 10, nine ticks are silent and the tenth fires.
        for (int i = 0; i < aim - 1; i++) {
            goal.tick();
        }
        helper.assertTrue(ship.getAmmo() == ammo, "The ship fired before her aim time was up");
        goal.tick();
        helper.assertTrue(ship.getAmmo() < ammo, "The ship did not fire once her aim time was up");

        ship.discard();
        target.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 20, skyAccess = true)
    public static void aFleetInFormationMovesAtTheSlowestShipsSpeed(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final ServerPlayer admiral = addFakePlayer(helper);

        // The whole formation moves at its slowest member's speed.
        final ShimakazeEntity quick = ModEntities.SHIMAKAZE.get().create(level);
        final NagatoEntity slow = ModEntities.NAGATO.get().create(level);
        for (final PlayableShipEntity ship : List.of(quick, slow)) {
            ship.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 2.5)));
            ship.setOwnerUUID(admiral.getUUID());
            level.addFreshEntity(ship);
        }
        // Fails the test at once if the fake player has no admiral data.
        final AdmiralFleetRoster roster = ((AdmiralData) AdmiralCapabilities.get(admiral).orElseThrow(IllegalStateException::new)).fleetRoster();
        final double aloneQuick = quick.getAttributeValue(Attributes.MOVEMENT_SPEED);
        final double aloneSlow = slow.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // The test only means something if the two ships start at different speeds.
        helper.assertTrue(aloneQuick > aloneSlow, "The fixture needs a quick and a slow ship: " + aloneQuick + " vs " + aloneSlow);

        roster.assign(0, 0, quick.getUUID());
        roster.assign(0, 1, slow.getUUID());
        roster.setFormation(0, 5);
        // Both ships are refreshed by hand because no tick passes in which they could pick up the
        // new formation.
        quick.refreshFormationSpeed();
        slow.refreshFormationSpeed();

        final double syncedQuick = quick.getAttributeValue(Attributes.MOVEMENT_SPEED);
        helper.assertTrue(syncedQuick < aloneQuick - 1.0e-6, "The quick ship did not slow down to the slow one: " + syncedQuick);
        // Re-writing with the same value must not drift.
        helper.assertTrue(Math.abs(syncedQuick - quick.getAttributeValue(Attributes.MOVEMENT_SPEED)) < 1.0e-9, "Unstable speed");

        // Leaving the formation restores her speed.
        roster.setFormation(0, 0);
        quick.refreshFormationSpeed();
        helper.assertTrue(Math.abs(quick.getAttributeValue(Attributes.MOVEMENT_SPEED) - aloneQuick) < 1.0e-6, "Leaving the formation did not restore her own speed");

        quick.discard();
        slow.discard();
        admiral.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 40, skyAccess = true)
    public static void operatorCommandsRecallDeleteAndClearShips(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final ServerPlayer operator = addFakePlayer(helper);
        operator.setPos(helper.absoluteVec(new Vec3(3.5, 1.0, 3.5)));

        // /shincolle get restores a lost ship from the ship cache.
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(level);
        ship.setPos(helper.absoluteVec(new Vec3(6.5, 1.0, 6.5)));
        ship.setOwnerUUID(operator.getUUID());
        ship.setCustomName(Component.literal("Recalled"));
        level.addFreshEntity(ship);
        final ShipCache cache = ShipCache.get(level.getServer());
        // The ship is recorded while it is still in the world. Once it is discarded, the cache is
        // the only place it can be restored from.
        cache.record(ship);
        final UUID id = ship.getUUID();
        helper.assertTrue(cache.find(id).isPresent(), "The ship was not recorded");
        // Permission level 2 is the usual operator level that the shincolle commands are run with.
        final CommandSourceStack source = operator.createCommandSourceStack().withPermission(2);
        ship.discard();
        helper.assertTrue(level.getEntity(id) == null, "The fixture ship is still in the world");
        level.getServer().getCommands().performPrefixedCommand(source, "shincolle get " + id);
        final Entity restored = level.getEntity(id);
        // The custom name has to come back as well, which shows the ship was rebuilt from its
        // recorded data and not spawned fresh.
        helper.assertTrue(restored instanceof InazumaEntity back && back.isAlive() && back.hasCustomName(), "/shincolle get did not restore the lost ship: " + restored);
        restored.discard();

        // /shincolle cleardrop clears only the eggs dropped through ShipEggs, not plain item drops.
        final ItemEntity hoverEgg = ShipEggs.spawnEgg(level, operator.position().add(2.0, 0.0, 0.0),
                new ItemStack((ItemLike) ModItems.INAZUMA_SPAWN_EGG.get()));
        // The plain egg lies 2 blocks from the operator, just as the hover egg does, so the two
        // differ only in how they were dropped.
        final ItemEntity plainEgg = new ItemEntity(level, operator.getX(), operator.getY(), operator.getZ() + 2.0,
                new ItemStack((ItemLike) ModItems.INAZUMA_SPAWN_EGG.get()));
        level.addFreshEntity(plainEgg);
        GameTestCommands.run(level.getServer().getCommands(), source, "shincolle cleardrop 16");
        helper.assertTrue(hoverEgg.isRemoved() && !plainEgg.isRemoved(), "/shincolle cleardrop cleared the wrong eggs");
        plainEgg.discard();

        // /shincolle del forgets the ship.
        level.getServer().getCommands().performPrefixedCommand(source, "shincolle del " + id);
        helper.assertTrue(cache.find(id).isEmpty(), "/shincolle del left the record");
        operator.discard();
        helper.succeed();
    }

}
