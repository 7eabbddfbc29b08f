/*
 * Checks the target wrench and the crane through the shared click helper. Waypoints and a crane
 * are set on fresh stone floors, then linked and paired with sneak-clicks, and the server is
 * ticked while a no-AI ship sits beneath the crane. The first test walks the whole chain from
 * linking to cargo moving out of a chest. The second checks the refusals: bad pairing targets, a
 * wrench used by a non-owner, and a waypoint linked to itself.
 */
package com.brirera.shincolle.item;

import static com.brirera.shincolle.item.ItemTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.blockentity.WaypointBlockEntity;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.menu.CraneMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

/** Target wrench links waypoints and pairs a crane; the crane moves cargo into a docked ship. x 3300-3399. */
class CraneTest {
    /**
     * Lays stone at (x, y, 0), clicks its top face with a fresh stack of the item and returns the
     * block above, where the placed block is expected. It replaces whatever the player held in the
     * main hand.
     */
    private static BlockPos place(ServerPlayer player, net.minecraft.world.item.Item item, int x, int y) {
        BlockPos floor = new BlockPos(x, y, 0);
        level().setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        click(player, floor);
        return floor.above();
    }

    /**
     * Sneak is set only for this one click and then cleared, so later clicks in the same test
     * aren't sneaking. The click helper skips the block's own handlers when sneaking with an item,
     * so a sneak-click goes straight to the wrench's useOn.
     */
    private static InteractionResult wrench(ServerPlayer player, ItemStack wrench, BlockPos pos, boolean sneak) {
        player.setItemInHand(InteractionHand.MAIN_HAND, wrench);
        player.setShiftKeyDown(sneak);
        InteractionResult result = click(player, pos);
        player.setShiftKeyDown(false);
        return result;
    }

    @Test
    void wrenchLinksWaypointsAndPairsACraneThatLoadsTheShip() {
        ServerPlayer owner = player("harbourmaster", 3300.5, 105, 0.5);
        BlockPos a = place(owner, ModItems.WAYPOINT.get(), 3300, 99);
        BlockPos b = place(owner, ModItems.WAYPOINT.get(), 3310, 99);
        // Floor at y 103 puts the crane at y 104, four blocks above the chest at y 100 and the
        // ship spawned at y 100.
        BlockPos crane = place(owner, ModItems.CRANE.get(), 3320, 103);
        BlockPos chest = new BlockPos(3324, 100, 0);
        level().setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        ItemStack tool = new ItemStack(ModItems.TARGET_WRENCH.get());
        assertTrue(wrench(owner, tool, a, true).consumesAction());
        // The first sneak-clicked waypoint is remembered on the tool, and the second is linked
        // back to it, so order matters: b's previous becomes a.
        assertTrue(wrench(owner, tool, b, true).consumesAction());
        WaypointBlockEntity second = (WaypointBlockEntity) level().getBlockEntity(b);
        assertEquals(a, second.previous().orElseThrow());
        wrench(owner, tool, b, false);
        // A plain click on a linked waypoint is expected to leave its stay time at 100 ticks.
        assertEquals(100, second.stayTicks());
        wrench(owner, tool, crane, true);
        // Sneak-clicking the crane selects it on the tool, and the next sneak-click on the chest
        // pairs the crane with that container.
        assertTrue(wrench(owner, tool, chest, true).consumesAction());
        CraneBlockEntity craneEntity = (CraneBlockEntity) level().getBlockEntity(crane);
        assertEquals(chest, craneEntity.containerPos().orElseThrow());
        // An empty hand lets the click reach the crane's own handler and open its menu instead of
        // using an item.
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        owner.setPos(3320.5, 105, 0.5);
        click(owner, crane);
        CraneMenu menu = assertInstanceOf(CraneMenu.class, owner.containerMenu);
        assertTrue(menu.clickMenuButton(owner, CraneMenu.BUTTON_ACTIVE));
        var chestItems = level().getCapability(Capabilities.ItemHandler.BLOCK, chest, null);
        chestItems.insertItem(0, new ItemStack(ModItems.GRUDGE.get(), 5), false);
        chestItems.insertItem(1, new ItemStack(ModItems.AMMO.get(), 2), false);
        // With this filter on slot 1, the two ammo are expected to stay in the chest while the
        // five grudge move to the ship.
        craneEntity.setFilter(1, new ItemStack(ModItems.AMMO.get()), true);
        var ship = ship(ModEntities.INAZUMA.get(), owner, 3320.5, 100, 0.5);
        // While the cargo is still to be moved, the ship may not depart.
        assertFalse(craneEntity.canDepart(ship));
        // 16 ticks is waitTicks(5), checked in the other test, for the five grudge.
        TestHost.tick(16);
        assertEquals(5, ship.cargo().getStackInSlot(0).getCount());
        assertEquals(2, chestItems.getStackInSlot(1).getCount());
        assertTrue(craneEntity.canDepart(ship));
        ship.discard();
    }

    @Test
    void pairingAndLinkingRefuseWrongTargets() {
        ServerPlayer owner = player("dockhand", 3350.5, 105, 0.5);
        ServerPlayer stranger = player("stranger", 3350.5, 105, 0.5);
        BlockPos a = place(owner, ModItems.WAYPOINT.get(), 3350, 99);
        BlockPos crane = place(owner, ModItems.CRANE.get(), 3360, 99);
        CraneBlockEntity craneEntity = (CraneBlockEntity) level().getBlockEntity(crane);
        BlockPos far = new BlockPos(3380, 100, 0);
        level().setBlock(far, Blocks.CHEST.defaultBlockState(), 3);
        // A crane refuses to pair with its own position, with a chest 20 blocks away along x, and
        // with the stone under a waypoint.
        assertFalse(craneEntity.pairContainer(crane));
        assertFalse(craneEntity.pairContainer(far));
        assertFalse(craneEntity.pairContainer(a.below()));
        ItemStack tool = new ItemStack(ModItems.TARGET_WRENCH.get());
        // The stranger never placed the waypoint, so the wrench fails and tells them not_owner.
        assertEquals(InteractionResult.FAIL, wrench(stranger, tool, a, false));
        assertTrue(told(stranger, "message.shincolle.wrench.not_owner"));
        wrench(owner, tool, a, true);
        // After a selects a, sneak-clicking a again would link it to itself, which fails with
        // same_waypoint.
        assertEquals(InteractionResult.FAIL, wrench(owner, tool, a, true));
        assertTrue(told(owner, "message.shincolle.wrench.same_waypoint"));
        var ship = ship(ModEntities.INAZUMA.get(), owner, 3360.5, 100, 0.5);
        // This crane has no paired container, and the ship is expected to be free to depart at
        // once.
        assertTrue(craneEntity.canDepart(ship));
        assertEquals(16, CraneBlockEntity.waitTicks(5));
        ship.discard();
    }
}
