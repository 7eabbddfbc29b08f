/*
 * Checks the client side of a transport plane flight: the flying line on the HUD while cruising,
 * and a single engine sound for a flying plane near the player. The plane helper builds a plane
 * owned by the client's player that is already cruising before it is added to the level. Each test
 * moves the player back to where it was and discards the plane.
 */
package com.brirera.shincolle.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.client.Frames;
import com.brirera.shincolle.entity.other.EntityTransportPlane;
import com.brirera.shincolle.init.MachineSounds;
import com.brirera.shincolle.net.Net;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The sky overlay while cruising and one engine loop per flying plane. x 9500. */
class PlaneFlightTest {
    private static EntityTransportPlane plane(Minecraft mc, double x) {
        EntityTransportPlane plane = new EntityTransportPlane(TestHost.level());
        // The route runs 2000 blocks east at height 70 from the given x.
        plane.setup(mc.player.getUUID(), 0, new Vec3(x, 70, 0), new Vec3(x + 2000, 70, 0));
        plane.setNoGravity(true);
        plane.cruiseNow();
        plane.holdCruise(1000);
        TestHost.level().addFreshEntity(plane);
        return plane;
    }

    @Test
    void cruisingInAPlaneCoversTheScreenWithSky() {
        Minecraft mc = Frames.mc();
        EntityTransportPlane plane = plane(mc, 9500);
        Vec3 at = mc.player.position();
        // startRiding with force true is called on the server-side copy of the client's player,
        // and the result must be true.
        assertTrue(Net.local().startRiding(plane, true));
        TestHost.tick(10);
        // The expected line is built from the same translation key and prefix, so the check does
        // not depend on the language.
        String flying = Component.literal("\u2708 ").append(Component.translatable("gui.shincolle:transport.flying")).getString();
        assertTrue(LegacyClientSteps.hud().contains(flying));
        Net.local().stopRiding();
        assertNull(mc.player.getVehicle());
        mc.player.setPos(at);
        plane.discard();
    }

    @Test
    void aFlyingPlaneNearbyGetsOneEngineSound() {
        Minecraft mc = Frames.mc();
        Vec3 at = mc.player.position();
        // The player is moved to x 9600, so the plane at 9610 is close to it and inside the
        // 64-block window counted below.
        mc.player.setPos(9600, 70, 0);
        EntityTransportPlane plane = plane(mc, 9610);
        TestHost.tick(30);
        // Only engine sounds within 64 blocks of the plane on x are counted. Exactly one after 30
        // ticks means the loop was started once, not once per tick.
        long engines = mc.getSoundManager().getPlayed().stream()
                .filter(s -> s.getLocation().equals(MachineSounds.PLANE_ENGINE.getLocation()) && Math.abs(s.getX() - plane.getX()) < 64).count();
        assertEquals(1, engines);
        mc.player.setPos(at);
        plane.discard();
    }
}
