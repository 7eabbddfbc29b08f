/*
 * Covers who may command a ship. It checks claiming an unowned ship by right click, refusing a
 * stranger's hammer, name tag and lead, the owner's lead halting the ship, the empty-hand wait
 * toggle, and the sneak-click menu. Tests click through Ships.click or call interactOn with an
 * item set in the main hand. They then read the ship's owner and wait state and the translation
 * key of the player's last message. The hostile twin from AKATSUKI_MOB is the case that cannot be
 * claimed.
 */
package com.brirera.shincolle.ship;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.entity.AkatsukiEntity;
import com.brirera.shincolle.entity.AkatsukiMobEntity;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.menu.ShipEquipmentMenu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Claiming, strangers kept off, wait toggle and the ship menu. */
class ShipOwnershipTest {
    @Test
    void rightClickClaimsUnownedShipButNeverHostileOne() {
        ServerPlayer admiral = Ships.playerAt("Claimer", 1100, 2);
        AkatsukiEntity ship = Ships.spawn(ModEntities.AKATSUKI, 1100, 0);
        AkatsukiMobEntity hostile = Ships.spawn(ModEntities.AKATSUKI_MOB, 1105, 0);
        // Claiming works with an ordinary stick in hand and does not use it up: the stack count
        // stays 1.
        Ships.click(admiral, ship, new ItemStack(Items.STICK));
        assertEquals(admiral.getUUID(), ship.getOwnerUUID());
        assertEquals("message.shincolle.ship.claim", Ships.lastKey(admiral));
        assertEquals(1, admiral.getItemInHand(InteractionHand.MAIN_HAND).getCount());
        // The hostile twin is still ownerless after an empty-hand click.
        Ships.click(admiral, hostile, ItemStack.EMPTY);
        assertNull(hostile.getOwnerUUID());
        ship.discard();
        hostile.discard();
    }

    @Test
    void strangersAreRefusedAndOwnerLeadHaltsShip() {
        ServerPlayer owner = Ships.playerAt("Keeper", 1110, 2);
        ServerPlayer stranger = Ships.playerAt("Stranger", 1110, -2);
        AkatsukiEntity ship = Ships.spawn(ModEntities.AKATSUKI, 1110, 0);
        ship.setOwnerUUID(owner.getUUID());
        stranger.setShiftKeyDown(true);
        // A sneaking stranger with the dismantle hammer gets the not-owner message, and the ship
        // is left alive.
        Ships.click(stranger, ship, new ItemStack(ModItems.DISMANTLE_HAMMER.get()));
        stranger.setShiftKeyDown(false);
        assertEquals("message.shincolle.ship.not_owner", Ships.lastKey(stranger));
        assertTrue(ship.isAlive());
        // The message count is taken here to show that the stranger's name tag, answered with
        // CONSUME, and lead, answered with FAIL, send no further messages.
        int said = stranger.messages.size();
        stranger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NAME_TAG));
        assertEquals(InteractionResult.CONSUME, stranger.interactOn(ship, InteractionHand.MAIN_HAND));
        stranger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LEAD));
        assertEquals(InteractionResult.FAIL, stranger.interactOn(ship, InteractionHand.MAIN_HAND));
        assertEquals(said, stranger.messages.size());
        // The ship is given horizontal speed first, so the owner's lead can be seen stopping it.
        // The wait order is compared afterwards to show the lead does not toggle it.
        ship.setDeltaMovement(new Vec3(0.3, 0, 0.3));
        boolean waiting = ship.isOrderedToWait();
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LEAD));
        assertTrue(owner.interactOn(ship, InteractionHand.MAIN_HAND).consumesAction());
        assertEquals(0, ship.getDeltaMovement().horizontalDistance());
        assertEquals(waiting, ship.isOrderedToWait());
        ship.discard();
    }

    @Test
    void ownerEmptyHandTogglesWaitAndOffHandIsIgnored() {
        ServerPlayer owner = Ships.playerAt("Waiter", 1120, 2);
        AkatsukiEntity ship = Ships.spawn(ModEntities.AKATSUKI, 1120, 0);
        ship.setOwnerUUID(owner.getUUID());
        boolean before = ship.isOrderedToWait();
        Ships.click(owner, ship, ItemStack.EMPTY);
        assertEquals(!before, ship.isOrderedToWait());
        // The message key depends on the state before the click: a waiting ship answers roam, a
        // roaming one answers wait.
        assertEquals(before ? "message.shincolle.ship.roam" : "message.shincolle.ship.wait", Ships.lastKey(owner));
        // The same interaction from the off hand leaves the wait state as the main-hand click set
        // it.
        owner.interactOn(ship, InteractionHand.OFF_HAND);
        assertEquals(!before, ship.isOrderedToWait());
        ship.discard();
    }

    @Test
    void sneakClickOpensMenuForOwnerOnly() {
        ServerPlayer owner = Ships.playerAt("MenuOwner", 1130, 2);
        ServerPlayer stranger = Ships.playerAt("MenuStranger", 1130, -2);
        AkatsukiEntity ship = Ships.spawn(ModEntities.AKATSUKI, 1130, 0);
        ship.setOwnerUUID(owner.getUUID());
        owner.setShiftKeyDown(true);
        Ships.click(owner, ship, ItemStack.EMPTY);
        assertSame(ship, assertInstanceOf(ShipEquipmentMenu.class, owner.containerMenu).shipEntity());
        // createMenu returns null when a stranger asks for the menu.
        assertNull(ship.createMenu(5, stranger.getInventory(), stranger));
        owner.setShiftKeyDown(false);
        owner.closeContainer();
        ship.discard();
    }
}
