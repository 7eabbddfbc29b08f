/*
 * Drives the small and large shipyards through the shared test level the way a player would. It
 * places blocks, clicks to form a structure or open a menu, loads materials through the block
 * entity's construction inventory, presses menu buttons, then ticks the server until an egg
 * appears in the output slot. The load helper fills the four material slots that both
 * small-shipyard tests rely on before a build button will work. The large-shipyard test also
 * checks the lava intake on the floor and that the structure unforms as soon as one block goes.
 */
package com.brirera.shincolle.item;

import static com.brirera.shincolle.item.ItemTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.block.LargeShipyardStructure;
import com.brirera.shincolle.block.SmallShipyardBlock;
import com.brirera.shincolle.blockentity.LargeShipyardBlockEntity;
import com.brirera.shincolle.blockentity.SmallShipyardBlockEntity;
import com.brirera.shincolle.construction.ShipRoll;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.menu.LargeShipyardMenu;
import com.brirera.shincolle.menu.SmallShipyardMenu;


import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Small and large shipyards: build from loaded materials, the recipe and roll rules. x 3200-3299. */
class ShipyardTest {
    /**
     * Sets slots 0 to 3 to grudge, abyssium, ammo and polymetal, all at the same count; it
     * replaces the stacks rather than adding to them, so a second call with 16 after one with 15
     * leaves exactly 16 of each.
     */
    private static void load(net.neoforged.neoforge.items.ItemStackHandler inv, int amount) {
        inv.setStackInSlot(0, new ItemStack(ModItems.GRUDGE.get(), amount));
        inv.setStackInSlot(1, new ItemStack(ModItems.ABYSSIUM.get(), amount));
        inv.setStackInSlot(2, new ItemStack(ModItems.AMMO.get(), amount));
        inv.setStackInSlot(3, new ItemStack(ModItems.POLYMETAL.get(), amount));
    }

