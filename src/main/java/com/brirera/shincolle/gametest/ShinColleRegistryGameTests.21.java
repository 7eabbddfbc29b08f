package com.brirera.shincolle.gametest;

import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.entity.BlackHoleEntity;
import com.brirera.shincolle.entity.HibikiEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.projectile.LightShellEntity;
import com.brirera.shincolle.entity.projectile.RensouhouEntity;
import com.brirera.shincolle.entity.task.ShipWorkMode;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, the template is looked up as "minecraft:empty" rather than under a name
 * derived from this class.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {
    @GameTest(template = "empty", templateNamespace = "minecraft",
            timeoutTicks = 120, batch = "autonomous_ranged_water_pursuit", skyAccess = true)
    public static void inazumaRangedGoalPursuesTargetAcrossWater(GameTestHelper helper) {
        // This builds a 12-block strip along x from 0 to 11: a stone floor, two layers of water
        // and clear air up to y 8. The target at x + 11 still hovers over the strip.
        for (int x = 0; x <= 11; x++) {
            helper.setBlock(new BlockPos(x, 0, 0), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 1, 0), Blocks.WATER);
            helper.setBlock(new BlockPos(x, 2, 0), Blocks.WATER);
            for (int y = 3; y <= 8; y++) helper.setBlock(new BlockPos(x, y, 0), Blocks.AIR);
        }
        var inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        var target = EntityType.HUSK.create(helper.getLevel());
        if (inazuma == null || target == null) throw new AssertionError(
                "Failed to create ranged water-pursuit entities");
        // The block centre is 0.5 above the origin, so adding 2.65 puts the ship at y 3.15. That
        // is just above the top of the water, which fills layers 1 and 2 and ends at y 3.
        Vec3 start = helper.absolutePos(BlockPos.ZERO).getCenter().add(0.0D, 2.65D, 0.0D);
        inazuma.setPos(start);
        target.setPos(start.add(11.0D, 0.0D, 0.0D));
        inazuma.setInvulnerable(true);
        // The target has no AI and no gravity, so it stays at a fixed point over the water and any
        // gain in distance comes from the ship moving.
        target.setNoAi(true);
        target.setNoGravity(true);
        // The extra absorption lets the target take shell hits through the 60-tick window.
        target.setAbsorptionAmount(100.0F);
        inazuma.setGrudge(100);
        inazuma.setAmmo(100);
        inazuma.setHeavyAmmo(100);
        inazuma.setHeavyAmmo(100);
        var owner = addFakePlayer(helper);
        owner.setPos(start.add(4.0D, 0.0D, 4.0D));
        inazuma.setOwnerUUID(owner.getUUID());
        // Tracking happens before spawning, so the batch cleanup removes all three entities even
        // when the test fails or times out before its own discards run.
        for (var entity : List.of(inazuma, target, owner)) {
            MovementFixtureCleanup.track(helper.getLevel(),
                    "autonomous_ranged_water_pursuit", entity);
        }
        helper.getLevel().addFreshEntity(inazuma);
        helper.getLevel().addFreshEntity(target);
        inazuma.setTarget(target);
        // This is a squared distance, about 121 for the 11-block gap. The check at 60 ticks needs
        // it below 120, which means the gap must shrink from 11 to under about 10.95 blocks.
        double initialDistance = inazuma.distanceToSqr(target);
        helper.onEachTick(() -> {
            // Diagnostics log only when the JVM system property is set to true, and then only
            // every 10 ticks.
            if (Boolean.getBoolean("shincolle.movementDiagnostics") && helper.getTick() % 10L == 0L) LogUtils.getLogger().info(
                    "COMBAT_FIXTURE rangedWater tick={} ship={} target={} actualTarget={} expectedTarget={} "
                            + "distance={} water={} shipTicks={} targetTicks={} targetRegistered={} "
                            + "ownerRegistered={} block={} health={} shipRegistered={} removed={} removalReason={} "
                            + "tickingChunk={}", helper.getTick(),
                    inazuma.position(), target.position(),
                    inazuma.getTarget() == null ? null : inazuma.getTarget().getUUID(), target.getUUID(),
                    inazuma.distanceToSqr(target), inazuma.isInWater(),
                    inazuma.tickCount, target.tickCount,
                    helper.getLevel().getEntity(target.getUUID()) == target,
                    helper.getLevel().getEntity(owner.getUUID()) == owner,
                    helper.getLevel().getBlockState(inazuma.blockPosition()), inazuma.getHealth(),
                    helper.getLevel().getEntity(inazuma.getUUID()) == inazuma, inazuma.isRemoved(),
                    inazuma.getRemovalReason(),
                    helper.getLevel().isPositionEntityTicking(inazuma.blockPosition()));
        });
        // The check runs at tick 60, well inside the 120-tick timeout.
        helper.runAfterDelay(60L, () -> {
            helper.assertTrue(inazuma.distanceToSqr(target) < initialDistance - 1.0D,
                    "Ranged goal did not pursue its target across water");
            // Remove shells this ship still has in flight before tearing down the fixture.
            discardNearbyLightShells(inazuma);
            // On success the fixture discards its own entities, and the batch cleanup handles the
            // failure paths.
            target.discard();
            inazuma.discard();
            owner.discard();
            helper.succeed();
        });
    }
    @AfterBatch(batch = "autonomous_ranged_water_pursuit")
    public static void cleanupAutonomousRangedWaterPursuit(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "autonomous_ranged_water_pursuit");
    }
    /**
     * Only shells within 32 blocks of the ship and owned by it are discarded. Shells outside that
     * box are left in flight.
     */
    private static void discardNearbyLightShells(InazumaEntity inazuma) {
        inazuma.level().getEntitiesOfClass(LightShellEntity.class, inazuma.getBoundingBox().inflate(32.0D))
                .stream().filter(shell -> shell.getOwner() == inazuma).forEach(Entity::discard);
    }
    // Registers arrows, Rensouhou summons and black-hole fields owned by the shooter for
    // cleanup at the end of the batch.
    private static List<Entity> trackOwnedAttackEntities(GameTestHelper helper, String batch,
                                                         PlayableShipEntity shooter) {
        // All three searches cover 32 blocks around the shooter. Arrows are matched by owner
        // identity, Rensouhou summons by host UUID, and black-hole fields through their saved
        // owner UUID.
        List<Entity> projectiles = new ArrayList<>(helper.getLevel().getEntitiesOfClass(
                AbstractArrow.class, shooter.getBoundingBox().inflate(32.0D),
                projectile -> projectile.getOwner() == shooter));
        projectiles.addAll(helper.getLevel().getEntitiesOfClass(RensouhouEntity.class,
                shooter.getBoundingBox().inflate(32.0D),
                summon -> shooter.getUUID().equals(summon.hostId())));
        projectiles.addAll(helper.getLevel().getEntitiesOfClass(BlackHoleEntity.class,
                shooter.getBoundingBox().inflate(32.0D), field -> ownsBlackHole(field, shooter)));
        projectiles.forEach(projectile -> MovementFixtureCleanup.track(helper.getLevel(),
                batch, projectile));
        // The caller gets an unmodifiable copy of what was tracked.
        return List.copyOf(projectiles);
    }

    // Reads the owner UUID from the field's saved data.
    private static boolean ownsBlackHole(BlackHoleEntity field, PlayableShipEntity shooter) {
        // Each call serialises the whole field into a fresh tag. A field with no "Owner" UUID is
        // never treated as owned.
        var tag = field.saveWithoutId(new CompoundTag());
        return tag.hasUUID("Owner") && shooter.getUUID().equals(tag.getUUID("Owner"));
    }

    /**
     * Each handler runs once after every test in the named batch. It clears only the entities
     * tracked under that name.
     */
    @AfterBatch(batch = "submarine_new_hime")
    public static void cleanupNewSubmarineHime(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "submarine_new_hime");
    }

    @AfterBatch(batch = "submarine_u511")
    public static void cleanupU511(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "submarine_u511");
    }

    @AfterBatch(batch = "submarine_ro500")
    public static void cleanupRo500(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "submarine_ro500");
    }

    @AfterBatch(batch = "submarine_hime")
    public static void cleanupSubmarineHime(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "submarine_hime");
    }

    @AfterBatch(batch = "atago")
    public static void cleanupAtagoFields(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "atago");
    }

    @AfterBatch(batch = "takao")
    public static void cleanupTakaoFields(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "takao");
    }

    @AfterBatch(batch = "rensouhou_recovery")
    public static void cleanupRensouhouRecovery(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "rensouhou_recovery");
    }

    @AfterBatch(batch = "hostile_cannon_tick_interval")
    public static void cleanupHostileCannonInterval(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "hostile_cannon_tick_interval");
    }

    @AfterBatch(batch = "special_attack_tick_interval")
    public static void cleanupSpecialAttackInterval(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "special_attack_tick_interval");
    }

    /**
     * Attack entities are registered for batch cleanup in the finally block, so anything spawned
     * before an exception in the attack is still removed. The attack's exception then propagates.
     * If the tracking itself throws, that exception replaces the attack's.
     */
    private static List<Entity> runTrackedAttack(GameTestHelper helper, String batch,
                                                 PlayableShipEntity shooter, Runnable attack) {
        List<Entity> tracked;
        try {
            attack.run();
        } finally {
            tracked = trackOwnedAttackEntities(helper, batch, shooter);
        }
        return tracked;
    }

    @AfterBatch(batch = "carrier_kaga")
    public static void cleanupKagaAircraft(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "carrier_kaga");
    }

    @AfterBatch(batch = "carrier_akagi")
    public static void cleanupAkagiAircraft(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "carrier_akagi");
    }

    @AfterBatch(batch = "shimakaze")
    public static void cleanupShimakazeAttacks(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "shimakaze");
    }

    @AfterBatch(batch = "northern_hime")
    public static void cleanupNorthernFort(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "northern_hime");
    }

    @AfterBatch(batch = "naval_attack_delivery")
    public static void cleanupNavalAttackDelivery(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "naval_attack_delivery");
    }

    @AfterBatch(batch = "remaining_naval_axes")
    public static void cleanupRemainingNavalAxes(ServerLevel level) {
        MovementFixtureCleanup.finishBatch(level, "remaining_naval_axes");
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "equipment",
            skyAccess = true)
    public static void inazumaEquipmentChangesMeleeDamageAndPersists(GameTestHelper helper) {
        var original = ModEntities.INAZUMA.get().create(helper.getLevel());
        // This ship is never added to the level. It is only filled from saved data.
        var restored = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (original == null || restored == null) throw new AssertionError(
                "Failed to create equipment persistence test ships");
        original.setPos(helper.absolutePos(BlockPos.ZERO).getCenter());
        helper.getLevel().addFreshEntity(original);
        var owner = addFakePlayer(helper);
        original.setOwnerUUID(owner.getUUID());
        double unequippedLightAttack = original.effectiveLightAttackDamage();
        double unequippedRange = original.maximumLightAttackRange();
        owner.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(ModItems.FIVE_INCH_SINGLE_CANNON.get()));
        var equipResult = owner.interactOn(original, InteractionHand.MAIN_HAND);
        helper.assertTrue(equipResult.consumesAction(),
                "Owner interaction did not equip the cannon");
        helper.assertTrue(original.equipment().getStackInSlot(0).getCount() == 1,
                "Equipment slot did not enforce a single stored cannon");
        // The cannon adds 2 to light attack, and melee takes one eighth of the result. For
        // example, a base of 6 gives (6 + 2) * 0.125 = 1.0.
        helper.assertTrue(Math.abs(original.getAttributeValue(Attributes.ATTACK_DAMAGE)
                        - (unequippedLightAttack + 2.0D) * 0.125D) < 1.0E-09D,
                "Cannon did not contribute to legacy one-eighth melee damage");
        helper.assertTrue(Math.abs(original.effectiveLightAttackDamage()
                        - (unequippedLightAttack + 2.0D)) < 1.0E-09D,
                "Equipment bonus was not applied to light attack damage");
        helper.assertTrue(Math.abs(original.maximumLightAttackRange()
                        - (unequippedRange + 1.0D)) < 1.0E-09D,
                "Equipment range bonus was not applied");
        // The owner stands on the ship so the menu's distance check passes.
        owner.setPos(original.position());
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Crouching interaction with an empty hand opens the ship menu.
        owner.setShiftKeyDown(true);
        var menuOpenResult = owner.interactOn(original, InteractionHand.MAIN_HAND);
        owner.setShiftKeyDown(false);
        helper.assertTrue(menuOpenResult.consumesAction()
                        && owner.containerMenu instanceof ShipEquipmentMenu,
                "Owner crouch interaction did not open the ship equipment menu");
        ShipEquipmentMenu equipmentMenu = (ShipEquipmentMenu) owner.containerMenu;
        helper.assertTrue(equipmentMenu.stillValid(owner),
                "Owner could not use nearby ship equipment menu");
        helper.assertTrue(equipmentMenu.shipLevel() == 1 && equipmentMenu.shipExperience() == 0
                        && equipmentMenu.experienceForNextLevel() == 40
                        && !equipmentMenu.isAtLevelCap(),
                "Equipment menu did not expose the ship progression data");
        // Menu buttons are 0 for auto-collection, 1 for work mode, 2 for rigging, 3 for hat and 4
        // for armor. A click returns false for a non-owner and leaves the state as it was, even
        // through a menu the owner opened.
        helper.assertTrue(equipmentMenu.isAutoCollectionEnabled()
                        && equipmentMenu.clickMenuButton(owner, 0)
                        && !original.isAutoCollectionEnabled(),
                "Owner could not disable automatic collection through the ship menu");
        ServerPlayer nonOwner = addFakePlayer(helper);
        nonOwner.setPos(original.position());
        helper.assertTrue(!equipmentMenu.clickMenuButton(nonOwner, 0)
                        && !original.isAutoCollectionEnabled(),
                "Non-owner changed automatic collection through an existing menu");
        helper.assertTrue(equipmentMenu.clickMenuButton(owner, 0)
                        && original.isAutoCollectionEnabled(),
                "Owner could not re-enable automatic collection through the ship menu");
        helper.assertTrue(original.workMode() == ShipWorkMode.NONE
                        && equipmentMenu.clickMenuButton(owner, 1)
                        && original.workMode() == ShipWorkMode.FISHING,
                "Owner could not cycle the common ship work mode");
        helper.assertTrue(!equipmentMenu.clickMenuButton(nonOwner, 1)
                        && original.workMode() == ShipWorkMode.FISHING,
                "Non-owner changed the common ship work mode");
        helper.assertTrue(equipmentMenu.isRiggingVisible()
                        && equipmentMenu.clickMenuButton(owner, 2)
                        && !original.isRiggingVisible(),
                "Owner could not hide rigging through the ship menu");
        helper.assertTrue(!equipmentMenu.clickMenuButton(nonOwner, 2)
                        && !original.isRiggingVisible(),
                "Non-owner changed rigging visibility through an existing menu");
        // Inazuma has no hat styles, so the button is refused and the style stays 0.
        helper.assertTrue(!equipmentMenu.clickMenuButton(owner, 3)
                        && original.hatStyle() == 0,
                "A ship without hat styles accepted the hat button");
        var hibiki = ModEntities.HIBIKI.get().create(helper.getLevel());
        if (hibiki == null) throw new AssertionError("Failed to create Hibiki for hat-state test");
        hibiki.setOwnerUUID(owner.getUUID());
        hibiki.setPos(original.position());
        helper.getLevel().addFreshEntity(hibiki);
        // This menu is built directly with container id 4 rather than opened through interaction.
        ShipEquipmentMenu hibikiMenu = new ShipEquipmentMenu(4, owner.getInventory(), hibiki);
        // Four clicks step the hat through styles 1 to 4, and the fifth wraps back to 0.
        for (int style = 1; style <= 4; style++) helper.assertTrue(hibikiMenu.clickMenuButton(owner, 3)
                        && hibiki.hatStyle() == style,
                "Hibiki hat cycle did not reach style " + style);
        helper.assertTrue(hibikiMenu.clickMenuButton(owner, 3) && hibiki.hatStyle() == 0,
                "Hibiki hat cycle did not return to no hat");
        helper.assertTrue(!hibikiMenu.clickMenuButton(nonOwner, 3) && hibiki.hatStyle() == 0,
                "Non-owner changed Hibiki's hat style");
        helper.assertTrue(!equipmentMenu.clickMenuButton(owner, 4)
                        && !original.isArmorVisible(),
                "A ship without optional armor accepted the armor button");
        helper.assertTrue(!hibiki.isArmorVisible() && hibikiMenu.clickMenuButton(owner, 4)
                        && hibiki.isArmorVisible(),
                "Owner could not show Hibiki's optional armor");
        helper.assertTrue(!hibikiMenu.clickMenuButton(nonOwner, 4) && hibiki.isArmorVisible(),
                "Non-owner changed Hibiki's optional armor");
        // The Hibiki copy is also only loaded, never spawned.
        var hibikiSaved = new CompoundTag();
        hibiki.saveWithoutId(hibikiSaved);
        var restoredHibiki = ModEntities.HIBIKI.get().create(helper.getLevel());
        if (restoredHibiki == null) throw new AssertionError(
                "Failed to restore Hibiki armor state");
        restoredHibiki.load(hibikiSaved);
        helper.assertTrue(restoredHibiki.isArmorVisible(),
                "Hibiki armor visibility did not survive entity save/load");
        helper.assertTrue(original.createMenu(3, nonOwner.getInventory(), nonOwner) == null,
                "Ship created an equipment menu for a non-owner");
        helper.assertTrue(!equipmentMenu.stillValid(nonOwner),
                "Non-owner could use ship equipment menu");
        // Only menuDistance - 1 and menuDistance + 1 are probed, so the exact boundary is not
        // covered. For example, a distance of 8 accepts 7 and rejects 9.
        int menuDistance = ShipPresentationConfig.menuDistance();
        owner.setPos(original.position().add(menuDistance - 1.0D, 0.0D, 0.0D));
        helper.assertTrue(equipmentMenu.stillValid(owner),
                "Owner inside configured menu distance was rejected");
        owner.setPos(original.position().add(menuDistance + 1.0D, 0.0D, 0.0D));
        helper.assertTrue(!equipmentMenu.stillValid(owner),
                "Distant owner could use ship equipment menu");
        owner.setPos(original.position());
        helper.assertTrue(!equipmentMenu.quickMoveStack(owner, 0).isEmpty()
                        && original.equipment().getStackInSlot(0).isEmpty(),
                "Shift-click did not remove equipment into player inventory");
        // Menu slots from 24 onward belong to the player. The search finds where the shift-click
        // placed the cannon, and -1 fails the next assertion.
        int playerCannonSlot = -1;
        for (int slot = 24; slot < equipmentMenu.slots.size(); slot++) {
            if (equipmentMenu.slots.get(slot).getItem()
                    .is(ModItems.FIVE_INCH_SINGLE_CANNON.get())) {
                playerCannonSlot = slot;
                break;
            }
        }
        helper.assertTrue(playerCannonSlot >= 24
                        && !equipmentMenu.quickMoveStack(owner, playerCannonSlot).isEmpty()
                        && original.equipment().getStackInSlot(0)
                        .is(ModItems.FIVE_INCH_SINGLE_CANNON.get()),
                "Shift-click did not return player equipment to the ship");
        // Player inventory slot 9 appears as menu slot 24. Menu slot 6 is cargo slot 0.
        owner.getInventory().setItem(9, new ItemStack(Items.APPLE, 3));
        helper.assertTrue(!equipmentMenu.quickMoveStack(owner, 24).isEmpty()
                        && original.cargo().getStackInSlot(0).is(Items.APPLE)
                        && original.cargo().getStackInSlot(0).getCount() == 3,
                "Shift-click did not move a general item from player inventory into cargo");
        helper.assertTrue(!equipmentMenu.quickMoveStack(owner, 6).isEmpty()
                        && original.cargo().getStackInSlot(0).isEmpty(),
                "Shift-click did not move cargo back into player inventory");
        // This snapshot has the cannon back in slot 0, empty cargo and rigging still hidden from
        // the owner's earlier click.
        var saved = new CompoundTag();
        original.saveWithoutId(saved);
        restored.load(saved);
        helper.assertTrue(restored.equipment().getStackInSlot(0)
                        .is(ModItems.FIVE_INCH_SINGLE_CANNON.get()),
                "Equipment did not survive entity save/load");
        helper.assertTrue(!restored.isRiggingVisible(),
                "Rigging visibility did not survive entity save/load");
        helper.assertTrue(Math.abs(restored.getAttributeValue(Attributes.ATTACK_DAMAGE)
                        - (unequippedLightAttack + 2.0D) * 0.125D) < 1.0E-09D,
                "Restored cannon did not contribute to melee attack damage");
        helper.assertTrue(Math.abs(restored.effectiveLightAttackDamage()
                        - (unequippedLightAttack + 2.0D)) < 1.0E-09D,
                "Restored equipment bonus was not applied to light attack damage");
        helper.assertTrue(Math.abs(restored.maximumLightAttackRange()
                        - (unequippedRange + 1.0D)) < 1.0E-09D,
                "Restored equipment range bonus was not applied");
        // The cow is never spawned. It only receives the melee hit directly.
        var target = EntityType.COW.create(helper.getLevel());
        if (target == null) throw new AssertionError("Failed to create equipment combat target");
        float initialHealth = target.getHealth();
        helper.assertTrue(restored.doHurtTarget(target),
                "Equipped ship melee attack was rejected");
        // This tolerance is looser than the others because health is a float and the subtraction
        // loses precision.
        helper.assertTrue(Math.abs((initialHealth - target.getHealth())
                        - ((unequippedLightAttack + 2.0D) * 0.125D)) < 1.0E-06D,
                "Light cannon did not feed one-eighth melee damage: "
                        + (initialHealth - target.getHealth()));
        // The menu is closed before the ships it points at are discarded.
        owner.closeContainer();
        restoredHibiki.discard();
        hibiki.discard();
        original.discard();
        nonOwner.discard();
        owner.discard();
        helper.succeed();
    }

}
