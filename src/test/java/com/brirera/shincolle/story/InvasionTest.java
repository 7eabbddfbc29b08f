/*
 * Starts a counter invasion on a hand-made mission timed 600 ticks ahead, then calls Invasion.tick
 * with chosen game times instead of running the server. One tick before the hour the mission is
 * still an invasion. Once the hour and the grace period have passed without the player coming, the
 * mission ends, a pinned order is added and the retake key is sent.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** An invasion waits for its hour; a defender who never comes loses the site and is pinned a retake order. */
class InvasionTest {
    @Test
    void absentDefenderLosesTheSite() {
        ServerPlayer player = Story.player("Sentry", 7875, false);
        FactionHelper.join(player, 1);
        StoryData.Mission m = new StoryData.Mission();
        m.faction = 1; m.x = 7875; m.y = 64; m.z = 1500; m.dim = "minecraft:overworld";
        long now = TestHost.level().getGameTime();
        Invasion.start(player, m, "camp", Invasion.COUNTER, 600);
        StoryData.Story s = StoryHelper.story(player);
        assertTrue(Invasion.is(s.mission));
        Invasion.tick(player, s.mission, now + 599);
        assertTrue(Invasion.is(s.mission));
        int pins = s.pinned.size();
        Invasion.tick(player, s.mission, now + 600 + Invasion.grace);
        assertFalse(s.mission.active());
        assertTrue(s.pinned.size() > pins);
        assertTrue(Story.keys(player).contains("chat.shincolle:invasion.retakeop"));
    }
}
