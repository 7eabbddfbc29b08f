/*
 * Game tests for the ship task settings: a packed 21-bit value that chooses furnace faces per role
 * and how task items are matched. Each test spawns an Inazuma owned by a fresh test player at
 * COMMAND. Most tests also place a crane at CRANE, paired to a station block at STATION. They call
 * ShipCookingTask, ShipCraftingTask or TaskItemMatching directly and check the items, grudge and
 * experience afterwards. A finally block clears the entities and blocks before helper.succeed is
 * reached. TEST_PORTS is static and shared across tests, so entries put in it stay after a test
 * ends.
 */
package com.brirera.shincolle.gametest;

import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.config.ShipTaskConfig;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.state.ShipTaskSettings;
import com.brirera.shincolle.entity.task.ShipCookingTask;
import com.brirera.shincolle.entity.task.ShipCraftingTask;
import com.brirera.shincolle.entity.task.ShipWorkMode;
import com.brirera.shincolle.entity.task.TaskItemMatching;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.StackData;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Test names are used without a template prefix, and each test names the vanilla "empty" structure
 * explicitly.
 */
@GameTestHolder("shincolle")
@PrefixGameTestTemplate(false)
public final class TaskSettingsGameTests {

    /**
     * Relative to the test structure; helper.absolutePos converts these before any world or task
     * call. The crane sits one block west of the station on the x axis.
     */
    private static final BlockPos CRANE = new BlockPos(3, 3, 4);

    /**
     * Block the crane pairs with; it holds a furnace, chest or sign, depending on the test.
     */
    private static final BlockPos STATION = new BlockPos(4, 3, 4);

    /**
     * Spawn point of the ship and the command position passed to each task tick, one block north
     * of the crane.
     */
    private static final BlockPos COMMAND = new BlockPos(3, 3, 3);

