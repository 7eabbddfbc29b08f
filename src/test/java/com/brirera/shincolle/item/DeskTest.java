/*
 * Tests the admiral desk block and its portable item forms. Some requests are sent through
 * ShinColleNetwork.sendToServer from the client-side Minecraft player, then the matching server
 * player's state is checked. admiral() finds that server player by UUID and moves it here, so
 * tests using it share one player and its open menu; tests that need no network use fresh named
 * players. The assertions right after each send expect the message, and any reply to the client,
 * to be handled before sendToServer returns.
 */
package com.brirera.shincolle.item;

import static com.brirera.shincolle.item.ItemTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.block.AdmiralDeskBlock;
import com.brirera.shincolle.client.ClientTargetList;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.command.ShipTargetLists;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.menu.AdmiralDeskMenu;
import com.brirera.shincolle.menu.DeskBookCatalog;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.network.DeskRadarOpenShipMessage;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.network.TargetListEditMessage;
import com.brirera.shincolle.player.AdmiralCapabilities;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The admiral desk and its portable pages: radar, book, target list; requests come from the client stand-in. x 3800-3899. */
class DeskTest {
    /** The server side of the client stand-in's player, moved to this class's area. */
    private static ServerPlayer admiral() {
        // Finds the server player whose UUID matches the client's player, and moves it on every
        // call.
        ServerPlayer player = TestHost.SERVER.getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID());
        player.setPos(3800.5, 101, 0.5);
        return player;
    }

    @Test
    void deskPlacedFacingThePlayerOpensItsMenu() {
        ServerPlayer player = player("clerk", 3850.5, 101, 0.5);
        BlockPos floor = new BlockPos(3850, 100, 0);
        level().setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ADMIRAL_DESK.get()));
        click(player, floor);
        // Placed from the clicking player's position, the desk is expected to face north.
        assertEquals(Direction.NORTH, level().getBlockState(floor.above()).getValue(AdmiralDeskBlock.FACING));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        click(player, floor.above());
        // Opened from the block, the desk menu isn't portable, unlike the radar-opened one below.
        assertFalse(assertInstanceOf(AdmiralDeskMenu.class, player.containerMenu).portable());
    }

    @Test
    void portableRadarOpensAnOwnedShipWithinRangeOnly() {
        ServerPlayer player = admiral();
        ItemStack radar = new ItemStack(ModItems.DESK_RADAR.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, radar);
        radar.use(level(), player, InteractionHand.MAIN_HAND);
        AdmiralDeskMenu desk = assertInstanceOf(AdmiralDeskMenu.class, player.containerMenu);
        assertTrue(desk.portable());
        // The radar opens the desk on function 1, and the client-side player also shows the desk
        // menu afterwards.
        assertEquals(1, desk.initialFunction());
        assertInstanceOf(AdmiralDeskMenu.class, Minecraft.getInstance().player.containerMenu);
        // The radar range limit lies between 127 and 129 blocks: an owned ship at +129 is refused,
        // and one at +127 opens. The stranger ship is close but has no owner.
        PlayableShipEntity far = ship(ModEntities.INAZUMA.get(), player, 3800.5 + 129, 101, 0.5);
        PlayableShipEntity stranger = ship(ModEntities.INAZUMA.get(), null, 3810.5, 101, 0.5);
        ShinColleNetwork.sendToServer(new DeskRadarOpenShipMessage(far.getId()));
        ShinColleNetwork.sendToServer(new DeskRadarOpenShipMessage(stranger.getId()));
        // Both refused requests leave the very same desk menu open.
        assertSame(desk, player.containerMenu);
        PlayableShipEntity near = ship(ModEntities.INAZUMA.get(), player, 3800.5 + 127, 101, 0.5);
        ShinColleNetwork.sendToServer(new DeskRadarOpenShipMessage(near.getId()));
        assertInstanceOf(ShipEquipmentMenu.class, player.containerMenu);
        // The admiral is shared with other tests, so its menu is closed and its hand cleared.
        player.closeContainer();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        far.discard();
        stranger.discard();
        near.discard();
    }

    @Test
    void bookPagesOpenForTheShipKindsMet() {
        ServerPlayer player = player("reader", 3860.5, 101, 0.5);
        PlayableShipEntity ship = ship(ModEntities.INAZUMA.get(), player, 3861.5, 101, 0.5);
        // Book pages are one ahead of FLEET_SHIPS indices: if inazuma sat at index 3, its page
        // would be 4.
        int page = DeskBookCatalog.FLEET_SHIPS.indexOf("inazuma") + 1;
        var met = AdmiralCapabilities.get(player).orElseThrow();
        assertFalse(DeskBookCatalog.canReadPage(5, page, met.discoveredShips()));
        player.setShiftKeyDown(true);
        // A sneaking interaction with the ship is what records its kind as discovered for this
        // player.
        player.interactOn(ship, InteractionHand.MAIN_HAND);
        assertTrue(DeskBookCatalog.canReadPage(5, page, met.discoveredShips()));
        // Only the met kind unlocks: the next ship's page and the page past the end of FLEET_SHIPS
        // stay closed, while page 3 of chapter 1 is readable with no ship met.
        assertFalse(DeskBookCatalog.canReadPage(5, page + 1, met.discoveredShips()));
        assertFalse(DeskBookCatalog.canReadPage(5, DeskBookCatalog.FLEET_SHIPS.size() + 1, met.discoveredShips()));
        assertTrue(DeskBookCatalog.canReadPage(1, 3, met.discoveredShips()));
        ship.discard();
    }

    @Test
    void removingATargetEntryResyncsTheClientList() {
        ServerPlayer player = admiral();
        ShipTargetLists lists = ShipTargetLists.get(TestHost.SERVER);
        // Two entries are toggled on directly on the server lists, then removed one at a time by
        // client messages.
        lists.toggle(player.getUUID(), "minecraft:zombie");
        lists.toggle(player.getUUID(), "minecraft:skeleton");
        ShinColleNetwork.sendToServer(new TargetListEditMessage("minecraft:zombie"));
        assertFalse(lists.list(player.getUUID()).contains("minecraft:zombie"));
        // After the zombie is removed, the client copy holds exactly the skeleton.
        assertEquals(java.util.List.of("minecraft:skeleton"), ClientTargetList.types());
        ShinColleNetwork.sendToServer(new TargetListEditMessage("minecraft:skeleton"));
        assertTrue(ClientTargetList.types().isEmpty());
    }
}