    @Test
    void smallShipyardBuildsAnEggFromItsMaterials() {
        // The player stands just above and inside the stone block below, so the click lands on
        // that block and the shipyard is placed on top of it.
        ServerPlayer player = player("builder", 3200.5, 101, 0.5);
        BlockPos floor = new BlockPos(3200, 100, 0);
        level().setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SMALL_SHIPYARD.get()));
        click(player, floor);
        BlockPos pos = floor.above();
        // A player at this spot gets a shipyard that faces north.
        assertEquals(Direction.NORTH, level().getBlockState(pos).getValue(SmallShipyardBlock.FACING));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Clicking the placed block with an empty hand opens its menu, which then becomes the
        // player's containerMenu.
        click(player, pos);
        SmallShipyardMenu menu = assertInstanceOf(SmallShipyardMenu.class, player.containerMenu);
        var inv = ((SmallShipyardBlockEntity) level().getBlockEntity(pos)).construction().inventory();
        load(inv, 16);
        // Slot 4 gets coal before the build starts; with it and 16 of each material, the ship
        // button is accepted and the block shows ACTIVE within two ticks.
        inv.setStackInSlot(4, new ItemStack(net.minecraft.world.item.Items.COAL));
        // The menu opened by a click refuses the Hibiki recipe even with 16 of each, while the
        // menu built directly with a false flag in the next test accepts the same load.
        assertFalse(menu.clickMenuButton(player, SmallShipyardMenu.BUTTON_HIBIKI));
        assertTrue(menu.clickMenuButton(player, SmallShipyardMenu.BUTTON_SHIP));
        TestHost.tick(2);
        assertTrue(level().getBlockState(pos).getValue(SmallShipyardBlock.ACTIVE));
        // Putting instant construction material in slot 4 finishes the build; the loop ticks at
        // most 20 times and stops as soon as output slot 5 holds something, so the test doesn't
        // depend on the exact build time.
        inv.setStackInSlot(4, new ItemStack(ModItems.INSTANT_CONSTRUCTION_MATERIAL.get(), 8));
        for (int i = 0; i < 20 && inv.getStackInSlot(5).isEmpty(); i++) TestHost.tick(1);
        ItemStack egg = inv.getStackInSlot(5);
        assertTrue(egg.is(ModItems.SMALL_SHIP_EGG.get()));
        // The egg records the amount of each material it was built from, here 16 of each.
        assertArrayEquals(new int[] {16, 16, 16, 16}, ConstructionEggItem.materials(egg));
    }

    @Test
    void fixedRecipeTakesNothingWithoutEnoughMaterialAndUnknownRollsFallBack() {
        BlockPos pos = new BlockPos(3220, 100, 0);
        level().setBlock(pos, ModBlocks.SMALL_SHIPYARD.get().defaultBlockState(), 3);
        SmallShipyardBlockEntity shipyard = (SmallShipyardBlockEntity) level().getBlockEntity(pos);
        ServerPlayer player = player("planner", 3220.5, 101, 0.5);
        // The menu is created directly with window id 5 and no click, so the buttons can be
        // pressed straight away.
        SmallShipyardMenu fixed = new SmallShipyardMenu(5, player.getInventory(), shipyard, false);
        // With 15 of each, one short of what either recipe needs, both buttons are refused and
        // slot 0 still holds 15, so a refused build takes nothing.
        load(shipyard.construction().inventory(), 15);
        assertFalse(fixed.clickMenuButton(player, SmallShipyardMenu.BUTTON_SHIP));
        assertFalse(fixed.clickMenuButton(player, SmallShipyardMenu.BUTTON_HIBIKI));
        assertEquals(15, shipyard.construction().inventory().getStackInSlot(0).getCount());
        // A recipe index far past the known recipes is refused rather than started.
        assertFalse(fixed.clickMenuButton(player, SmallShipyardMenu.RECIPE_BUTTON_BASE + 999));
        load(shipyard.construction().inventory(), 16);
        // With 16 of each the Hibiki recipe is accepted and slot 0 is emptied, so it uses up all
        // 16.
        assertTrue(fixed.clickMenuButton(player, SmallShipyardMenu.BUTTON_HIBIKI));
        assertTrue(shipyard.construction().inventory().getStackInSlot(0).isEmpty());
        // An unknown roll such as -1 falls back to ABYSSAL_DESTROYER_I.
        assertEquals(ModEntities.ABYSSAL_DESTROYER_I.get(), ShipRoll.type(-1));
        // From build type 1 with true the next type is 3; from 3 with false it is 2.
        assertEquals(3, SmallShipyardMenu.nextBuildType(1, true));
        assertEquals(2, SmallShipyardMenu.nextBuildType(3, false));
    }

    @Test
    void largeShipyardFormsOnlyWhenWholeAndUnformsWhenBroken() {
        BlockPos core = new BlockPos(3252, 103, 2);
        // Lays a 3 by 3 polymetal floor at y 101 over x 3251 to 3253 and z 1 to 3, with the
        // compressed grudge core two blocks above its centre.
        for (int x = 1; x <= 3; x++) for (int z = 1; z <= 3; z++) level().setBlock(new BlockPos(3250 + x, 101, z), ModBlocks.POLYMETAL_BLOCK.get().defaultBlockState(), 3);
        // Only three of the four corner pillars are placed, so the first click must leave the
        // shipyard unformed.
        int[][] corners = {{1, 1}, {1, 3}, {3, 1}};
        for (int[] c : corners) level().setBlock(new BlockPos(3250 + c[0], 102, c[1]), ModBlocks.POLYMETAL_BLOCK.get().defaultBlockState(), 3);
        level().setBlock(core, ModBlocks.COMPRESSED_GRUDGE_BLOCK.get().defaultBlockState(), 3);
        ServerPlayer player = player("foreman", 3252.5, 104, 2.5);
        click(player, core);
        LargeShipyardBlockEntity shipyard = (LargeShipyardBlockEntity) level().getBlockEntity(core);
        assertFalse(shipyard.formed());
        // Adding the missing corner at (3, 3) completes the frame; the next click forms it and
        // sets MBS to 1.
        level().setBlock(new BlockPos(3253, 102, 3), ModBlocks.POLYMETAL_BLOCK.get().defaultBlockState(), 3);
        click(player, core);
        assertTrue(shipyard.formed());
        assertEquals(1, level().getBlockState(core).getValue(LargeShipyardStructure.MBS));
        // Once it is formed, clicking the core opens the large shipyard menu instead of forming
        // it.
        click(player, core);
        LargeShipyardMenu menu = assertInstanceOf(LargeShipyardMenu.class, player.containerMenu);
        // Puts 1000 of each material into the construction without using item slots; the four move
        // buttons then move each material before button 0 starts the build.
        shipyard.construction().restore(new int[] {1000, 1000, 1000, 1000}, 0);
        for (int m = 0; m < 4; m++) menu.clickMenuButton(player, LargeShipyardMenu.moveButton(m, 0));
        assertTrue(menu.clickMenuButton(player, 0));
        // The large shipyard's slots differ from the small one's: slot 2 takes the coal, slot 1
        // the instant material, and the egg appears in slot 0 within 40 ticks.
        shipyard.construction().inventory().setStackInSlot(2, new ItemStack(net.minecraft.world.item.Items.COAL, 8));
        shipyard.construction().inventory().setStackInSlot(1, new ItemStack(ModItems.INSTANT_CONSTRUCTION_MATERIAL.get(), 30));
        for (int i = 0; i < 40 && shipyard.construction().inventory().getStackInSlot(0).isEmpty(); i++) TestHost.tick(1);
        assertTrue(shipyard.construction().inventory().getStackInSlot(0).is(ModItems.LARGE_SHIP_EGG.get()));
        var lava = level().getCapability(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK, new BlockPos(3251, 101, 1), null);
        var fill = net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE;
        // The floor corner exposes a fluid handler that takes a full 1000 of lava but none of the
        // same amount of water.
        assertEquals(1000, lava.fill(new net.neoforged.neoforge.fluids.FluidStack(net.minecraft.world.level.material.Fluids.LAVA, 1000), fill));
        assertEquals(0, lava.fill(new net.neoforged.neoforge.fluids.FluidStack(net.minecraft.world.level.material.Fluids.WATER, 1000), fill));
        // Removing one corner pillar unforms the shipyard at once, with no click needed.
        level().setBlock(new BlockPos(3251, 102, 1), Blocks.AIR.defaultBlockState(), 3);
        assertFalse(shipyard.formed());
    }
}
