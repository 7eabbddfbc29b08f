/*
 * Covers four client-side effects one by one: name tags, voice muting, owner and rider checks, and
 * water wakes. Each test works on the shared client from Frames.mc() and the host level, and puts
 * back any option or key it changes. Positions stay in the x 5600-5799 strip.
 */
package com.brirera.shincolle.client;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.config.ShipVisualConfig;
import com.brirera.shincolle.init.ModEntities;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Name tags, muted voices, owner glow and rider jump, wakes. x 5600-5799. */
class ViewTest {
    @Test
    void nameTagsShowWithinTheNameDistanceOrWhileSprintIsHeld() {
        Minecraft mc = Frames.mc();
        Frames.admiral(5600, 0);
        var ship = Frames.spawn(ModEntities.INAZUMA.get(), 5605, 0);
        TestHost.tick(1);
        // With always-show off, the distance decides: 5 blocks away the tag is drawn, 30 blocks
        // away it is not, and holding sprint brings it back at that distance.
        ShipVisualConfig.ALWAYS_SHOW_NAMES.set(false);
        assertTrue(Frames.draw(ship).asked("shincolle_name_background"));
        ship.moveTo(5630, 64, 0);
        assertFalse(Frames.draw(ship).asked("shincolle_name_background"));
        mc.options.keySprint.setDown(true);
        assertTrue(Frames.draw(ship).asked("shincolle_name_background"));
        mc.options.keySprint.setDown(false);
        ShipVisualConfig.ALWAYS_SHOW_NAMES.set(true);
        ship.discard();
    }

    @Test
    void soundsWithAWakaSegmentAreMuted() {
        var sounds = Frames.mc().getSoundManager();
        // Of the two sounds played, only the one without a waka path segment must be counted, so
        // the count rises by exactly one.
        int before = sounds.getPlayed().size();
        sounds.play(SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(ResourceLocation.parse("shincolle:waka.idle")), 1));
        sounds.play(SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(ResourceLocation.parse("shincolle:ship.hello")), 1));
        assertEquals(before + 1, sounds.getPlayed().size());
    }

    @Test
    void onlyTheLocalOwnerAndRiderCount() {
        Minecraft mc = Frames.mc();
        assertTrue(ClientOwnerGlow.isLocalOwner(mc.player.getUUID()));
        assertFalse(ClientOwnerGlow.isLocalOwner(UUID.randomUUID()));
        mc.player.input.jumping = true;
        // Jump input counts for the client's own player only; a server player built by
        // Frames.admiral reads false.
        assertTrue(ClientRideInput.jumping(mc.player));
        assertFalse(ClientRideInput.jumping(Frames.admiral(5650, 0)));
        mc.player.input.jumping = false;
    }

    @Test
    void aShipMovingOnWaterLeavesAWake() {
        Minecraft mc = Frames.mc();
        // Lays twelve water blocks, x 5700 to 5711 at y 64, under and ahead of the ship at 5701.
        for (int x = 5700; x < 5712; x++) TestHost.level().setBlockAndUpdate(new BlockPos(x, 64, 0), Blocks.WATER.defaultBlockState());
        var ship = Frames.spawn(ModEntities.INAZUMA.get(), 5701, 0);
        ship.setOrderedToWait(true); // no idle stroll: the ship stands still until pushed
        TestHost.tick(1);
        // Binds the particle engine to the client level before particles are counted;
        // countParticles returns a string, so it is compared with "0" and parsed below.
        mc.particleEngine.setLevel(mc.level);
        TestHost.tick(1);
        assertEquals("0", mc.particleEngine.countParticles(), "a ship standing still leaves none");
        // A push of 0.3 blocks a tick along x, then one tick, must leave at least one particle.
        ship.setDeltaMovement(0.3, 0, 0);
        TestHost.tick(1);
        assertTrue(Integer.parseInt(mc.particleEngine.countParticles()) > 0);
        ship.discard();
    }
}
