/*
 * Exercises a ship's upkeep on the shared test server. Each test spawns ships through the Ships
 * helpers at its own x, from 1300 to 1340, on a stone floor, then drives them by clicks, ticks,
 * damage or client pointer messages and reads morale, expression, fuel or particles back. Every
 * test removes the ships it spawned before it ends, and the caress test sends its toggle a second
 * time, so nothing it set stays behind in the world or on the client for later tests.
 */
package com.brirera.shincolle.ship;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.network.PointerActionMessage;
import com.brirera.shincolle.network.PointerKeyMessage;
import com.brirera.shincolle.network.ShinColleNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Feeding, fuel upkeep, morale and faces, caress, sinking reactions. */
class ShipUpkeepTest {
    @Test
    void feedingRaisesMoraleUntilFullThenRefuses() {
        ServerPlayer owner = Ships.playerAt("Cook", 1300, 2);
        InazumaEntity ship = Ships.spawn(ModEntities.INAZUMA, 1300, 0);
        ship.setOwnerUUID(owner.getUUID());
        int morale = ship.getMorale();
        // Two breads in hand: one right-click must feed the ship, seen as one point of saturation,
        // higher morale and a happy face.
        Ships.click(owner, ship, new ItemStack(Items.BREAD, 2));
        assertTrue(ship.getMorale() > morale);
        assertEquals(1, ship.foodState().saturation());
        assertEquals(ShipExpressionState.HAPPY, ship.expression());
        // Pushing saturation far up makes the ship full, so the second click must be refused with
        // food_full and leave both breads in the hand.
        ship.addFoodSaturation(100);
        Ships.click(owner, ship, new ItemStack(Items.BREAD, 2));
        assertEquals("message.shincolle.ship.food_full", Ships.lastKey(owner));
        assertEquals(2, owner.getItemInHand(InteractionHand.MAIN_HAND).getCount());
        ship.discard();
    }

    @Test
    void upkeepBurnsGrudgeFreezesAtZeroAndRefillsFromCargo() {
        InazumaEntity ship = Ships.spawn(ModEntities.INAZUMA, 1310, 0);
        // One grudge and no rounds: the ticks must burn the last grudge, while the two ammo and
        // two heavy-ammo items in cargo slots 1 and 2 bring the counts to at least 30 and 15.
        ship.setGrudge(1);
        ship.setAmmo(0);
        ship.setHeavyAmmo(0);
        ship.cargo().setStackInSlot(1, new ItemStack(ModItems.AMMO.get(), 2));
        ship.cargo().setStackInSlot(2, new ItemStack(ModItems.HEAVY_AMMO.get(), 2));
        // After 130 ticks at zero grudge the ship counts as out of fuel and its morale sits at 0.
        TestHost.tick(130);
        assertTrue(ship.getAmmo() >= 30 && ship.getHeavyAmmo() >= 15);
        assertTrue(ship.hasNoFuel());
        assertEquals(0, ship.getGrudge());
        assertEquals(0, ship.getMorale());
        // Grudge items in slot 0 refuel the ship: the stack must shrink below 8 and grudge become
        // positive again.
        ship.cargo().setStackInSlot(0, new ItemStack(ModItems.GRUDGE.get(), 8));
        TestHost.tick(130);
        assertFalse(ship.hasNoFuel());
        assertTrue(ship.getGrudge() > 0);
        assertTrue(ship.cargo().getStackInSlot(0).getCount() < 8);
        // The mob variant with one grudge must still have fuel after the same 130 ticks, unlike
        // the playable Inazuma above.
        PlayableShipEntity hostile = Ships.spawn(ModEntities.INAZUMA_MOB, 1315, 0);
        hostile.setGrudge(1);
        TestHost.tick(130);
        assertFalse(hostile.hasNoFuel());
        ship.discard();
        hostile.discard();
    }

    @Test
    void ownerHitWakesShipWithStareAndMoraleDriftsBack() {
        ServerPlayer owner = Ships.playerAt("Striker", 1320, 2);
        InazumaEntity ship = Ships.spawn(ModEntities.INAZUMA, 1320, 0);
        ship.setOwnerUUID(owner.getUUID());
        // Ample grudge keeps fuel out of the way; the wait order is set so the owner's hit can be
        // seen to clear it.
        ship.setGrudge(10_000);
        ship.setOrderedToWait(true);
        assertTrue(ship.hurt(ship.damageSources().playerAttack(owner), 1.0F));
        assertEquals(ShipExpressionState.STARE, ship.expression());
        assertFalse(ship.isOrderedToWait());
        // From 5000, 128 ticks only need to bring morale lower, not to a set value.
        ship.setMorale(5000);
        TestHost.tick(128);
        assertTrue(ship.getMorale() < 5000);
        ship.discard();
    }

    @Test
    void pointerCaressRaisesOwnerMorale() {
        // Pointer messages come from the local client, so the ship's owner must be that client's
        // server player.
        ServerPlayer admiral = Ships.clientAdmiral(1330, 2);
        InazumaEntity ship = Ships.spawn(ModEntities.INAZUMA, 1330, 0);
        ship.setOwnerUUID(admiral.getUUID());
        ship.setGrudge(100);
        ship.setMorale(1000);
        ship.setEmoteCooldown(1000); // no random reaction, whose extra morale would blur the caress's own
        admiral.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.POINTER_STAFF.get()));
        // The key message turns caress on; a plain click on the ship must then add exactly
        // caressMorale() to the 1000 set before.
        ShinColleNetwork.sendToServer(new PointerKeyMessage(PointerKeyMessage.TOGGLE_CARESS, 0));
        ShinColleNetwork.sendToServer(PointerActionMessage.onEntity(false, false, false, ship.getId()));
        assertEquals(1000 + ShipRuntimeConfig.caressMorale(), ship.getMorale());
        ship.setMorale(1000);
        // With onEntity's second flag set, and later with a random owner, the same click must
        // leave morale at 1000.
        ShinColleNetwork.sendToServer(PointerActionMessage.onEntity(false, true, false, ship.getId()));
        assertEquals(1000, ship.getMorale());
        ship.setOwnerUUID(java.util.UUID.randomUUID());
        ShinColleNetwork.sendToServer(PointerActionMessage.onEntity(false, false, false, ship.getId()));
        assertEquals(1000, ship.getMorale());
        // Sending the toggle again turns caress back off for the other tests on this client.
        ShinColleNetwork.sendToServer(new PointerKeyMessage(PointerKeyMessage.TOGGLE_CARESS, 0));
        ship.discard();
    }

    @Test
    void sinkingShipCriesAndSameSideShipsAreShocked() {
        Ships.clientAdmiral(1340, 4);
        PlayableShipEntity dead = Ships.spawn(ModEntities.INAZUMA, 1340, 0);
        PlayableShipEntity witness = Ships.spawn(ModEntities.INAZUMA, 1342, 0);
        PlayableShipEntity hostile = Ships.spawn(ModEntities.INAZUMA_MOB, 1338, 0);
        // countParticles gives a string, hence the parse; killing one ship beside a playable
        // witness at 1342 and a mob ship at 1338 must raise the count by exactly two.
        int before = Integer.parseInt(Minecraft.getInstance().particleEngine.countParticles());
        dead.kill();
        assertEquals(before + 2, Integer.parseInt(Minecraft.getInstance().particleEngine.countParticles()));
        witness.discard();
        hostile.discard();
    }
}
