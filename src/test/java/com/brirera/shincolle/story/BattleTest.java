/*
 * Runs a defend order end to end. An op in faction 1 with proDone set starts the defend mission,
 * which must be of type 4. Standing at its spot makes the server store the raiders' UUIDs under
 * Ids in the mission's extra tag, and killing each raider still loaded must raise wins by exactly
 * one. The order is cancelled at the end so the story state does not carry over.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.utility.FactionHelper;

import java.util.UUID;

import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** A raid-defence order raises a raid when the player reaches the site; with every raider dead the battle is won. */
class BattleTest {
    @Test
    void killingEveryRaiderWinsTheDefence() {
        ServerPlayer op = Story.player("Sentry", 7710, true);
        StoryData.Story s = StoryHelper.story(op);
        s.proDone = true;
        FactionHelper.join(op, 1);
        assertTrue(Missions.startNow(op, "defend"));
        StoryData.Mission m = s.mission;
        assertEquals(4, m.type);
        op.setPos(m.x, m.y, m.z);
        assertTrue(Story.await(() -> m.extra.contains("Ids")));
        int wins = s.wins;
        for (Tag id : m.extra.getListOrEmpty("Ids")) {
            Entity e = TestHost.level().getEntity(UUID.fromString(id.asString().orElse("")));
            if (e != null) e.kill();
        }
        assertTrue(Story.await(() -> s.wins == wins + 1));
        StoryHelper.cancel(op, false);
    }
}
