package com.brirera.shincolle.gametest;

import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.blockentity.WaypointBlockEntity;
import com.brirera.shincolle.entity.HibikiEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.goal.WaypointPatrolGoal;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.StackData;
import com.brirera.shincolle.menu.CraneMenu;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * With prefixing off, template "empty" in namespace "minecraft" resolves to minecraft:empty rather
 * than a name built from this class.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "crane_transport",
        skyAccess = true
    )
    public static void ownedCranePairsContainerAndTransfersCargoBothDirections(final GameTestHelper helper) {
        final BlockPos cranePos = helper.absolutePos(new BlockPos(4, 4, 2));
        final BlockPos chestPos = helper.absolutePos(new BlockPos(8, 1, 2));
        final BlockPos nextPos = helper.absolutePos(new BlockPos(12, 1, 2));
        helper.getLevel().setBlockAndUpdate(cranePos, ModBlocks.CRANE.get().defaultBlockState());
        helper.getLevel().setBlockAndUpdate(chestPos, Blocks.CHEST.defaultBlockState());
        helper.getLevel().setBlockAndUpdate(nextPos, ModBlocks.WAYPOINT.get().defaultBlockState());
        final CraneBlockEntity crane = (CraneBlockEntity) helper.getLevel().getBlockEntity(cranePos);
        final BlockEntity chest = helper.getLevel().getBlockEntity(chestPos);
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        // EntityType.create and getBlockEntity can return null, so the test fails fast before any
        // setup that depends on them.
        if (crane == null || chest == null || ship == null) {
            throw new AssertionError("Failed to create crane transport fixtures");
        }
        final ServerPlayer owner = addFakePlayer(helper);
        final ServerPlayer nonOwner = addFakePlayer(helper);
        crane.setOwner(owner.getUUID());
        final WaypointBlockEntity nextWaypoint = (WaypointBlockEntity) helper.getLevel().getBlockEntity(nextPos);
        if (nextWaypoint == null) {
            throw new AssertionError("Failed to create Crane route endpoint");
        }
        nextWaypoint.setOwner(owner.getUUID());
        crane.setNextNode(nextPos);
        ship.setOwnerUUID(owner.getUUID());
        // With AI off, the patrol goal below runs only when the test ticks it, and the ship stays
        // where it is placed next to the crane.
        ship.setNoAi(true);
        ship.setPos(helper.absoluteVec(new Vec3(4.5D, 1.0D, 2.5D)));
        helper.getLevel().addFreshEntity(ship);
        final ItemStack wrench = new ItemStack(ModItems.TARGET_WRENCH.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, wrench);
        // The wrench pairs only while the owner sneaks. The first use targets the crane and the
        // second targets the chest, and the wrench must hold no StackData afterwards.
        owner.setShiftKeyDown(true);
        final InteractionResult first = wrench.useOn(new UseOnContext(
            owner,
            InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(cranePos), Direction.UP, cranePos, false)
        ));
        final InteractionResult second = wrench.useOn(new UseOnContext(
            owner,
            InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(chestPos), Direction.UP, chestPos, false)
        ));
        owner.setShiftKeyDown(false);
        helper.assertTrue(
            first.consumesAction() && second.consumesAction()
                && crane.containerPos().filter(chestPos::equals).isPresent()
                && StackData.get(wrench) == null,
            "Target Wrench did not pair the owned crane and item container"
        );
        final IItemHandler chestItems = requireCap(
            helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, chest.getBlockPos(), chest.getBlockState(), chest, null),
            "Crane test chest has no item handler"
        );
        helper.assertTrue(
            ItemHandlerHelper.insertItemStacked(chestItems, new ItemStack(ModItems.GRUDGE.get(), 5), false).isEmpty(),
            "Crane test chest rejected its input stack"
        );
        helper.assertTrue(
            ItemHandlerHelper.insertItemStacked(chestItems, new ItemStack(ModItems.AMMO.get(), 2), false).isEmpty(),
            "Crane test chest rejected its excluded stack"
        );
        // Filter slot 0 includes Grudge at count 5; slot 1 is negative, so Ammo must stay in the
        // chest.
        crane.setFilter(0, new ItemStack(ModItems.GRUDGE.get(), 5), false);
        crane.setFilter(1, new ItemStack(ModItems.AMMO.get()), true);
        crane.toggleActive();
        ship.startWaypointPatrol(cranePos);
        final WaypointPatrolGoal patrol = new WaypointPatrolGoal(ship, 1.0D);
        // One manual goal tick at the crane: the ship must keep the crane as its target and must
        // not depart, with craneState 2 while the load is pending.
        patrol.tick();
        helper.assertTrue(
            ship.waypointTarget().filter(cranePos::equals).isPresent()
                && !crane.canDepart(ship)
                && ship.craneState() == 2,
            "Crane route departed before its load operation completed"
        );
        // The crane is ticked directly 16 times instead of waiting on the world, so the load
        // outcome does not depend on test-server scheduling.
        for (int tick = 0; tick < 16; tick++) {
            CraneBlockEntity.serverTick(helper.getLevel(), cranePos, ModBlocks.CRANE.get().defaultBlockState(), crane);
        }
        // insertItemStacked into the empty chest put Grudge in slot 0 and Ammo in slot 1, so slot
        // 0 must empty while slot 1 keeps the excluded Ammo.
        helper.assertTrue(
            ship.cargo().getStackInSlot(0).is(ModItems.GRUDGE.get())
                && ship.cargo().getStackInSlot(0).getCount() == 5
                && chestItems.getStackInSlot(0).isEmpty()
                && chestItems.getStackInSlot(1).is(ModItems.AMMO.get()),
            "Crane load filters did not include Grudge and exclude Ammo"
        );
        // Once loading has finished, the next goal tick must move the target to the crane's next
        // node and reset craneState to 0.
        patrol.tick();
        helper.assertTrue(
            ship.waypointTarget().filter(nextPos::equals).isPresent()
                && ship.craneState() == 0,
            "Crane route did not continue to its next node after loading completed"
        );

        // The first toggle gives UNLOAD_TO_CONTAINER, checked after the NBT round trip; the toggle
        // at 197 then gives BOTH.
        crane.toggleDirection();
        // Cargo is cleared so the 3 Ammo placed in slot 0 are the only stack that can be unloaded.
        for (int slot = 0; slot < ship.cargo().getSlots(); slot++) {
            ship.cargo().setStackInSlot(slot, ItemStack.EMPTY);
        }
        ship.cargo().setStackInSlot(0, new ItemStack(ModItems.AMMO.get(), 3));
        crane.setFilter(9, new ItemStack(ModItems.AMMO.get(), 3), false);
        for (int tick = 0; tick < 16; tick++) {
            CraneBlockEntity.serverTick(helper.getLevel(), cranePos, ModBlocks.CRANE.get().defaultBlockState(), crane);
        }
        // Ammo is counted across every chest slot because the unloaded stack may merge with the 2
        // Ammo already there or land in another slot; 2 + 3 = 5.
        int chestAmmo = 0;
        for (int slot = 0; slot < chestItems.getSlots(); slot++) {
            if (chestItems.getStackInSlot(slot).is(ModItems.AMMO.get())) {
                chestAmmo += chestItems.getStackInSlot(slot).getCount();
            }
        }
        helper.assertTrue(
            chestAmmo == 5 && ship.cargo().getStackInSlot(0).isEmpty(),
            "Crane did not unload one stack from ship cargo into the paired container"
        );

        // Three cycles from a fresh crane must reach stop mode 3, which the menu and the reloaded
        // copy both expect.
        crane.cycleStopMode();
        crane.cycleStopMode();
        crane.cycleStopMode();
        crane.toggleCheckNbt();
        crane.toggleCheckTags();
        // 77 is only the container id for this menu instance.
        final CraneMenu craneMenu = new CraneMenu(77, owner.getInventory(), crane);
        craneMenu.setCarried(new ItemStack(ModItems.AMMO.get(), 4));
        // Button 1 with PICKUP on menu slot 10 must copy the carried 4 Ammo into crane filter slot
        // 10 as a negative filter and leave the carried stack at 4.
        craneMenu.clicked(10, 1, ClickType.PICKUP, owner);
        helper.assertTrue(
            craneMenu.stopMode() == 3
                && craneMenu.checkNbt()
                && craneMenu.checkTags()
                && craneMenu.negative(1)
                && crane.filters().getStackInSlot(10).getCount() == 4
                && crane.negativeFilter(10)
                && craneMenu.getCarried().getCount() == 4,
            "Crane menu did not expose configuration or copy a negative ghost filter"
        );

        // The round trip goes into a new block entity that is not placed in the level, so only
        // saved NBT can carry owner, pairing, route, filters and modes across.
        final CompoundTag saved = crane.saveWithFullMetadata(helper.getLevel().registryAccess());
        final CraneBlockEntity restored = new CraneBlockEntity(cranePos, ModBlocks.CRANE.get().defaultBlockState());
        restored.loadAdditional(saved, helper.getLevel().registryAccess());
        helper.assertTrue(
            restored.isOwnedBy(owner.getUUID())
                && restored.isActive()
                && restored.direction() == CraneBlockEntity.DirectionMode.UNLOAD_TO_CONTAINER
                && restored.containerPos().filter(chestPos::equals).isPresent()
                && restored.next().filter(nextPos::equals).isPresent()
                && restored.stopMode() == 3
                && restored.checkNbt()
                && restored.checkTags()
                && restored.filters().getStackInSlot(0).is(ModItems.GRUDGE.get())
                && restored.negativeFilter(1),
            "Crane owner, pairing, route, filters, or operating modes did not survive NBT"
        );
        restored.toggleDirection();
        // Worked bounds: a timed stop setting of 5 waits 16 ticks and a setting of 24 waits 60,000
        // ticks.
        helper.assertTrue(
            restored.direction() == CraneBlockEntity.DirectionMode.BOTH
                && CraneBlockEntity.waitTicks(5) == 16
                && CraneBlockEntity.waitTicks(24) == 60_000,
            "Crane did not expose both-direction transport or legacy timed stop bounds"
        );
        // A non-owner's use still reports a consumed action, yet the crane's active flag must not
        // change.
        final boolean activeBefore = crane.isActive();
        helper.assertTrue(
            ModBlocks.CRANE.get().defaultBlockState().useWithoutItem(
                helper.getLevel(),
                nonOwner,
                new BlockHitResult(Vec3.atCenterOf(cranePos), Direction.UP, cranePos, false)
            ).consumesAction() && crane.isActive() == activeBefore,
            "Non-owner changed crane configuration"
        );
        // Entities and fake players are discarded so they do not remain in the level after this
        // test.
        ship.discard();
        owner.discard();
        nonOwner.discard();
        helper.succeed();
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "repair_goddess",
        skyAccess = true
    )
    public static void repairGoddessConsumesCargoPreventsSinkingAndGrantsImmunity(final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final InazumaEntity magicTarget = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null || magicTarget == null) {
            throw new AssertionError("Failed to create repair-goddess ships");
        }
        ship.setNoAi(true);
        // Health 5 against 12 damage is lethal. The goddess must cancel the hit, which hurt()
        // reports as false, and restore full health.
        ship.setHealth(5.0F);
        ship.cargo().setStackInSlot(2, new ItemStack(ModItems.REPAIR_GODDESS.get(), 2));
        helper.getLevel().addFreshEntity(ship);

        // The zombie is created only as the attacker for the damage source and is never added to
        // the level.
        final boolean lethalApplied = ship.hurt(
            helper.getLevel().damageSources().mobAttack(EntityType.ZOMBIE.create(helper.getLevel())),
            12.0F
        );
        helper.assertTrue(
            !lethalApplied && ship.getHealth() == ship.getMaxHealth(),
            "Repair Goddess did not cancel damage that would leave the ship at one HP"
        );
        helper.assertTrue(
            ship.cargo().getStackInSlot(2).getCount() == 1,
            "Repair Goddess did not consume exactly one cargo item"
        );
        helper.assertTrue(
            ship.repairGoddessImmunityTicks() == 120,
            "Repair Goddess did not grant the legacy 120-tick immunity"
        );

        // During the 120 immunity ticks even 1000 damage must be refused without using the second
        // goddess.
        final boolean immuneDamageApplied = ship.hurt(helper.getLevel().damageSources().generic(), 1000.0F);
        helper.assertTrue(
            !immuneDamageApplied
                && ship.getHealth() == ship.getMaxHealth()
                && ship.cargo().getStackInSlot(2).getCount() == 1,
            "Goddess immunity changed health or consumed another item"
        );

        magicTarget.setNoAi(true);
        magicTarget.setHealth(10.0F);
        magicTarget.cargo().setStackInSlot(0, new ItemStack(ModItems.REPAIR_GODDESS.get()));
        helper.getLevel().addFreshEntity(magicTarget);
        // Magic damage bypasses the goddess: health 10 - 4 = 6, and the single goddess stays in
        // cargo.
        final boolean magicApplied = magicTarget.hurt(helper.getLevel().damageSources().magic(), 4.0F);
        helper.assertTrue(
            magicApplied && magicTarget.getHealth() == 6.0F
                && magicTarget.cargo().getStackInSlot(0).getCount() == 1,
            "Magic damage did not bypass Repair Goddess without consuming it"
        );
        helper.succeed();
    }

    /**
     * Checks a shincolle shaped recipe's grid size and a result count of exactly 1.
     */
    private static void assertShapedRecipe(
        final GameTestHelper helper,
        final String path,
        final Item expectedItem,
        final int width,
        final int height
    ) {
        final ResourceLocation id = ResourceLocation.fromNamespaceAndPath("shincolle", path);
        final Recipe<?> recipe = helper.getLevel().getRecipeManager()
            .byKey(id)
            .orElseThrow(() -> new AssertionError(path + " recipe was not loaded"))
            .value();
        // A recipe loaded under another serializer fails here rather than at the dimension check.
        if (!(recipe instanceof ShapedRecipe shaped)) {
            throw new AssertionError(path + " recipe did not use the shaped serializer");
        }
        helper.assertTrue(
            shaped.getWidth() == width && shaped.getHeight() == height,
            path + " recipe used the wrong dimensions"
        );
        final ItemStack result = shaped.getResultItem(helper.getLevel().registryAccess());
        helper.assertTrue(
            result.is(expectedItem) && result.getCount() == 1,
            path + " recipe returned the wrong result"
        );
    }

    /**
     * Same as above, but with a caller-supplied result count.
     */
    private static void assertShapedRecipe(
        final GameTestHelper helper,
        final String path,
        final Item expectedItem,
        final int width,
        final int height,
        final int count
    ) {
        final ResourceLocation id = ResourceLocation.fromNamespaceAndPath("shincolle", path);
        final Recipe<?> recipe = helper.getLevel().getRecipeManager()
            .byKey(id)
            .orElseThrow(() -> new AssertionError(path + " recipe was not loaded"))
            .value();
        if (!(recipe instanceof ShapedRecipe shaped)) {
            throw new AssertionError(path + " recipe did not use the shaped serializer");
        }
        helper.assertTrue(
            shaped.getWidth() == width && shaped.getHeight() == height,
            path + " recipe used the wrong dimensions"
        );
        final ItemStack result = shaped.getResultItem(helper.getLevel().registryAccess());
        helper.assertTrue(
            result.is(expectedItem) && result.getCount() == count,
            path + " recipe returned the wrong result or count"
        );
    }

    /**
     * Checks only the result item and count, so it accepts any recipe type.
     */
    private static void assertRecipeResult(
        final GameTestHelper helper,
        final String path,
        final Item expectedItem,
        final int count
    ) {
        final ResourceLocation id = ResourceLocation.fromNamespaceAndPath("shincolle", path);
        final Recipe<?> recipe = helper.getLevel().getRecipeManager()
            .byKey(id)
            .orElseThrow(() -> new AssertionError(path + " recipe was not loaded"))
            .value();
        final ItemStack result = recipe.getResultItem(helper.getLevel().registryAccess());
        helper.assertTrue(
            result.is(expectedItem) && result.getCount() == count,
            path + " recipe returned the wrong result or count"
        );
    }

    /**
     * Drops are computed for a diamond pickaxe with no breaking entity and no block entity.
     * Exactly one item of the block itself must come back.
     */
    private static void assertSelfDroppingBlock(
        final GameTestHelper helper,
        final Block block,
        final BlockPos relativePos
    ) {
        final BlockPos pos = helper.absolutePos(relativePos);
        helper.getLevel().setBlockAndUpdate(pos, block.defaultBlockState());
        final List<ItemStack> drops = Block.getDrops(
            helper.getLevel().getBlockState(pos),
            helper.getLevel(),
            pos,
            null,
            null,
            new ItemStack(Items.DIAMOND_PICKAXE)
        );
        helper.assertTrue(
            drops.size() == 1 && drops.get(0).is(block.asItem()) && drops.get(0).getCount() == 1,
            "Compression block did not drop itself: " + BuiltInRegistries.BLOCK.getKey(block)
        );
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "repair_bucket",
        skyAccess = true
    )
    public static void repairBucketHealsOnlyOwnerAndConsumesAtomically(final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        final InazumaEntity foreignShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        final InazumaEntity creativeShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null || foreignShip == null || creativeShip == null) {
            throw new AssertionError("Failed to create repair-bucket ships");
        }
        final ServerPlayer owner = addFakePlayer(helper);
        // A second player with a random UUID and its own name, so it can never match the ships'
        // owner.
        final ServerPlayer nonOwner = GameTestPlayers.get(helper.getLevel(),
            new GameProfile(UUID.randomUUID(), "shincolle_repair_non_owner"));
        // All three ships share the same owner and start at 10 HP, so each later case differs only
        // in who uses the bucket and in creative mode.
        for (InazumaEntity target : List.of(ship, foreignShip, creativeShip)) {
            target.setOwnerUUID(owner.getUUID());
            target.setNoAi(true);
            target.setHealth(10.0F);
            helper.getLevel().addFreshEntity(target);
        }

        final ItemStack buckets = new ItemStack(ModItems.REPAIR_BUCKET.get(), 2);
        owner.setItemInHand(InteractionHand.MAIN_HAND, buckets);
        owner.interactOn(ship, InteractionHand.MAIN_HAND);
        // 10% of max health plus a flat 5 HP, capped at max health
        final float expectedHealth = Math.min(ship.getMaxHealth(), 10.0F
            + ship.getMaxHealth() * 0.1F
            + 5.0F);
        helper.assertTrue(
            Math.abs(ship.getHealth() - expectedHealth) < 0.0001F,
            "Repair bucket did not apply the legacy small-ship heal amount"
        );
        helper.assertTrue(
            buckets.getCount() == 1,
            "Successful survival repair did not consume exactly one bucket"
        );

        // At full health the repair must be refused without consuming a bucket.
        ship.setHealth(ship.getMaxHealth());
        owner.interactOn(ship, InteractionHand.MAIN_HAND);
        helper.assertTrue(
            buckets.getCount() == 1,
            "Repairing a full-health ship consumed a bucket"
        );

        final ItemStack foreignBucket = new ItemStack(ModItems.REPAIR_BUCKET.get());
        nonOwner.setItemInHand(InteractionHand.MAIN_HAND, foreignBucket);
        nonOwner.interactOn(foreignShip, InteractionHand.MAIN_HAND);
        helper.assertTrue(
            foreignShip.getHealth() == 10.0F && foreignBucket.getCount() == 1,
            "Non-owner repair changed health or consumed a bucket"
        );

        // In creative mode the owner's repair must still heal but leave the bucket count at 1.
        owner.getAbilities().instabuild = true;
        final ItemStack creativeBucket = new ItemStack(ModItems.REPAIR_BUCKET.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, creativeBucket);
        owner.interactOn(creativeShip, InteractionHand.MAIN_HAND);
        helper.assertTrue(
            creativeShip.getHealth() > 10.0F && creativeBucket.getCount() == 1,
            "Creative owner repair failed or consumed a bucket"
        );

        ship.discard();
        foreignShip.discard();
        creativeShip.discard();
        owner.discard();
        nonOwner.discard();
        helper.succeed();
    }

    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "multiple_ships",
        skyAccess = true
    )
    public static void inazumaAndHibikiUseIndependentShipDefinitions(final GameTestHelper helper) {
        final InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        final HibikiEntity hibiki = ModEntities.HIBIKI.get().create(helper.getLevel());
        if (inazuma == null || hibiki == null) {
            throw new AssertionError("Failed to create both playable ship types");
        }
        // The two ships stand 2 blocks apart with gravity off so they keep their spawn positions
        // while the attributes are read.
        inazuma.setPos(helper.absoluteVec(new Vec3(0.5D, 2.0D, 0.5D)));
        hibiki.setPos(helper.absoluteVec(new Vec3(2.5D, 2.0D, 0.5D)));
        inazuma.setNoAi(true);
        hibiki.setNoAi(true);
        inazuma.setNoGravity(true);
        hibiki.setNoGravity(true);
        helper.getLevel().addFreshEntity(inazuma);
        helper.getLevel().addFreshEntity(hibiki);

        helper.assertTrue(
            "inazuma".equals(inazuma.definition().id()),
            "Inazuma did not retain its ship definition"
        );
        helper.assertTrue(
            "hibiki".equals(hibiki.definition().id()),
            "Hibiki inherited Inazuma's ship definition"
        );
        // Attribute values are doubles, so they are compared within 1e-9 rather than with ==.
        helper.assertTrue(
            Math.abs(inazuma.getAttributeValue(Attributes.MAX_HEALTH) - 30.30D) < 1.0E-9D,
            "Inazuma max health did not come from its definition"
        );
        helper.assertTrue(
            Math.abs(hibiki.getAttributeValue(Attributes.MAX_HEALTH) - 40.38D) < 1.0E-9D,
            "Hibiki max health did not come from its definition"
        );
        helper.assertTrue(
            Math.abs(inazuma.effectiveMeleeDamage() - 0.63032D) < 1.0E-9D
                && Math.abs(hibiki.effectiveMeleeDamage() - 0.880985D) < 1.0E-9D,
            "Playable ships did not keep distinct melee damage"
        );
        helper.assertTrue(
            Math.abs(inazuma.effectiveLightAttackDamage() - 5.04256D) < 1.0E-9D
                && Math.abs(hibiki.effectiveLightAttackDamage() - 7.04788D) < 1.0E-9D,
            "Playable ships did not keep distinct light attack damage"
        );
        // Both definitions must yield 6 equipment slots.
        helper.assertTrue(
            inazuma.equipment().getSlots() == 6 && hibiki.equipment().getSlots() == 6,
            "Equipment inventory size did not come from each ship definition"
        );
        inazuma.discard();
        hibiki.discard();
        helper.succeed();
    }
}
