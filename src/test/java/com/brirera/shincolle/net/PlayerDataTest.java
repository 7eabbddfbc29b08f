/*
 * Checks, through a running test server and client, that a player's admiral record keeps its data
 * across respawn, save and login. It checks that the fleet command item and its menu edit the
 * roster on the server and mirror it into ClientFleet. It checks that formation layouts and attack
 * multipliers give fixed values, and that opening a ship's menu adds its kind to the collection
 * book. Tests that change the local player's roster, book, hand or ships put them back at the end,
 * so later tests start from the same state.
 */
package com.brirera.shincolle.net;

import static com.brirera.shincolle.net.Net.lastKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.ClientFleet;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.menu.FleetCommandMenu;
import com.brirera.shincolle.network.FleetNameMessage;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.player.AdmiralCapabilities;
import com.brirera.shincolle.player.AdmiralData;
import com.brirera.shincolle.player.FleetFormationLayout;
import com.brirera.shincolle.player.FleetFormationModifiers;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The admiral record, fleet roster and menu, formations and the collection book; roster and book sent at login. */
class PlayerDataTest {
    @Test
    void admiralRecordSurvivesRespawnAndLoadsDefensively() {
        ServerPlayer player = Net.player("Admiral", 4400);
        AdmiralData data = AdmiralCapabilities.get(player).orElseThrow();
        data.registerMarriage();
        data.registerMarriage();
        data.setBossCooldown(77);
        data.fleetRoster().setName(0, "Home Fleet");
        data.discoverShip("inazuma");
        // Respawn builds a new ServerPlayer, and the asserts below show the record carried over to
        // it with the same admiral id, two marriages and cooldown 77.
        ServerPlayer fresh = TestHost.SERVER.getPlayerList().respawn(player, false);
        AdmiralData kept = AdmiralCapabilities.get(fresh).orElseThrow();
        assertEquals(data.admiralId(), kept.admiralId());
        assertEquals(2, kept.marriageCount());
        assertEquals(77, kept.bossCooldown());
        // A fresh record starts with its own random id, so matching data.admiralId() after
        // deserializeNBT proves the id is read from the tag rather than kept.
        AdmiralData saved = new AdmiralData(UUID.randomUUID());
        saved.deserializeNBT(kept.serializeNBT());
        assertEquals(data.admiralId(), saved.admiralId());
        assertEquals(2, saved.marriageCount());
        assertEquals(77, saved.bossCooldown());
        assertEquals("Home Fleet", saved.fleetRoster().name(0));
        assertTrue(saved.hasDiscoveredShip("inazuma"));
        // A hand-built tag with no id and a negative count tests loading: the generated id stays
        // and -3 is brought up to 0.
        AdmiralData loaded = new AdmiralData(UUID.randomUUID());
        UUID generated = loaded.admiralId();
        CompoundTag tag = new CompoundTag();
        tag.putInt("MarriageCount", -3);
        loaded.deserializeNBT(tag);
        assertEquals(generated, loaded.admiralId());
        assertEquals(0, loaded.marriageCount());
    }

