package com.brirera.shincolle.gametest;

import com.brirera.shincolle.blockentity.WaypointBlockEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.command.PointerCommands;
import com.brirera.shincolle.entity.goal.FollowOwnerGoal;
import com.brirera.shincolle.entity.goal.LightRangedAttackGoal;
import com.brirera.shincolle.entity.goal.PositionCommandGoal;
import com.brirera.shincolle.entity.goal.ShipMeleeAttackGoal;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.StackData;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralFleetRoster;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used as written, without a class-name prefix, so every test here runs in the
 * "empty" structure from the minecraft namespace.
 */
@PrefixGameTestTemplate(false)
public final class ShinColleRegistryGameTests {

    /**
     * Checks the loaded survival recipes, the grudge and polymetal block tags, the
     * polymetal worldgen features and the polymetal ore loot table.
     */
    @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            batch = "survival_recipes",
            skyAccess = true
    )
    public static void combatRationRecipeMatchesLegacyWheatVariant(GameTestHelper helper) {
        final ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "shincolle",
                "combat_ration"
        );
        final Recipe<?> rawRecipe = helper.getLevel()
                .getRecipeManager()
                .byKey(id)
                .orElseThrow(() -> new AssertionError("Combat ration recipe was not loaded"))
                .value();

        helper.assertTrue(rawRecipe instanceof ShapedRecipe,
                "Combat ration recipe did not use the shaped serializer");

        final ShapedRecipe recipe = (ShapedRecipe) rawRecipe;
        helper.assertTrue(recipe.getWidth() == 3 && recipe.getHeight() == 3,
                "Combat ration recipe did not retain the legacy 3x3 shape");
        helper.assertTrue(recipe.getIngredients().size() == 9,
                "Combat ration recipe did not expose all nine legacy slots");

        final ItemStack result = recipe.getResultItem(helper.getLevel().registryAccess());
        helper.assertTrue(result.is(ModItems.COMBAT_RATION.get()) && result.getCount() == 1,
                "Combat ration recipe returned the wrong result");

        assertShapedRecipe(helper, "small_shipyard", ModItems.SMALL_SHIPYARD.get(),
                3, 3);

        assertShapedRecipe(helper, "marriage_ring", ModItems.MARRIAGE_RING.get(),
                3, 3);

        // One ammo craft gives 16 ammo.
        assertShapedRecipe(helper, "ammo", ModItems.AMMO.get(),
                3, 3, 16);

        assertRecipeResult(helper, "fleet_command", ModItems.FLEET_COMMAND.get(), 1);

        assertRecipeResult(helper, "abyssium", ModItems.ABYSSIUM.get(), 1);

        assertRecipeResult(helper, "repair_bucket", ModItems.REPAIR_BUCKET.get(), 1);

        // Grudge compression chain and its reverse expansion.
        assertShapedRecipe(helper, "grudge_block", ModItems.GRUDGE_BLOCK.get(), 3, 3);
        // Breaking a grudge block gives back the nine grudge that one shaped craft consumes.
        assertRecipeResult(helper, "grudge_from_block", ModItems.GRUDGE.get(), 9);
        assertShapedRecipe(helper, "compressed_grudge_block",
                     ModItems.COMPRESSED_GRUDGE_BLOCK.get(), 3, 3);
        assertRecipeResult(helper, "grudge_blocks_from_compressed",
                     ModItems.GRUDGE_BLOCK.get(), 9);

        // Sublimated Grudge: 8 Experience Bottles surrounding a Grudge core, plus its
        // block compression and inverse expansion recipe chain.
        assertShapedRecipe(helper, "sublimated_grudge",
                     ModItems.SUBLIMATED_GRUDGE.get(), 3, 3);
        final ShapedRecipe sublimatedRecipe = (ShapedRecipe) helper.getLevel()
                .getRecipeManager()
                .byKey(ResourceLocation.fromNamespaceAndPath(
                        "shincolle",
                        "sublimated_grudge"
                ))
                .orElseThrow()
                .value();
        // Ingredients are listed row by row, so index 4 of the nine is the center cell of the 3x3
        // grid.
        helper.assertTrue(sublimatedRecipe.getIngredients().get(4).test(
                        new ItemStack(ModItems.GRUDGE.get())),
                "Sublimated Grudge recipe did not keep Grudge in the center");
        // The other eight cells (0 to 3 and 5 to 8) must all accept an experience bottle.
        for (int slot = 0; slot < 9; ++slot) {
            if (slot != 4) {
                helper.assertTrue(sublimatedRecipe.getIngredients().get(slot).test(
                                new ItemStack(Items.EXPERIENCE_BOTTLE)),
                        "Sublimated Grudge recipe did not surround Grudge with eight experience bottles");
            }
        }
        assertShapedRecipe(helper, "sublimated_grudge_block",
                     ModItems.SUBLIMATED_GRUDGE_BLOCK.get(), 3, 3);
        assertRecipeResult(helper, "sublimated_grudge_from_block",
                     ModItems.SUBLIMATED_GRUDGE.get(), 9);

        // One waypoint craft gives 16 waypoints.
        assertRecipeResult(helper, "waypoint", ModItems.WAYPOINT.get(), 16);
        assertShapedRecipe(helper, "target_wrench", ModItems.TARGET_WRENCH.get(), 3, 3);
        assertRecipeResult(helper, "modernization_toolkit",
                     ModItems.MODERNIZATION_TOOLKIT.get(), 1);
        assertRecipeResult(helper, "training_book", ModItems.TRAINING_BOOK.get(), 1);
        assertShapedRecipe(helper, "crane", ModItems.CRANE.get(), 3, 3);

        assertShapedRecipe(helper, "pointer_staff",
                     ModItems.POINTER_STAFF.get(), 3, 3);

        // Repair goddess and its alternate recipe.
        assertShapedRecipe(helper, "repair_goddess", ModItems.REPAIR_GODDESS.get(), 3, 3);
        assertShapedRecipe(helper, "repair_goddess_alternate",
                     ModItems.REPAIR_GODDESS.get(), 3, 3);

        // The Grudge compression blocks carry the pickaxe tool tag.
        helper.assertTrue(ModBlocks.GRUDGE_BLOCK.get().defaultBlockState()
                        .is(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE)
                        && ModBlocks.COMPRESSED_GRUDGE_BLOCK.get().defaultBlockState()
                        .is(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE),
                "Grudge compression blocks did not load their mining-tool tags");

        // The sublimated block carries its beacon, mining, light and resistance contract.
        helper.assertTrue(ModBlocks.SUBLIMATED_GRUDGE_BLOCK.get().defaultBlockState()
                        .is(net.minecraft.tags.BlockTags.MINEABLE_WITH_SHOVEL)
                        && ModBlocks.SUBLIMATED_GRUDGE_BLOCK.get().defaultBlockState()
                        .is(net.minecraft.tags.BlockTags.BEACON_BASE_BLOCKS)
                        && ModBlocks.SUBLIMATED_GRUDGE_BLOCK.get().defaultBlockState()
                        .getLightEmission() == 15
                        && ModBlocks.SUBLIMATED_GRUDGE_BLOCK.get()
                        .getExplosionResistance() == 200.0F,
                "Sublimated Grudge Block did not retain its shovel, beacon, light, and resistance contract");

        assertSelfDroppingBlock(helper, ModBlocks.GRUDGE_BLOCK.get(),
                new BlockPos(2, 2, 0));
        assertSelfDroppingBlock(helper, ModBlocks.COMPRESSED_GRUDGE_BLOCK.get(),
                new BlockPos(3, 2, 0));
        assertSelfDroppingBlock(helper, ModBlocks.SUBLIMATED_GRUDGE_BLOCK.get(),
                new BlockPos(4, 2, 0));

        // The ore block is registered under its expected ID and sizes 4 to 7 have
        // both configured and placed features.
        final ResourceLocation oreId = ResourceLocation.fromNamespaceAndPath(
                "shincolle",
                "polymetal_ore"
        );
        // The block's registry key must equal shincolle:polymetal_ore exactly.
        helper.assertTrue(oreId.equals(BuiltInRegistries.BLOCK.getKey(
                    ModBlocks.POLYMETAL_ORE.get())),
                "Polymetal ore block was not registered with the expected ID");
        for (int size = 4; size <= 7; ++size) {
            final ResourceLocation configuredId = ResourceLocation.fromNamespaceAndPath(
                "shincolle",
                "polymetal_ore_" + size
            );
            final ResourceLocation placedId = ResourceLocation.fromNamespaceAndPath(
                "shincolle",
                "polymetal_ore_ocean_" + size
            );
            helper.assertTrue(helper.getLevel().registryAccess()
                        .registryOrThrow(Registries.CONFIGURED_FEATURE)
                        .containsKey(configuredId),
                    "Polymetal configured feature of size " + size + " was not loaded");
            final var placedFeatures = helper.getLevel().registryAccess()
                    .registryOrThrow(Registries.PLACED_FEATURE);
            // Each size must be in the placed-feature registry under both names: the plain
            // "polymetal_ore_N" and the ocean "polymetal_ore_ocean_N".
            helper.assertTrue(placedFeatures.containsKey(configuredId)
                        && placedFeatures.containsKey(placedId),
                    "Polymetal placed features of size " + size + " were not loaded");
        }
        helper.assertTrue(ModBlocks.POLYMETAL_ORE.get().defaultBlockState()
                        .is(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE)
                        && ModBlocks.POLYMETAL_ORE.get().defaultBlockState()
                        .is(net.minecraft.tags.BlockTags.NEEDS_STONE_TOOL),
                "Polymetal ore did not load its mining-tool tags");
        // The ore sits at x 0 and the self-dropping blocks at x 2 to 4 on the same row, so none of
        // them overwrite each other.
        final BlockPos orePos = helper.absolutePos(new BlockPos(0, 2, 0));
        helper.getLevel().setBlockAndUpdate(orePos, ModBlocks.POLYMETAL_ORE.get().defaultBlockState());
        // Drops are rolled with no entity or block entity, using an unenchanted iron pickaxe. That
        // tool meets the stone-tool requirement, so the loot table must give one to two polymetal,
        // never zero.
        final List<ItemStack> oreDrops = Block.getDrops(helper.getLevel().getBlockState(orePos), helper.getLevel(), orePos, null, null, new ItemStack(Items.IRON_PICKAXE));
        helper.assertTrue(oreDrops.size() == 1 && oreDrops.get(0).is(ModItems.POLYMETAL.get())
                        && oreDrops.get(0).getCount() >= 1
                        && oreDrops.get(0).getCount() <= 2,
                "Polymetal ore loot table did not return one or two polymetal");
        helper.succeed();
    }

        @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            batch = "waypoint_linking",
            skyAccess = true
        )
        public static void targetWrenchLinksOwnedWaypointsAndStatePersists(GameTestHelper helper) {
        final BlockPos firstPos = helper.absolutePos(new BlockPos(1, 2, 1));
        final BlockPos secondPos = helper.absolutePos(new BlockPos(9, 2, 1));
        helper.getLevel().setBlockAndUpdate(firstPos, ModBlocks.WAYPOINT.get().defaultBlockState());
        helper.getLevel().setBlockAndUpdate(secondPos, ModBlocks.WAYPOINT.get().defaultBlockState());
        final WaypointBlockEntity first = (WaypointBlockEntity) helper.getLevel()
            .getBlockEntity(firstPos);
        final WaypointBlockEntity second = (WaypointBlockEntity) helper.getLevel()
            .getBlockEntity(secondPos);

        // A missing block entity means the waypoint block did not create one; the check fails the
        // test with a clear message instead of a later null dereference.
        if (first == null || second == null) {
            throw new AssertionError("Waypoint block entities were not created");
        }
        final ServerPlayer owner = addFakePlayer(helper);
        final ServerPlayer nonOwner = addFakePlayer(helper);
        // Both waypoints belong to the same owner so that linking is allowed; the second player
        // owns neither.
        first.setOwner(owner.getUUID());
        second.setOwner(owner.getUUID());

        final ItemStack wrench = new ItemStack(ModItems.TARGET_WRENCH.get());
        owner.setItemInHand(InteractionHand.MAIN_HAND, wrench);
        // Sneaking makes the first use store the first waypoint and the second use link to it. It
        // is switched off again before the next use, which must take the non-sneaking path.
        owner.setShiftKeyDown(true);
        final InteractionResult storeFirst = wrench.useOn(new UseOnContext(
            owner,
            InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(firstPos), Direction.UP, firstPos, false)
        ));
        final InteractionResult linkSecond = wrench.useOn(new UseOnContext(
            owner,
            InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(secondPos), Direction.UP, secondPos, false)
        ));
        owner.setShiftKeyDown(false);
        // A successful link must also clear the stored selection from the wrench stack, so a later
        // sneak-use starts a new link.
        helper.assertTrue(storeFirst.consumesAction() && linkSecond.consumesAction()
            && first.next().filter(secondPos::equals).isPresent()
            && second.previous().filter(firstPos::equals).isPresent()
            && StackData.get(wrench) == null,
            "Target Wrench did not store, link, and clear its per-stack waypoint selection");

        final InteractionResult configureSecond = wrench.useOn(new UseOnContext(
            owner,
            InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(secondPos), Direction.UP, secondPos, false)
        ));
        // One non-sneaking use moves a waypoint from its initial stay mode to mode 1 with 100
        // ticks.
        helper.assertTrue(configureSecond.consumesAction() && second.stayMode() == 1
            && second.stayTicks() == 100,
            "Target Wrench did not advance the legacy waypoint stay-time sequence");

        final ItemStack foreignWrench = new ItemStack(ModItems.TARGET_WRENCH.get());
        nonOwner.setItemInHand(InteractionHand.MAIN_HAND, foreignWrench);
        final InteractionResult denied = foreignWrench.useOn(new UseOnContext(
            nonOwner,
            InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(secondPos), Direction.UP, secondPos, false)
        ));
        // A non-owner's use must return FAIL and leave stay mode at 1. The non-owner must also get
        // zero mining progress, while the owner still gets some.
        helper.assertTrue(denied == InteractionResult.FAIL
            && second.stayMode() == 1
            && ModBlocks.WAYPOINT.get().defaultBlockState().getDestroyProgress(
                nonOwner, helper.getLevel(), secondPos) == 0.0F
            && ModBlocks.WAYPOINT.get().defaultBlockState().getDestroyProgress(
                owner, helper.getLevel(), secondPos) > 0.0F,
            "Non-owner changed or could mine an owned waypoint");

        // The round trip goes through a new block entity that is never placed, so owner and link
        // can only come from the saved tag.
        final CompoundTag saved = first.saveWithFullMetadata(helper.getLevel().registryAccess());
        final WaypointBlockEntity restored = new WaypointBlockEntity(
            firstPos,
            ModBlocks.WAYPOINT.get().defaultBlockState()
        );
        restored.loadAdditional(saved, helper.getLevel().registryAccess());
        helper.assertTrue(restored.isOwnedBy(owner.getUUID())
            && restored.next().filter(secondPos::equals).isPresent(),
            "Waypoint owner and link did not survive NBT round-trip");
        // Fake players are removed before succeeding so they do not stay in the shared level.
        owner.discard();
        nonOwner.discard();
        helper.succeed();
        }

        private static List<InazumaEntity> pointerFleet(GameTestHelper helper,
                                                                                                      ServerPlayer admiral,
                                                                                                      int count) {
        // Throws if the admiral has no capability, because the roster is required. Fleet 0 is
        // selected before ships are assigned to its slots.
        final var roster = AdmiralCapabilities.get(admiral)
            .orElseThrow(IllegalStateException::new).fleetRoster();
        roster.selectFleet(0);
        final List<InazumaEntity> ships = new ArrayList<>();
        for (int slot = 0; slot < count; ++slot) {
            final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
            if (ship == null) {
                throw new AssertionError("Failed to create pointer test ship");
            }

            ship.setOwnerUUID(admiral.getUUID());
            // Slot n is placed n blocks along x from the admiral's column, so the ships never
            // share a spot.
            ship.setPos(helper.absoluteVec(new Vec3(1.5D + slot, 2.0D, 1.5D)));
            // Without gravity, ships stay at their set height while the goals and commands are
            // checked.
            ship.setNoGravity(true);
            helper.getLevel().addFreshEntity(ship);
            // The ship's fleet slot equals its index in the returned list.
            roster.assign(0, slot, ship.getUUID());
            ships.add(ship);
        }
        return ships;
        }

        private static AdmiralFleetRoster pointerRoster(
            ServerPlayer admiral) {
        return AdmiralCapabilities.get(admiral).orElseThrow(IllegalStateException::new)
            .fleetRoster();
        }

        @GameTest(
            template = "empty",
            templateNamespace = "minecraft",
            batch = "pointer_command",
            skyAccess = true
        )
        public static void pointerStaffMovesTheModesShipsAndPersistsGuardMode(
            GameTestHelper helper
        ) {
        final ServerPlayer admiral = addFakePlayer(helper);
        admiral.setPos(helper.absoluteVec(new Vec3(1.5D, 2.0D, 1.5D)));
        final List<InazumaEntity> ships = pointerFleet(helper, admiral, 2);
        final var roster = pointerRoster(admiral);
        final BlockPos target = helper.absolutePos(new BlockPos(10, 2, 2));
        // Pointer mode 0 is single mode; mode 1 is used further down for group mode.
        final int single = 0;

        // Only ship 0 is selected, so single mode must leave ship 1 with no position command.
        roster.setSelected(0, 0, true);
        PointerCommands.move(admiral, single, target, false);
        helper.assertTrue(ships.get(0).commandedPosition().filter(target::equals).isPresent()
                        && ships.get(0).commandAllowsCombat()
                        && !ships.get(1).hasPositionCommand(),
                    "Single mode did not send only the selected ship to guard");

        final FollowOwnerGoal follow = new FollowOwnerGoal(
            ships.get(0), 1.0D, 4.0F, 2.0F);
        // While a position command is set, following the owner must be blocked and the
        // position-command goal must be able to start.
        helper.assertTrue(!follow.canUse()
                        && new PositionCommandGoal(ships.get(0), 1.0D).canUse(),
                    "Position command did not suppress follow and activate movement");

        // Sending the same target again cancels the order instead of repeating it.
        PointerCommands.move(admiral, single, target, false);
        helper.assertTrue(!ships.get(0).hasPositionCommand(),
                    "The same spot did not cancel the order");
        // The final true argument gives a move-only order, so combat must stay disallowed after
        // this.
        PointerCommands.move(admiral, single, target, true);

        final Zombie hostile = EntityType.ZOMBIE.create(helper.getLevel());
        // A hostile one block away, set as target, gives both attack goals a reason to start; the
        // move-only order must still stop them.
        hostile.setPos(ships.get(0).getX() + 1.0D, ships.get(0).getY(), ships.get(0).getZ());
        helper.getLevel().addFreshEntity(hostile);
        ships.get(0).setTarget(hostile);
        helper.assertTrue(!ships.get(0).commandAllowsCombat()
                        && !new ShipMeleeAttackGoal(ships.get(0), 1.0D, true).canUse()
                        && !new LightRangedAttackGoal(ships.get(0), 1.0D).canUse(),
                    "Move-only order allowed combat goals");

        // Saving and loading into a new, unspawned ship checks that both the position and the
        // move-only flag persist in entity NBT.
        final CompoundTag saved = ships.get(0).saveWithoutId(new CompoundTag());
        final InazumaEntity restored = ModEntities.INAZUMA.get().create(helper.getLevel());
        restored.load(saved);
        helper.assertTrue(restored.commandedPosition().filter(target::equals).isPresent()
                        && !restored.commandAllowsCombat(),
                    "Position or move-only mode did not survive Entity NBT");

        // Selecting ship 1 as well lets group mode 1 send every selected ship to the same block.
        roster.setSelected(0, 1, true);
        PointerCommands.move(admiral, 1, target.east(), false);
        helper.assertTrue(ships.stream().allMatch(
                        s -> s.commandedPosition().filter(target.east()::equals).isPresent()),
                    "Group mode did not move every selected ship");

        // Formation 1 on fleet 0 must block single-mode moves. It is reset to 0 right after so the
        // roster is left unchanged.
        roster.setFormation(0, 1);
        PointerCommands.move(admiral, single, target.west(), false);
        helper.assertTrue(!ships.get(0).commandedPosition()
                        .filter(target.west()::equals).isPresent(),
                    "A ship in formation moved on its own");
        roster.setFormation(0, 0);

        hostile.discard();
        restored.discard();
        ships.forEach(s -> {
            // Ship UUIDs are removed from the roster before the entities are discarded, so the
            // admiral's fleet is not left pointing at dead ships.
            roster.clear(s.getUUID());
            s.discard();
        });
        admiral.discard();
        helper.succeed();
    }

}
