/*
 * Checks the pointer staff on the client: the icon property value for each mode and the caress
 * flag, the player-list key flipping caress on the server's copy of the staff, and marker
 * particles that arrive from the server or appear around owned ships.
 */
package com.brirera.shincolle.client;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.item.PointerStaffItem;
import com.brirera.shincolle.network.MarkerMessage;
import com.brirera.shincolle.network.ShinColleNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The pointer staff's icon, keys and fleet markers. x 5400-5499. */
class PointerTest {
    /**
     * The particle engine reports its count as text, so it is parsed.
     */
    private static int particles() { return Integer.parseInt(Minecraft.getInstance().particleEngine.countParticles()); }

    @Test
    void theStaffIconFollowsItsMode() {
        ItemStack staff = new ItemStack(ModItems.POINTER_STAFF.get());
        var icon = ItemProperties.getProperty(staff, ResourceLocation.fromNamespaceAndPath("shincolle", "pointer_mode"));
        // Modes 0, 1 and 2 map to 0, 1/3 and 2/3; with caress set the value is 1 whatever the
        // mode, and no level or entity is needed.
        assertEquals(0, icon.call(staff, null, null, 0));
        PointerStaffItem.setMode(staff, 1);
        assertEquals(1 / 3F, icon.call(staff, null, null, 0));
        PointerStaffItem.setMode(staff, 2);
        assertEquals(2 / 3F, icon.call(staff, null, null, 0));
        PointerStaffItem.setCaress(staff, true);
        assertEquals(1, icon.call(staff, null, null, 0));
    }

    @Test
    void thePlayerListKeyTogglesCaressOnTheServerStaff() {
        Minecraft mc = Frames.mc();
        ServerPlayer admiral = Frames.admiral(5400, 0);
        admiral.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.POINTER_STAFF.get()));
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.POINTER_STAFF.get()));
        // A press and release of the player-list key while both the client and the server player
        // hold a staff; the single tick lets the server handle the toggle before caress is read.
        mc.options.keyPlayerList.setDown(true);
        mc.options.keyPlayerList.setDown(false);
        TestHost.tick(1);
        assertTrue(PointerStaffItem.caress(admiral.getMainHandItem()));
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        admiral.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void markersComeFromTheServerAndAroundOwnShipsWhileTheStaffIsHeld() {
        Minecraft mc = Frames.mc();
        ServerPlayer admiral = Frames.admiral(5450, 0);
        var ship = Frames.spawn(ModEntities.INAZUMA.get(), 5452, 0);
        ship.setOwnerUUID(admiral.getUUID());
        // Setting the level clears the engine, so the count below holds only particles from these
        // three messages.
        mc.particleEngine.setLevel(mc.level);
        // Integer.MAX_VALUE names no entity, so only the ship marker and the block marker add
        // particles: two in all.
        ShinColleNetwork.sendTo(admiral, MarkerMessage.onEntity(Integer.MAX_VALUE, MarkerMessage.MOVE));
        ShinColleNetwork.sendTo(admiral, MarkerMessage.onEntity(ship.getId(), MarkerMessage.MOVE));
        ShinColleNetwork.sendTo(admiral, MarkerMessage.atBlock(ship.blockPosition(), MarkerMessage.GUARD));
        assertEquals(2, particles());
        while (mc.level.getGameTime() % 32 != 31) TestHost.tick(1);
        // The loop above stops at game time 31 mod 32; clearing here and ticking once more counts
        // only the tick at the next multiple of 32, on which circles around own ships are expected
        // only while a staff is held.
        mc.particleEngine.setLevel(mc.level);
        TestHost.tick(1);
        assertEquals(0, particles(), "no staff, no circles");
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.POINTER_STAFF.get()));
        while (mc.level.getGameTime() % 32 != 31) TestHost.tick(1);
        mc.particleEngine.setLevel(mc.level);
        TestHost.tick(1);
        assertTrue(particles() > 0);
        // Empties the hand and discards the ship so later tests start without them.
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ship.discard();
    }
}
