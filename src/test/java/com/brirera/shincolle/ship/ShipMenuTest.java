/*
 * Drives the ship equipment menu and the ship's stored state. It covers button clicks and behavior
 * messages sent from the client side, cargo pages unlocked by drum equipment, the held item shown
 * from cargo, a full save and reload, and fitting equipment by hand. The menu test opens the menu
 * with a sneaking empty-hand click. It then addresses the menu by the player's containerMenu id,
 * which both the client button call and ShipBehaviorSettingMessage carry.
 */
package com.brirera.shincolle.ship;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.state.ShipBehaviorSettings;
import com.brirera.shincolle.equipment.LegacySupportEquipment;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.menu.ShipEquipmentMenu;
import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.network.ShipBehaviorSettingMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Menu settings from the client, cargo pages and held items, fitting equipment. */
class ShipMenuTest {
    @Test
    void clientMenuButtonsAndBehaviorMessageChangeTheShip() {
        ServerPlayer owner = Ships.clientAdmiral(1200, 2);
        InazumaEntity ship = Ships.spawn(ModEntities.INAZUMA, 1200, 0);
        ship.setOwnerUUID(owner.getUUID());
        owner.setShiftKeyDown(true);
        Ships.click(owner, ship, ItemStack.EMPTY);
        owner.setShiftKeyDown(false);
        int id = owner.containerMenu.containerId;
        boolean collect = ship.isAutoCollectionEnabled();
        // The click goes through the client's game mode, so it reaches the ship by the same path
        // as a real button press, aimed at the open menu's container id.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(id, ShipEquipmentMenu.BUTTON_TOGGLE_AUTO_COLLECTION);
        assertEquals(!collect, ship.isAutoCollectionEnabled());
        // A behavior setting is sent as its ordinal in ShipBehaviorSettings.Setting together with
        // the new value.
        int flee = ShipBehaviorSettings.Setting.FLEE_HP.ordinal();
        ShinColleNetwork.sendToServer(new ShipBehaviorSettingMessage(id, flee, 60));
        assertEquals(60, ship.behaviorSettings().fleeHealthPercent());
        // Both later messages are refused: 101 is above the percent range, and id + 1 names a
        // container the player does not have open. The flee threshold therefore stays at 60.
        ShinColleNetwork.sendToServer(new ShipBehaviorSettingMessage(id, flee, 101));
        ShinColleNetwork.sendToServer(new ShipBehaviorSettingMessage(id + 1, flee, 10));
        assertEquals(60, ship.behaviorSettings().fleeHealthPercent());
        // With the owner 100 blocks from the ship, the open menu no longer acts, so the second
        // click leaves auto collection as it was.
        owner.moveTo(1200, 64, 100, 0, 0);
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(id, ShipEquipmentMenu.BUTTON_TOGGLE_AUTO_COLLECTION);
        assertEquals(!collect, ship.isAutoCollectionEnabled());
        owner.closeContainer();
        ship.discard();
    }

    @Test
    void drumsUnlockCargoPagesAndHandSlotsAreShownHeld() {
        InazumaEntity ship = Ships.spawn(ModEntities.INAZUMA, 1210, 0);
        // Three drums in the first three equipment slots give three cargo pages of 18 slots each,
        // 3 × 18 = 54.
        ship.equipment().setStackInSlot(0, new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.FUEL_DRUM).get()));
        ship.equipment().setStackInSlot(1, new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.TRANSPORT_DRUM).get()));
        ship.equipment().setStackInSlot(2, new ItemStack(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.EMPTY_DRUM).get()));
        // The sword placed in cargo slot 16 is what displayedHeldItem shows, until held items are
        // hidden.
        ship.cargo().setStackInSlot(16, new ItemStack(Items.IRON_SWORD));
        // One tick lets the ship take up the new equipment and cargo before they are read.
        TestHost.tick(1);
        assertEquals(3, ship.cargo().pages());
        assertEquals(54, ship.cargo().getSlots());
        assertTrue(ship.displayedHeldItem(false).is(Items.IRON_SWORD));
        ship.setHeldItemsVisible(false);
        TestHost.tick(1);
        assertTrue(ship.displayedHeldItem(false).isEmpty());
        // All 54 slots are saved, and the ship comes back with them and its settings.
        ship.cargo().setStackInSlot(53, new ItemStack(Items.APPLE, 3));
        ship.setBehaviorSettings(ship.behaviorSettings().with(ShipBehaviorSettings.Setting.WAYPOINT_STAY, 7));
        ship.setOwnerUUID(java.util.UUID.randomUUID());
        ship.addShipExperience(40);
        // saveWithoutId leaves out the entity type, so the id is added by hand for
        // EntityType.create to know which entity to build.
        CompoundTag saved = ship.saveWithoutId(new CompoundTag());
        saved.putString("id", "shincolle:inazuma");
        ship.discard();
        InazumaEntity loaded = (InazumaEntity) EntityType.create(saved, TestHost.level()).orElseThrow();
        // Slot 53 is the last slot of the third page, so it only survives the reload if all three
        // drum pages are saved.
        assertEquals(3, loaded.cargo().storedItems().getStackInSlot(53).getCount());
        assertTrue(loaded.cargo().getStackInSlot(16).is(Items.IRON_SWORD));
        assertEquals(7, loaded.behaviorSettings().waypointStay());
        assertEquals(ship.getOwnerUUID(), loaded.getOwnerUUID());
        assertEquals(2, loaded.getShipLevel());
        assertFalse(loaded.heldItemsVisible());
        assertTrue(loaded.equipment().getStackInSlot(2).is(ModItems.SUPPORT_EQUIPMENT.get(LegacySupportEquipment.EMPTY_DRUM).get()));
    }

    @Test
    void ownerFitsEquipmentAndStatsRise() {
        ServerPlayer owner = Ships.playerAt("Fitter", 1220, 2);
        InazumaEntity ship = Ships.spawn(ModEntities.INAZUMA, 1220, 0);
        ship.setOwnerUUID(owner.getUUID());
        double before = ship.effectiveLightAttackDamage();
        // Clicking with a stack of two cannons fits one into the first equipment slot and leaves
        // one in the owner's hand, and the ship's light attack damage goes up.
        Ships.click(owner, ship, new ItemStack(ModItems.FIVE_INCH_SINGLE_CANNON.get(), 2));
        assertEquals("message.shincolle.ship.equip", Ships.lastKey(owner));
        assertEquals(1, owner.getItemInHand(InteractionHand.MAIN_HAND).getCount());
        assertTrue(ship.equipment().getStackInSlot(0).is(ModItems.FIVE_INCH_SINGLE_CANNON.get()));
        assertTrue(ship.effectiveLightAttackDamage() > before);
        ship.discard();
    }
}
