/*
 * Lays a 29 by 29 oak plank floor at y 64 around a plot centred at 7860, 0, then starts a base
 * bombardment with Wreck. After three Wreck.EVERY intervals, some planks must be gone and each
 * lost one must be recorded in plot.wreck. restore returns the number it queued, and a second
 * restore returns 0, so the same blocks are never queued twice. After the wait that follows, every
 * plank is back.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A bombarded home plot loses built blocks, and the restore puts every recorded one back. */
class WreckTest {
    private static int planks() {
        int n = 0;
        // The count spans y 63 to 66 over the same x and z range as the floor laid at y 64.
        for (BlockPos q : BlockPos.betweenClosed(7846, 63, -14, 7874, 66, 14)) if (TestHost.level().getBlockState(q).is(Blocks.OAK_PLANKS)) n++;
        return n;
    }

    @Test
    void bombardedPlotIsRestored() {
        for (BlockPos q : BlockPos.betweenClosed(7846, 64, -14, 7874, 64, 14)) TestHost.level().setBlock(q, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        int before = planks();
        Home.Plot plot = new Home.Plot();
        plot.x = 7860; plot.y = 64; plot.z = 0;
        Wreck.startBase(TestHost.level(), plot);
        // The bombardment is reported busy at the plot's centre as soon as it starts.
        assertTrue(Wreck.busy(plot.center()));
        // Three full EVERY intervals plus two ticks give the bombardment time to remove blocks.
        TestHost.tick(3 * Wreck.EVERY + 2);
        assertTrue(planks() < before);
        assertEquals(before - planks(), plot.wreck.size());
        assertEquals(before - planks(), Wreck.restore(TestHost.level(), plot));
        assertEquals(0, Wreck.restore(TestHost.level(), plot));
        // With the 841 planks this floor lays, the wait is 841 / 4 + 2 = 212 ticks, and every
        // recorded block must be back by then.
        TestHost.tick(before / 4 + 2);
        assertEquals(before, planks());
        for (BlockPos q : BlockPos.betweenClosed(7846, 64, -14, 7874, 64, 14)) TestHost.level().removeBlock(q, false);
    }
}
