/*
 * Follows the bond ship through the bond book's actions. With proDone and guided set and faction
 * 1, giveMate succeeds once, refuses the second time, and Bond.of then finds the mate. ACT_STORE
 * removes the entity and sends a Bond.DATA payload; ACT_DEPLOY brings a ship back within 4 blocks
 * of the player, ACT_SIT sets its wait order, and a second store clears the bond again.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.utility.FactionHelper;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The first mate becomes the bond ship; the bond book stores, deploys and seats it. */
class BondTest {
    @Test
    void firstMateIsBondedAndTheBookStoresDeploysAndSeatsIt() {
        ServerPlayer player = Story.player("Captain", 7870, false);
        StoryHelper.story(player).proDone = true;
        StoryHelper.story(player).guided = true;
        FactionHelper.join(player, 1);
        // Capture starts before giveMate, so payloads sent from here on can be looked up in sent.
        List<CustomPacketPayload> sent = Story.capture(player);
        assertTrue(StoryHelper.giveMate(player));
        assertFalse(StoryHelper.giveMate(player));
        PlayableShipEntity mate = Bond.of(player);
        assertNotNull(mate);
        Story.send(player, Bond.ACTION, Bond.ACT_STORE);
        assertTrue(mate.isRemoved());
        assertNull(Bond.of(player));
        assertNotNull(Story.last(sent, Bond.DATA));
        Story.send(player, Bond.ACTION, Bond.ACT_DEPLOY);
        PlayableShipEntity back = Bond.of(player);
        assertNotNull(back);
        assertTrue(back.distanceTo(player) < 4);
        Story.send(player, Bond.ACTION, Bond.ACT_SIT);
        assertTrue(back.isOrderedToWait());
        Story.send(player, Bond.ACTION, Bond.ACT_STORE);
        assertNull(Bond.of(player));
    }
}