    @Test
    void fleetCommandPutsOwnShipIntoRosterAndBackOutAndTheClientFollows() {
        ServerPlayer local = Net.local();
        ServerPlayer stranger = Net.player("Stranger", 4410);
        InazumaEntity ship = Net.ship(local, 4410);
        // The stranger uses the command item on a ship owned by the local player, which must be
        // refused with not_owner and leave the stranger's roster untouched.
        stranger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.FLEET_COMMAND.get()));
        stranger.interactOn(ship, InteractionHand.MAIN_HAND);
        assertEquals("message.shincolle.ship.not_owner", lastKey(stranger));
        assertFalse(AdmiralCapabilities.get(stranger).orElseThrow().fleetRoster().contains(ship.getUUID()));
        local.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.FLEET_COMMAND.get()));
        // On an own ship the item toggles: the first use adds it to the roster and to the client
        // view, whose members are Optional slots, and the second use takes it out again.
        local.interactOn(ship, InteractionHand.MAIN_HAND);
        assertTrue(AdmiralCapabilities.get(local).orElseThrow().fleetRoster().contains(ship.getUUID()));
        assertTrue(ClientFleet.fleet().members().contains(Optional.of(ship.getUUID())));
        local.interactOn(ship, InteractionHand.MAIN_HAND);
        assertFalse(AdmiralCapabilities.get(local).orElseThrow().fleetRoster().contains(ship.getUUID()));
        assertFalse(ClientFleet.fleet().members().contains(Optional.of(ship.getUUID())));
        // Clearing the hand and discarding the ship keeps later tests on the local player from
        // inheriting them.
        local.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ship.discard();
    }

    @Test
    void fleetMenuPicksFormationAndRenamesTheOpenFleetOnly() {
        ServerPlayer local = Net.local();
        local.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.FLEET_COMMAND.get()));
        // Using the item in the air opens the fleet menu as the player's open container, which the
        // cast below relies on.
        local.getMainHandItem().use(local.level(), local, InteractionHand.MAIN_HAND);
        FleetCommandMenu menu = (FleetCommandMenu) local.containerMenu;
        var roster = AdmiralCapabilities.get(local).orElseThrow().fleetRoster();
        int fleet = roster.selectedFleet();
        int formation = roster.formation(fleet);
        String name = roster.name(fleet);
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, FleetCommandMenu.BUTTON_NEXT_FORMATION);
        // Formations cycle through six values, so from 5 the next button wraps to 0.
        assertEquals((formation + 1) % 6, roster.formation(fleet));
        // A name message carrying a container id other than the open menu's is ignored; only the
        // matching id renames the fleet, and the new name reaches ClientFleet.
        ShinColleNetwork.sendToServer(new FleetNameMessage(menu.containerId + 1, fleet, "Wrong Menu"));
        assertFalse("Wrong Menu".equals(roster.name(fleet)));
        ShinColleNetwork.sendToServer(new FleetNameMessage(menu.containerId, fleet, "Kido Butai"));
        assertEquals("Kido Butai", roster.name(fleet));
        assertEquals("Kido Butai", ClientFleet.fleet().name());
        // Put back the formation, name, menu and hand so other tests see the local player as it
        // was.
        roster.setFormation(fleet, formation);
        roster.setName(fleet, name);
        local.closeContainer();
        local.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void aJoiningClientIsSentItsRosterAndCollection() {
        Minecraft mc = Minecraft.getInstance();
        AdmiralData data = AdmiralCapabilities.get(Net.local()).orElseThrow();
        int fleet = data.fleetRoster().selectedFleet();
        String name = data.fleetRoster().name(fleet);
        // Rename and discover before disconnecting, so the values seen after rejoining can only
        // have come from the login sync.
        data.fleetRoster().setName(fleet, "Rejoined");
        var book = java.util.List.copyOf(data.discoveredShips());
        data.discoverShip("inazuma");
        mc.disconnect();
        mc.joinSingleplayer();
        assertEquals("Rejoined", ClientFleet.fleet().name());
        assertTrue(AdmiralCapabilities.get(mc.player).orElseThrow().hasDiscoveredShip("inazuma"));
        // The record is looked up again after rejoining, then the old name and the copy of the
        // book taken before the change are restored.
        data = AdmiralCapabilities.get(Net.local()).orElseThrow();
        data.fleetRoster().setName(fleet, name);
        data.replaceDiscoveredShips(book);
    }

    @Test
    void formationOffsetsAndAttackMultipliers() {
        // With LINE_AHEAD and 2 as the second argument the offset is (0, 0, -6); a second argument
        // of 6, or the NONE layout, gives Vec3.ZERO.
        assertEquals(0, new Vec3(0, 0, -6).distanceTo(FleetFormationLayout.offset(FleetFormationLayout.LINE_AHEAD, 2, 0, 1)), 1e-9);
        assertEquals(Vec3.ZERO, FleetFormationLayout.offset(FleetFormationLayout.LINE_AHEAD, 6, 0, 1));
        assertEquals(Vec3.ZERO, FleetFormationLayout.offset(FleetFormationLayout.NONE, 2, 0, 1));
        // LINE_AHEAD with second argument 0 doubles attack, while DIAMOND with 5 scales it to 0.6.
        assertEquals(2.0, FleetFormationModifiers.attackMultiplier(FleetFormationLayout.LINE_AHEAD, 0), 1e-9);
        assertEquals(0.6, FleetFormationModifiers.attackMultiplier(FleetFormationLayout.DIAMOND, 5), 1e-9);
    }

    @Test
    void openingAShipMenuRecordsItsKindAndSyncsTheBook() {
        ServerPlayer local = Net.local();
        InazumaEntity ship = Net.ship(local, 4430);
        var known = java.util.List.copyOf(AdmiralCapabilities.get(local).orElseThrow().discoveredShips());
        // Opening the ship's inventory records its kind on the server and in the client player's
        // book; discoverShip returns false for a non-ship kind such as zombie.
        ship.openCustomInventoryScreen(local);
        assertTrue(AdmiralCapabilities.get(local).orElseThrow().hasDiscoveredShip("inazuma"));
        assertTrue(AdmiralCapabilities.get(Minecraft.getInstance().player).orElseThrow().hasDiscoveredShip("inazuma"));
        assertFalse(AdmiralCapabilities.get(local).orElseThrow().discoverShip("zombie"));
        local.closeContainer();
        // The book is reset to the copy taken before the menu opened.
        AdmiralCapabilities.get(local).orElseThrow().replaceDiscoveredShips(known);
        ship.discard();
    }
}
