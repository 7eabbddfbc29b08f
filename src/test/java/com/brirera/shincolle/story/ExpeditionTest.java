package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.utility.FactionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** An explore order places the cache barrel when the player arrives; breaking it starts the return leg. */
class ExpeditionTest {
    @Test
    void breakingTheCacheStartsTheWayHome() {
        ServerPlayer op = Story.player("Scout", 7670, true);
        op.setPos(7670, 64, 3000); // the cache lands 250-470 blocks out, clear of the other tests
        StoryData.Story s = StoryHelper.story(op);
        s.proDone = true;
        FactionHelper.join(op, 1);
        // The cache spot is drawn at random and all 20 draws can miss (about 1 in 300), so the order
        // is asked up to three times.
        boolean started = false;
        for (int i = 0; i < 3 && !started; i++) started = Missions.startNow(op, "explore");
        assertTrue(started);
        StoryData.Mission m = s.mission;
        assertEquals(6, m.type);
        op.setPos(m.x, m.y, m.z);
        assertTrue(Story.await(() -> m.extra.contains("Cache")));
        op.setPos(m.x + 2, m.y, m.z);
        op.gameMode.destroyBlock(BlockPos.of(m.extra.getLongOr("Cache", 0L)));
        assertEquals(Expedition.BACK, m.extra.getIntOr("Stage", 0));
        StoryHelper.cancel(op, false);
    }
}
