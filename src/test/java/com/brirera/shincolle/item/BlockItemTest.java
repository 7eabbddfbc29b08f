/*
 * Drives mod blocks and block-like items in the shared test level with fake server players, each
 * test on its own x band so placed blocks never overlap. Each test lays its own floor with
 * setBlock, acts through the item's use method or the shared click helper, then checks the level,
 * the stack's saved data or the open menu. The recipe paper tests open the menu by using the
 * paper, click slots while holding a carried stack, and read what the paper saved only after the
 * container is closed.
 */
package com.brirera.shincolle.item;

import static com.brirera.shincolle.item.ItemTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.menu.RecipePaperMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

/** Recipe paper, ship tanks, waypoint blocks and the abyssal frame. x 3900-3999. */
class BlockItemTest {
    @Test
    void recipePaperKeepsAGhostGridWithoutTakingItems() {
        ServerPlayer player = player("scribe", 3900.5, 101, 0.5);
        ItemStack paper = new ItemStack(ModItems.RECIPE_PAPER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, paper);
        // Using the paper opens its menu on the player; assertInstanceOf both checks the type and
        // returns the menu for the clicks below.
        paper.use(level(), player, InteractionHand.MAIN_HAND);
        RecipePaperMenu menu = assertInstanceOf(RecipePaperMenu.class, player.containerMenu);
        menu.setCarried(new ItemStack(ModItems.GRUDGE.get(), 5));
        // Clicks go to slot 0, then to slot 3 with button 0 and button 1, then to slot 9. The
        // saved grid is expected to end with a single entry at slot 0, so the button-1 click
        // leaves slot 3 empty and the slot 9 click adds nothing.
        menu.clicked(0, 0, ClickType.PICKUP, player);
        menu.clicked(3, 0, ClickType.PICKUP, player);
        menu.clicked(3, 1, ClickType.PICKUP, player);
        menu.clicked(9, 0, ClickType.PICKUP, player);
        // The carried five grudge are still all there after every click, so the grid only records
        // ghost copies.
        assertEquals(5, menu.getCarried().getCount());
        player.closeContainer();
        // Type 10 in getList is the compound tag type, so each grid entry is a compound with a
        // byte Slot.
        var grid = StackData.get(paper).getList("Recipe", 10);
        assertEquals(1, grid.size());
        assertEquals(0, grid.getCompound(0).getByte("Slot"));
    }

