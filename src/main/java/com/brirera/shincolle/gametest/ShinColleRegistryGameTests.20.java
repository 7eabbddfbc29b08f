package com.brirera.shincolle.gametest;
import com.brirera.shincolle.entity.progression.ShipLevelAttributes;
import com.brirera.shincolle.entity.projectile.LightShellEntity;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.entity.state.ShipMorale;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, each test's template resolves to plain "minecraft:empty" rather than a name
 * derived from this class.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {
    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "formation_attack", skyAccess = true)
    public static void fleetFormationChangesActualMeleeAndLightAttackDamage(
            GameTestHelper helper) {
        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        var neutralTarget = EntityType.COW.create(helper.getLevel());
        if (ship == null || neutralTarget == null) {
            throw new AssertionError("Failed to create formation-attack entities");
        }
        var owner = addFakePlayer(helper);
        ship.setOwnerUUID(owner.getUUID());
        ship.setNoAi(true);
        helper.getLevel().addFreshEntity(ship);
        // A maximum of 100 with health at 20 leaves room for the hit without killing, so 20 minus
        // the remaining health is the exact damage.
        neutralTarget.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        neutralTarget.setHealth(20.0F);
        helper.getLevel().addFreshEntity(neutralTarget);
        var data = AdmiralCapabilities.get(owner).orElseThrow(() ->
            new AssertionError("Formation owner lacked admiral capability"));
        // The ship is placed in fleet 0, slot 0, and formation id 1 must then yield the 2.0
        // multiplier.
        data.fleetRoster().assignUnique(0, 0, ship.getUUID());
        data.fleetRoster().setFormation(0, 1);
        double baseAttack = ShipLevelAttributes.atLevel(ship.definition(), ship.getShipLevel())
            .attackDamage();

        helper.assertTrue(Math.abs(ship.currentFormationAttackMultiplier() - 2.0) < 1.0E-9,
            "Line Ahead flagship did not use the legacy 2.0 attack multiplier");
        // The attribute is read after each hit, so the hit is where the formation modifier must
        // already be current.
        ship.doHurtTarget(neutralTarget);
        // The melee attribute is expected to be one eighth of the light-attack value. For example,
        // a base of 8 under Line Ahead gives 8 * 2.0 * 0.125 = 2.0.
        helper.assertTrue(Math.abs(ship.getAttributeValue(Attributes.ATTACK_DAMAGE)
                - (baseAttack * 2.0) * 0.125) < 1.0E-9
                && Math.abs(ship.effectiveLightAttackDamage() - baseAttack * 2.0) < 1.0E-9,
            "Formation multiplier did not reach both melee and light attack values");
        float neutralLineDamage = 20.0F - neutralTarget.getHealth();
        helper.assertTrue(neutralLineDamage > 0.0F,
            "Line Ahead attack did not reach the actual melee damage path");

        // Formation 3 must replace the 2.0 modifier, not stack with it. If it stacked, the check
        // would see base * 1.2 * 0.125 instead of base * 0.6 * 0.125.
        data.fleetRoster().setFormation(0, 3);
        ship.doHurtTarget(neutralTarget);
        helper.assertTrue(Math.abs(ship.getAttributeValue(Attributes.ATTACK_DAMAGE)
                - (baseAttack * 0.6) * 0.125) < 1.0E-9,
            "Diamond flagship did not replace the previous formation modifier");

        // Formation 0 must leave no transient modifier behind, so the attribute falls back to base
        // * 0.125.
        data.fleetRoster().setFormation(0, 0);
        ship.doHurtTarget(neutralTarget);
        helper.assertTrue(Math.abs(ship.getAttributeValue(Attributes.ATTACK_DAMAGE)
                - baseAttack * 0.125) < 1.0E-9,
            "Disabling formation did not remove the transient attack modifier");
        var apexTarget = EntityType.COW.create(helper.getLevel());
        if (apexTarget == null) {
            throw new AssertionError("Failed to create neutral-formation target");
        }
        apexTarget.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        apexTarget.setHealth(20.0F);
        helper.getLevel().addFreshEntity(apexTarget);
        ship.doHurtTarget(apexTarget);
        float neutralApexDamage = 20.0F - apexTarget.getHealth();
        // Only the first hit on neutralTarget is measured by health. The later hits there are
        // checked through the attribute alone, so this fresh cow at 20 health gives an unaffected
        // delta for the neutral-formation hit.
        helper.assertTrue(neutralApexDamage > 0.0F
                && Math.abs((neutralLineDamage / neutralApexDamage) - 2.0F) < 0.0001F,
            "Actual melee damage did not preserve the Line Ahead to neutral 2:1 ratio: line="
                + neutralLineDamage + ", neutral=" + neutralApexDamage);

        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_morale", skyAccess = true)
    public static void combatRationMoralePersistsAndMultipliesFormationDamage(
            GameTestHelper helper) {
        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        var restored = ModEntities.INAZUMA.get().create(helper.getLevel());
        var target = EntityType.COW.create(helper.getLevel());
        if (ship == null || restored == null || target == null) {
            throw new AssertionError("Failed to create morale test entities");
        }
        var owner = addFakePlayer(helper);
        ship.setOwnerUUID(owner.getUUID());
        ship.setNoAi(true);
        helper.getLevel().addFreshEntity(ship);
        // A freshly created ship must start at 3100, which counts as NORMAL.
        helper.assertTrue(ship.getMorale() == 3100
                && ship.moraleState() == ShipMorale.State.NORMAL,
            "New modern ship did not start at neutral morale");

        var ration = new ItemStack(ModItems.COMBAT_RATION.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, ration);
        owner.interactOn(ship, InteractionHand.MAIN_HAND);
        // One ration adds 1400, taking 3100 to 4500 and into HAPPY. The single-item stack must be
        // empty afterwards.
        helper.assertTrue(ship.getMorale() == 4500
                && ship.moraleState() == ShipMorale.State.HAPPY
                && ship.expression() == ShipExpressionState.HAPPY
                && ration.isEmpty(),
            "Base combat ration did not add 1400 morale and consume one item");
        // The menu is built on the server side and must mirror the entity's morale value and its
        // state key.
        var equipment = new ShipEquipmentMenu(
            8, owner.getInventory(), ship);
        helper.assertTrue(equipment.morale() == 4500
                && equipment.moraleTranslationKey().equals(
                    "gui.shincolle.ship_equipment.morale.happy"),
            "Equipment menu did not expose the server morale value and state");

        var data = AdmiralCapabilities.get(owner).orElseThrow(() ->
            new AssertionError("Morale test owner lacked admiral capability"));
        data.fleetRoster().assignUnique(0, 0, ship.getUUID());
        data.fleetRoster().setFormation(0, 1);
        double baseAttack = ShipLevelAttributes.atLevel(ship.definition(), ship.getShipLevel())
            .attackDamage();
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        target.setHealth(50.0F);
        helper.getLevel().addFreshEntity(target);
        ship.doHurtTarget(target);
        float inflicted = 50.0F - target.getHealth();
        // The morale multiplier of 1.1 and the formation multiplier of 2.0 multiply to 2.2. For a
        // base of 10, the melee damage is 10 * 2.2 * 0.125 = 2.75. The float health needs the
        // 0.0001 tolerance.
        helper.assertTrue(Math.abs(ship.currentMoraleAttackMultiplier() - 1.1) < 1.0E-9
                && Math.abs(ship.currentAttackMultiplier() - 2.2) < 1.0E-9
                && Math.abs(ship.effectiveLightAttackDamage() - baseAttack * 2.2) < 1.0E-9
                && Math.abs(inflicted - baseAttack * 2.2
                    * 0.125) < 0.0001,
            "Happy morale did not multiply Line Ahead melee and light damage: damage="
                + inflicted);

        // The round trip writes into a second entity that is never added to the level, so only
        // saved data can carry the morale over.
        var saved = new CompoundTag();
        ship.saveWithoutId(saved);
        restored.load(saved);
        helper.assertTrue(restored.getMorale() == 4500
                && restored.moraleState() == ShipMorale.State.HAPPY
                && restored.expression() == ShipExpressionState.HAPPY,
            "Morale or transient expression did not survive entity save/load");
        ship.discard();
        restored.discard();
        target.discard();
        owner.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "grudge_drop", skyAccess = true)
    public static void grudgeDropsOnlyFromHostileLivingDrops(GameTestHelper helper) {
        var player = addFakePlayer(helper);
        var hostile = EntityType.ZOMBIE.create(helper.getLevel());
        var passive = EntityType.COW.create(helper.getLevel());
        if (hostile == null || passive == null) {
            throw new AssertionError("Failed to create Grudge drop test entities");
        }
        var playerSource = helper.getLevel().damageSources().playerAttack(player);
        var hostileDrops = new ArrayList<ItemEntity>();
        var passiveDrops = new ArrayList<ItemEntity>();
        // The events are posted straight to the bus instead of killing the mobs, so only the drop
        // handlers decide what lands in the lists.
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(
            hostile, playerSource, hostileDrops, true));
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(
            passive, playerSource, passiveDrops, true));
        helper.assertTrue(droppedCount(hostileDrops, ModItems.GRUDGE.get()) == 1,
            "Hostile mob LivingDropsEvent did not receive exactly one Grudge");
        helper.assertTrue(droppedCount(passiveDrops, ModItems.GRUDGE.get()) == 0,
            "Passive mob LivingDropsEvent incorrectly received Grudge");

        // breakPos is absolute for the event and the search box, while setBlock and getBlockState
        // take test-relative positions.
        var breakPos = helper.absolutePos(BlockPos.ZERO).above();
        helper.setBlock(BlockPos.ZERO.above(),
            Blocks.STONE);
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(
            helper.getLevel(), breakPos, helper.getBlockState(BlockPos.ZERO.above()), player));
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(breakPos).inflate(2.0),
                item -> item.getItem().is(ModItems.GRUDGE.get())).isEmpty(),
            "Block break event incorrectly spawned Grudge");
        hostileDrops.forEach(Entity::discard);
        passiveDrops.forEach(Entity::discard);
        hostile.discard();
        passive.discard();
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "dismantling", skyAccess = true)
    public static void onlyOwnerCanDismantleShipForBoundedResources(
        GameTestHelper helper
    ) {
        var ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) {
            throw new AssertionError("Failed to create dismantling test ship");
        }
        // The ship stands at the block centre so its bounding box, and the drop search around it,
        // sit inside the test area.
        ship.setPos(helper.absolutePos(
            BlockPos.ZERO).getCenter());
        ship.equipment().setStackInSlot(
            0, new ItemStack(ModItems.FIVE_INCH_SINGLE_CANNON.get()));
        ship.cargo().setStackInSlot(0, new ItemStack(Items.APPLE, 3));
        var namedCargo = new ItemStack(Items.COD, 2);
        namedCargo.set(DataComponents.CUSTOM_NAME,
            Component.literal("cargo marker"));
        // The named stack goes in the last cargo slot, so the check covers the end of the
        // inventory and the preservation of components.
        ship.cargo().setStackInSlot(ship.cargo().getSlots() - 1, namedCargo);
        helper.getLevel().addFreshEntity(ship);

        var owner = addFakePlayer(helper);
        var otherPlayer = addFakePlayer(helper);
        // Both players stand at the ship, so distance cannot be the reason the non-owner is
        // refused.
        owner.setPos(ship.position());
        otherPlayer.setPos(ship.position());
        ship.setOwnerUUID(owner.getUUID());

        var intruderHammer = new ItemStack(ModItems.DISMANTLE_HAMMER.get());
        otherPlayer.setItemInHand(InteractionHand.MAIN_HAND, intruderHammer);
        otherPlayer.setShiftKeyDown(true);
        var rejected = otherPlayer.interactOn(ship, InteractionHand.MAIN_HAND);
        otherPlayer.setShiftKeyDown(false);
        // A refused dismantle still returns CONSUME but must leave the ship alive and the hammer
        // undamaged.
        helper.assertTrue(rejected == InteractionResult.CONSUME
                && ship.isAlive()
                && intruderHammer.getDamageValue() == 0,
            "Non-owner dismantling changed the ship or hammer");

        var hammer = new ItemStack(ModItems.DISMANTLE_HAMMER.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, hammer);
        owner.setShiftKeyDown(true);
        var accepted = owner.interactOn(ship, InteractionHand.MAIN_HAND);
        owner.setShiftKeyDown(false);
        helper.assertTrue(accepted.consumesAction()
                && ship.isRemoved()
                && hammer.getDamageValue() == 1,
            "Owner dismantling did not remove the ship and consume one durability");

        // The search uses the ship's last bounding box, widened by 3, where the dismantled items
        // are expected to spawn.
        var drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
            ship.getBoundingBox().inflate(3.0));
        for (var material : List.of(ModItems.GRUDGE.get(), ModItems.ABYSSIUM.get(),
                ModItems.AMMO.get(), ModItems.POLYMETAL.get())) {
            int count = droppedCount(drops, material);
            // The range is inclusive at both ends, and each of the four materials is checked
            // separately.
            helper.assertTrue(count >= 20 && count <= 25,
                "Common ship dismantling did not use legacy 20..25 resource range");
        }
        helper.assertTrue(droppedCount(drops, ModItems.FIVE_INCH_SINGLE_CANNON.get()) == 1,
            "Dismantling did not return installed equipment");
        helper.assertTrue(droppedCount(drops, Items.APPLE) == 3
                && droppedCount(drops, Items.COD) == 2
                && drops.stream().anyMatch(item ->
                    ItemStack.isSameItemSameComponents(item.getItem(), namedCargo)),
            "Dismantling did not return all cargo with its item data");
        drops.forEach(Entity::discard);
        owner.discard();
        otherPlayer.discard();
        helper.succeed();
    }

    /**
     * This sums stack counts rather than entities, so two entities of 3 count as 6. An empty list
     * gives 0.
     */
    private static int droppedCount(List<ItemEntity> drops, Item item) {
        return drops.stream()
            .filter(drop -> drop.getItem().is(item))
            .mapToInt(drop -> drop.getItem().getCount())
            .sum();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 80, batch = "direct_ranged", skyAccess = true)
    public static void inazumaLightAttackConsumesResourcesAndDamagesTarget(
            GameTestHelper helper) {
        var inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        var target = EntityType.HUSK.create(helper.getLevel());
        if (inazuma == null || target == null) {
            throw new AssertionError("Failed to create ranged combat test entities");
        }
        var origin = helper.absolutePos(BlockPos.ZERO)
            .getCenter().add(0.0, 180.0, 0.0);
        inazuma.setPos(origin);
        target.setPos(origin.add(2.0, 0.0, 0.0));
        inazuma.setNoGravity(true);
        inazuma.setNoAi(true);
        target.setNoAi(true);
        target.setNoGravity(true);
        // With 1000 health, no shell can kill the husk, so health only ever shows that damage
        // happened.
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        target.setHealth(1000.0F);
        // Grudge 4 and Ammo 1 are exactly one light attack's cost, so the first shot must bring
        // both to zero.
        inazuma.setGrudge(4);
        inazuma.setAmmo(1);
        inazuma.setHeavyAmmo(1);
        inazuma.setHeavyAmmo(1);
        equipMissOnlyFixtures(inazuma);
        float initialHealth = target.getHealth();
        helper.getLevel().addFreshEntity(inazuma);
        helper.getLevel().addFreshEntity(target);
        // Persistence keeps the husk from despawning mid-test.
        target.setPersistenceRequired();
        // Both entities are registered under the batch name so finishBatch can clear them after
        // the batch.
        MovementFixtureCleanup.trackAttacker(
            helper.getLevel(), "direct_ranged", inazuma);
        MovementFixtureCleanup.track(helper.getLevel(), "direct_ranged", target);

        var fired = inazuma.fireLightAttack(target);
        if (!(fired && inazuma.getGrudge() == 0 && inazuma.getAmmo() == 0)) {
            throw new AssertionError("Light attack did not consume Grudge 4 and Ammo 1");
        }
        // Retry with refilled resources until a shot lands or the attempts run out
        for (int miss = 0; miss < 40 && target.getHealth() >= initialHealth; ++miss) {
            inazuma.setGrudge(10);
            inazuma.setAmmo(10);
            // Clearing invulnerableTime keeps an earlier hit from blocking damage from the next
            // shell.
            target.invulnerableTime = 0;
            inazuma.fireLightAttack(target);
        }
        // The pose counter is read right after the final shot, so it must still be at its full 50.
        helper.assertTrue(inazuma.rangedAttackPoseTicks() == 50,
            "Light attack did not start the legacy 50-tick synchronized pose state");
        helper.onEachTick(() -> {
            // Diagnostic logging runs only when that system property is true, and then every 5
            // ticks.
            if (Boolean.getBoolean("shincolle.movementDiagnostics")
                    && helper.getTick() % 5 == 0) {
                LogUtils.getLogger().info(
                    "COMBAT_FIXTURE direct tick={} ship={} target={} health={} shipBlock={} targetBlock={} entityTicks={} tickingChunk={} registered={} targetRegistered={} targetTicks={}",
                    helper.getTick(), inazuma.position(), target.position(), target.getHealth(),
                    helper.getLevel().getBlockState(inazuma.blockPosition()),
                    helper.getLevel().getBlockState(target.blockPosition()),
                    inazuma.tickCount,
                    helper.getLevel().isPositionEntityTicking(inazuma.blockPosition()),
                    helper.getLevel().getEntity(inazuma.getUUID()) == inazuma,
                    helper.getLevel().getEntity(target.getUUID()) == target,
                    target.tickCount);
                for (LightShellEntity shell : helper.getLevel().getEntitiesOfClass(
                        LightShellEntity.class, inazuma.getBoundingBox().inflate(12.0))) {
                    if (shell.getOwner() == inazuma) {
                        LogUtils.getLogger().info(
                            "COMBAT_SHELL tick={} position={} velocity={} block={} entityTicks={}",
                            helper.getTick(), shell.position(), shell.getDeltaMovement(),
                            helper.getLevel().getBlockState(shell.blockPosition()),
                            shell.tickCount);
                    }
                }
            }
        });
        // A one-element array lets the tick lambda latch the first tick on which health dropped.
        boolean[] observedDamage = {false};
        helper.onEachTick(() -> observedDamage[0] |= target.getHealth() < initialHealth);
        // If the pose counts down one per tick from 50, 21 ticks leave it at 29 or lower, within
        // the 30 bound.
        helper.runAfterDelay(21, () -> {
            helper.assertTrue(observedDamage[0],
                "Light attack projectile did not damage its target");
            helper.assertTrue(inazuma.rangedAttackPoseTicks() <= 30,
                "Light attack pose did not leave its legacy 20-tick display window");
            discardNearbyLightShells(inazuma);
            target.discard();
            inazuma.discard();
            helper.succeed();
        });
    }

    /**
     * This runs once after every test in the batch, clearing everything tracked under that name.
     */
    @AfterBatch(batch = "direct_ranged")
    public static void cleanupDirectRanged(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "direct_ranged");
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", timeoutTicks = 100, batch = "autonomous_ranged",
        skyAccess = true)
    public static void inazumaAutonomouslyFiresAtRangedTarget(
            GameTestHelper helper) {
        clearMovementFixture(helper, -1, 9, -1, 1, 8);
        var inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        var target = EntityType.HUSK.create(helper.getLevel());
        if (inazuma == null || target == null) {
            throw new AssertionError("Failed to create autonomous ranged combat test entities");
        }
        var origin = helper.absolutePos(BlockPos.ZERO)
            .getCenter().add(0.0, 2.0, 0.0);
        inazuma.setPos(origin);
        // The target stands 4 blocks away and the owner 8, both along the same axis.
        target.setPos(origin.add(4.0, 0.0, 0.0));
        inazuma.setNoGravity(true);
        target.setNoAi(true);
        target.setNoGravity(true);
        // Absorption keeps the target alive; the test only checks that the AI fired and spent ammo.
        target.setAbsorptionAmount(100.0F);
        inazuma.setGrudge(4);
        inazuma.setAmmo(1);
        inazuma.setHeavyAmmo(1);
        inazuma.setHeavyAmmo(1);
        var owner = addFakePlayer(helper);
        owner.setPos(origin.add(8.0, 0.0, 0.0));
        inazuma.setOwnerUUID(owner.getUUID());
        target.getHealth();
        helper.getLevel().addFreshEntity(inazuma);
        helper.getLevel().addFreshEntity(target);
        // Checking the firing lane up front ties a later failure to the AI rather than to the
        // fixture.
        helper.assertTrue(inazuma.hasLineOfSight(target),
            "Autonomous ranged fixture started with a blocked firing lane");
        // The check repeats each tick until it passes or the 100-tick timeout ends the test.
        // Cleanup runs only on the passing tick.
        helper.succeedWhen(() -> {
            boolean resourcesConsumed = inazuma.getGrudge() == 0
                && inazuma.getAmmo() == 0;
            if (resourcesConsumed) {
                discardNearbyLightShells(inazuma);
                target.discard();
                inazuma.discard();
                owner.discard();
            }
            helper.assertTrue(resourcesConsumed,
                "Autonomous light attack failed: health=" + target.getHealth()
                    + ", grudge=" + inazuma.getGrudge() + ", ammo=" + inazuma.getAmmo()
                    + ", target=" + inazuma.getTarget());
        });
    }

}
