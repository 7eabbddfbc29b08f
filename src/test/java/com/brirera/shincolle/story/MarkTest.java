/*
 * Starts a mark order from a spot far off along z and moves the player to the mission point. It
 * waits until Mark.find locates the marked entity there, kills it and checks that the win count
 * rose by exactly one.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** A mark order puts the marked person at an enemy site once the player is near; killing it there wins the order. */
class MarkTest {
    @Test
    void killingTheMarkedTargetWinsTheOrder() {
        ServerPlayer op = Story.player("Hunter2", 7690, true);
        op.setPos(7690, 64, -3000);
        StoryData.Story s = StoryHelper.story(op);
        s.proDone = true;
        FactionHelper.join(op, 1);
        assertTrue(Missions.startNow(op, "mark"));
        StoryData.Mission m = s.mission;
        assertEquals(3, m.type);
        op.setPos(m.x, m.y, m.z);
        // A one-slot array lets the await lambda store the entity it found, since locals captured
        // by a lambda must be effectively final.
        LivingEntity[] marked = new LivingEntity[1];
        assertTrue(Story.await(() -> (marked[0] = Mark.find(TestHost.level(), m, Mark.mark(m))) != null));
        int wins = s.wins;
        marked[0].kill();
        assertEquals(wins + 1, s.wins);
        StoryHelper.cancel(op, false);
    }
}