    @Test
    void recipePaperSavesACustomRecipeWhoseResultIsComputed() {
        ServerPlayer player = player("shellscribe", 3910.5, 101, 0.5);
        ItemStack paper = new ItemStack(ModItems.RECIPE_PAPER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, paper);
        paper.use(level(), player, InteractionHand.MAIN_HAND);
        RecipePaperMenu menu = assertInstanceOf(RecipePaperMenu.class, player.containerMenu);
        // Fills the 3x3 grid row by row: index 4 is the centre and gets empty ammunition, and the
        // other eight get swiftness potions, the same shape the enchant shell recipe matches in
        // ItemRegistryTest.
        for (int slot = 0; slot < 9; slot++) {
            menu.setCarried(slot == 4 ? new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.EMPTY_AMMUNITION).get())
                    : PotionContents.createItemStack(Items.POTION, Potions.SWIFTNESS));
            menu.clicked(slot, 0, ClickType.PICKUP, player);
        }
        menu.setCarried(ItemStack.EMPTY);
        player.closeContainer();
        // No result was placed by hand; the paper is expected to recognise the enchant_shell
        // recipe from the saved grid alone.
        assertEquals(ResourceLocation.fromNamespaceAndPath("shincolle", "enchant_shell"), RecipePaperMenu.recipeId(paper).orElseThrow());
    }

    @Test
    void shipTankPicksUpASourceAndPoursItBack() {
        ServerPlayer player = player("tanker", 3920.5, 102, 0.5);
        // A pitch of 90 looks straight down, so the use from y 102 aims at the water source at y
        // 100, which sits on stone at y 99.
        player.setXRot(90);
        BlockPos water = new BlockPos(3920, 100, 0);
        level().setBlock(water.below(), Blocks.STONE.defaultBlockState(), 3);
        level().setBlock(water, Blocks.WATER.defaultBlockState(), 3);
        ItemStack tank = new ItemStack(ModItems.SHIP_TANK_SMALL.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, tank);
        // use returns a holder whose object is the resulting stack, which may be a new stack, so
        // the test keeps working on that object and not on the old local.
        tank = tank.use(level(), player, InteractionHand.MAIN_HAND).getObject();
        assertTrue(level().getBlockState(water).isAir());
        // 1 000 mB is one bucket of water, the whole source block taken in.
        assertEquals(1_000, tank.getCapability(Capabilities.FluidHandler.ITEM).getFluidInTank(0).getAmount());
        // The returned stack is put back in the hand, because the second use reads the stack from
        // the hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, tank);
        tank = tank.use(level(), player, InteractionHand.MAIN_HAND).getObject();
        assertTrue(level().getBlockState(water).is(Blocks.WATER));
        assertTrue(tank.getCapability(Capabilities.FluidHandler.ITEM).getFluidInTank(0).isEmpty());
    }

    @Test
    void onlyTheOwnerCanBreakAWaypoint() {
        ServerPlayer owner = player("surveyor", 3940.5, 101, 0.5);
        ServerPlayer other = player("vandal", 3940.5, 101, 0.5);
        BlockPos floor = new BlockPos(3940, 100, 0);
        level().setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WAYPOINT.get()));
        // Clicking the floor's top face places the waypoint one block up, at floor.above().
        click(owner, floor);
        BlockState waypoint = level().getBlockState(floor.above());
        assertTrue(waypoint.is(ModBlocks.WAYPOINT.get()));
        assertTrue(waypoint.getCollisionShape(level(), floor.above()).isEmpty());
        // A destroy progress of 0 means the other player never breaks the block, whereas the owner
        // makes progress.
        assertEquals(0.0F, waypoint.getDestroyProgress(other, level(), floor.above()));
        assertTrue(waypoint.getDestroyProgress(owner, level(), floor.above()) > 0.0F);
    }

    @Test
    void abyssalFrameCapsFallingAndLiftsClimbers() {
        BlockPos pos = new BlockPos(3960, 101, 0);
        level().setBlock(pos, ModBlocks.ABYSSAL_FRAME.get().defaultBlockState(), 3);
        level().setBlock(pos.below(), ModBlocks.ABYSSAL_FRAME.get().defaultBlockState(), 3);
        // Pressed against the frame's side: the box reaches past its inset collision into the block.
        ServerPlayer player = player("climber", 3959.73, 101, 0.5);
        BlockState frame = level().getBlockState(pos);
        assertTrue(frame.isLadder(level(), pos, player));
        // A downward speed of 0.5 and a fall distance of 20 are set before one tick, so the
        // assertions show that one tick caps the speed above -0.2 and clears the fall.
        player.setDeltaMovement(0, -0.5, 0);
        player.fallDistance = 20;
        TestHost.tick(1);
        assertTrue(player.getDeltaMovement().y > -0.2, "the fall is capped");
        assertEquals(0.0F, player.fallDistance);
        // A boat beside the frame is lifted when its rider presses forward.
        Boat boat = EntityType.BOAT.create(level());
        // A boat is 1.375 wide, so half of it is 0.6875, and centring it at 3960.03 - 0.6875 puts
        // its edge at x 3960.03, just inside the frame like the climber above.
        boat.setPos(3960.03 - 0.6875, 100, 0.5);
        level().addFreshEntity(boat);
        ServerPlayer rider = player("rower", 3959, 100, 0.5);
        rider.startRiding(boat, true);
        // zza is the forward input, so 1 stands for pressing forward while riding.
        rider.zza = 1;
        TestHost.tick(2);
        assertTrue(boat.getY() > 100, "the boat is lifted");
        player.setShiftKeyDown(true);
        // entityInside is called directly with the player sneaking, and it is expected to set the
        // vertical speed to exactly 0.08.
        frame.entityInside(level(), pos, player);
        assertEquals(0.08, player.getDeltaMovement().y);
    }
}
