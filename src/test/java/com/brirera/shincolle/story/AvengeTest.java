/*
 * Walks one avenge order from start to win for a player in faction 1. Avenge.start takes a type-3
 * mission against faction 0 at (7865, 1200), after which the order must be active, calmUntil and
 * warAt no earlier than avengeUntil, and the buildbase chat sent. Avenge.won must then end the
 * order and send the done chat.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Taking the avenge order starts a calm preparation (asking for a base first); winning the battle ends it. */
class AvengeTest {
    @Test
    void avengeOrderPreparesUntilWon() {
        ServerPlayer player = Story.player("Avenger", 7865, false);
        FactionHelper.join(player, 1);
        StoryData.Mission target = new StoryData.Mission();
        target.type = 3; target.faction = 0; target.x = 7865; target.z = 1200;
        target.place = StoryHelper.json(Component.literal("Fort"));
        Avenge.start(player, target);
        StoryData.Story s = StoryHelper.story(player);
        assertTrue(Avenge.active(player));
        assertTrue(s.calmUntil >= s.avengeUntil && s.warAt >= s.avengeUntil);
        assertTrue(Story.keys(player).contains("chat.shincolle:avenge.buildbase"));
        Avenge.won(player, target);
        assertFalse(Avenge.active(player));
        assertTrue(Story.keys(player).contains("chat.shincolle:avenge.done"));
    }
}