    /**
     * Walks one settings value through every path it takes: menu buttons 70 to 90 set bits 0 to
     * 20, then client data sync, NBT save and load, and egg capture. It then checks the key edge
     * cases: buttons outside the range, a different player, a missing or out-of-range NBT value,
     * and a player too far away. Any failed assertion throws before succeed is called.
     */
    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "task_settings",
        skyAccess = true
    )
    public static void taskButtonsSyncAllTwentyOneBitsAndKeepThemThroughNbtAndEggs(
            final GameTestHelper helper) {
        final var owner = owner(helper);
        final var ship = ship(helper, owner);
        final var other = owner(helper);
        other.setPos(ship.position());
        // Saved so the finally block can restore the owner's real menu after the test swaps in its
        // own.
        final var previousMenu = owner.containerMenu;
        // Never added to the level; it only serves as a target for load and applyEggData, and it
        // is discarded in finally.
        final var loaded = ModEntities.INAZUMA.get().create(helper.getLevel());

        try {
            helper.assertTrue(
                ship.taskSettings().packed() == 0,
                "Legacy TaskSide default is not zero");
            // Installed as the owner's open menu, so the button handler sees the player as using
            // this very menu.
            final var serverMenu = new ShipEquipmentMenu(81, owner.getInventory(), ship);
            owner.containerMenu = serverMenu;

            // Toggle every bit, including the highest ones, through the
            // owner-checked menu buttons.
            for (int bit = 0; bit < 21; bit++) {
                // Button id 70 plus bit toggles that bit. Starting from 0, 21 toggles leave every
                // bit set: 2^21 - 1 = 2097151.
                helper.assertTrue(
                    serverMenu.clickMenuButton(owner, 70 + bit),
                    "Task bit rejected " + bit);
            }
            helper.assertTrue(
                ship.taskSettings().packed() == 2097151,
                "Task buttons lost high bits");
            // 69 and 91 lie just outside the 70 to 90 window, so both must be refused.
            helper.assertTrue(
                !serverMenu.clickMenuButton(owner, 69)
                        && !serverMenu.clickMenuButton(owner, 91),
                "Invalid task control accepted");
            // other stands at the ship's position, so only the ownership check can cause this
            // refusal.
            helper.assertTrue(
                !serverMenu.clickMenuButton(other, 70),
                "Another owner changed TaskSide");

            // Send the exact menu buffer through the client decoder/synchronizer.
            final FriendlyByteBuf request = new FriendlyByteBuf(Unpooled.buffer());
            // The buffer carries only the ship's entity id, which the client-side factory reads to
            // find the ship.
            request.writeVarInt(ship.getId());
            final var clientMenu = ShipEquipmentMenu.clientMenu(81, owner.getInventory(), request);
            // Released right after the client menu is built, since nothing reads the buffer
            // afterwards.
            request.release();
            // Installing a synchronizer makes the menu push its current data through
            // sendInitialData. That copies the server's data slots into clientMenu, so the check
            // below reads values that really came across.
            serverMenu.setSynchronizer(new ContainerSynchronizer() {
                @Override
                public void sendInitialData(
                        final AbstractContainerMenu menu,
                        final NonNullList<ItemStack> items,
                        final ItemStack carried,
                        final int[] data) {
                    for (int i = 0; i < data.length; i++) {
                        // The cast mimics a 16-bit data slot. 2097151 needs 21 bits, so the check
                        // can pass only if the value arrives spread over several slots and is put
                        // back together.
                        clientMenu.setData(i, (short) data[i]);
                    }
                }
                // Item and carried-stack updates do not matter for task bits and are ignored.
                @Override
                public void sendSlotChange(
                        final AbstractContainerMenu menu,
                        final int slot,
                        final ItemStack stack) {
                }
                @Override
                public void sendCarriedChange(
                        final AbstractContainerMenu menu,
                        final ItemStack carried) {
                }
                @Override
                public void sendDataChange(
                        final AbstractContainerMenu menu,
                        final int property,
                        final int value) {
                    // Later changes go through the same short truncation as the initial push.
                    clientMenu.setData(property, (short) value);
                }
            });
            helper.assertTrue(
                clientMenu.taskSettings().packed() == 2097151,
                "Signed short sync lost TaskSide");

            // NBT and a sinking egg are independent persistence paths.
            final CompoundTag tag = ship.saveWithoutId(new CompoundTag());
            // load reads the "TaskSide" key that the save wrote; the remove and putInt steps below
            // edit that same key.
            loaded.load(tag);
            helper.assertTrue(
                loaded.taskSettings().packed() == 2097151,
                "NBT lost TaskSide");

            // Reset to 0 first, so a passing check proves the egg data restored the bits rather
            // than leaving the NBT value in place.
            loaded.setTaskSettings(ShipTaskSettings.DEFAULT);
            loaded.applyEggData(ship.captureEggData(true));
            helper.assertTrue(
                loaded.taskSettings().packed() == 2097151,
                "Sinking egg lost TaskSide");

            // Only this key is removed; the rest of the saved ship stays, so load succeeds and
            // falls back to the default of 0.
            tag.remove("TaskSide");
            loaded.load(tag);
            helper.assertTrue(
                loaded.taskSettings().packed() == 0,
                "Missing TaskSide did not restore legacy default");

            // -1 has every bit set. The expected 2097151 shows that load keeps only the low 21
            // bits.
            tag.putInt("TaskSide", -1);
            loaded.load(tag);
            helper.assertTrue(
                loaded.taskSettings().packed() == 2097151,
                "NBT kept invalid upper bits");

            // The server enforces the range rule for task controls.
            owner.setPos(ship.position().add(100.0D, 0.0D, 0.0D));
            // 100 blocks along x is far outside any interaction range, while ownership and the
            // button id are still valid.
            helper.assertTrue(
                !serverMenu.clickMenuButton(owner, 70),
                "Distant task control accepted");
        } finally {
            // Runs even when an assertion throws, so a failed test leaves no menu swapped in, no
            // entities and no blocks behind.
            owner.containerMenu = previousMenu;
            loaded.discard();
            other.discard();
            cleanup(helper, ship, owner);
        }

        helper.succeed();
    }

    /**
     * Checks each of the 18 face bits, 3 roles times 6 directions, alone against a real furnace.
     * Cargo slots 16 and 17 act as the ingredient and fuel templates. Slots 0 and 1 are the
     * working cargo that gets moved.
     */
    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "task_settings",
        skyAccess = true
    )
    public static void cookingUsesEverySelectedFurnaceFaceAndLeavesTemplatesIntact(
            final GameTestHelper helper) {
        final var owner = owner(helper);
        final var ship = ship(helper, owner);
        station(helper, owner, Blocks.FURNACE);
        final var furnace = (AbstractFurnaceBlockEntity) helper.getBlockEntity(STATION);

        try {
            // Template stacks of one item each; the check at the end of every pass asserts their
            // count stays 1.
            ship.cargo().setStackInSlot(16, new ItemStack(Items.COD));
            ship.cargo().setStackInSlot(17, new ItemStack(Items.COAL));

            for (int phase = 0; phase < 3; phase++) {
                for (final Direction direction : Direction.values()) {
                    for (int i = 0; i < 3; i++) {
                        // Every pass starts from an empty furnace and empty work slots, so no pass
                        // sees items left by another.
                        furnace.setItem(i, ItemStack.EMPTY);
                    }
                    ship.cargo().setStackInSlot(0, ItemStack.EMPTY);
                    ship.cargo().setStackInSlot(1, ItemStack.EMPTY);
                    // Bit index is phase times 6 plus the direction's 3D data value. Phase 1 with
                    // DOWN (value 0) gives bit 6, which is 64. Phase 0 with UP (value 1) gives bit
                    // 1.
                    ship.setTaskSettings(new ShipTaskSettings(1 << ((phase * 6) + direction.get3DDataValue())));
                    if (phase == 0) {
                        ship.cargo().setStackInSlot(0, new ItemStack(Items.COD, 3));
                    }
                    if (phase == 2) {
                        ship.cargo().setStackInSlot(0, new ItemStack(Items.COAL, 3));
                    }
                    if (phase == 1) {
                        furnace.setItem(2, new ItemStack(Items.COOKED_COD, 2));
                    }
                    // Recorded before the tick, so the output phase can check that exactly the
                    // cooking cost was charged.
                    final int grudge = ship.getGrudge();

                    final boolean done =
                        ShipCookingTask.tick(ship, helper.getLevel(), helper.absolutePos(COMMAND));
                    // Phase 0 (input) succeeds only through UP. Phase 1 (output) succeeds only
                    // through DOWN. Phase 2 (fuel) is expected to succeed on all six faces, which
                    // the fuel check below relies on.
                    final boolean expected = phase == 0
                            ? direction == Direction.UP
                            : phase != 1 || direction == Direction.DOWN;
                    helper.assertTrue(
                        done == expected,
                        "Wrong selected face behavior role=" + phase + " face=" + direction);
                    if (phase == 0) {
                        // The three cod must either all land in input slot 0 or not move at all.
                        helper.assertTrue(
                            furnace.getItem(0).getCount() == (expected ? 3 : 0),
                            "Input bypassed its selected face");
                    }
                    if (phase == 2) {
                        // Fuel follows the chosen face: UP puts it in slot 0, and any other face
                        // puts it in slot 1.
                        helper.assertTrue(
                            furnace.getItem(direction == Direction.UP ? 0 : 1).is(Items.COAL),
                            "Fuel was forced into a hardcoded slot");
                    }
                    if (phase == 1) {
                        // When it succeeds, the two cooked cod leave output slot 2 and grudge
                        // drops by the configured COOKING cost. When it fails, both are unchanged.
                        helper.assertTrue(
                            furnace.getItem(2).getCount() == (expected ? 0 : 2)
                                    && ship.getGrudge()
                                    == grudge - (expected
                                    ? ShipTaskConfig.grudgeCost(ShipWorkMode.COOKING)
                                    : 0),
                            "Output or reward ignored selected face");
                    }
                    helper.assertTrue(
                        ship.cargo().getStackInSlot(16).getCount() == 1
                                && ship.cargo().getStackInSlot(17).getCount() == 1,
                        "A cooking template was consumed");
                }
            }

            // With no face enabled, the furnace output must stay in place.
            ship.setTaskSettings(ShipTaskSettings.DEFAULT);
            // Settings are now 0. A ready output would be taken if the task used a furnace handler
            // with no side instead of the chosen faces.
            furnace.setItem(2, new ItemStack(Items.COOKED_COD));
            helper.assertTrue(
                !ShipCookingTask.tick(ship, helper.getLevel(), helper.absolutePos(COMMAND)),
                "Unsided handler bypassed disabled faces");

            // Matching ingredient template, not preferred fuel, is required.
            ship.cargo().setStackInSlot(16, ItemStack.EMPTY);
            // Every face is enabled and coal is still in slot 17, so the only thing stopping
            // cooking is the missing cod template.
            ship.setTaskSettings(new ShipTaskSettings(2097151));
            helper.assertTrue(
                !ShipCookingTask.tick(ship, helper.getLevel(), helper.absolutePos(COMMAND)),
                "Cooking ran without its ingredient template");
        } finally {
            cleanup(helper, ship, owner);
        }

        helper.succeed();
    }

    /**
     * Covers the matching flags with plain stacks first, then checks that cooking respects them
     * and keeps the cargo's own components. 262144 is bit 18, 524288 is bit 19 and 1048576 is bit
     * 20; DEFAULT is 0.
     */
    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "task_settings",
        skyAccess = true
    )
    public static void taskMatchingSeparatesVariantsDurabilityNbtAndMaterialEquivalence(
            final GameTestHelper helper) {
        // Loose matching keeps legacy plank variants together; crimson
        // planks only match through material equivalence.
        final ShipTaskSettings loose = ShipTaskSettings.DEFAULT;
        final ShipTaskSettings metadata =
            new ShipTaskSettings(262144);
        final ShipTaskSettings strictNbt =
            new ShipTaskSettings(1048576);
        final ShipTaskSettings materialEquivalence =
            new ShipTaskSettings(524288);

        helper.assertTrue(
            TaskItemMatching.matches(
                new ItemStack(Items.SPRUCE_PLANKS),
                new ItemStack(Items.OAK_PLANKS),
                loose),
            "Legacy plank metadata family missing");
        helper.assertTrue(
            !TaskItemMatching.matches(
                new ItemStack(Items.SPRUCE_PLANKS),
                new ItemStack(Items.OAK_PLANKS),
                metadata),
            "Metadata accepted another legacy variant");
        // 786432 is bits 18 and 19 together. Turning on material equivalence must not win back a
        // pair the metadata bit already rejects.
        helper.assertTrue(
            !TaskItemMatching.matches(
                new ItemStack(Items.SPRUCE_PLANKS),
                new ItemStack(Items.OAK_PLANKS),
                new ShipTaskSettings(786432)),
            "Tags bypassed a rejected legacy variant");
        helper.assertTrue(
            !TaskItemMatching.matches(
                new ItemStack(Items.CRIMSON_PLANKS),
                new ItemStack(Items.OAK_PLANKS),
                loose)
                    && TaskItemMatching.matches(
                        new ItemStack(Items.CRIMSON_PLANKS),
                        new ItemStack(Items.OAK_PLANKS),
                        materialEquivalence),
            "Material equivalence flag was ignored");

        // Material equivalence must not broaden iron into every metal ingot.
        helper.assertTrue(
            new ItemStack(Items.IRON_INGOT).getTags()
                .anyMatch(tag -> tag.location().toString().equals("c:ingots/iron")),
            "Material tag fixture missing");
        // Checks that equivalence stays within a precise material tag and does not spread to a
        // broad ingots tag.
        helper.assertTrue(
            !TaskItemMatching.matches(
                new ItemStack(Items.IRON_INGOT),
                new ItemStack(Items.GOLD_INGOT),
                materialEquivalence),
            "Broad ingots tag mixed iron and gold");

        // Durability is compared as metadata, not as NBT.
        final ItemStack worn = new ItemStack(Items.BOW);
        final ItemStack fresh = new ItemStack(Items.BOW);
        // Damage 5 versus 9 differs only in durability. The strict NBT bit alone accepts the pair,
        // and the metadata bit alone rejects it.
        worn.setDamageValue(5);
        fresh.setDamageValue(9);
        helper.assertTrue(
            TaskItemMatching.matches(worn, fresh, strictNbt)
                    && !TaskItemMatching.matches(worn, fresh, metadata),
            "Durability was conflated with NBT");

        // worn now also differs by a custom name. The NBT bit rejects that, while loose matching
        // ignores it.
        worn.set(DataComponents.CUSTOM_NAME, Component.literal("Template name"));
        helper.assertTrue(
            !TaskItemMatching.matches(worn, fresh, strictNbt)
                    && TaskItemMatching.matches(worn, fresh, loose),
            "NBT flag did not compare names");

        // Cooking must respect NBT matching and keep the actual cargo data.
        final var owner = owner(helper);
        final var ship = ship(helper, owner);
        station(helper, owner, Blocks.FURNACE);
        final var furnace = (AbstractFurnaceBlockEntity) helper.getBlockEntity(STATION);
        try {
            ship.cargo().setStackInSlot(16, new ItemStack(Items.COD));
            final ItemStack namedCargo = new ItemStack(Items.COD, 2);
            namedCargo.set(DataComponents.CUSTOM_NAME, Component.literal("Named fish"));
            ship.cargo().setStackInSlot(0, namedCargo);
            // 1048578 is bit 20 (strict NBT) plus bit 1 (input through UP). The named cargo
            // differs from the unnamed template, so it must be refused.
            ship.setTaskSettings(new ShipTaskSettings(1048578));
            helper.assertTrue(
                !ShipCookingTask.tick(ship, helper.getLevel(), helper.absolutePos(COMMAND)),
                "Cooking ignored NBT template matching");

            // A relaxed template asks for clean cod, but the named NBT stack
            // must not be merged into the furnace's unnamed cod.
            ship.setTaskSettings(new ShipTaskSettings(2));
            // 63 unnamed cod would leave room for one more in a plain stack, but named and unnamed
            // cod cannot stack together. The tick must fail and leave both named fish in cargo.
            furnace.setItem(0, new ItemStack(Items.COD, 63));
            helper.assertTrue(
                !ShipCookingTask.tick(ship, helper.getLevel(), helper.absolutePos(COMMAND))
                        && ship.cargo().getStackInSlot(0).getCount() == 2,
                "Relaxed matching merged away cargo NBT");
            // With the slot empty, the named stack itself moves in, and its name proves the
            // template's data was not copied over it.
            furnace.setItem(0, ItemStack.EMPTY);
            helper.assertTrue(
                ShipCookingTask.tick(ship, helper.getLevel(), helper.absolutePos(COMMAND))
                        && furnace.getItem(0).getHoverName().getString().equals("Named fish"),
                "Actual cooking cargo data was replaced by its template");
        } finally {
            cleanup(helper, ship, owner);
        }

        helper.succeed();
    }

    /**
     * Checks that crafting matches ingredients with the current flags and builds output from the
     * stock actually taken. The recipe paper must stay, and a failed real extraction must leave
     * stock, grudge and experience untouched. The tick's return value is the number of crafts
     * done.
     */
    @GameTest(
        template = "empty",
        templateNamespace = "minecraft",
        batch = "task_settings",
        skyAccess = true
    )
    public static void craftingUsesActualVariantRecipeAndRejectsNonExtractableOrChangedStock(
            final GameTestHelper helper) {
        final var owner = owner(helper);
        final var ship = ship(helper, owner);
        station(helper, owner, Blocks.CHEST);
        final var chest = (ChestBlockEntity) helper.getBlockEntity(STATION);

        try {
            // Spruce logs do not match an OAK_LOG recipe template under
            // strict metadata.
            ship.cargo().setStackInSlot(16, paper(
                "minecraft:oak_planks",
                Items.OAK_LOG,
                new int[] {0}));
            chest.setItem(0, new ItemStack(Items.SPRUCE_LOG));
            ship.setTaskSettings(new ShipTaskSettings(262144));
            helper.assertTrue(
                ShipCraftingTask.tick(ship, helper.getLevel(), helper.absolutePos(COMMAND)) == 0
                        && chest.getItem(0).is(Items.SPRUCE_LOG),
                "Strict metadata consumed a rejected crafting variant");

            // Loose matching crafts from the actual spruce logs.
            ship.setTaskSettings(ShipTaskSettings.DEFAULT);
            // The spruce log in the chest becomes four spruce planks in slot 0, not oak planks
            // from the template.
            helper.assertTrue(
                ShipCraftingTask.tick(ship, helper.getLevel(), helper.absolutePos(COMMAND)) == 1
                        && chest.getItem(0).is(Items.SPRUCE_PLANKS)
                        && chest.getItem(0).getCount() == 4,
                "Crafting assembled the saved template instead of the actual materials");
            helper.assertTrue(
                ship.cargo().getStackInSlot(16).is(ModItems.RECIPE_PAPER.get()),
                "Crafting consumed its recipe paper");

            // The second real extraction fails; no stock may be consumed
            // and no reward charged.
            ship.cargo().setStackInSlot(16, paper(
                "minecraft:crafting_table",
                Items.OAK_PLANKS,
                new int[] {0, 1, 3, 4}));
            // Two-slot handler whose second real extraction returns nothing. The crafting table
            // needs four planks from grid slots 0, 1, 3 and 4, so it needs both slots of 2.
            // Simulated calls pass straight through.
            final var unstableStorage = new ItemStackHandler(2) {
                // Counts only real extractions, because the && stops before the increment when
                // simulate is true.
                private int actualExtractions;

                @Override
                public ItemStack extractItem(
                        final int slot, final int amount, final boolean simulate) {
                    if (!simulate && ++actualExtractions == 2) {
                        return ItemStack.EMPTY;
                    }
                    return super.extractItem(slot, amount, simulate);
                }
            };
            unstableStorage.setStackInSlot(0, new ItemStack(Items.OAK_PLANKS, 2));
            unstableStorage.setStackInSlot(1, new ItemStack(Items.OAK_PLANKS, 2));
            final var stationPos = helper.absolutePos(STATION);
            // Swaps the chest for a sign, which holds no inventory of its own. The items at the
            // station position are then only in the handler registered in TEST_PORTS under that
            // absolute position.
            helper.getLevel().setBlock(
                stationPos,
                Blocks.OAK_SIGN.defaultBlockState(),
                Block.UPDATE_ALL);
            TEST_PORTS.put(stationPos, unstableStorage);
            final int grudge = ship.getGrudge();
            final int xp = ship.getShipExperience();
            // A result of 0 and both slots still at 2 mean the first real extraction was undone or
            // never done. Unchanged grudge and experience mean nothing was charged.
            helper.assertTrue(
                ShipCraftingTask.tick(ship, helper.getLevel(), helper.absolutePos(COMMAND)) == 0
                        && unstableStorage.getStackInSlot(0).getCount() == 2
                        && unstableStorage.getStackInSlot(1).getCount() == 2
                        && ship.getGrudge() == grudge
                        && ship.getShipExperience() == xp,
                "Failed extraction created an output, consumed stock, or charged rewards");

            // Without recipe paper nothing is crafted.
            ship.cargo().setStackInSlot(16, ItemStack.EMPTY);
            helper.assertTrue(
                ShipCraftingTask.tick(ship, helper.getLevel(), helper.absolutePos(COMMAND)) == 0,
                "Crafting ran without mainhand Recipe Paper");
        } finally {
            cleanup(helper, ship, owner);
        }

        helper.succeed();
    }

    /**
     * Each call makes a player with a new random UUID, so owner and other in the first test are
     * different players.
     */
    private static ServerPlayer owner(final GameTestHelper helper) {
        return GameTestPlayers.get(
            helper.getLevel(), new GameProfile(UUID.randomUUID(), "TaskOwner"));
    }

    private static PlayableShipEntity ship(
            final GameTestHelper helper,
            final ServerPlayer owner) {
        // No AI and no gravity keep the ship in place at COMMAND's centre throughout the test.
        // Grudge 1000 covers the costs a task may charge.
        final InazumaEntity ship = ModEntities.INAZUMA.get().create(helper.getLevel());
        ship.setOwnerUUID(owner.getUUID());
        ship.setNoAi(true);
        ship.setNoGravity(true);
        ship.setGrudge(1_000);
        ship.setPos(helper.absolutePos(COMMAND).getCenter());
        helper.getLevel().addFreshEntity(ship);
        // The owner is moved onto the ship so that range checks pass until a test moves them away.
        owner.setPos(ship.position());
        return ship;
    }

    private static void station(
            final GameTestHelper helper,
            final ServerPlayer owner,
            final Block block) {
        // The crane gets the same owner as the ship before pairing; the assertion stops the test
        // if the station cannot be paired.
        helper.setBlock(CRANE, ModBlocks.CRANE.get());
        helper.setBlock(STATION, block);
        final var crane = (CraneBlockEntity) helper.getBlockEntity(CRANE);
        crane.setOwner(owner.getUUID());
        helper.assertTrue(
            crane.pairContainer(helper.absolutePos(STATION)),
            "Task fixture cannot pair its station");
    }

    private static void cleanup(
            final GameTestHelper helper,
            final PlayableShipEntity ship,
            final ServerPlayer owner) {
        // Both entities are discarded and both blocks set to air. The sign or furnace at STATION
        // is removed as well.
        ship.discard();
        owner.discard();
        helper.setBlock(CRANE, Blocks.AIR);
        helper.setBlock(STATION, Blocks.AIR);
    }

    /** Builds recipe paper holding the given ingredient in each listed slot,
     * written through the shared StackData envelope. */
    private static ItemStack paper(
            final String recipeId,
            final Item ingredient,
            final int[] slots) {
        // Each listed grid slot gets one saved ingredient stack tagged with a "Slot" byte. The
        // list and the recipe id go into the stack's data under "Recipe" and "RecipeId".
        final ItemStack stack = new ItemStack(ModItems.RECIPE_PAPER.get());
        final ListTag suppliers = new ListTag();
        // Registry access for saving item stacks comes from the running server.
        final var server = ServerLifecycleHooks.getCurrentServer();
        final var registries = server.registryAccess();
        for (final int slot : slots) {
            final CompoundTag supplier = (CompoundTag)
                new ItemStack(ingredient).save(registries);
            supplier.putByte("Slot", (byte) slot);
            suppliers.add(supplier);
        }
        StackData.update(stack, data -> data.put("Recipe", suppliers));
        StackData.update(stack, data -> data.putString("RecipeId", recipeId));
        return stack;
    }

    /** Test item handlers keyed by station position. */
    static final Map<BlockPos, IItemHandler> TEST_PORTS = new ConcurrentHashMap<>();

    /**
     * No instances; every member is static.
     */
    private TaskSettingsGameTests() {
    }
}
