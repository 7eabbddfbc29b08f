package com.brirera.shincolle.gametest;

import com.brirera.shincolle.entity.AbyssalDestroyerIEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.InazumaMobEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.TenryuuMobEntity;
import com.brirera.shincolle.entity.combat.ShipTargetPolicy;
import com.brirera.shincolle.entity.goal.FollowOwnerGoal;
import com.brirera.shincolle.entity.goal.HostileShipTargetGoal;
import com.brirera.shincolle.entity.goal.NearbyItemCollectionGoal;
import com.brirera.shincolle.entity.goal.ShipRandomStrollGoal;
import com.brirera.shincolle.entity.goal.UnownedRandomStrollGoal;
import com.brirera.shincolle.entity.progression.ShipLevelAttributes;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.init.ModEntities;
import com.mojang.logging.LogUtils;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Templates are used by their given id, minecraft:empty, with no class-name prefix.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_ship", skyAccess = true)
    public static void abyssalDestroyerIsOwnableAndPersists(final GameTestHelper helper) {
        final AbyssalDestroyerIEntity original = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
        final AbyssalDestroyerIEntity restored = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
        // EntityType.create may return null, and every later step needs a live entity, so a null
        // fails the test at once.
        if (original == null || restored == null) {
            throw new AssertionError("Failed to create Abyssal Destroyer I-Class");
        }

        final ResourceLocation expectedId = ResourceLocation.fromNamespaceAndPath(
                "shincolle", "abyssal_destroyer_i");
        helper.assertTrue(expectedId.equals(BuiltInRegistries.ENTITY_TYPE.getKey(original.getType())),
                "Hostile ship did not use its distinct entity type");
        helper.assertTrue(original instanceof PlayableShipEntity && !(original instanceof Enemy),
                "The I-class destroyer is not an ownable ship as in legacy");
        helper.assertTrue("abyssal_destroyer_i".equals(original.definition().id()),
                "Hostile ship did not retain its definition");
        // Max health must match the level formula for the ship's current level. Doubles are
        // compared within a tolerance.
        final double levelOneHealth = ShipLevelAttributes.atLevel(original.definition(), original.getShipLevel()).maxHealth();
        helper.assertTrue(Math.abs(original.getAttributeValue(Attributes.MAX_HEALTH) - levelOneHealth) < 1.0e-9D,
                "The I-class max health did not follow its definition's level formula");

        // A health value below the maximum shows that reload restored the saved value rather than
        // a full-health default.
        original.setHealth(7.0F);
        original.setPos(helper.absoluteVec(new Vec3(1.5D, 2.0D, 1.5D)));
        final CompoundTag saved = new CompoundTag();
        // The same entity type reads the tag back, so the type id that saveWithoutId leaves out is
        // not needed.
        original.saveWithoutId(saved);
        restored.load(saved);
        helper.assertTrue(Math.abs(restored.getHealth() - 7.0F) < 1.0e-6F,
                "The I-class health did not survive save and reload");

        original.discard();
        restored.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_ship", skyAccess = true)
    public static void hostileShipTargetsOnlyPlayerSide(final GameTestHelper helper) {
        final TenryuuMobEntity hostile = ModEntities.TENRYUU_MOB.get().create(helper.getLevel());
        final TenryuuMobEntity otherHostile = ModEntities.TENRYUU_MOB.get().create(helper.getLevel());
        final InazumaEntity ownedShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        final InazumaEntity unownedShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (hostile == null || otherHostile == null || ownedShip == null || unownedShip == null) {
            throw new AssertionError("Failed to create hostile target-policy entities");
        }

        final ServerPlayer player = addFakePlayer(helper);
        ownedShip.setOwnerUUID(player.getUUID());
        helper.assertTrue(ShipTargetPolicy.isHostileShipTarget(player), "Hostile policy rejected a survival player");
        helper.assertTrue(ShipTargetPolicy.isHostileShipTarget(ownedShip), "Hostile policy rejected a player-owned ship");
        helper.assertTrue(!ShipTargetPolicy.isHostileShipTarget(unownedShip),
                "Hostile policy targeted an unowned playable ship");
        helper.assertTrue(!ShipTargetPolicy.isHostileShipTarget(otherHostile),
                "Hostile policy targeted another hostile ship");

        // All four ships lie on one line, at 0, 1, 2 and 3 blocks from the hostile, and the player
        // is 8 blocks away. The two closest are ineligible, so picking the owned ship shows that
        // the policy filters before the nearest one is chosen. No gravity keeps them from falling
        // out of this layout.
        hostile.setPos(helper.absoluteVec(new Vec3(0.5D, 80.0D, 0.5D)));
        otherHostile.setPos(helper.absoluteVec(new Vec3(1.5D, 80.0D, 0.5D)));
        unownedShip.setPos(helper.absoluteVec(new Vec3(2.5D, 80.0D, 0.5D)));
        ownedShip.setPos(helper.absoluteVec(new Vec3(3.5D, 80.0D, 0.5D)));
        player.setPos(helper.absoluteVec(new Vec3(8.5D, 80.0D, 0.5D)));
        hostile.setNoGravity(true);
        otherHostile.setNoGravity(true);
        unownedShip.setNoGravity(true);
        ownedShip.setNoGravity(true);
        player.setNoGravity(true);
        // AI is off for every entity except the hostile, so none of them can move or pick targets
        // while the goal is driven.
        otherHostile.setNoAi(true);
        unownedShip.setNoAi(true);
        ownedShip.setNoAi(true);
        helper.getLevel().addFreshEntity(hostile);
        helper.getLevel().addFreshEntity(otherHostile);
        helper.getLevel().addFreshEntity(unownedShip);
        helper.getLevel().addFreshEntity(ownedShip);

        final HostileShipTargetGoal targetGoal = new HostileShipTargetGoal(hostile);
        // canUse picks the candidate and start applies it as the hostile's target, so both calls
        // are needed before getTarget is checked.
        helper.assertTrue(targetGoal.canUse(), "Hostile AI found no eligible player-side target");
        targetGoal.start();
        helper.assertTrue(hostile.getTarget() == ownedShip,
                "Hostile AI did not acquire the nearest eligible player-side ship");

        hostile.discard();
        otherHostile.discard();
        unownedShip.discard();
        ownedShip.discard();
        player.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "hostile_water_combat", timeoutTicks = 160, skyAccess = true)
    public static void hostileShipPursuesOwnedShipAcrossWater(final GameTestHelper helper) {
        // This lays a row of two-deep water over stone. The ships at y 2.65 sit inside the upper
        // water block.
        for (int x = 0; x <= 4; x++) {
            helper.setBlock(new BlockPos(x, 0, 0), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 1, 0), Blocks.WATER);
            helper.setBlock(new BlockPos(x, 2, 0), Blocks.WATER);
        }
        final InazumaMobEntity hostile = ModEntities.INAZUMA_MOB.get().create(helper.getLevel());
        final InazumaEntity ownedShip = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (hostile == null || ownedShip == null) {
            throw new AssertionError("Failed to create hostile water-combat entities");
        }

        hostile.setPos(helper.absoluteVec(new Vec3(1.75D, 2.65D, 0.5D)));
        // Persistence keeps the hostile mob from being despawned before the timeout.
        hostile.setPersistenceRequired();
        ownedShip.setPos(helper.absoluteVec(new Vec3(4.5D, 2.65D, 0.5D)));
        // A random owner UUID makes the ship player-owned for the target policy without needing a
        // player entity.
        ownedShip.setOwnerUUID(UUID.randomUUID());
        ownedShip.setNoAi(true);
        hostile.setBehaviorSettings(hostile.behaviorSettings().with(
                ShipBehaviorSettings.Setting.MELEE,
                1));
        hostile.setTarget(ownedShip);
        // Invulnerability keeps both entities alive through the whole run.
        hostile.setInvulnerable(true);
        ownedShip.setInvulnerable(true);
        helper.getLevel().addFreshEntity(hostile);
        helper.getLevel().addFreshEntity(ownedShip);
        // This is the squared distance taken after placement. With the hostile at x 1.75 and the
        // target at x 4.5, it is 2.75² = 7.5625. Any tick below that counts as pursuit.
        final double initialDistance = hostile.distanceToSqr(ownedShip);
        helper.onEachTick(() -> {
            // This only logs when the system property is set, and then once every 20 ticks.
            if (Boolean.getBoolean("shincolle.movementDiagnostics") && helper.getTick() % 20L == 0L) {
                LogUtils.getLogger().info(
                        "COMBAT_FIXTURE water tick={} hostile={} owned={} target={} distance={} health={} water={} navDone={} entityTicks={} tickingChunk={} registered={}",
                        helper.getTick(), hostile.position(), ownedShip.position(),
                        hostile.getTarget() == null ? null : hostile.getTarget().getUUID(),
                        hostile.distanceToSqr(ownedShip), ownedShip.getHealth(),
                        hostile.isInWater(), hostile.getNavigation().isDone(),
                        hostile.tickCount,
                        helper.getLevel().isPositionEntityTicking(hostile.blockPosition()),
                        helper.getLevel().getEntity(hostile.getUUID()) == hostile);
            }
        });
        // A one-element array lets the tick lambda write to it. The |= latches the flag, so a
        // brief approach or hit still counts even if the distance grows again later.
        final boolean[] pursued = new boolean[]{false};
        helper.onEachTick(() -> pursued[0] |= hostile.distanceToSqr(ownedShip) < initialDistance
                || ownedShip.getHealth() < ownedShip.getMaxHealth());
        // succeedWhen re-runs this each tick until the assertion passes or 160 ticks run out. The
        // entities are discarded only on the passing run.
        helper.succeedWhen(() -> {
            helper.assertTrue(pursued[0], "Hostile ship did not pursue or attack across water");
            hostile.discard();
            ownedShip.discard();
        });
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "water_stroll", skyAccess = true)
    public static void ownerlessShipsStartRandomSurfaceRoutes(final GameTestHelper helper) {
        for (int x = 0; x < 5; x++) {
            helper.setBlock(new BlockPos(x, 0, 0), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 1, 0), Blocks.WATER);
            helper.setBlock(new BlockPos(x, 2, 0), Blocks.WATER);
        }
        final InazumaEntity inazuma = ModEntities.INAZUMA.get().create(helper.getLevel());
        final AbyssalDestroyerIEntity abyssal = ModEntities.ABYSSAL_DESTROYER_I.get().create(helper.getLevel());
        if (inazuma == null || abyssal == null) {
            throw new AssertionError("Failed to create water-stroll ships");
        }
        inazuma.setPos(helper.absoluteVec(new Vec3(0.5D, 2.65D, 0.5D)));
        abyssal.setPos(helper.absoluteVec(new Vec3(4.5D, 2.65D, 0.5D)));

        final UnownedRandomStrollGoal playableStroll = new UnownedRandomStrollGoal(inazuma, 1.0D);
        final ShipRandomStrollGoal hostileStroll = new ShipRandomStrollGoal(abyssal, 1.0D);
        // trigger is called before canUse. Both strolls are exercised directly on entities that
        // are never added to the level.
        playableStroll.trigger();
        hostileStroll.trigger();
        helper.assertTrue(playableStroll.canUse(),
                "Ownerless playable ship could not select a water-stroll target");
        helper.assertTrue(hostileStroll.canUse(),
                "Hostile ship could not select a water-stroll target");
        playableStroll.start();
        hostileStroll.start();
        helper.assertTrue(inazuma.hasActiveSurfaceRoute(),
                "Ownerless playable ship used Ground Navigation instead of a surface route");
        helper.assertTrue(abyssal.hasActiveSurfaceRoute(),
                "Hostile ship used Ground Navigation instead of a surface route");
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_cargo", skyAccess = true)
    public static void shipCargoRoundTripsThroughEntityNbt(final GameTestHelper helper) {
        final InazumaEntity original = ModEntities.INAZUMA.get().create(helper.getLevel());
        final InazumaEntity restored = ModEntities.INAZUMA.get().create(helper.getLevel());
        final InazumaEntity oldSave = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (original == null || restored == null || oldSave == null) {
            throw new AssertionError("Failed to create cargo persistence ships");
        }

        // Slot 7 lies inside the 18 base-page slots checked below.
        original.cargo().setStackInSlot(7, new ItemStack(Items.APPLE, 3));
        original.addFoodSaturation(7);
        original.setAutoCollectionEnabled(false);
        final CompoundTag saved = new CompoundTag();
        // Only the additional save data is written and read, which covers the cargo, food and
        // collection fields this test checks.
        original.addAdditionalSaveData(saved);
        restored.readAdditionalSaveData(saved);
        // An empty tag stands in for a save that has no Cargo, FoodSaturation or AutoCollection
        // entries. The asserts below pin the defaults: empty cargo, saturation 0 of 10, and
        // collection enabled.
        oldSave.readAdditionalSaveData(new CompoundTag());

        helper.assertTrue(restored.cargo().getSlots() == 18,
                "Restored cargo did not retain the base-page slot count");
        helper.assertTrue(restored.cargo().getStackInSlot(7).is(Items.APPLE)
                        && restored.cargo().getStackInSlot(7).getCount() == 3,
                "Cargo item did not round-trip through entity NBT");
        helper.assertTrue(oldSave.cargo().getStackInSlot(7).isEmpty(),
                "Old save without Cargo tag did not use an empty default");
        helper.assertTrue(restored.foodState().saturation() == 7
                        && restored.foodState().maximum() == 10,
                "Food saturation did not round-trip through entity NBT");
        helper.assertTrue(oldSave.foodState().saturation() == 0
                        && oldSave.foodState().maximum() == 10,
                "Old save without FoodSaturation did not use legacy-safe defaults");
        helper.assertTrue(!restored.isAutoCollectionEnabled(),
                "Disabled automatic collection did not round-trip through entity NBT");
        helper.assertTrue(oldSave.isAutoCollectionEnabled(),
                "Old save without AutoCollection did not preserve the modern enabled default");
        helper.succeed();
    }

    @GameTest(template = "empty", templateNamespace = "minecraft", batch = "ship_cargo_collection", skyAccess = true)
    public static void nearbyItemCollectionPreservesRemaindersAndWaitOrder(
            final GameTestHelper helper) {
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        if (ship == null) {
            throw new AssertionError("Failed to create cargo-collection ship");
        }
        final ServerPlayer owner = addFakePlayer(helper);
        ship.setOwnerUUID(owner.getUUID());
        ship.setPos(helper.absoluteVec(new Vec3(1.5D, 2.0D, 1.5D)));
        owner.setPos(ship.position());
        helper.getLevel().addFreshEntity(ship);
        // Every slot is filled with full stacks so that slot 0 is the only room left. With 63
        // apples there, exactly one of the three dropped apples fits: 63 + 1 = 64, and 2 stay in
        // the world.
        for (int slot = 0; slot < ship.cargo().getSlots(); slot++) {
            ship.cargo().setStackInSlot(slot, new ItemStack(Items.COBBLESTONE, 64));
        }
        ship.cargo().setStackInSlot(0, new ItemStack(Items.APPLE, 63));
        final ItemEntity apples = new ItemEntity(helper.getLevel(),
                ship.getX() + 0.5D, ship.getY(), ship.getZ(), new ItemStack(Items.APPLE, 3));
        // With a zero pickup delay the drop can be collected at once instead of after the usual
        // delay.
        apples.setPickUpDelay(0);
        helper.getLevel().addFreshEntity(apples);

        final NearbyItemCollectionGoal goal = new NearbyItemCollectionGoal(ship);
        helper.assertTrue(goal.canUse(), "A nearby partially collectable stack was not selected");
        goal.start();
        helper.assertTrue(ship.cargo().getStackInSlot(0).getCount() == 64,
                "Collection did not fill the remaining cargo capacity");
        helper.assertTrue(apples.isAlive() && apples.getItem().getCount() == 2,
                "Partial collection did not preserve the world-item remainder");
        helper.assertTrue(!goal.canUse(), "A full cargo incorrectly accepted another item");

        // Freeing a slot means the rejection that follows can only come from the wait order, not
        // from a full cargo.
        ship.cargo().setStackInSlot(1, ItemStack.EMPTY);
        ship.setOrderedToWait(true);
        final ItemEntity carrots = new ItemEntity(helper.getLevel(),
                ship.getX(), ship.getY(), ship.getZ() + 0.5D,
                new ItemStack(Items.CARROT, 2));
        carrots.setPickUpDelay(0);
        helper.getLevel().addFreshEntity(carrots);
        helper.assertTrue(!goal.canUse(), "A waiting ship attempted automatic item collection");
        helper.assertTrue(carrots.isAlive() && carrots.getItem().getCount() == 2
                && ship.cargo().getStackInSlot(1).isEmpty(),
                "Waiting-state collection mutated cargo or the world item");
        // These items are removed so the goal cannot choose them in the land-item step.
        apples.discard();
        carrots.discard();

        ship.setOrderedToWait(false);
        // This stone row gives the potato solid ground. At 5 blocks from the ship it lies inside
        // the 8-block reach that the message names.
        for (int x = 0; x <= 8; x++) {
            helper.setBlock(x, 1, 1, Blocks.STONE);
        }
        final ItemEntity potato = new ItemEntity(helper.getLevel(),
                ship.getX() + 5.0D, ship.getY(), ship.getZ(), new ItemStack(Items.POTATO));
        potato.setPickUpDelay(0);
        helper.getLevel().addFreshEntity(potato);
        helper.assertTrue(goal.canUse(),
                "A collectable land item within eight blocks was not selected");
        goal.start();
        // Either a live navigation path or a pending move-control target is accepted as movement
        // toward the item.
        helper.assertTrue(ship.getNavigation().getPath() != null
                        && !ship.getNavigation().isDone()
                        || ship.getMoveControl().hasWanted(),
                "Land item collection did not start path or direct-movement fallback toward the item");

        // The owner is moved 7 blocks away so that follow has a reason to run while collection is
        // still active.
        owner.setPos(ship.position().add(7.0D, 0.0D, 0.0D));
        final FollowOwnerGoal follow = new FollowOwnerGoal(ship, 1.1D, 4.0F, 2.0F);
        // Both must hold at once: collection must not suppress follow's canUse, so the goal
        // selector can preempt it.
        helper.assertTrue(ship.isCollectingNearbyItem() && follow.canUse(),
                "Lower-priority collection prevented follow from becoming eligible for preemption");
        // Stopping collection before starting follow matches the order in which a goal selector
        // preempts a running goal.
        goal.stop();
        follow.start();
        helper.assertTrue(follow.canContinueToUse() && !ship.isCollectingNearbyItem(),
                "Collection stop did not release movement for owner follow");
        ship.discard();
        potato.discard();
        owner.discard();
        helper.succeed();
    }

}
